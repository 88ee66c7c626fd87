/*
 * Checks the event reminder path end to end under Robolectric. A stub session is seeded with a
 * state built by folding three actions through StateProjection, and connecting it writes the
 * reminder ledger file. Application startup then arms an exact alarm, and firing that alarm makes
 * EventReminderAlarmReceiver post a single notification. A later refresh neither reposts the
 * dismissed reminder nor moves the armed alarm. The timing rests on start lying 31 minutes ahead,
 * so of the 60- and 15-minute reminders the first is already due and the second becomes the next
 * alarm.
 */
package com.ellator.mobile.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ellator.mobile.LifeApplication
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Birthday
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.EventDraft
import com.ellator.mobile.model.EventRepeat
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Mutation
import com.ellator.mobile.model.ReminderTarget
import com.ellator.mobile.model.RepeatFrequency
import com.ellator.mobile.model.StateProjection
import com.ellator.mobile.ui.MainActivity
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class EventNotificationsTest {
    private val app: LifeApplication = ApplicationProvider.getApplicationContext()
    /**
     * Taken from CalendarProjection so that the local dates and times built here match the zone
     * the projection uses.
     */
    private val zone = CalendarProjection.zone
    // Reminded 60 and 15 minutes before: the first is due now, the second is the next alarm.
    private val start = ZonedDateTime.now(zone).plusMinutes(31).truncatedTo(ChronoUnit.MINUTES)
    /**
     * Built when the test instance is created, from the state below, and shut down by close()
     * after each test.
     */
    private val session = StubSession(state())

    /**
     * Applies three actions in order, each wrapped in a Mutation with ids counting from 1 and one
     * fixed timestamp. They are a 30-minute event at start, a yearly all-day birthday dated 30
     * years back whose day falls 20 days from today, and reminders of 60 and 15 minutes for the
     * series target m_1_0.
     */
    private fun state(): LifeState {
        val end = start.plusMinutes(30)
        val birthday = LocalDate.now(zone).plusDays(20).minusYears(30)
        return listOf(
            Actions.eventCreate(EventDraft(start.toLocalDate(), start.toLocalTime(), end.toLocalDate(), end.toLocalTime(), "Врач")),
            Actions.eventCreate(EventDraft(birthday, LocalTime.MIDNIGHT, birthday, LocalTime.MIDNIGHT, "День рождения Ани", allDay = true,
                repeat = EventRepeat(RepeatFrequency.yearly), birthday = Birthday("Аня"))),
            Actions.reminderSet(ReminderTarget("series", "m_1_0"), listOf(60, 15)),
        ).foldIndexed(LifeState()) { i, s, action -> StateProjection.apply(s, Mutation("${i + 1}", "2024-01-01T00:00:00Z", action)) }
    }

    @After
    fun close() = session.close()

    /**
     * Polls done every 20 ms and idles the main looper between polls so that work posted there
     * runs. It throws "timed out" once 10 seconds have passed without done returning true.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun applicationArmsTheAlarmAndTheReceiverPostsTheDueReminderOnce() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exact alarm scheduling and the notification permission are both granted before the
        // session connects or the application starts.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Connecting refreshes with notifications off: nothing is posted, the ledger is written.
        notifications.setNotificationsEnabled(false)
        session.connect(app)
        assertEquals(0, notifications.size())
        assertTrue(File(app.filesDir, "event-reminders.bin").exists())

        // Calling onCreate again starts the application's own setup; the test then waits because
        // the alarm may be set after onCreate returns.
        app.onCreate()
        // Example: if now is 10:00:20, start is truncated to 10:31, so the alarm is expected at
        // 10:16 in the event zone, as epoch milliseconds.
        val next = start.minusMinutes(15).toInstant().toEpochMilli()
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(next, alarm.triggerAtTime)
        assertEquals(EventReminderAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

        notifications.setNotificationsEnabled(true)
        // Notifications are turned back on before firing, so the receiver's post is visible to the
        // shadow manager.
        alarms.fireAlarm(alarm)
        waitFor { notifications.size() > 0 }
        val posted = notifications.allNotifications.single()
        // The text joins the event title and its start time with a middle dot.
        assertEquals("Врач · ${start.toLocalTime()}", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification must open MainActivity on the calendar_day screen for the
        // event's date.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(
            listOf(MainActivity::class.java.name, "calendar_day", start.toLocalDate().toString()),
            listOf(tap.component?.className, tap.getStringExtra("screen"), tap.getStringExtra("date")),
        )

        // Dismissed, it stays dismissed; the alarm is armed again for the next reminder.
        manager.cancelAll()
        // The refresh runs after cancelAll, so an empty manager here shows the already-posted
        // reminder is not posted again.
        runBlocking { EventNotifications.refresh(app) }
        assertEquals(0, notifications.size())
        assertEquals(next, alarms.peekNextScheduledAlarm()?.triggerAtTime)

        // A refresh begun on the main thread lets go of the lock before it waits for that thread.
        CoroutineScope(Dispatchers.Main).launch { EventNotifications.refresh(app) }
        // Idling the main looper starts the refresh launched there, so the blocking refresh below
        // overlaps it; withTimeout turns a hang into a failure after 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { withTimeout(10_000) { EventNotifications.refresh(app) } }
    }
}
