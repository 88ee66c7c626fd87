/*
 * Shows a modal dialog for editing one name and passes the trimmed text to a suspend save callback
 * launched in the composition's coroutine scope. While the save runs, a busy flag disables the
 * field and both buttons and blocks outside dismissal. The dialog closes only after save returns
 * normally; a failure shows the exception message under the field until the text is edited.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun KanbanNameDialog(
    title: String,
    initialName: String,
    close: () -> Unit,
    save: suspend (String) -> Unit,
) {
    // The text and error use rememberSaveable, so they survive activity recreation; busy uses
    // plain remember and resets to false because the scope running the save is not kept.
    val name = rememberSaveable { mutableStateOf(initialName) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            save(name.value.trim())
                            close()
                        } catch (cancellation: CancellationException) {
                            // Rethrown so that cancellation of the scope, such as when the dialog
                            // leaves composition, is not shown as a save error.
                            throw cancellation
                        } catch (exception: Exception) {
                            // A fixed fallback text is used when the exception has no message.
                            error.value = exception.message ?: "Не удалось сохранить"
                        } finally {
                            // This runs on success, failure and cancellation, so the controls are
                            // enabled again after an error.
                            busy.value = false
                        }
                    }
                },
                enabled = name.value.isNotBlank() && !busy.value,
                modifier = Modifier.testTag("kanban_name_save"),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !busy.value) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = {
                    name.value = it
                    error.value = null
                },
                label = { Text("Название") },
                isError = error.value != null,
                supportingText = error.value?.let { { Text(it) } },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth().testTag("kanban_name"),
            )
        },
    )
}
