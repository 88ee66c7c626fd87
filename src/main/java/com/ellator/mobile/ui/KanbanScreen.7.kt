package com.ellator.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card

// Option rows and confirm button of the move-card dialog, and small helpers that set or read
// screen state.
@Composable
private fun RowScope.moveBoardOption(
    selected: Boolean,
    board: Board,
) {
    Text(
        text = "${if (selected) "✓ " else ""}${board.title}",
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun RowScope.moveColumnOption(
    selected: Boolean,
    column: BoardColumn,
) {
    // The two leading spaces indent column rows beneath the board rows. Unselected titles get no
    // placeholder for the tick, so a selected title shifts right.
    Text(
        text = "${if (selected) "  ✓ " else "  "}${column.title}",
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Hands onMove the pair as (board id, column id). Both states are read at click time, so the
 * latest selection is sent.
 */
@Composable
private fun moveCardConfirmButton(
    board: Board?,
    onMove: (Pair<String, String>) -> Unit,
    boardId: MutableState<String>,
    columnId: MutableState<String>,
) {
    val targetBoard = board
    // Only enabled when the chosen board is loaded and contains the chosen column.
    val canMove = targetBoard != null &&
        targetBoard.id == boardId.value &&
        targetBoard.columns.any { column -> column.id == columnId.value }
    // canMove stays false while the passed board still has an earlier id, so a stale column list
    // cannot confirm a move.
    TextButton(
        onClick = {
            onMove(boardId.value to columnId.value)
        },
        modifier = Modifier.testTag("kanban_move_confirm"),
        enabled = canMove,
    ) {
        moveButtonLabel()
    }
}

/**
 * Each setter only assigns the value. Compose then recomposes whatever reads that state.
 */
private fun MutableState<String>.setSearchQuery(value: String) {
    this.value = value
}

private fun MutableState<String>.setNewCardTitle(value: String) {
    this.value = value
}

private fun MutableState<Card?>.setSelectedCard(value: Card?) {
    this.value = value
}

private fun MutableState<String>.setSelectedBoardId(value: String) {
    this.value = value
}

private fun MutableState<String>.setNewColumnTitle(value: String) {
    this.value = value
}

private fun MutableState<String>.setEditedTitle(value: String) {
    this.value = value
}

private fun MutableState<String>.setMoveBoardId(value: String) {
    this.value = value
}

private fun MutableState<String>.setMoveColumnId(value: String) {
    this.value = value
}

private fun MutableState<String?>.setPendingColumnId(value: String?) {
    this.value = value
}

private fun MutableState<Rect?>.setDropBounds(value: Rect?) {
    this.value = value
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the board changes.
 */
private fun State<Board?>.currentBoard(): Board? = this.value
