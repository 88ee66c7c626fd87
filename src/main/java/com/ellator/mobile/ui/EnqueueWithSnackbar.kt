/*
 * Runs a suspending operation and reports success or failure in a snackbar.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun enqueueWithSnackbar(
    operation: suspend () -> Unit,
    snackbar: SnackbarHostState,
) {
    try {
        operation()
        snackbar.showSnackbar("Добавлено в очередь")
    } catch (error: Exception) {
        // Null exception messages fall back to fixed text.
        snackbar.showSnackbar(error.message ?: "Не удалось сохранить")
    }
}
