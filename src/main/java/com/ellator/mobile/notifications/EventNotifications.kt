/*
 * Posts calendar event reminders as Android notifications and keeps one exact alarm set for the
 * next future reminder. Both schedule and refresh take one shared mutex on the IO dispatcher and
 * read the repository snapshot. Refresh also decides which reminders are due, posts or replaces
 * them, and cancels notifications for keys that are no longer live. It then records receipts in an
 * encrypted JSON ledger and finally re-arms the alarm. Each notification's tag and integer id come
 * from a SHA-256 digest of a key built from the hashed repository base URL and the reminder key,
 * so the same reminder always maps to the same notification slot.
 */
package com.ellator.mobile.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellator.mobile.R
import com.ellator.mobile.data.EncryptedStateStore
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.EventReminder
import com.ellator.mobile.model.EventReminders
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.ui.MainActivity
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object EventNotifications {
    const val CHANNEL_ID = "calendar-reminders"
    const val ALARM = "com.ellator.mobile.EVENT_REMINDER_ALARM"
    private const val TAG_PREFIX = "event-reminder-"
    private const val STORE_FILE = "event-reminders.bin"
    private const val STORE_KEY = "personal-life-os.event-reminders.v1"
    /**
     * Unknown keys are ignored so a stored ledger carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Shared by schedule and refresh so ledger read-modify-write and alarm updates never
     * interleave.
     */
    private val refreshLock = Mutex()

    /**
     * The channel lookup yields null, and so false, until createChannel has run.
     */
    fun enabled(context: Context): Boolean =
        (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(CHANNEL_ID)
                ?.importance
                ?.let { it != NotificationManager.IMPORTANCE_NONE } == true &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun schedule(context: Context) {
        // Fire-and-forget: the caller returns before the snapshot is read.
        CoroutineScope(Dispatchers.IO).launch {
            refreshLock.withLock {
                val appContext = context.applicationContext
                val repository = LifeRepository.get(appContext)
                // A failed snapshot and a null state are handled the same way here by cancelling
                // the alarm, whereas refresh returns untouched on a failed snapshot.
                val state = runCatching { repository.snapshot() }.getOrNull()?.state
                if (state == null) cancelAlarm(appContext) else scheduleNext(appContext, state)
            }
        }
    }

    private fun scheduleNext(context: Context, state: LifeState) {
        createChannel(context)
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // Without exact-alarm permission on API 31+, any previously set alarm is left as it was.
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) return
        val now = ZonedDateTime.now(CalendarProjection.zone)
        val next = EventReminders.nextFuture(state, now) ?: run {
            cancelAlarm(context)
            return
        }
        val intent = Intent(context, EventReminderAlarmReceiver::class.java).setAction(ALARM)
        // The intent, request code 0 and flags match cancelAlarm, so both address the same single
        // alarm, and each new schedule replaces the last.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A throwing setExactAndAllowWhileIdle is swallowed, leaving the alarm unset until the
        // next schedule or refresh.
        runCatching {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.triggerAt.toInstant().toEpochMilli(), pending)
        }
    }

    private fun cancelAlarm(context: Context) {
        val intent = Intent(context, EventReminderAlarmReceiver::class.java).setAction(ALARM)
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)?.cancel(pending)
    }

    /**
     * The same mutex guards schedule. Mutex is not reentrant, which is why scheduleNext is called
     * directly here rather than through schedule. Like schedule, it takes the lock on the IO thread,
     * so the lock is never held while waiting for the caller's thread.
     */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) { refreshLock.withLock {
        // Created first because enabled reads this channel's importance.
        createChannel(context)
        val repository = LifeRepository.get(context)
        // If the snapshot fails, ledger, notifications and alarm all stay as they were.
        val snapshot = runCatching { repository.snapshot() }.getOrNull() ?: return@withContext
        val state = snapshot.state
        if (state == null) {
            clearOwned(context)
            cancelAlarm(context)
            return@withContext
        }
        val now = ZonedDateTime.now(CalendarProjection.zone)
        // Drops events that started before today and have already ended, while a multi-day event
        // that began yesterday and is still running is kept.
        val activeReminders = EventReminders.upcoming(state, now.toLocalDate())
            .filterNot { reminder ->
                val startsOn = reminder.item.start.atZone(CalendarProjection.zone).toLocalDate()
                startsOn < now.toLocalDate() && !reminder.item.end.isAfter(now.toInstant())
            }
        // Prefixing keys with a digest of the base URL keeps receipts from one server from
        // matching reminders from another.
        val source = digest(repository.baseUrl())
        val liveByKey = activeReminders.associateBy { "$source|${it.key}" }
        val store = EncryptedStateStore(context, STORE_FILE, STORE_KEY)
        // An unreadable or undecodable ledger becomes empty, so due reminders will be posted
        // again.
        val ledger = runCatching {
            store.read()?.let { json.decodeFromString<Ledger>(it.toString(Charsets.UTF_8)) } ?: Ledger()
        }.getOrDefault(Ledger())
        val nowMillis = System.currentTimeMillis()
        // Receipts are kept for 30 days after delivery, or longer if their retention date is later.
        val retainedDelivered = ledger.delivered
            .filterValues { max(it.deliveredAt + TimeUnit.DAYS.toMillis(30), it.retainUntil) >= nowMillis }
            .toMutableMap()

        // Notifications whose key is no longer live are cancelled, but their receipts stay until
        // they expire in retainedDelivered.
        ledger.delivered.keys.filterNot(liveByKey::containsKey).forEach { key -> cancel(context, key) }
        // When notifications are off, only the pruned ledger is saved and the alarm is not
        // rescheduled.
        if (!enabled(context)) {
            store.write(json.encodeToString(Ledger(retainedDelivered)).toByteArray(Charsets.UTF_8))
            return@withContext
        }
        // Only one reminder per event is posted, the latest-triggered due one; with offsets of 60
        // and 10 minutes both due, only the 10-minute one shows.
        activeReminders.filter { reminder -> isDue(reminder, now) }
            .groupBy { it.item.id }
            .values
            .mapNotNull { reminders -> reminders.maxByOrNull { it.triggerAt } }
            .forEach { reminder ->
                val key = "$source|${reminder.key}"
                // An identical message already delivered is skipped; a changed message cancels the
                // old notification and posts the new text.
                if (retainedDelivered[key]?.message == reminder.message) return@forEach
                if (retainedDelivered[key] != null) cancel(context, key)
                // A receipt is recorded only on success, retained until one day after the event
                // ends.
                if (notify(context, reminder, key)) {
                    val endMillis = reminder.item.end.toEpochMilli()
                    retainedDelivered[key] = Receipt(
                        reminder.message,
                        System.currentTimeMillis(),
                        endMillis + TimeUnit.DAYS.toMillis(1)
                    )
                }
            }
        store.write(json.encodeToString(Ledger(retainedDelivered)).toByteArray(Charsets.UTF_8))
        // The alarm is re-armed only after the ledger has been written.
        scheduleNext(context, state)
    } }

    // Birthdays are due on their trigger day; other reminders until the event ends or 30 minutes after triggering, whichever is later.
    private fun isDue(reminder: EventReminder, now: ZonedDateTime): Boolean {
        if (reminder.triggerAt.isAfter(now)) return false
        if (reminder.birthday) return reminder.triggerAt.toLocalDate() == now.toLocalDate()
        val endAt = reminder.item.end.atZone(CalendarProjection.zone)
        // For an event from 10:00 to 10:15 triggered at 9:50, expiry is max(10:15, 10:20) = 10:20.
        val expiry = maxOf(endAt, reminder.triggerAt.plusMinutes(30))
        return now.isBefore(expiry)
    }

    private fun notify(context: Context, reminder: EventReminder, key: String): Boolean {
        // Returning false here means no receipt is stored, so the reminder is tried again on a
        // later refresh.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        // Tapping opens the calendar day of the event's start date in the calendar zone.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("screen", "calendar_day")
            .putExtra("date", reminder.item.start.atZone(CalendarProjection.zone).toLocalDate().toString())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The per-key request code keeps each notification's content intent distinct instead of
        // overwriting a shared one.
        val pending = PendingIntent.getActivity(context, stableId(key), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Life Orbit · Календарь")
            .setContentText(reminder.message)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // A SecurityException from posting is reported as failure rather than thrown.
        return try {
            NotificationManagerCompat.from(context).notify(tag(key), stableId(key), notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    private fun cancel(context: Context, key: String) {
        NotificationManagerCompat.from(context).cancel(tag(key), stableId(key))
    }

    /**
     * Called when the state is null; it cancels every notification listed in the ledger.
     */
    private fun clearOwned(context: Context) {
        val store = EncryptedStateStore(context, STORE_FILE, STORE_KEY)
        val ledger = runCatching {
            store.read()?.let { json.decodeFromString<Ledger>(it.toString(Charsets.UTF_8)) } ?: Ledger()
        }.getOrDefault(Ledger())
        ledger.delivered.keys.forEach { key -> cancel(context, key) }
        // Their receipts go too, so a returning state posts its due reminders again.
        store.write(json.encodeToString(Ledger()).toByteArray(Charsets.UTF_8))
    }

    private fun tag(key: String) = TAG_PREFIX + digest(key)
    /**
     * The first 8 hex digits form a 32-bit value truncated to Int, so it can be negative; for
     * example, "ffffffff" parses to 4294967295 and becomes -1.
     */
    private fun stableId(key: String) = digest(key).take(8).toLong(16).toInt()
    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Recreating an existing channel keeps the importance the user set, which enabled then reads.
     */
    private fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Life Orbit · Напоминания календаря", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Напоминания о событиях" }
        )
    }

    /**
     * Maps composite keys of the form source digest|reminder key to the receipt of their last
     * delivered message.
     */
    @Serializable
    private data class Ledger(val delivered: Map<String, Receipt> = emptyMap())

    /**
     * A missing retainUntil defaults to 0, so such receipts expire 30 days after deliveredAt.
     */
    @Serializable
    private data class Receipt(val message: String, val deliveredAt: Long, val retainUntil: Long = 0L)
}
