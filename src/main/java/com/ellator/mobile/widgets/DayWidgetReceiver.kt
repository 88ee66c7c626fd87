/*
 * Handles Day widget broadcasts by re-rendering through DayWidgetRenderer on a background
 * coroutine. Updates and option changes both go through render(). render() holds the broadcast
 * open and updates each Glance id in turn. Deletion clears per-instance state before Glance's own
 * cleanup.
 */
package com.ellator.mobile.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * AppWidgetProvider entry point for the Day widget.
 */
class DayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DayWidget()

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetIds)
    }

    /**
     * A size or option change re-renders only the affected widget.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) = render(context, intArrayOf(appWidgetId))

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Remove every per-instance state before chaining to Glance.
        appWidgetIds.forEach { DayWidgetRenderer.forget(context, it) }
        super.onDeleted(context, appWidgetIds)
    }

    private fun render(context: Context, appWidgetIds: IntArray) {
        // Keeps the broadcast alive after this method returns, until finish is called.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                val manager = GlanceAppWidgetManager(context)
                // Ids update one after another; an exception skips the remaining ids.
                appWidgetIds.forEach { id ->
                    DayWidgetRenderer.update(context, manager.getGlanceIdBy(id))
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic handler below does not swallow cancellation.
                throw e
            } catch (e: Exception) {
                // The exception text stays out of logcat; the clock worker's next poll retries.
                Log.w("DayWidget", "Widget refresh failed; the local clock worker will retry")
            } finally {
                // Runs on success, failure and cancellation, so the broadcast is always released.
                pendingResult?.finish()
            }
        }
    }
}
