/*
 * Renders one card row of a lazy Kanban column, picking the card by index and binding tap, move,
 * drag and position tracking to it. The callback objects are remembered, so recomposition reuses
 * them. The drag-state holders are shared by every row, which lets the row whose id matches
 * draggedId dim itself during a drag.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.ellator.mobile.model.Board
import com.ellator.mobile.model.Card

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class KanbanCardItem(
    private val items: List<Card>,
    private val onOpenCard: (Card) -> Unit,
    private val scope: CoroutineScope,
    private val onAction: suspend (JsonObject) -> Unit,
    private val board: Board,
    private val cardOrigins: MutableMap<String, Offset>,
    private val density: Density,
    private val columnRects: Map<String, Rect>,
    private val currentBoard: State<Board?>,
    private val tagNames: Map<String, String>,
    private val snackbar: SnackbarHostState,
    private val moveCard: MutableState<MoveTarget?>,
    private val draggedId: MutableState<String?>,
    private val grabOffset: MutableState<Offset>,
    private val dragWidth: MutableState<Dp>,
    private val dragRootPoint: MutableState<Offset>,
    private val targetColumn: MutableState<String?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // An index past the end of items throws here.
    val card = items[index]
    // Keyed on the card, so a changed Card value gets an action bound to the new value.
    val tapAction = remember(scope, onAction, card) { CardTapAction(card, scope, onAction, snackbar) }
    val moveAction = remember(card) { CardMoveAction(card, moveCard) }
    // The shared MutableState holders are not keys, so a new handler is built only when the card,
    // board, layout maps, scope or callbacks change.
    val dragHandler = remember(cardOrigins, card, density, columnRects, currentBoard, scope, onAction, board) {
      CardDragHandler(
          cardOrigins,
          card,
          density,
          grabOffset,
          dragWidth,
          dragRootPoint,
          targetColumn,
          draggedId,
          columnRects,
          board,
          currentBoard,
          scope,
          onAction,
          snackbar,
      )
    }
    val originTracker = remember(cardOrigins, card) { CardOriginTracker(cardOrigins, card) }
    // Tag ids with no entry in tagNames are dropped: tags [a, b] with tagNames {a: Urgent} show
    // only Urgent. Changing the card id, its column or the board id restarts the gesture detector,
    // which cancels a drag in progress. Alpha drops to 0.35 only for the card whose id equals
    // draggedId.
    KanbanCard(
        card = card,
        tags = card.tags.mapNotNull { tagNames[it] },
        onOpen = onOpenCard,
        onComplete = tapAction,
        onMove = moveAction,
        modifier = Modifier
            .alpha(if (draggedId.value == card.id) 0.35f else 1f)
            .testTag("kanban_card_${card.id}")
            .pointerInput(
                card.id,
                card.columnId,
                board.id,
                block = dragHandler,
            )
            .onGloballyPositioned(originTracker),
    )
  }
}
