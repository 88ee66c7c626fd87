/*
 * Draws the day-timeline widget for each placed widget and pushes it to the launcher as
 * RemoteViews. Each widget id gets its own state: a mutex that serialises renders, a generation
 * counter, the last drawn visual key, and a pending completion job. When the viewport has to be
 * repositioned, `render` first sends the list with a negative top padding so it shows the current
 * time. After a delay, a background job partially updates that padding back to zero. Updates that
 * arrive while that job is pending are only flagged, and the job renders them once it finishes.
 */
package com.ellator.mobile.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.DayTimelineLayout

import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DayWidgetRenderer {
    /**
     * Per-widget state; every field is read and written only while `mutex` is held.
     */
    private class Instance {
        val mutex = Mutex()
        /**
         * Incremented by each non-skipped render, so a completion job started by an earlier render
         * sees a mismatch and does nothing.
         */
        var generation = 0L
        var lastVisual: VisualKey? = null
        /**
         * Set when an update arrives during a pending completion; the completion then re-renders
         * once instead of interrupting the two-step scroll.
         */
        var needsRefresh = false
        var completion: Job? = null
    }
    /**
     * Everything that affects the drawn pixels; an equal key from the previous render lets
     * `render` skip pushing identical views.
     */
    private data class VisualKey(
        val snapshot: MobileSnapshot,
        val date: LocalDate,
        val width: Int,
        val height: Int,
        val nowMinute: Int?,
        val configuration: String
    )
    private val instances = ConcurrentHashMap<Int, Instance>()
    /**
     * SupervisorJob keeps one widget's failed completion job from cancelling the scope used by the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun update(context: Context, id: GlanceId, reposition: Boolean = false) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val instance = instances.getOrPut(appWidgetId) { Instance() }
        instance.mutex.withLock {
            // A non-repositioning update during an active completion would cancel it and leave the
            // list padding uncorrected, so it is deferred instead.
            if (reposition || instance.completion?.isActive != true) {
                render(context.applicationContext, id, appWidgetId, instance, reposition)
            } else {
                instance.needsRefresh = true
            }
        }
    }

    /**
     * The stored day is read, transformed and written under the widget's lock, so two quick taps
     * compose rather than overwrite each other.
     */
    suspend fun navigate(context: Context, id: GlanceId, transform: (LocalDate) -> LocalDate) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val instance = instances.getOrPut(appWidgetId) { Instance() }
        instance.mutex.withLock {
            val before = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
            WidgetState.setDay(context, id, transform(WidgetState.day(before)))
            render(context.applicationContext, id, appWidgetId, instance, reposition = true)
        }
    }

    private suspend fun render(
        context: Context,
        id: GlanceId,
        appWidgetId: Int,
        instance: Instance,
        reposition: Boolean
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The widget has been removed from the host, so there is nothing to draw.
        appWidgetManager.getAppWidgetInfo(appWidgetId) ?: return
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape takes max width with min height, portrait min width with max height; missing
        // options fall back to 280×360, and both are kept at least 1.
        val width = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
            280
        ).coerceAtLeast(1)
        val height = options.getInt(
            if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
            360
        ).coerceAtLeast(1)
        val beforeState = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        val zonedNow = ZonedDateTime.now(CalendarProjection.zone)
        val today = zonedNow.toLocalDate()
        val date = WidgetState.day(beforeState, today)
        val snapshot = LifeRepository.get(context).snapshot()
        val viewport = context.getSharedPreferences("day_widget_viewport", Context.MODE_PRIVATE)
        val viewportKey = appWidgetId.toString()
        // Any change of day or size changes this string, e.g. height 360→300, which forces a
        // reposition on the next render.
        val viewportState = "$date:$width:$height"
        // Repositioning only happens once the snapshot has a model to lay out.
        val shouldReposition = snapshot.state != null &&
            (reposition || viewport.getString(viewportKey, null) != viewportState)
        val nowMinute = DayWidgetViewport.nowMinute(date, zonedNow)
        // syncing and lastSyncedAt are blanked so that changes to them alone never count as a visual
        // change.
        val currentVisual = VisualKey(
            snapshot = snapshot.copy(syncing = false, lastSyncedAt = null),
            date = date,
            width = width,
            height = height,
            nowMinute = nowMinute,
            // The widget theme (ui_preferences/theme_mode) changes the pixels too.
            configuration = context.resources.configuration.toString() +
                context.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE).getString("theme_mode", "dark")
        )
        // Nothing visible changed and no scroll is needed.
        if (!shouldReposition && instance.lastVisual == currentVisual) return
        instance.completion?.cancel()
        val generation = ++instance.generation
        // This render already covers any deferred request.
        instance.needsRefresh = false
        if (shouldReposition) {
            // Bump the stored viewport generation whenever the viewport is repositioned.
            updateAppWidgetState(
                context,
                PreferencesGlanceStateDefinition,
                id
            ) { preferences ->
                preferences.toMutablePreferences().apply {
                    set(WidgetState.DAY_VIEWPORT_GENERATION, (get(WidgetState.DAY_VIEWPORT_GENERATION) ?: 0L) + 1L)
                }
            }
        }
        // Re-read after the generation bump so the composed widget sees the new viewport
        // generation.
        val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        val size = DpSize(width.dp, height.dp)
        // Items are projected for the half-open window from `date` to the next day; a null model
        // yields an empty timeline.
        val items = snapshot.state?.let { model -> CalendarProjection.items(model, date, date.plusDays(1)) }
        val timeline = DayTimelineLayout.layout(date, items.orEmpty())
        val widget = DayWidget(snapshot, zonedNow, timeline)
        val content = widget.compose(context, id, options, size, state)
        // The views are inflated on the main thread only to learn the ListView's id; nothing
        // inflated here is shown.
        val listId = if (shouldReposition) withContext(Dispatchers.Main) {
            content.apply(context, FrameLayout(context)).findList()?.id
        } else null
        if (shouldReposition) {
            // 16 is taken off the width before measuring the content above the list.
            val prefixHeight = DayWidgetGeometry.prefixHeight(
                context,
                timeline,
                width.toFloat() - 16f
            )
            val hasStatus = !snapshot.connected || snapshot.error != null || snapshot.blocked ||
                snapshot.pending != 0
            // Example: height 360, prefix 40, with a status line → 360−64−40−14 = 242 dp, and
            // never below 26.
            val timelineHeight = (height - 64 - prefixHeight - if (hasStatus) 14 else 0)
                .coerceAtLeast(26)
            // When `nowMinute` is null, 480 is used as the minute to scroll towards.
            val initial = DayWidgetViewport.initialTopOffsetDp(nowMinute ?: 480, timelineHeight)
            // Negative top padding in pixels shifts the list up, e.g. 120 dp at density 2.5 → −300
            // px.
            listId?.let { content.setViewPadding(it, 0, -(initial * context.resources.displayMetrics.density).toInt(), 0, 0) }
            appWidgetManager.updateAppWidget(appWidgetId, content)
            instance.lastVisual = currentVisual
            // The viewport is stored only after the views are sent, so a later render with the
            // same day and size does not reposition again.
            viewport.edit().putString(viewportKey, viewportState).apply()
            instance.completion = scope.launch {
                try {
                    // Gives the host time to apply the padded views before the padding is removed:
                    // 350 ms on Android 12 and later, 1.5 s before.
                    delay(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 350 else 1_500)
                    instance.mutex.withLock {
                        // Skipped if a newer render happened or the widget was deleted meanwhile.
                        if (generation == instance.generation && appWidgetManager.getAppWidgetInfo(appWidgetId) != null) {
                            listId?.let { normalizationId ->
                                appWidgetManager.partiallyUpdateAppWidget(
                                    appWidgetId,
                                    RemoteViews(context.packageName, content.layoutId).apply {
                                        setViewPadding(normalizationId, 0, 0, 0, 0)
                                    }
                                )
                            }
                            instance.completion = null
                            if (instance.needsRefresh) {
                                instance.needsRefresh = false
                                // The mutex is already held here, and `render` does not lock it
                                // itself.
                                render(context, id, appWidgetId, instance, reposition = false)
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation from a newer render or from `forget` must propagate, not be
                    // treated as a failure.
                    throw error
                } catch (error: Exception) {
                    instance.mutex.withLock {
                        if (generation == instance.generation) {
                            // Clearing the stored viewport and last visual makes the next update
                            // reposition and redraw from scratch.
                            viewport.edit().remove(viewportKey).apply()
                            instance.lastVisual = null
                            instance.completion = null
                        }
                    }
                    Log.w("DayWidget", "Viewport normalization deferred")
                }
            }
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, content)
            instance.lastVisual = currentVisual
            viewport.edit().putString(viewportKey, viewportState).apply()
        }
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private fun View.findList(): ListView? = when (this) { is ListView -> this; is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findList() }; else -> null }

    /**
     * Maps every id bound to `DayWidgetReceiver` to its Glance id.
     */
    fun ids(context: Context): List<GlanceId> = GlanceAppWidgetManager(context).let { manager ->
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, DayWidgetReceiver::class.java)).map(manager::getGlanceIdBy)
    }

    /**
     * Drops the widget's state, cancels any pending completion and removes its stored viewport, so
     * a reused id starts fresh.
     */
    fun forget(context: Context, appWidgetId: Int) {
        instances.remove(appWidgetId)?.completion?.cancel()
        context.getSharedPreferences("day_widget_viewport", Context.MODE_PRIVATE).edit().remove(appWidgetId.toString()).apply()
    }
}
