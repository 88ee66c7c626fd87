package com.ellator.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Board
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Runs the action and reports a failure on the snackbar; cancellation is passed on.
private fun submit(
    scope: CoroutineScope,
    onAction: suspend (JsonObject) -> Unit,
    snackbar: SnackbarHostState,
    action: JsonObject,
) {
    scope.launch {
        try {
            onAction(action)
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the scope stops the coroutine
            // instead of being shown as a save error.
            throw e
        } catch (e: Exception) {
            // A fixed fallback text is shown when the exception carries no message.
            snackbar.showSnackbar(e.message ?: "Не удалось сохранить")
        }
    }
}

// Menu content listing the boards, followed by an item that adds a board.
@Composable
private fun ColumnScope.KanbanDropdownMenu(
    boards: List<Board>,
    onAdd: () -> Unit,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Picking a board also closes the menu.
    boards.forEach { board -> DropdownMenuItem(text = { Text(board.title) }, onClick = {
        onSelect(board.id)
        expanded.value = false
    }) }
    // The menu is closed before onAdd runs.
    DropdownMenuItem(text = { Text("Добавить доску") }, onClick = {
        expanded.value = false
        onAdd()
    })
}
