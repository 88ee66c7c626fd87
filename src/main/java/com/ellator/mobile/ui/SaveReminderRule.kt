/*
 * Saves a reminder rule through a suspend callback and closes the caller's view only after the
 * save returns. A failure becomes an error message, and the saving flag always resets, even on
 * cancellation.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveReminderRule(onSave: suspend (List<Int>) -> Unit, value: List<Int>, onClose: () -> Unit, error: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        onSave(value)
        // This is skipped whenever onSave throws, so the view stays open to show the error.
        onClose()
    } catch (error: CancellationException) {
        // Cancellation must propagate rather than be shown as a save error.
        throw error
    } catch (storageError: Exception) {
        error.value = storageError.message ?: "Не удалось сохранить"
    } finally {
        saving.value = false
    }
}
