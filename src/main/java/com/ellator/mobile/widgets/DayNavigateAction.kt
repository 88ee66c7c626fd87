package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate

/** Pages the Day widget by NAV_DELTA days; without a delta it returns to today. */
class DayNavigateAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val delta = parameters[NAV_DELTA]
        DayWidgetRenderer.navigate(context, glanceId) { day ->
            if (delta == null) LocalDate.now(CalendarProjection.zone) else day.plusDays(delta.toLong())
        }
    }
}
