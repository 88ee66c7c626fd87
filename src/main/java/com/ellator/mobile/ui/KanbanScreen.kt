/*
 * Renders a kanban board with Jetpack Compose. A top bar picks, searches, syncs and renames
 * boards, and below it the chosen board's columns sit side by side in a horizontally scrolling
 * row, each with a lazy list of cards. KanbanScreen owns all drag, menu and dialog state as
 * MutableState holders and hands the holders down, so the column and card pieces write to the same
 * values the screen reads. During layout, columns and headers record their root-coordinate bounds
 * in plain maps. Per-frame loops read those maps and the pointer position to scroll near the edges
 * and to find the column under a dragged card. Menu items, the move dialog and other edits send
 * JSON actions through submit, which reports failures on the shared snackbar.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.BoardTargets
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.CardType
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Placement
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Colors offered in the column menu; null clears the column color.
private val columnPalette = listOf("#5B8DEF", "#2E9B72", "#D18B2C", "#C45B6D", "#8A63B8", null)

/**
 * Picks the board to show, filters its cards, and draws the top bar, the columns, a floating copy
 * of a dragged card, the snackbar and, when a card is set for moving, the move dialog. Selection,
 * creation and renaming are passed up through callbacks, while changes to cards and columns go out
 * as JSON through onAction.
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
    // A missing or null selectedBoardId falls back to the first board, so the screen still shows a
    // board after the selected one disappears. With no boards, board is null and only the prompt
    // to create one is shown.
    val board = boards.firstOrNull { it.id == selectedBoardId } ?: boards.firstOrNull()
    // The query and the search field's visibility are saveable, so they survive configuration
    // changes; the drag and menu holders below use plain remember and reset then.
    var search by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // The pieces below take the holders themselves; the screen reads them through the delegates.
    val pickerState = remember { mutableStateOf(false) }
    var pickerOpen by pickerState
    val columnMenuState = remember { mutableStateOf<String?>(null) }
    var columnMenu by columnMenuState
    val moveCardState = remember { mutableStateOf<MoveTarget?>(null) }
    var moveCard by moveCardState
    val draggingCardState = remember { mutableStateOf<String?>(null) }
    var draggingCard by draggingCardState
    // Offset.Unspecified holds NaN coordinates, which is why every reader of the drag points
    // checks isFinite before using them.
    val dragPointState = remember { mutableStateOf(Offset.Unspecified) }
    var dragPoint by dragPointState
    val dropColumnState = remember { mutableStateOf<String?>(null) }
    var dropColumn by dropColumnState
    val draggingColumnState = remember { mutableStateOf<String?>(null) }
    var draggingColumn by draggingColumnState
    val columnDragPointState = remember { mutableStateOf(Offset.Unspecified) }
    var columnDragPoint by columnDragPointState
    // Holds the viewport's bounds in root coordinates, the same space as the drag points, so the
    // edge checks compare them directly.
    var viewportBounds by remember { mutableStateOf(Rect.Zero) }
    val horizontalScroll = rememberScrollState()
    // One host for the whole screen; submit calls from menus, the dialog and gestures all report
    // here.
    val snackbar = remember { SnackbarHostState() }
    // Tied to this composition, so launched actions are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // These bounds maps are plain maps, not state, so writing them during layout never triggers
    // recomposition. Keying them on the board id drops every entry from the previous board. Within
    // one board, a column's bounds go when the column does; entries for deleted cards stay until
    // the board changes.
    val columnBounds = remember(board?.id) { mutableMapOf<String, Rect>() }
    val cardOrigins = remember(board?.id) { mutableMapOf<String, Offset>() }
    val columnPositions = remember(board?.id) { mutableMapOf<String, Offset>() }
    // Root position of the outer Box; subtracting it turns a root-coordinate drag point into an
    // offset inside the Box, where the floating copy is drawn.
    var hostOrigin by remember { mutableStateOf(Offset.Zero) }
    // Touch position inside the dragged card, so the floating copy stays under the finger.
    val dragTouchOffsetState = remember { mutableStateOf(Offset.Zero) }
    val dragTouchOffset by dragTouchOffsetState
    // Width of the dragged card, for its floating copy.
    val dragWidthState = remember { mutableStateOf(280.dp) }
    val dragWidth by dragWidthState
    // Saveable record of the board whose scroll position is current. After recreation it still
    // matches the shown board, so the effect below keeps the restored horizontal scroll instead of
    // jumping back to the first column.
    val restoredBoardId = rememberSaveable { mutableStateOf(board?.id) }
    // Updated on every recomposition, so code that keeps running across recompositions reads the
    // newest board rather than the one it captured when it started.
    val currentBoard = rememberUpdatedState(board)
    val density = LocalDensity.current
    // Width of the auto-scroll band at each edge, and the distance scrolled per frame inside it.
    // At a density of 3 the band is 168 px and each frame moves the row by 24 px.
    val edgePx = with(density) { 56.dp.toPx() }
    val scrollStepPx = with(density) { 8.dp.toPx() }

    // Runs on first composition and on every board switch, cancelling any drag, open menu or drop
    // highlight that belonged to the old board, whose columns are gone.
    LaunchedEffect(board?.id) {
        draggingCard = null
        draggingColumn = null
        columnMenu = null
        dropColumn = null
        dragPoint = Offset.Unspecified
        columnDragPoint = Offset.Unspecified
        // Comparing before the assignment is what tells a real switch from the first run after
        // recreation.
        if (restoredBoardId.value != board?.id) horizontalScroll.scrollTo(0)
        restoredBoardId.value = board?.id
    }

    // Scrolls the board while a card is held near an edge and tracks the column under it.
    LaunchedEffect(draggingCard) {
        // The loop re-reads draggingCard each pass, and the effect restarts whenever the dragged
        // id changes, so it stops within a frame of the drag ending.
        while (draggingCard != null) {
            // Example: with the viewport spanning x 0 to 1080 and a 168 px band, a pointer at x
            // 100 scrolls left, one at x 950 scrolls right, and one at x 500 does nothing.
            // scrollBy stops at the row's scroll limits.
            if (dragPoint.x.isFinite() && dragPoint.x < viewportBounds.left + edgePx) horizontalScroll.scrollBy(-scrollStepPx)
            else if (dragPoint.x.isFinite() && dragPoint.x > viewportBounds.right - edgePx) horizontalScroll.scrollBy(scrollStepPx)
            // Waiting one frame paces the scroll to the display and lets layout refresh the column
            // bounds after the scroll before they are tested.
            withFrameNanos { }
            // Picks the first column whose root bounds hold the pointer. A pointer in the 8 dp gap
            // between columns, or with unspecified coordinates, matches none and clears the drop
            // target.
            dropColumn = columnBounds.entries.firstOrNull { it.value.contains(dragPoint) }?.key
        }
    }

    // Same edge scrolling for a column drag, driven by columnDragPoint; this loop leaves
    // dropColumn alone.
    LaunchedEffect(draggingColumn) {
        while (draggingColumn != null) {
            if (columnDragPoint.x.isFinite() && columnDragPoint.x < viewportBounds.left + edgePx) horizontalScroll.scrollBy(-scrollStepPx)
            else if (columnDragPoint.x.isFinite() && columnDragPoint.x > viewportBounds.right - edgePx) horizontalScroll.scrollBy(scrollStepPx)
            withFrameNanos { }
        }
    }
    // Maps tag id to title for the search; if two tags share an id, the later one wins.
    val tagTitles = remember(state.tags) { state.tags.associate { it.id to it.title } }
    // Recomputed only when cards, board, query or tag titles change. A card is kept if it is
    // placed on this board and not archived and, for a non-blank query, its title or one of its
    // tags' titles contains the query, ignoring case. Example: query "ab" keeps a card titled
    // "Cab" and a card tagged "Lab". A tag id with no title becomes an empty string and never
    // matches a non-blank query.
    val boardCards = remember(state.cards, board?.id, search, tagTitles) {
        state.cards.filter { card ->
            card.placement == Placement.board && !card.archived && card.boardId == board?.id &&
                (search.isBlank() || card.title.contains(search, ignoreCase = true) || card.tags.any { tagTitles[it].orEmpty().contains(search, ignoreCase = true) })
        }
    }

    // The outer Box stacks the floating card copy and the snackbar above the content column.
    Box(modifier.fillMaxSize().onGloballyPositioned { hostOrigin = it.positionInRoot() }) {
        Column {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Shows the board title, or a fallback label when there is no board, cut to one
                // line with an ellipsis.
                TextButton(onClick = { pickerOpen = true }, modifier = Modifier.fillMaxWidth().testTag("kanban_board_picker")) { Text(board?.title ?: "Доски", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); Icon(Icons.Default.ExpandMore, null, Modifier.size(20.dp)) }
                // The menu receives the holder itself so its items can close it.
                DropdownMenu(pickerOpen, { pickerOpen = false }) { KanbanDropdownMenu(boards, onCreateBoard, onBoardSelected, pickerState) }
            }
            // Closing the search also empties the query, so hidden search text never keeps
            // filtering the board.
            IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) search = "" }, modifier = Modifier.testTag("kanban_search"), content = KanbanScreenSlots.searchIcon)
            IconButton(onClick = onSync, content = KanbanScreenSlots.syncIcon)
            // Renaming is offered only when a board is shown.
            if (board != null) IconButton(onClick = { onRenameBoard(board) }, content = KanbanScreenSlots.renameBoardIcon)
        }
        SyncStatusLine(snapshot)
        // The field writes straight to search, which refilters boardCards on each keystroke.
        if (searchOpen) OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), placeholder = { Text("Поиск") }, singleLine = true)
        if (board == null) Text("Создайте доску", Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium) else {
            val columns = board.columns
            // Its root bounds feed the edge checks, and BoxWithConstraints gives KanbanColumns the
            // width used to size the columns.
            BoxWithConstraints(Modifier.fillMaxSize().testTag("kanban_viewport").onGloballyPositioned { viewportBounds = it.boundsInRoot() }) {
                // Most arguments are holders, not values, so writes made during gestures and
                // layout inside the columns reach this screen's loops and floating copy directly.
                // Cards are sorted by order once here, so each column keeps that order after
                // filtering.
                KanbanColumns(
                    scrollState = horizontalScroll,
                    columns = columns,
                    cards = boardCards.sortedBy { it.order },
                    columnBounds = columnBounds,
                    highlightedColumnId = dropColumnState,
                    draggedCardId = draggingCardState,
                    columnPositions = columnPositions,
                    board = board,
                    scope = scope,
                    onAction = onAction,
                    cardOrigins = cardOrigins,
                    onCardClick = onOpenCard,
                    tagNames = tagTitles,
                    density = density,
                    latestBoard = currentBoard,
                    draggingColumnId = draggingColumnState,
                    columnDragPoint = columnDragPointState,
                    snackbarHostState = snackbar,
                    onAddCard = { b, c -> onCreateCard(b.id, c.id) },
                    menuColumnId = columnMenuState,
                    onEditColumn = onRenameColumn,
                    dragRootPoint = dragPointState,
                    moveCard = moveCardState,
                    dragWidth = dragWidthState,
                    grabOffset = dragTouchOffsetState,
                    onAddColumn = onAddColumn,
                )
            }
        }
    }
    // Floating copy of the dragged card that follows the pointer.
    if (draggingCard != null && dragPoint.x.isFinite()) {
        // The copy is drawn only while the dragged card is among the filtered cards and the
        // pointer has a finite position.
        boardCards.firstOrNull { it.id == draggingCard }?.let { card ->
            Surface(
                Modifier.offset {
                    // Subtracting the touch offset keeps the grabbed spot under the finger.
                    // Example: with the pointer at (300, 500), the card grabbed 40 px right and 20
                    // px down from its corner, and the host at (0, 80), the copy's corner lands at
                    // (260, 400). Non-finite results fall back to the Box's corner.
                    val topLeft = dragPoint - dragTouchOffset - hostOrigin
                    if (topLeft.x.isFinite() && topLeft.y.isFinite()) IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()) else IntOffset.Zero
                }.width(dragWidth),
                shape = RoundedCornerShape(7.dp),
                tonalElevation = 6.dp,
            ) {
                // The copy shows only the title, at most two lines.
                Text(card.title, Modifier.padding(horizontal = 10.dp, vertical = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // Aligned inside the outer Box, so messages sit over the bottom of the board.
    SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
    // Shown while moveCard holds a target; dismissing or moving clears it.
    moveCard?.let { card ->
        MoveCardDialog(card, state, { moveCard = null }) { destination ->
            // A blank board id sends the card back to the inbox.
            submit(scope, onAction, snackbar, if (destination.first.isBlank()) Actions.inbox(card.id) else Actions.move(card.id, destination.first, destination.second))
            // The dialog closes as soon as the action is launched, without waiting for the result;
            // a failure shows on the snackbar instead.
            moveCard = null
        }
    }
}

// An error takes priority over the pending-queue count. The line is shown only when either one
// exists; the app shell shows it above the other tabs too.
@Composable
internal fun SyncStatusLine(snapshot: MobileSnapshot, modifier: Modifier = Modifier) {
    // Example: no error and three queued actions show the queue count in the muted colour; any
    // error replaces it in the error colour, up to two lines.
    if (snapshot.error != null || snapshot.pending > 0) Text(snapshot.error ?: "В очереди: ${snapshot.pending}", modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), color = if (snapshot.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

// Runs the action and reports a failure on the snackbar; cancellation is passed on.
internal fun submit(
    scope: CoroutineScope,
    onAction: suspend (JsonObject) -> Unit,
    snackbar: SnackbarHostState,
    action: JsonObject,
) {
    scope.launch {
        try {
            onAction(action)
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled launch from being reported as a failed save.
            throw e
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed or times out; an exception
            // without a message shows a fallback text.
            snackbar.showSnackbar(e.message ?: "Не удалось сохранить")
        }
    }
}

// Menu content listing the boards, followed by an item that adds a board.
@Composable
private fun ColumnScope.KanbanDropdownMenu(
    boards: List<Board>,
    onAdd: () -> Unit,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Each board item selects its board and then closes the menu through the shared holder.
    boards.forEach { board -> DropdownMenuItem(text = { Text(board.title) }, onClick = {
        onSelect(board.id)
        expanded.value = false
    }) }
    // The menu closes before onAdd runs, so it is closed even if onAdd throws.
    DropdownMenuItem(text = { Text("Добавить доску") }, onClick = {
        expanded.value = false
        onAdd()
    })
}

/**
 * Lays out one fixed-width column per board column, plus a narrow trailing add-column button, in a
 * Row that scrolls with the screen's shared scroll state. Each column records its root bounds for
 * drop detection, its header records its position for column dragging, and its lazy list draws the
 * cards through KanbanCardRow. The many MutableState and map parameters are the screen's own
 * holders, so changes made here are seen there.
 */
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
    onAction: suspend (JsonObject) -> Unit,
    cardOrigins: MutableMap<String, Offset>,
    onCardClick: (Card) -> Unit,
    tagNames: Map<String, String>,
    density: Density,
    latestBoard: State<Board?>,
    draggingColumnId: MutableState<String?>,
    columnDragPoint: MutableState<Offset>,
    snackbarHostState: SnackbarHostState,
    onAddCard: (Board, BoardColumn) -> Unit,
    menuColumnId: MutableState<String?>,
    onEditColumn: (Board, BoardColumn) -> Unit,
    dragRootPoint: MutableState<Offset>,
    moveCard: MutableState<MoveTarget?>,
    dragWidth: MutableState<Dp>,
    grabOffset: MutableState<Offset>,
    onAddColumn: (Board) -> Unit,
) {
    // Example: a 320 dp viewport gives 280 dp columns, and a 400 dp viewport gives 336 dp, leaving
    // part of the next column visible. From 424 dp on, columns stop at 360 dp. At 344 dp both
    // branches give 280 dp, so the width grows without a jump.
    val columnWidth = if (maxWidth < 344.dp) 280.dp else minOf(maxWidth - 64.dp, 360.dp)
    // This row's scroll state is the one the edge loops in KanbanScreen drive with scrollBy.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .testTag("kanban_columns")
            .horizontalScroll(scrollState)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // key ties each column's composition and effects to its id, so reordering moves their
        // state with them and a removed column's dispose runs.
        columns.forEach { column ->
            key(column.id) {
                // A removed column's bounds would still match a drop where it stood.
                DisposableEffect(column.id) { onDispose { columnBounds.remove(column.id) } }
                // Only cards whose columnId matches appear; a card with an unknown column id shows
                // in no column.
                val columnCards = cards.filter { it.columnId == column.id }
                // A column lights up only while a card is being dragged, whatever id
                // highlightedColumnId still holds.
                val isColumnHighlighted = highlightedColumnId.value == column.id && draggedCardId.value != null
                val columnBgColor = if (isColumnHighlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
                Column(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .background(columnBgColor, RoundedCornerShape(8.dp))
                        .onGloballyPositioned { coordinates ->
                            val rootBounds = coordinates.boundsInRoot()
                            // Root coordinates match the drag point, so the frame loop tests
                            // containment without converting.
                            columnBounds[column.id] = rootBounds
                        }
                        .testTag("kanban_column_${column.id}"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Column header; long-press drag on it reorders columns.
                    val colorAccent = column.color?.let { hex ->
                        runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
                    }
                    // The header tints with the column colour at low alpha; a colour string that
                    // fails to parse gives no tint instead of throwing. It dims to 0.45 while its
                    // column is dragged and stores its root position for the reorder gesture. The
                    // pointerInput keys restart the gesture when the column, board or column list
                    // changes, so the handler starts over with the current list.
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
                            .pointerInput(column.id, board.id, columns, block = DragColumnGestureHandler(columnPositions, column, columnDragPoint, draggingColumnId, columnBounds, columns, board, scope, onAction, snackbarHostState)),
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
                        // The count follows the search filter, so it shows how many matching cards
                        // the column holds.
                        Text(
                            text = columnCards.size.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Box(contentAlignment = Alignment.TopStart) {
                            // All columns share one menu holder, so opening this menu closes any
                            // other column's menu.
                            IconButton(
                                onClick = { menuColumnId.value = column.id },
                                modifier = Modifier.testTag("kanban_column_menu_${column.id}"),
                            ) { Icon(Icons.Default.MoreVert, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                            // The menu stays open for both the plain id and the colour form, so
                            // picking the colour item swaps in the swatches within the same menu.
                            DropdownMenu(expanded = menuColumnId.value == column.id || menuColumnId.value == "color:${column.id}", onDismissRequest = { menuColumnId.value = null }) {
                                ColumnMenuContent(
                                    onRename = onEditColumn,
                                    board = board,
                                    column = column,
                                    columns = columns,
                                    scope = scope,
                                    onSubmit = onAction,
                                    menuColumnId = menuColumnId,
                                    snackbarState = snackbarHostState,
                                )
                            }
                        }
                        // Passes this board and column so the new card can be created in place.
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
                        // Keying rows by card id keeps each row's state attached to its card when
                        // cards move or reorder.
                        items(columnCards.size, key = ItemKeyAt({ (it as Card).id }, columnCards), contentType = ItemContentTypeAt(DefaultItemContentType, columnCards)) { index ->
                            KanbanCardRow(
                                index = index,
                                columnCards = columnCards,
                                onCardClick = onCardClick,
                                scope = scope,
                                onAction = onAction,
                                board = board,
                                tagNames = tagNames,
                                density = density,
                                columnBounds = columnBounds,
                                latestBoard = latestBoard,
                                cardOrigins = cardOrigins,
                                snackbarHostState = snackbarHostState,
                                dragRootPoint = dragRootPoint,
                                draggedCardId = draggedCardId,
                                moveCard = moveCard,
                                dragWidth = dragWidth,
                                grabOffset = grabOffset,
                                highlightedColumnId = highlightedColumnId,
                            )
                        }
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .width(48.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // At 20 columns the button is disabled and its icon drawn at 38 percent alpha; below
            // that it is enabled.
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

/**
 * The card at index of a column's list, drawn by KanbanCardItem: open, complete toggle, move button
 * and long-press drag to another column.
 */
@Composable
private fun LazyItemScope.KanbanCardRow(
    index: Int,
    columnCards: List<Card>,
    onCardClick: (Card) -> Unit,
    scope: CoroutineScope,
    onAction: suspend (JsonObject) -> Unit,
    board: Board,
    tagNames: Map<String, String>,
    density: Density,
    columnBounds: MutableMap<String, Rect>,
    latestBoard: State<Board?>,
    cardOrigins: MutableMap<String, Offset>,
    snackbarHostState: SnackbarHostState,
    dragRootPoint: MutableState<Offset>,
    draggedCardId: MutableState<String?>,
    moveCard: MutableState<MoveTarget?>,
    dragWidth: MutableState<Dp>,
    grabOffset: MutableState<Offset>,
    highlightedColumnId: MutableState<String?>,
) {
    // KanbanCardItem's result is called at once with this item scope and the index, so this row
    // composes that content in place.
    KanbanCardItem(columnCards, onCardClick, scope, onAction, board, cardOrigins, density, columnBounds, latestBoard, tagNames, snackbarHostState, moveCard, draggedCardId, grabOffset, dragWidth, dragRootPoint, highlightedColumnId)(this, index)
}

// Menu content for one kanban column: rename, move left or right, and colour choice.
@Composable
private fun ColumnScope.ColumnMenuContent(
    board: Board,
    column: BoardColumn,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState,
    menuColumnId: MutableState<String?>,
    onRename: (Board, BoardColumn) -> Unit,
    onSubmit: suspend (JsonObject) -> Unit,
    columns: List<BoardColumn>,
) {
    // Rename.
    DropdownMenuItem(
        text = { renameLabel() },
        modifier = Modifier.testTag("kanban_rename_${column.id}"),
        onClick = { startRename(onRename, board, column, menuColumnId) },
    )
    // Move left / right.
    val idx = columns.indexOf(column)
    // Disabled for the first column. The click reads the index again, so it acts on the column
    // list of the latest composition.
    DropdownMenuItem(
        text = { moveLeftLabel() },
        modifier = Modifier.testTag("kanban_move_left_${column.id}"),
        onClick = {
            val index = columns.indexOf(column)
            if (index > 0) {
                // Example: in [A, B, C, D], moving C left sends B's id, and at index 0 nothing is
                // sent. In either case the menu closes afterwards.
                val after = columns[index - 1].id
                submit(
                    scope,
                    onSubmit,
                    snackbarState,
                    Actions.columnMove(board.id, column.id, after),
                )
            }
            setMenuColumnId(menuColumnId, null)
        },
        enabled = idx > 0,
    )
    DropdownMenuItem(
        text = { moveRightLabel() },
        modifier = Modifier.testTag("kanban_move_right_${column.id}"),
        onClick = {
            val index = columns.indexOf(column)
            if (index < columns.lastIndex) {
                // The column is placed before the one two steps to the right, or last.
                val after = columns.getOrNull(index + 2)?.id
                // Example: in [A, B, C, D], moving B right sends D's id, and moving C right finds
                // no column at index 4 and sends null. For the last column the item is disabled.
                submit(
                    scope,
                    onSubmit,
                    snackbarState,
                    Actions.columnMove(board.id, column.id, after),
                )
            }
            setMenuColumnId(menuColumnId, null)
        },
        enabled = idx < columns.lastIndex,
    )
    // Colour.
    DropdownMenuItem(
        text = { colorLabel() },
        modifier = Modifier.testTag("kanban_color_${column.id}"),
        onClick = { setMenuColumnId(menuColumnId, "color:${column.id}") },
    )
    // Colour swatches show once the colour item was picked.
    if (menuColumnId.value == "color:${column.id}") {
        // The swatches open only while menuColumnId names this column, so at most one column's
        // palette shows at a time.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The six palette entries make two rows: four colours, then the fifth colour and the
            // null entry, which draws a plain swatch and clears the colour.
            columnPalette.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    row.forEach { hex ->
                        IconButton(
                            onClick = {
                                submit(
                                    scope,
                                    onSubmit,
                                    snackbarState,
                                    Actions.columnColor(board.id, column.id, hex),
                                )
                                setMenuColumnId(menuColumnId, null)
                            },
                            modifier = Modifier
                                .size(48.dp)
                                .semantics {
                                    // Gives each swatch a spoken label: its hex string, or the
                                    // reset text for the null entry.
                                    contentDescription = hex ?: "Сбросить цвет"
                                }
                                .testTag("kanban_color_${column.id}_${hex ?: "reset"}"),
                        ) {
                            Surface(
                                modifier = Modifier.size(28.dp),
                                shape = RoundedCornerShape(4.dp),
                                color = hex?.let { Color(android.graphics.Color.parseColor(it)) }
                                    ?: MaterialTheme.colorScheme.surfaceVariant,
                            ) {}
                        }
                    }
                }
            }
            // Sends a null colour, the same action as the null swatch, then closes the menu.
            TextButton(
                onClick = {
                    submit(
                        scope,
                        onSubmit,
                        snackbarState,
                        Actions.columnColor(board.id, column.id, null),
                    )
                    setMenuColumnId(menuColumnId, null)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { clearColorLabel() }
        }
    }
}

@Composable
private fun renameLabel() = Text("Переименовать")
@Composable
private fun moveLeftLabel() = Text("Сдвинуть влево")
@Composable
private fun moveRightLabel() = Text("Сдвинуть вправо")
@Composable
private fun colorLabel() = Text("Цвет…")
@Composable
private fun clearColorLabel() = Text("Сбросить цвет")

private fun startRename(onRename: (Board, BoardColumn) -> Unit, board: Board, column: BoardColumn, state: MutableState<String?>) {
    // The selection is cleared before the callback runs, so it is already null when onRename
    // executes and stays null even if onRename throws.
    state.value = null
    onRename(board, column)
}

private fun moveByIds(onMove: (String, String) -> Unit, board: Board, column: BoardColumn) {
    onMove(board.id, column.id)
}

/**
 * Draws one card as a clickable surface. Tapping the body opens the card, the leading button
 * toggles done, and the trailing button starts a move. The tags arrive as display strings from the
 * caller, and only the first two show.
 */
@Composable
internal fun KanbanCard(
    card: Card,
    tags: List<String>,
    onOpen: (Card) -> Unit,
    onComplete: () -> Unit,
    onMove: () -> Unit,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpen(card) },
        shape = RoundedCornerShape(7.dp),
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 5.dp, end = 2.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onComplete,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("kanban_complete_${card.id}"),
            ) {
                // The icon and its spoken label flip with card.done, so the same button completes
                // or reopens the card.
                Icon(
                    if (card.done) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                    contentDescription = if (card.done) "Вернуть в работу" else "Завершить",
                    tint = if (card.done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp)
                    .testTag("kanban_open_${card.id}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(card.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
                // Example: a sequence card with 2 of 5 steps done and tags home, urgent and later
                // gives its type label, then 2/5, then "home · urgent", joined by two spaces. A
                // plain task omits the type label.
                val metadata = buildList {
                    if (card.type != CardType.task) add(card.type.label())
                    if (card.steps.isNotEmpty()) add("${card.steps.count { it.done }}/${card.steps.size}")
                    if (tags.isNotEmpty()) add(tags.take(2).joinToString(" · "))
                }
                // With no type label, no steps and no tags, the second line is left out.
                if (metadata.isNotEmpty()) Text(
                    metadata.joinToString("  "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(
                onClick = onMove,
                modifier = Modifier.size(48.dp).testTag("kanban_move_${card.id}"),
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Переместить")
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new CardType will not compile until it gets a label
 * here.
 */
private fun CardType.label(): String = when (this) {
    CardType.task -> "Задача"
    CardType.sequence -> "Серия"
    CardType.project -> "Проект"
}

/**
 * Lets the user pick a target board and column for a card, or send it to the inbox. The choices
 * start at the card's own board and column and are saveable per card id, so they survive
 * recreation and reset for another card. Only boards accepted by BoardTargets.canMove are listed.
 * Confirm goes through moveCardConfirmButton, which passes the chosen pair to onMove.
 */
@Composable
private fun MoveCardDialog(
  card: Card,
  state: LifeState,
  onDismiss: () -> Unit,
  onMove: (Pair<String, String>) -> Unit,
) {
  val boards = state.boards.filter { BoardTargets.canMove(state, card, it) }
  val selectedBoardIdState = rememberSaveable(card.id) { mutableStateOf(card.boardId) }
  var selectedBoardId by selectedBoardIdState
  // If the saved board id is not among the allowed boards, the first allowed board is shown
  // instead. selectedBoardId keeps its old value, though, so confirm stays disabled until a board
  // is tapped.
  val selectedBoard = boards.firstOrNull { it.id == selectedBoardId } ?: boards.firstOrNull()
  val selectedColumnIdState = rememberSaveable(card.id) { mutableStateOf(card.columnId) }
  var selectedColumnId by selectedColumnIdState
  val scrollState = rememberScrollState()
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { moveCardConfirmButton(selectedBoard, onMove, selectedBoardIdState, selectedColumnIdState) },
    dismissButton = { TextButton(onClick = onDismiss, content = KanbanScreenSlots.cancelButtonContent) },
    title = KanbanScreenSlots.moveLabel,
    text = {
      Column(
        modifier = Modifier
          .testTag("kanban_move_dialog")
          .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        boards.forEach { board ->
          val selected = board.id == selectedBoardId
          Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
          ) {
            TextButton(
              onClick = {
                selectedBoardId = board.id
                selectedColumnId = board.columns.firstOrNull()?.id ?: ""
              },
              modifier = Modifier
                .fillMaxWidth()
                .testTag("kanban_move_board_${board.id}"),
            ) { moveBoardOption(selected, board) }
          }
        }
        // Lists the shown board's columns; tapping one changes only the column id, not the board
        // id.
        selectedBoard?.columns?.forEach { column ->
          val selected = column.id == selectedColumnId
          Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
          ) {
            TextButton(
              onClick = { selectedColumnId = column.id },
              modifier = Modifier
                .fillMaxWidth()
                .testTag("kanban_move_${card.id}_${column.id}"),
            ) { moveColumnOption(selected, column) }
          }
        }
        // Empty board and column ids send the card back to the inbox.
        TextButton(
          onClick = { onMove("" to "") },
          modifier = Modifier
            .fillMaxWidth()
            .testTag("kanban_move_inbox_${card.id}"),
          content = KanbanScreenSlots.toInboxButtonContent,
        )
      }
    },
  )
}

// Option rows and confirm button of the move-card dialog, and small helpers that set or read
// screen state.
@Composable
private fun RowScope.moveBoardOption(
    selected: Boolean,
    board: Board,
) {
    // Marks the chosen board with a check prefix.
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
    // Column options are indented by two spaces under the boards, and the chosen one gets a check.
    Text(
        text = "${if (selected) "  ✓ " else "  "}${column.title}",
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Confirm button of the move dialog; it sends the chosen board and column ids as one pair.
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
    // Example: with board B shown and selected and columns c1 and c2, choosing c2 enables the
    // button and a tap sends (B, c2). After picking a board without columns the column id is empty
    // and the button stays disabled.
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

@Composable
private fun moveButtonLabel() = KanbanScreenSlots.moveLabel()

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

/**
 * Used by the column menu to close it with null or to switch it to the colour form, "color:"
 * followed by the column id.
 */
private fun setMenuColumnId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun MutableState<Rect?>.setDropBounds(value: Rect?) {
    this.value = value
}

private fun State<Board?>.currentBoard(): Board? = this.value
