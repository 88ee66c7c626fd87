/*
 * Lets a column be reordered by long-pressing it and dragging. The gesture callbacks keep a
 * root-space drag point and the dragged column id in shared state. On release the point is matched
 * against the other columns' rects to choose which column to insert before. A move is submitted
 * only when a target is found and the column would not be placed before itself. Both ending and
 * cancelling the drag clear the two values.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class DragColumnGestureHandler(
    val columnOrigins: Map<String, Offset>,
    private val column: BoardColumn,
    private val columnDragPoint: androidx.compose.runtime.MutableState<Offset>,
    private val draggedColumnId: androidx.compose.runtime.MutableState<String?>,
    private val columnRects: Map<String, Rect>,
    private val columns: List<BoardColumn>,
    private val board: Board,
    private val coroutineScope: CoroutineScope,
    private val onAction: suspend (JsonObject) -> Unit,
    private val snackbar: SnackbarHostState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                columnDragPoint.value = (columnOrigins[column.id] ?: Offset.Zero) + offset
                draggedColumnId.value = column.id
            },
            onDrag = { change, _ ->
                change.consume()
                columnDragPoint.value = (columnOrigins[column.id] ?: Offset.Zero) + change.position
            },
            onDragEnd = {
                val activeId = draggedColumnId.value
                val point = columnDragPoint.value
                if (activeId != null && point.isFinite) {
                    // The dragged column's own rect is skipped, so dropping a column over itself
                    // never picks a target.
                    val target = columnRects.entries
                        .firstOrNull { it.key != activeId && it.value.contains(point) }
                    if (target != null) {
                        // For example, a drop right of the centre of the third of four columns
                        // yields the fourth column's id. Right of the last column's centre yields
                        // null, which is passed on as the before-id.
                        val targetIndex = columns.indexOfFirst { it.id == target.key }
                        // Left of the target's centre drops before it, otherwise before the following column.
                        val beforeId = if (point.x < target.value.center.x) target.key else columns.getOrNull(targetIndex + 1)?.id
                        // Placing a column before itself would leave the order unchanged, so no
                        // action is sent.
                        if (beforeId != activeId) {
                            submit(coroutineScope, onAction, snackbar, Actions.columnMove(board.id, activeId, beforeId))
                        }
                    }
                }
                draggedColumnId.value = null
                columnDragPoint.value = Offset.Unspecified
            },
            onDragCancel = {
                draggedColumnId.value = null
                columnDragPoint.value = Offset.Unspecified
            }
        )
    }
}
