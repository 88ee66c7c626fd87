package com.ellator.mobile.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Target of the reminder alarm: posts the due reminders, and refresh arms the alarm for the next
 * one.
 */
class EventReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != EventNotifications.ALARM) return
        // goAsync keeps the broadcast alive until the refresh has finished.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                EventNotifications.refresh(context.applicationContext)
            } finally {
                pendingResult?.finish()
            }
        }
    }
}
