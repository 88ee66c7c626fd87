/*
 * Reports a failed save to the user through a snackbar.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSaveErrorSnackbar(snackbar: SnackbarHostState, error: Exception) {
    // A null exception message falls back to fixed save-failure text.
    snackbar.showSnackbar(error.message ?: "Не удалось сохранить")
}
