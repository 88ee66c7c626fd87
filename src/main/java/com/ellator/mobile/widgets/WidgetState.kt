package com.ellator.mobile.widgets

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.state.updateAppWidgetState
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate

/**
 * Per-instance widget state in each widget's Glance preferences: the Day widget's date, the Month
 * widget's month and the Inbox widget's board and column. Setters only store; callers re-render.
 */
object WidgetState {
    private val DAY = stringPreferencesKey("day")
    private val MONTH = stringPreferencesKey("month")
    private val BOARD_ID = stringPreferencesKey("board_id")
    private val COLUMN_ID = stringPreferencesKey("column_id")

    /** Counts viewport repositionings of the Day widget; its parity picks the root container. */
    val DAY_VIEWPORT_GENERATION = longPreferencesKey("day_viewport_generation")

    /** The shown day, or today while none has been chosen. */
    fun day(prefs: Preferences, today: LocalDate = LocalDate.now(CalendarProjection.zone)): LocalDate =
        prefs[DAY]?.let(LocalDate::parse) ?: today

    suspend fun setDay(context: Context, id: GlanceId, day: LocalDate) =
        updateAppWidgetState(context, id) { it[DAY] = day.toString() }

    /** First day of the shown month, or of the current month while none has been chosen. */
    fun month(prefs: Preferences): LocalDate =
        prefs[MONTH]?.let(LocalDate::parse) ?: LocalDate.now(CalendarProjection.zone).withDayOfMonth(1)

    suspend fun setMonth(context: Context, id: GlanceId, month: LocalDate) =
        updateAppWidgetState(context, id) { it[MONTH] = month.withDayOfMonth(1).toString() }

    /** Null means the inbox. */
    fun boardId(prefs: Preferences): String? = prefs[BOARD_ID]

    /** Null means every column of the board. */
    fun columnId(prefs: Preferences): String? = prefs[COLUMN_ID]

    /** A null id removes its key, so (null, null) is the inbox again. */
    suspend fun setFilter(context: Context, id: GlanceId, boardId: String?, columnId: String?) =
        updateAppWidgetState(context, id) { prefs ->
            if (boardId == null) prefs.remove(BOARD_ID) else prefs[BOARD_ID] = boardId
            if (columnId == null) prefs.remove(COLUMN_ID) else prefs[COLUMN_ID] = columnId
        }
}
