/*
 * Periodic WorkManager job that renders every day widget id from DayWidgetRenderer. Any exception
 * other than cancellation returns retry, so WorkManager reschedules the run with backoff.
 * Cancellation is rethrown so that a stopped worker does not report a result.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Periodic fallback that re-renders every day widget. */
class DayWidgetClockWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        DayWidgetRenderer.ids(applicationContext).forEach { widgetId ->
            DayWidgetRenderer.update(applicationContext, widgetId)
        }
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Result.retry()
    }
}
