/*
 * Handles a widget click that pages the shown month. It adds the signed delta from the click
 * parameters to this instance's stored month, writes the result back and re-renders MonthWidget.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

/** Pages the anchored month by a signed number of months. */
class MonthNavigateAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A click without NAV_DELTA returns early and neither stores nor redraws anything.
        val delta = parameters[NAV_DELTA] ?: return
        val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
        val anchor = WidgetState.month(prefs).plusMonths(delta.toLong())
        WidgetState.setMonth(context, glanceId, anchor)
        MonthWidget().update(context, glanceId)
    }
}
