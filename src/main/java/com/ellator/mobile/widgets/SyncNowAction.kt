package com.ellator.mobile.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.ellator.mobile.work.SyncScheduler

/** The refresh button: schedules a sync, whose result redraws the widgets through the repository hooks. */
class SyncNowAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        SyncScheduler.enqueue(context)
    }
}
