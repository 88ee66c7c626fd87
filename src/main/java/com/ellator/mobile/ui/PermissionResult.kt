/*
 * After a notification permission answer, refreshes event notifications and, on denial, shows a
 * settings hint.
 */
package com.ellator.mobile.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.ellator.mobile.notifications.EventNotifications

internal suspend fun handlePermissionResult(
    uiContext: Context,
    granted: Boolean,
    snackbar: SnackbarHostState,
) {
    // Runs first, since showSnackbar suspends until the snackbar is dismissed.
    EventNotifications.refresh(uiContext)
    if (!granted) {
        snackbar.showSnackbar("Уведомления можно включить в настройках телефона")
    }
}
