package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Shows the inbox, or the board (and column) given in the parameters, in this Inbox widget. */
class InboxFilterAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        WidgetState.setFilter(context, glanceId, parameters[WidgetActionKeys.BOARD_ID], parameters[WidgetActionKeys.COLUMN_ID])
        InboxWidget().update(context, glanceId)
    }
}
