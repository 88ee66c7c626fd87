package com.ellator.mobile.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BoxWithConstraintsScope.KanbanColumns(
    scrollState: ScrollState,
    columns: List<BoardColumn>,
    cards: List<Card>,
    columnBounds: MutableMap<String, Rect>,
    highlightedColumnId: MutableState<String?>,
    draggedCardId: MutableState<String?>,
    columnPositions: MutableMap<String, Offset>,
    board: Board,
    scope: CoroutineScope,
    persistBoard: suspend (Board) -> Unit,
    cardBounds: MutableMap<String, Rect>,
    onCardClick: (Card) -> Unit,
    cardHeights: MutableMap<String, Int>,
    density: Density,
    latestCards: State<List<Card>>,
    draggingColumnId: MutableState<String?>,
    columnDragOffset: MutableState<Float>,
    snackbarHostState: SnackbarHostState,
    onAddCard: (Board, BoardColumn) -> Unit,
    menuColumnId: MutableState<String?>,
    onEditColumn: (Board, BoardColumn) -> Unit,
    draggedCardOffset: MutableState<Offset>,
    dropTargetIndex: MutableState<Int?>,
    dragSourceColumnId: MutableState<String?>,
    dragStartPosition: MutableState<Offset>,
    onAddColumn: (Board) -> Unit,
) {
    // Below 344dp the width is fixed at 280dp. Otherwise the column leaves 64dp of the viewport
    // and is capped at 360dp. For example, 400dp gives 336dp and 500dp gives 360dp.
    val columnWidth = if (maxWidth < 344.dp) 280.dp else minOf(maxWidth - 64.dp, 360.dp)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .testTag("kanban_columns")
            .horizontalScroll(scrollState)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        columns.forEach { column ->
            key(column.id) {
                // Cards keep the order they have in the cards list. A card whose columnId matches
                // no column is shown in none of them.
                val columnCards = cards.filter { it.columnId == column.id }
                // A leftover highlightedColumnId does nothing on its own. The tint shows only
                // while a card is actually being dragged.
                val isColumnHighlighted = highlightedColumnId.value == column.id && draggedCardId.value != null
                val columnBgColor = if (isColumnHighlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
                Column(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .background(columnBgColor, RoundedCornerShape(8.dp))
                        .onGloballyPositioned { coordinates ->
                            val rootOffset = coordinates.boundsInRoot()
                            // Bounds are refreshed on every layout pass, including scrolling. Both
                            // this file's column drop and the card rows read them, so they must
                            // stay in root coordinates.
                            columnBounds[column.id] = rootOffset
                        }
                        .testTag("kanban_column_${column.id}"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Column header; long-press drag on it reorders columns.
                    val colorAccent = column.color?.let { hex ->
                        runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
                    }
                    // An unparsable column color makes runCatching return null, and the header
                    // falls back to a transparent background instead of throwing.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .background(colorAccent?.copy(alpha = 0.16f) ?: Color.Transparent)
                            .padding(start = 8.dp)
                            .alpha(if (draggingColumnId.value == column.id) 0.45f else 1f)
                            .onGloballyPositioned { coordinates ->
                                columnPositions[column.id] = coordinates.positionInRoot()
                            }
                            // Column reorder drag (long-press)
                            .pointerInput(column.id, board.id, columns) {
                                // Consuming each change keeps the surrounding horizontalScroll
                                // from also scrolling the row while a header is being dragged.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        draggingColumnId.value = column.id
                                        columnDragOffset.value = 0f
                                    },
                                    onDragEnd = {
                                        val startX = columnPositions[column.id]?.x
                                        val dropX = if (startX != null) startX + columnDragOffset.value else null
                                        draggingColumnId.value = null
                                        columnDragOffset.value = 0f
                                        val target = if (dropX == null) null else columns.firstOrNull { other ->
                                            val bounds = columnBounds[other.id]
                                            // dropX is in root coordinates, like the stored
                                            // bounds. A drop that falls in the 8dp gap between
                                            // columns, or past the last column, matches nothing,
                                            // and the order stays unchanged.
                                            bounds != null && dropX >= bounds.left && dropX <= bounds.right
                                        }
                                        if (target != null && target.id != column.id) {
                                            // The index is taken before the dragged column is
                                            // removed, so a column dropped to the right lands just
                                            // after the target and one dropped to the left lands
                                            // just before it. With [A,B,C,D], dropping A on C
                                            // gives index 2 and [B,C,A,D], while dropping D on B
                                            // gives index 1 and [A,D,B,C].
                                            val targetIndex = columns.indexOf(target)
                                            val reordered = columns.toMutableList()
                                            reordered.remove(column)
                                            reordered.add(targetIndex, column)
                                            scope.launch {
                                                try {
                                                    // The reordered list is not applied locally here.
                                                    // The screen changes only through persistBoard, and
                                                    // on failure the old order stays and a snackbar
                                                    // explains why.
                                                    persistBoard(board.copy(columns = reordered))
                                                } catch (e: Exception) {
                                                    // This fallback text is used when the exception
                                                    // carries no message.
                                                    snackbarHostState.showSnackbar(e.message ?: "Could not move column")
                                                }
                                            }
                                        }
                                    },
                                    onDragCancel = {
                                        draggingColumnId.value = null
                                        columnDragOffset.value = 0f
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        columnDragOffset.value += dragAmount.x
                                    },
                                )
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = column.title,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The count covers only the cards filtered into this column.
                        Text(
                            text = columnCards.size.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Box(contentAlignment = Alignment.TopStart) {
                            IconButton(
                                onClick = { menuColumnId.value = column.id },
                                modifier = Modifier.testTag("kanban_column_menu_${column.id}"),
                            ) { Icon(Icons.Default.MoreVert, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                            // The menu stays open for both the plain column id and its
                            // "color:"-prefixed form, so switching between the two states does not
                            // close it.
                            DropdownMenu(expanded = menuColumnId.value == column.id || menuColumnId.value == "color:${column.id}", onDismissRequest = { menuColumnId.value = null }) {
                                columnMenuContent(
                                    onEditColumn = onEditColumn,
                                    board = board,
                                    column = column,
                                    columns = columns,
                                    scope = scope,
                                    persistBoard = persistBoard,
                                    menuColumnId = menuColumnId,
                                    snackbarHostState = snackbarHostState,
                                )
                            }
                        }
                        IconButton(
                            onClick = { onAddCard(board, column) },
                            modifier = Modifier.testTag("kanban_add_${column.id}"),
                        ) { Icon(Icons.Default.Add, null, tint = LiquidColors.PrimaryStrong, modifier = Modifier.size(20.dp)) }
                    }

                    // Card area.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // LazyColumn needs these keys to be unique within the column, so duplicate
                        // card ids would fail at runtime.
                        items(columnCards, key = { it.id }) { card ->
                            KanbanCardRow(
                                card = card,
                                columnCards = columnCards,
                                onCardClick = onCardClick,
                                scope = scope,
                                persistBoard = persistBoard,
                                board = board,
                                cardHeights = cardHeights,
                                density = density,
                                columnBounds = columnBounds,
                                latestCards = latestCards,
                                cardBounds = cardBounds,
                                snackbarHostState = snackbarHostState,
                                draggedCardOffset = draggedCardOffset,
                                draggedCardId = draggedCardId,
                                dropTargetIndex = dropTargetIndex,
                                dragSourceColumnId = dragSourceColumnId,
                                dragStartPosition = dragStartPosition,
                                highlightedColumnId = highlightedColumnId,
                            )
                        }
                    }
                }
            }
        }
        // This slot sits outside the per-column loop, so it always follows the last column and
        // scrolls with the row.
        Column(
            modifier = Modifier
                .width(48.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The limit counts board.columns, and the add button is disabled once there are 20 or
            // more.
            val canAddColumn = board.columns.size < 20
            IconButton(
                onClick = { onAddColumn(board) },
                modifier = Modifier.testTag("kanban_add_column"),
                enabled = canAddColumn,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    tint = if (canAddColumn) LiquidColors.PrimaryStrong else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
