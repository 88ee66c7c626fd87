/*
 * Delegates entirely to the event notifications refresh with the UI context.
 */
package com.ellator.mobile.ui

import android.content.Context
import com.ellator.mobile.notifications.EventNotifications

internal suspend fun requestNotifications(uiContext: Context) {
    EventNotifications.refresh(uiContext)
}
