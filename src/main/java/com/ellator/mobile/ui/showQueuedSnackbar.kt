/*
 * Shows a fixed snackbar confirming the item was queued, suspending until it is dismissed.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showQueuedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Добавлено в очередь")
}
