/*
 * Turns a quick-capture title into a queued repository action and reports the outcome through one
 * StateFlow. submit reads a repository snapshot, chooses either a plain capture or a create on a
 * board column, enqueues it, and swaps the state to busy, then completed or error. The factory
 * builds the view model with the repository it is given.
 */
package com.ellator.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class QuickCaptureViewModel(
    private val repository: LifeRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CaptureSubmitState())
    val state: StateFlow<CaptureSubmitState> = _state.asStateFlow()

    fun submit(title: String, boardId: String?, columnId: String?) {
        // Ignores calls while a submit is running or after one succeeded, so a double tap cannot
        // enqueue twice; only an error state lets a retry through.
        if (_state.value.busy || _state.value.completed) return
        // A new state object also drops any earlier error message.
        _state.value = CaptureSubmitState(busy = true)
        viewModelScope.launch {
            try {
                val snapshot = repository.snapshot()
                val action = if (!snapshot.connected) {
                    error("Подключите сервер в приложении")
                } else if (boardId == null) {
                    Actions.capture(title)
                } else {
                    // A null state, or a board no longer in the snapshot, ends in an error instead
                    // of a create.
                    val board = snapshot.state?.boards?.firstOrNull { it.id == boardId }
                        ?: error("Раздел больше недоступен")
                    // Use the requested column if it still exists, otherwise the board's first one.
                    val safeColumnId = columnId?.takeIf { id -> board.columns.any { it.id == id } }
                        ?: board.columns.firstOrNull()?.id
                        ?: error("В разделе нет списка для новой задачи")
                    // For example, a columnId of c9 on a board with columns c1 and c2 falls back
                    // to c1.
                    Actions.create(title, boardId, safeColumnId)
                }
                repository.enqueue(action)
                _state.value = CaptureSubmitState(completed = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // This catches failures from the snapshot, from enqueue and from the error calls
                // above; a null message falls back to the default text.
                _state.value = CaptureSubmitState(error = error.message ?: "Не удалось сохранить")
            }
        }
    }

    fun clearError() {
        // Copies the state, so busy and completed keep their values.
        if (_state.value.error != null) _state.value = _state.value.copy(error = null)
    }

    fun setError(message: String) {
        // Unlike clearError, this builds a fresh state, which resets busy and completed and so
        // allows submit again.
        _state.value = CaptureSubmitState(error = message)
    }

    companion object {
        fun factory(repository: LifeRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked: whatever modelClass is requested, a QuickCaptureViewModel
                // is returned.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    QuickCaptureViewModel(repository) as T
            }
    }
}
