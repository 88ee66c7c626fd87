/*
 * Runs a suspending review action, clears the shared error on success or stores the exception
 * message, and always resets the busy flag.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject

private suspend fun submitReviewAction(
    onAction: suspend (JsonObject) -> Unit,
    action: JsonObject,
    after: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        onAction(action)
        error.value = null
        after()
    } catch (exc: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of appearing as a save error.
        throw exc
    } catch (exc: Exception) {
        error.value = exc.message ?: "Не удалось сохранить изменение"
    } finally {
        busy.value = false
    }
}
