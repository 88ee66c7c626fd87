/*
 * Finishes a card drag by reading the last root-space point written during the drag and finding
 * the column rect that holds it. It requests a move to that column unless the card would stay
 * where it is, then clears the shared drag state in every case.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.Card
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CardDragEnd(
    val columnRects: Map<String, Rect>,
    private val card: Card,
    private val board: Board,
    private val dragRootPoint: androidx.compose.runtime.MutableState<Offset>,
    private val currentBoardState: androidx.compose.runtime.State<Board?>,
    private val coroutineScope: CoroutineScope,
    private val onAction: suspend (JsonObject) -> Unit,
    private val snackbar: SnackbarHostState,
    private val draggedId: androidx.compose.runtime.MutableState<String?>,
    private val targetColumn: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val point = dragRootPoint.value
        // Rects are tested in map order, so where rects overlap the first entry wins; an
        // unspecified point has NaN coordinates and matches no rect.
        val destination = columnRects.entries.firstOrNull { it.value.contains(point) }?.key
        if (destination != null) {
            val activeBoard = currentBoardState.value
            // A drop into the card's own column on the board now shown sends nothing. When the
            // board state is null, the move uses the captured board's id.
            val sameColumn = activeBoard?.id == card.boardId && destination == card.columnId
            if (!sameColumn) submit(coroutineScope, onAction, snackbar, Actions.move(card.id, activeBoard?.id ?: board.id, destination))
        }
        draggedId.value = null
        targetColumn.value = null
        dragRootPoint.value = Offset.Unspecified
    }
}
