/*
 * Saves parsed reminder values for one scope through the caller's suspend callback. On success it
 * clears the selection; on failure it stores the exception's message. The saving flag resets on
 * every exit.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveReminderDefaults(onSave: suspend (String, List<Int>) -> Unit, scopeId: String, parsed: List<Int>, selected: MutableState<String?>, error: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        onSave(scopeId, parsed)
        selected.value = null
    } catch (error: CancellationException) {
        // Cancellation must propagate rather than be shown as a save error.
        throw error
    } catch (storageError: Exception) {
        // An exception without a message falls back to fixed text.
        error.value = storageError.message ?: "Не удалось сохранить"
    } finally {
        saving.value = false
    }
}
