/*
 * Hands the move enqueue to the submit wrapper as a deferred block, so the wrapper decides whether
 * and when it runs; its Boolean result is discarded.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card

internal suspend fun submitMove(
    submit: suspend (suspend () -> Unit) -> Boolean,
    repository: LifeRepository,
    card: Card,
    boardId: MutableState<String>,
    columnId: MutableState<String>,
) {
    submit { moveTask(repository, card, boardId, columnId) }
}
