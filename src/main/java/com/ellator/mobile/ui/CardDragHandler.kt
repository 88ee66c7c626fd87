/*
 * Sets up a long-press drag for one Kanban card by handing four callback objects to Compose's
 * detectDragGesturesAfterLongPress. The start and move callbacks both receive the card-origin map.
 * The start, move, end and cancel callbacks all receive the same dragRootPoint and targetColumn
 * holders, and start, end and cancel also share draggedId, so every phase of one gesture works on
 * the same state objects.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.ellator.mobile.model.Board
import com.ellator.mobile.model.Card

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds no drag state of its own; the state holders come from the caller, who can read them while
 * rendering.
 */
internal class CardDragHandler(
    private val cardOrigins: MutableMap<String, Offset>,
    private val card: Card,
    private val density: Density,
    private val grabOffset: MutableState<Offset>,
    private val dragWidth: MutableState<Dp>,
    private val dragRootPoint: MutableState<Offset>,
    private val targetColumn: MutableState<String?>,
    private val draggedId: MutableState<String?>,
    private val columnRects: Map<String, Rect>,
    private val board: Board,
    private val currentBoard: State<Board?>,
    private val scope: CoroutineScope,
    private val onAction: suspend (JsonObject) -> Unit,
    private val snackbar: SnackbarHostState,
) : PointerInputEventHandler {
  /**
   * The detector suspends here and handles one gesture after another until the pointer-input
   * coroutine is cancelled.
   */
  override suspend fun PointerInputScope.invoke() {
    detectDragGesturesAfterLongPress(
        onDragStart = CardDragStart(
            cardOrigins,
            card,
            this@CardDragHandler.density,
            grabOffset,
            this,
            dragWidth,
            dragRootPoint,
            targetColumn,
            draggedId,
        ),
        onDragEnd = CardDragEnd(
            columnRects,
            card,
            board,
            dragRootPoint,
            currentBoard,
            scope,
            onAction,
            snackbar,
            draggedId,
            targetColumn,
        ),
        onDragCancel = CardDragCancel(draggedId, targetColumn, dragRootPoint),
        onDrag = CardDragMove(cardOrigins, card, columnRects, dragRootPoint, targetColumn),
    )
  }
}
