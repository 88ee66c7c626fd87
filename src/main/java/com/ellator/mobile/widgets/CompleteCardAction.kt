/*
 * Completes a card from a widget tap. With no card id it returns and does nothing; otherwise it
 * queues a complete action, schedules a sync, and refreshes widgets.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.work.SyncScheduler

class CompleteCardAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = parameters[WidgetActionKeys.CARD_ID] ?: return
        LifeRepository.get(context).enqueue(Actions.complete(id))
        SyncScheduler.enqueue(context)
        // Redraws the tapped widget by its GlanceId before the wider WidgetUpdates refresh.
        InboxWidget().update(context, glanceId)
        WidgetUpdates.update(context)
    }
}
