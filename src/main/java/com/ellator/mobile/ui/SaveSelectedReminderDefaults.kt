/*
 * Calls onSave with the selected tag and a null list. Success clears the selection, a failure
 * records its message, and saving resets on every exit.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveSelectedReminderDefaults(onSave: suspend (String, List<Int>?) -> Unit, selectedTag: String, selected: MutableState<String?>, error: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        onSave(selectedTag, null)
        selected.value = null
    } catch (error: CancellationException) {
        // Cancellation must propagate rather than be shown as a save error.
        throw error
    } catch (storageError: Exception) {
        // Here error means the MutableState parameter, because the catch name above only shadows
        // it inside its own block.
        error.value = storageError.message ?: "Не удалось сохранить"
    } finally {
        saving.value = false
    }
}
