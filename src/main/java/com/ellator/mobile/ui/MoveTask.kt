/*
 * Queues a move action for a card to the board and column ids held in Compose state.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card

internal suspend fun moveTask(
    repository: LifeRepository,
    card: Card,
    boardId: MutableState<String>,
    columnId: MutableState<String>,
) {
    // Both state values are read at call time, so the latest selection is sent.
    repository.enqueue(Actions.move(card.id, boardId.value, columnId.value))
}
