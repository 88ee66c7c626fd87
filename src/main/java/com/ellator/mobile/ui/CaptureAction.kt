/*
 * Turns a typed draft into a queued repository action: a plain capture when no board is chosen, or
 * a create action on a board column checked against the current snapshot. On success it clears the
 * draft state; either way it reports through a snackbar.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal suspend fun captureAction(
    repository: LifeRepository,
    title: String,
    scope: CoroutineScope,
    captureBoardIdState: MutableState<String?>,
    captureColumnIdState: MutableState<String?>,
    draftState: MutableState<String>,
    snackbar: SnackbarHostState,
    captureBusyState: MutableState<Boolean>,
) {
    try {
        val boardId = captureBoardIdState.value
        val snapshot = repository.snapshot()
        val state = snapshot.state
        // A null board id means a plain capture. Otherwise the board must be in the snapshot, or
        // error() throws and the catch shows the message.
        val action: JsonObject = if (boardId == null) {
            Actions.capture(title)
        } else {
            val board = state?.boards?.firstOrNull { it.id == boardId }
                ?: error("Доска больше недоступна")
            val requestedColumn = captureColumnIdState.value
            // The requested column is kept only if this board still has it, so a stale id falls
            // back to the board's first column.
            val columnId = requestedColumn?.takeIf { value -> board.columns.any { it.id == value } }
                ?: board.columns.firstOrNull()?.id
                ?: error("В доске нет колонок")
            Actions.create(title, boardId, columnId)
        }
        repository.enqueue(action)
        // These resets happen only after enqueue succeeds, so a failure keeps the user's text and
        // choices.
        captureBoardIdState.value = null
        captureColumnIdState.value = null
        draftState.value = ""
        scope.launch { snackbar.showSnackbar("Сохранено на телефоне") }
    } catch (exception: Exception) {
        scope.launch { snackbar.showSnackbar("Ошибка: ${exception.message ?: "не удалось сохранить"}") }
    } finally {
        // Runs after success and failure alike, so the caller's busy flag is always released.
        captureBusyState.value = false
    }
}
