/*
 * Refreshes event notifications with the given UI context, for use after phone settings.
 */
package com.ellator.mobile.ui

import android.content.Context
import com.ellator.mobile.notifications.EventNotifications

internal suspend fun refreshAfterPhoneSettings(uiContext: Context) {
    EventNotifications.refresh(uiContext)
}
