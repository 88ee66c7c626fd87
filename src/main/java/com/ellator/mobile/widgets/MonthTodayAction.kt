/*
 * Handles the widget's today click. It stores the first day of the current month, taken in
 * CalendarProjection.zone, as this instance's anchor, then re-renders MonthWidget from the new
 * state.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate

/** Re-anchors the month grid to the current month. */
class MonthTodayAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        WidgetState.setMonth(context, glanceId, LocalDate.now(CalendarProjection.zone).withDayOfMonth(1))
        MonthWidget().update(context, glanceId)
    }
}
