package com.ellator.mobile.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager

/** Re-renders every placed widget after a change of data or theme. */
object WidgetUpdates {
    /**
     * Counts updates. LifeOsWidgetTheme reads it: a running Glance session recomposes only on a
     * change of state it reads, and the theme lives in SharedPreferences.
     */
    internal val generation = mutableIntStateOf(0)

    suspend fun update(context: Context) {
        generation.intValue++
        val manager = GlanceAppWidgetManager(context)
        val placed = AppWidgetManager.getInstance(context)
        listOf<Pair<Class<*>, GlanceAppWidget>>(
            AgendaWidgetReceiver::class.java to AgendaWidget(),
            InboxWidgetReceiver::class.java to InboxWidget(),
            MonthWidgetReceiver::class.java to MonthWidget(),
        ).forEach { (receiver, widget) ->
            placed.getAppWidgetIds(ComponentName(context, receiver)).forEach { id ->
                widget.update(context, manager.getGlanceIdBy(id))
            }
        }
        // The day widget draws its own RemoteViews (viewport and raster), so it goes through its
        // renderer rather than a Glance session.
        DayWidgetRenderer.ids(context).forEach { id -> DayWidgetRenderer.update(context, id) }
    }
}
