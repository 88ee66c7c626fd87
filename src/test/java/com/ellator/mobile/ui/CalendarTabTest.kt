/*
 * Drives the «Календарь» tab of MainActivity against a stub server. It covers creating one-off,
 * weekly, all-day and birthday events, editor validation, the day, schedule and month views, deep
 * links, editing one occurrence versus the whole series, custom reminder minutes, and tasks before
 * an event. Every test calls start() first, which fills the lateinit session, repository and
 * activity that tearDown and the helpers rely on. save() clicks a save control, waits for it to
 * disappear, syncs, and returns the server's state, which most assertions read. Clicks are sent as
 * OnClick semantics actions, except where the tap position matters.
 */
package com.ellator.mobile.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Birthday
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.EventRepeat
import com.ellator.mobile.model.EventSeries
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.RepeatFrequency
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager

/** Jobs 13–17: the «Календарь» tab, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class CalendarTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Computed once per test in the projection's zone; every date in a test is derived from it.
     */
    private val today = LocalDate.now(CalendarProjection.zone)
    /**
     * Set only by start(); tearDown reads it, so a test that never calls start() fails with an
     * uninitialized-property error.
     */
    private lateinit var session: StubSession
    private lateinit var repository: LifeRepository
    private lateinit var activity: ActivityController<MainActivity>

    @After
    fun tearDown() = session.close()

    /**
     * Connects before the activity is built, then setup() brings the activity to resumed and the
     * calendar tab is selected. The default is an empty state.
     */
    private fun start(state: LifeState = LifeState()) {
        session = StubSession(state)
        repository = session.connect()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        clickTag("tab_calendar")
    }

    /**
     * These helpers invoke OnClick or set the text directly through semantics, without touch
     * hit-testing.
     */
    private fun press(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun clickTag(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    private fun clickDesc(description: String) = compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    /** Saves the editor or dialog, waits until it has closed, and returns the server state after a sync. */
    private fun save(tag: String = "event_save"): LifeState {
        clickTag(tag)
        // Closing is judged by the save tag's node vanishing; if validation keeps the editor open,
        // waitUntil fails after 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
        // Syncing sends the queued action, so the server state read next includes it.
        compose.await { repository.sync() }
        // The state is read from the server for the stub login, not from the local repository.
        return session.server.state(StubSession.LOGIN)
    }

    @Test
    fun createsOneOffWeeklyAllDayAndBirthdayEvents() {
        start()
        // A tap at the top of the 14:00 row opens the editor at 14:00.
        compose.onNodeWithTag("calendar_hour_14").performScrollTo().performTouchInput { click(Offset(centerX, 1f)) }
        // An x of centerX and a y of 1 px put the tap just inside the top edge of the 14:00 row.
        compose.onNodeWithTag("event_start_time").assertTextContains("14:00")
        type("event_title", "Стоматолог")
        var series = save().calendarSeries.single()
        // Only a start was given, and the saved series lasts 60 minutes.
        assertEquals(listOf("Стоматолог", today.toString(), "14:00", 60L), listOf(series.title, series.startDate, series.startTime, series.durationMinutes))

        // The Monday of next week, which always falls after today.
        val monday = today.plusWeeks(1).with(java.time.DayOfWeek.MONDAY)
        clickDesc("Добавить")
        type("event_title", "Бассейн")
        type("event_start_date", monday.toString())
        type("event_end_date", monday.toString())
        clickTag("repeat_weekly")
        // Today's weekday starts selected, as the validation test shows. Toggling it off first
        // leaves exactly Monday (1) and Wednesday (3); if today is Monday, weekday_1 is switched
        // off and then on again.
        clickTag("weekday_${today.dayOfWeek.value}")
        clickTag("weekday_1")
        clickTag("weekday_3")
        clickTag("repeat_end_count")
        type("event_count", "4")
        series = save().calendarSeries.last()
        // The series repeats every week (interval 1) and ends after 4 occurrences.
        assertEquals(EventRepeat(RepeatFrequency.weekly, 1, listOf(1, 3), count = 4), series.repeat)

        clickDesc("Добавить")
        type("event_title", "Конференция")
        clickTag("event_allDay")
        type("event_start_date", today.toString())
        type("event_end_date", today.plusDays(1).toString())
        series = save().calendarSeries.last()
        // All day from today to tomorrow covers both days: 2 × 1440 = 2880 minutes.
        assertEquals(listOf(true, 2880L), listOf(series.allDay, series.durationMinutes))

        clickDesc("Добавить")
        clickTag("event_birthday")
        type("event_birthday_name", "Маша")
        type("event_start_date", "2000-05-20")
        // No title is typed for the birthday; the saved series carries only the name.
        val state = save()
        series = state.calendarSeries.last()
        assertEquals(Birthday("Маша"), series.birthday)
        // Saving a birthday also stores a task rule keyed by series:id, with a title built from
        // the name.
        assertEquals("Купить подарок для «Маша»", state.eventTaskRules["series:${series.id}"]!!.single().title)
    }

    @Test
    fun editorShowsWhatIsWrongAndQueuesNothing() {
        start()
        clickDesc("Добавить")
        type("event_title", "Встреча")
        // 2025-02-30 has the right shape but is not a real date, so the start date field is
        // rejected.
        type("event_start_date", "2025-02-30")
        clickTag("event_save")
        compose.onNodeWithText("Дата начала: введите дату в виде ГГГГ-ММ-ДД").assertExists()
        type("event_start_date", today.toString())
        type("event_end_time", "08:00")
        clickTag("event_save")
        // An end at 08:00 falls before the start, so this error is shown instead.
        compose.onNodeWithText("Окончание раньше начала").assertExists()
        type("event_end_time", "10:00")
        clickTag("repeat_weekly")
        // Toggling off the only selected weekday leaves a weekly repeat with no day.
        clickTag("weekday_${today.dayOfWeek.value}")
        clickTag("event_save")
        compose.onNodeWithText("Выберите день недели").assertExists()
        // None of the three failed saves queued an action.
        assertEquals(0, repository.snapshots.value.pending)
    }

    @Test
    fun viewsShowItemsOnTheirDaysAndMove() {
        // The three events fall today at 10:00, all day tomorrow, and eight days ahead at 12:00.
        start(
            LifeState(
                calendarSeries = listOf(
                    EventSeries("s1", "Планёрка", startDate = today.toString(), startTime = "10:00"),
                    EventSeries("s2", "Отпуск", startDate = today.plusDays(1).toString(), durationMinutes = 1440, allDay = true),
                    EventSeries("s3", "Отчёт", startDate = today.plusDays(8).toString(), startTime = "12:00"),
                ),
            ),
        )
        compose.onNodeWithText("Планёрка").assertExists()
        // The day view shows only today, so tomorrow's all-day event is absent until «Вперёд»
        // moves one day on.
        compose.onNodeWithText("Отпуск").assertDoesNotExist()
        clickDesc("Вперёд")
        compose.onNodeWithText("Отпуск").assertExists()
        compose.onNodeWithText("Планёрка").assertDoesNotExist()
        press("Сегодня")
        compose.onNodeWithText("Планёрка").assertExists()

        press("Расписание")
        compose.onNodeWithText("Отпуск").assertExists()
        // The schedule view reaches tomorrow but not eight days ahead; one step «Вперёд» then
        // shows the later event and drops today's.
        compose.onNodeWithText("Отчёт").assertDoesNotExist()
        clickDesc("Вперёд")
        compose.onNodeWithText("Отчёт").assertExists()
        compose.onNodeWithText("Планёрка").assertDoesNotExist()
        clickDesc("Назад")

        press("Месяц")
        // Month cells are tagged with their ISO date and list the events of that day.
        compose.onNode(hasTestTag("calendar_month_$today") and hasText("Планёрка")).assertExists()
        compose.onNode(hasTestTag("calendar_month_${today.plusDays(1)}") and hasText("Отпуск")).assertExists()
        // Clicking a month cell opens that day in the day view.
        clickTag("calendar_month_${today.plusDays(1)}")
        compose.onNodeWithText("Отпуск").assertExists()
        compose.onNodeWithText("Планёрка").assertDoesNotExist()

        // A reminder's tap opens its day.
        activity.newIntent(Intent(activity.get(), MainActivity::class.java).putExtra("screen", "calendar_day").putExtra("date", today.plusDays(8).toString()))
        // The deep link jumps to the day eight days ahead.
        compose.onNodeWithText("Отчёт").assertExists()
        // The link is applied once: a view chosen after it stays when the tab is left and opened again.
        press("Месяц")
        clickTag("tab_inbox")
        clickTag("tab_calendar")
        // Today's month cell still being present shows that the month view survived leaving the
        // tab and coming back.
        compose.onNodeWithTag("calendar_month_$today").assertExists()
    }

    @Test
    fun editsOneOccurrenceThenTheWholeSeries() {
        // Repeats weekly on today's weekday, so today holds an occurrence.
        val weekly = EventRepeat(RepeatFrequency.weekly, weekdays = listOf(today.dayOfWeek.value))
        start(LifeState(calendarSeries = listOf(EventSeries("s1", "Бассейн", startDate = today.toString(), startTime = "18:00", repeat = weekly))))
        compose.onNodeWithText("Бассейн").performSemanticsAction(SemanticsActions.OnClick)
        clickDesc("Изменить")
        // Editing only this occurrence stores the change as an exception keyed by today's date.
        press("Только это событие")
        type("event_start_time", "19:00")
        type("event_end_time", "20:00")
        var series = save().calendarSeries.single()
        assertEquals("19:00", series.exceptions.getValue(today.toString()).startTime)

        compose.onNodeWithText("Бассейн").performSemanticsAction(SemanticsActions.OnClick)
        clickDesc("Изменить")
        press("Всю серию")
        // The series editor shows the series' own 18:00, not the exception's 19:00.
        compose.onNodeWithTag("event_start_time").assertTextContains("18:00")
        type("event_title", "Плавание")
        series = save().calendarSeries.single()
        assertEquals(listOf("Плавание", "18:00", weekly), listOf(series.title, series.startTime, series.repeat))
        // The earlier exception survives the whole-series edit.
        assertEquals("19:00", series.exceptions.getValue(today.toString()).startTime)
    }

    @Test
    fun customReminderMinutesMoveTheAlarm() {
        // Tomorrow, so both reminder times lie in the future.
        val date = today.plusDays(1)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        start(LifeState(calendarSeries = listOf(EventSeries("s1", "Врач", startDate = date.toString(), startTime = "10:00"))))
        clickDesc("Вперёд")
        compose.onNodeWithText("Врач").performSemanticsAction(SemanticsActions.OnClick)
        press("Напомнить")
        clickTag("reminder_mode_custom")
        // An empty value between the commas is rejected with the message below.
        type("reminder_minutes", "60,,15")
        clickTag("reminder_save")
        compose.onNodeWithText("Введите минуты через запятую без пустых значений").assertExists()
        type("reminder_minutes", "15, 60")
        // Entered as 15, 60 but stored as 60, 15, under the key occurrence:s1:date.
        assertEquals(listOf(60, 15), save("reminder_save").reminderSettings.overrides["occurrence:s1:$date"])
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // The next alarm is the 60-minute reminder: 10:00 minus 60 minutes is 09:00 on that date.
        assertEquals(date.atTime(9, 0).atZone(CalendarProjection.zone).toInstant().toEpochMilli(), alarm?.triggerAtMs)
    }

    @Test
    fun addsTasksBeforeAnEvent() {
        start(LifeState(calendarSeries = listOf(EventSeries("s1", "Юбилей", startDate = today.toString(), startTime = "18:00"))))
        compose.onNodeWithText("Юбилей").performSemanticsAction(SemanticsActions.OnClick)
        press("Задачи до события")
        clickTag("event_tasks_add")
        // A lead of 2 is stored as 2880 minutes, that is 2 × 1440.
        compose.onNode(hasTestTag("event_task_lead_0")).performTextReplacement("2")
        // The title field is found as the editable node showing «Название».
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Купить торт")
        val rule = save("event_tasks_save").eventTaskRules.getValue("occurrence:s1:$today").single()
        assertEquals(listOf("Купить торт", 2880), listOf(rule.title, rule.minutesBefore))
    }
}
