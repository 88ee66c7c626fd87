package com.ellator.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Placement
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// Colors offered in the column menu; null clears the column color.
private val columnPalette = listOf("#5B8DEF", "#2E9B72", "#D18B2C", "#C45B6D", "#8A63B8", null)

/**
 * Shows one board as horizontally scrolling columns. Cards and columns are moved by long-press
 * drag. All changes go out as JSON actions through onAction, and a failure shows in the snackbar.
 */
@Composable
fun KanbanScreen(
    state: LifeState,
    snapshot: MobileSnapshot,
    selectedBoardId: String?,
    onBoardSelected: (String?) -> Unit,
    onOpenCard: (Card) -> Unit,
    onCreateCard: (String?, String?) -> Unit,
    onCreateBoard: () -> Unit,
    onRenameBoard: (Board) -> Unit,
    onAddColumn: (Board) -> Unit,
    onRenameColumn: (Board, BoardColumn) -> Unit,
    onAction: suspend (JsonObject) -> Unit,
    modifier: Modifier = Modifier,
    onSync: () -> Unit = {},
) {
    val boards = state.boards
    // Falls back to the first board when selectedBoardId is null or matches no board. Board is
    // null only when there are no boards at all.
    val board = boards.firstOrNull { it.id == selectedBoardId } ?: boards.firstOrNull()
    var search by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    var columnMenu by remember { mutableStateOf<String?>(null) }
    var moveCard by remember { mutableStateOf<Card?>(null) }
    var draggingCard by remember { mutableStateOf<String?>(null) }
    var dragPoint by remember { mutableStateOf(Offset.Unspecified) }
    var dropColumn by remember { mutableStateOf<String?>(null) }
    var draggingColumn by remember { mutableStateOf<String?>(null) }
    var columnDragPoint by remember { mutableStateOf(Offset.Unspecified) }
    var viewportBounds by remember { mutableStateOf(Rect.Zero) }
    val horizontalScroll = rememberScrollState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // These bounds maps are plain maps, not state, so writing them during layout never triggers
    // recomposition. Keying them on the board id drops every entry from the previous board. Within
    // one board, entries for deleted columns or cards stay until the board changes.
    val columnBounds = remember(board?.id) { mutableMapOf<String, Rect>() }
    val cardBounds = remember(board?.id) { mutableMapOf<String, Rect>() }
    val columnHandleBounds = remember(board?.id) { mutableMapOf<String, Rect>() }
    var hostOrigin by remember { mutableStateOf(Offset.Zero) }
    // Touch position inside the dragged card, so the floating copy stays under the finger.
    var dragTouchOffset by remember { mutableStateOf(Offset.Zero) }
    var columnWidth by remember { mutableStateOf(280.dp) }
    // Saved across configuration changes, so a restored screen with the same board keeps its
    // scroll position. Only a real board switch resets it.
    val restoredBoardId = rememberSaveable { mutableStateOf(board?.id) }
    // The drag lambdas live inside pointerInput blocks keyed only by ids. Reading currentBoard
    // gives them the latest column list instead of the one captured when the gesture detector
    // started.
    val currentBoard by rememberUpdatedState(board)
    val density = LocalDensity.current
    val edgePx = with(density) { 56.dp.toPx() }
    val scrollStepPx = with(density) { 8.dp.toPx() }

    // Sends an action and reports a failure in the snackbar.
    fun submit(action: JsonObject) {
        // Cancellation is rethrown so that leaving the composition does not show up as an error
        // message.
        scope.launch {
            try {
                onAction(action)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "Ошибка")
            }
        }
    }

    // Any drag, menu or drop target belongs to the old board's ids and bounds, so it is cleared
    // whenever the board changes.
    LaunchedEffect(board?.id) {
        draggingCard = null
        draggingColumn = null
        columnMenu = null
        dropColumn = null
        dragPoint = Offset.Unspecified
        columnDragPoint = Offset.Unspecified
        // Skipped on the first run after a restore, because the saved id still equals the current
        // board.
        if (restoredBoardId.value != board?.id) horizontalScroll.scrollTo(0)
        restoredBoardId.value = board?.id
    }

    // Scrolls the board while a card is held near an edge and tracks the column under it.
    LaunchedEffect(draggingCard) {
        // Runs once per frame until draggingCard is set back to null. Within 56dp of either
        // viewport edge it scrolls 8dp per frame. An unspecified dragPoint has a non-finite x, so
        // no scrolling happens.
        while (draggingCard != null) {
            if (dragPoint.x.isFinite() && dragPoint.x < viewportBounds.left + edgePx) horizontalScroll.scrollBy(-scrollStepPx)
            else if (dragPoint.x.isFinite() && dragPoint.x > viewportBounds.right - edgePx) horizontalScroll.scrollBy(scrollStepPx)
            withFrameNanos { }
            // Recomputed after the scroll, because scrolling moves the columns under a still
            // finger. Over the 8dp gap between columns, or outside every column, the target
            // becomes null and the drop is ignored.
            dropColumn = columnBounds.entries.firstOrNull { it.value.contains(dragPoint) }?.key
        }
    }

    // Same edge scrolling for column drags. The drop target is worked out only at drag end, from x
    // alone.
    LaunchedEffect(draggingColumn) {
        while (draggingColumn != null) {
            if (columnDragPoint.x.isFinite() && columnDragPoint.x < viewportBounds.left + edgePx) horizontalScroll.scrollBy(-scrollStepPx)
            else if (columnDragPoint.x.isFinite() && columnDragPoint.x > viewportBounds.right - edgePx) horizontalScroll.scrollBy(scrollStepPx)
            withFrameNanos { }
        }
    }
    val tagTitles = remember(state.tags) { state.tags.associate { it.id to it.title } }
    // A blank query shows every card. Otherwise a card matches on its title or on any tag title,
    // ignoring case. Tag ids with no known title never match a non-blank query.
    val boardCards = remember(state.cards, board?.id, search, tagTitles) {
        state.cards.filter { card ->
            card.placement == Placement.board && !card.archived && card.boardId == board?.id &&
                (search.isBlank() || card.title.contains(search, ignoreCase = true) || card.tags.any { tagTitles[it].orEmpty().contains(search, ignoreCase = true) })
        }
    }

    // The drag points are in root coordinates. hostOrigin converts them into this Box's space for
    // the floating card.
    Box(modifier.fillMaxSize().onGloballyPositioned { hostOrigin = it.positionInRoot() }) {
        Column {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                TextButton(onClick = { pickerOpen = true }, modifier = Modifier.fillMaxWidth().testTag("kanban_board_picker")) { Text(board?.title ?: "Доски", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); Icon(Icons.Default.ExpandMore, null, Modifier.size(20.dp)) }
                DropdownMenu(pickerOpen, { pickerOpen = false }) { boards.forEach { item -> DropdownMenuItem(text = { Text(item.title) }, onClick = { pickerOpen = false; onBoardSelected(item.id) }) }; if (boards.isNotEmpty()) HorizontalDivider(); DropdownMenuItem(text = { Text("Создать доску") }, onClick = { pickerOpen = false; onCreateBoard() }) }
            }
            // Closing the search also clears the query, so a hidden filter never keeps cards out
            // of view.
            IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) search = "" }, modifier = Modifier.testTag("kanban_search")) { Icon(Icons.Default.Search, null) }
            IconButton(onClick = onSync) { Icon(Icons.Default.Refresh, null) }
            if (board != null) IconButton(onClick = { onRenameBoard(board) }) { Icon(Icons.Default.Settings, null) }
        }
        // An error takes priority over the pending-queue count. The line is shown only when either
        // one exists.
        if (snapshot.error != null || snapshot.pending > 0) Text(snapshot.error ?: "В очереди: ${snapshot.pending}", Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), color = if (snapshot.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (searchOpen) OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), placeholder = { Text("Поиск") }, singleLine = true)
        if (board == null) Text("Создайте доску", Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium) else {
            val columns = board.columns
            BoxWithConstraints(Modifier.fillMaxSize().testTag("kanban_viewport").onGloballyPositioned { viewportBounds = it.boundsInRoot() }) {
                // A column is never wider than the viewport.
                val width = minOf(columnWidth, maxWidth)
                Row(Modifier.fillMaxSize().horizontalScroll(horizontalScroll), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    columns.forEach { column ->
                        val columnDragging = draggingColumn == column.id
                        Column(Modifier.width(width).graphicsLayer { alpha = if (columnDragging) 0.6f else 1f }.onGloballyPositioned { columnBounds[column.id] = it.boundsInRoot() }) {
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The handle reports drag positions relative to itself. Adding the
                                // handle's root top-left puts columnDragPoint in the same root
                                // space as columnBounds.
                                Text(column.title, Modifier.weight(1f).testTag("kanban_column_drag_handle").onGloballyPositioned { columnHandleBounds[column.id] = it.boundsInRoot() }.pointerInput(board.id, column.id) {
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = { start -> draggingColumn = column.id; columnDragPoint = (columnHandleBounds[column.id]?.topLeft ?: Offset.Zero) + start },
                                        onDrag = { change, _ -> change.consume(); columnDragPoint = (columnHandleBounds[column.id]?.topLeft ?: Offset.Zero) + change.position },
                                        onDragEnd = {
                                            val x = columnDragPoint.x
                                            draggingColumn = null
                                            columnDragPoint = Offset.Unspecified
                                            val latest = currentBoard
                                            val target = columnBounds.entries.firstOrNull { x >= it.value.left && x <= it.value.right }?.key
                                            if (latest != null && target != null && target != column.id) {
                                                // Removes the column and reinserts it at the
                                                // target's old index. With A,B,C,D, dragging A onto
                                                // C gives B,C,A,D, after the target. Dragging D onto
                                                // B gives A,D,B,C, before the target.
                                                val ordered = latest.columns.toMutableList()
                                                val from = ordered.indexOfFirst { it.id == column.id }
                                                val to = ordered.indexOfFirst { it.id == target }
                                                if (from >= 0 && to >= 0) {
                                                    ordered.add(to, ordered.removeAt(from))
                                                    submit(buildJsonObject {
                                                        put("type", "column"); put("op", "update"); put("id", latest.id)
                                                        // Sends the whole order, renumbered 0..n-1, not just
                                                        // the moved column.
                                                        putJsonArray("columns") { ordered.forEachIndexed { index, c -> addJsonObject { put("id", c.id); put("order", index) } } }
                                                    })
                                                }
                                            }
                                        },
                                        onDragCancel = { draggingColumn = null; columnDragPoint = Offset.Unspecified },
                                    )
                                }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                IconButton({ columnMenu = column.id }, Modifier.testTag("kanban_column_settings_${column.id}")) { Icon(Icons.Default.MoreVert, "Настройки") }
                                DropdownMenu(columnMenu == column.id, { columnMenu = null }) {
                                    DropdownMenuItem(text = { Text("Настройки") }, onClick = { columnMenu = null; onRenameColumn(board, column) })
                                    columnPalette.forEach { color ->
                                        DropdownMenuItem(text = { Text(color ?: "Без цвета") }, onClick = {
                                            columnMenu = null
                                            submit(buildJsonObject {
                                                // Only the chosen column is sent. A null palette
                                                // entry is written as a JSON null.
                                                put("type", "column"); put("op", "update"); put("id", board.id)
                                                putJsonArray("columns") { addJsonObject { put("id", column.id); put("color", color) } }
                                            })
                                        })
                                    }
                                }
                            }
                            // Within a column, cards are shown in ascending order. Dragging only
                            // changes a card's column, never its position inside the column.
                            val cards = boardCards.filter { it.columnId == column.id }.sortedBy { it.order }
                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                cards.forEach { card ->
                                    val dragging = draggingCard == card.id
                                    Surface(
                                        Modifier.fillMaxWidth()
                                            .graphicsLayer { alpha = if (dragging) 0.3f else 1f }
                                            .onGloballyPositioned { cardBounds[card.id] = it.boundsInRoot() }
                                            .pointerInput(card.id) {
                                                // The drop column starts as the card's own column,
                                                // so a drag released without crossing into another
                                                // column sends nothing. onDragEnd reads the target
                                                // before clearing the state.
                                                detectDragGesturesAfterLongPress(
                                                    onDragStart = { start ->
                                                        draggingCard = card.id
                                                        dropColumn = column.id
                                                        dragTouchOffset = start
                                                        dragPoint = (cardBounds[card.id]?.topLeft ?: Offset.Zero) + start
                                                    },
                                                    onDrag = { change, _ -> change.consume(); dragPoint = (cardBounds[card.id]?.topLeft ?: Offset.Zero) + change.position },
                                                    onDragEnd = {
                                                        val target = dropColumn
                                                        draggingCard = null
                                                        dropColumn = null
                                                        dragPoint = Offset.Unspecified
                                                        if (target != null && target != card.columnId) submit(Actions.move(card.id, currentBoard?.id ?: board.id, target))
                                                    },
                                                    onDragCancel = { draggingCard = null; dropColumn = null; dragPoint = Offset.Unspecified },
                                                )
                                            },
                                        shape = RoundedCornerShape(7.dp),
                                        border = BorderStroke(1.dp, if (dragging) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                                    ) {
                                        Row(Modifier.fillMaxWidth().clickable { onOpenCard(card) }.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Column(Modifier.weight(1f)) {
                                                Text(card.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                                                // Tags with no known title are left out. When none
                                                // remain, the tag line is not shown.
                                                val tagLine = card.tags.mapNotNull { tagTitles[it] }.joinToString(", ")
                                                if (tagLine.isNotEmpty()) Text(tagLine, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                            }
                                            IconButton({ moveCard = card }, Modifier.size(32.dp)) { Icon(Icons.Default.MoreVert, null) }
                                        }
                                    }
                                }
                                Button(onClick = { onCreateCard(board.id, column.id) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { Text("+", style = MaterialTheme.typography.titleMedium) }
                            }
                        }
                    }
                    Button(onClick = { onAddColumn(board) }, modifier = Modifier.padding(4.dp).width(width).height(40.dp), shape = RoundedCornerShape(8.dp)) { Text("+", style = MaterialTheme.typography.titleMedium) }
                }
            }
        }
    }
    // Floating copy of the dragged card that follows the pointer.
    if (draggingCard != null && dragPoint.x.isFinite()) {
        // The floating copy appears only while the card is still in the filtered list. If the card
        // drops out of boardCards mid-drag, no copy is drawn.
        boardCards.firstOrNull { it.id == draggingCard }?.let { card ->
            Surface(
                Modifier.offset {
                    // Subtracting the touch offset keeps the finger on the same spot of the card.
                    // For example, dragPoint (300,500), touch offset (40,20) and host origin
                    // (0,80) place the copy at (260,400).
                    val p = dragPoint - dragTouchOffset - hostOrigin
                    if (p.x.isFinite() && p.y.isFinite()) IntOffset(p.x.roundToInt(), p.y.roundToInt()) else IntOffset.Zero
                }.width(columnWidth),
                shape = RoundedCornerShape(7.dp),
                tonalElevation = 6.dp,
            ) {
                Text(card.title, Modifier.padding(horizontal = 10.dp, vertical = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // Placed last in the Box so messages draw above the board and the floating card.
    SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
    moveCard?.let { card ->
        MoveCardDialog(card, state, { moveCard = null }) { destination ->
            // A blank board id sends the card back to the inbox.
            submit(if (destination.first.isBlank()) Actions.inbox(card.id) else Actions.move(card.id, destination.first, destination.second))
            // Submit only launches the action, so the dialog closes before the result is known. A
            // failure is reported in the snackbar.
            moveCard = null
        }
    }
}
