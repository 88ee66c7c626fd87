/*
 * Keeps the day widgets current while the process runs. start registers a runtime receiver for
 * clock, date, time zone and screen-on broadcasts, and each broadcast goes to requestRefresh,
 * which emits into a shared flow only while the screen is interactive. A single collector on an IO
 * scope debounces that flow and then calls refreshDayWidgets, which renders every widget id under
 * a mutex. start also enqueues a unique 15-minute DayWidgetClockWorker as a fallback, and the
 * started flag makes all of this happen once per process.
 */
package com.ellator.mobile.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collapses clock-driven widget work onto the actual render owner.
 *
 * Clock and screen broadcasts go through a conflated debounce queue, so a burst
 * of broadcasts renders each widget once. A 15-minute WorkManager request
 * serves as a periodic fallback.
 */
object DayWidgetClock {
    /**
     * With the KEEP policy, a later enqueue under this name leaves an already scheduled request
     * untouched.
     */
    private const val WORK_NAME = "life-os-day-widget-clock"
    /**
     * A refresh runs only after 250 ms with no new request, so TIME_CHANGED followed 50 ms later
     * by DATE_CHANGED gives one render pass.
     */
    private const val DEBOUNCE_MILLIS = 250L

    /**
     * start sets this flag and nothing resets it, so the receiver and the collector are set up at
     * most once per process.
     */
    private val started = AtomicBoolean(false)
    /**
     * With no replay, one extra slot and DROP_OLDEST, tryEmit never suspends or fails, and pending
     * requests collapse to one; emissions made before the collector subscribes are lost.
     */
    private val refreshRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Serialises refreshDayWidgets, so two passes over the widget ids never interleave.
     */
    private val refreshMutex = Mutex()
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and renders run off the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(context: Context) {
        // Only the first caller gets past this check; later calls return without registering
        // again.
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext

        val initialFilter = IntentFilter().apply {
            // TIME_TICK fires each minute and is delivered only to receivers registered in code,
            // so it depends on this runtime registration.
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Nothing here unregisters this receiver, so it stays active for the life of the process.
        ContextCompat.registerReceiver(
            appContext,
            ClockReceiver(),
            initialFilter,
            ContextCompat.RECEIVER_EXPORTED,
        )
        scope.launch {
            refreshRequests
                .debounce(DEBOUNCE_MILLIS)
                .conflate()
                .collect {
                    try {
                        refreshDayWidgets(appContext)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // A failed refresh is dropped; later requests render again.
                    }
                }
        }
        // Runs on every process start; KEEP preserves an existing schedule and its timing.
        scheduleFallback(appContext)
    }

    /** Queues a refresh only while the screen is interactive. */
    private fun requestRefresh(context: Context) {
        // If PowerManager is null, the screen counts as non-interactive and nothing is queued.
        val powerManager = context.getSystemService(PowerManager::class.java)
        if (powerManager?.isInteractive == true) refreshRequests.tryEmit(Unit)
    }

    /**
     * An exception from one update stops the rest of that pass and reaches the caller.
     */
    internal suspend fun refreshDayWidgets(context: Context) {
        refreshMutex.withLock {
            DayWidgetRenderer.ids(context).forEach { widgetId ->
                DayWidgetRenderer.update(context, widgetId)
            }
        }
    }

    private fun scheduleFallback(context: Context) {
        // Fifteen minutes is the minimum interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<DayWidgetClockWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private class ClockReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_SCREEN_ON -> DayWidgetClock.requestRefresh(context.applicationContext)
            }
        }
    }
}
