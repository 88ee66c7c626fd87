/*
 * Exercises the board tab of MainActivity under Robolectric on a wide 1200×800 dp screen, against
 * a StubSession that open() builds for each test. Tests tap and drag nodes by test tag. queued()
 * then waits until the phone's repository snapshot reflects the local action. syncUntil() presses
 * the board's own sync button and polls the stub server's state for StubSession.LOGIN until a
 * predicate holds, returning that state for assertions. tearDown closes the activity before the
 * session, and the ?. calls skip both when open() was never reached.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Placement
import com.ellator.mobile.model.Scope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config

/** The «Доска» tab against the server stand-in; each test syncs and reads the server's state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h800dp")
class KanbanScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Nullable so that tearDown can run safely even when a test fails before open() assigns it.
     */
    private var session: StubSession? = null
    private var activity: ActivityScenario<MainActivity>? = null
    /**
     * Assigned only in open(), so reading it before open() throws.
     */
    private lateinit var repository: LifeRepository

    @After
    fun tearDown() {
        activity?.close()
        session?.close()
    }

    /** Signs in to the stand-in seeded with [state], starts the app and opens its «Доска» tab. */
    private fun open(state: LifeState) {
        // The order matters: the session is created and connected before the activity is launched,
        // so the repository exists when the app starts, and then the board tab is opened.
        session = StubSession(state)
        repository = session!!.connect()
        activity = ActivityScenario.launch(MainActivity::class.java)
        tap("tab_board")
    }

    /**
     * Clicks through the node's OnClick semantics action, and fails if no node or more than one
     * node has the tag.
     */
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    private fun tapText(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Enters [text] in the name dialog and saves; the dialog closes once the action is queued. */
    private fun name(text: String) {
        rule.onNodeWithTag("kanban_name").performTextReplacement(text)
        tap("kanban_name_save")
        // The dialog closing is the signal that the name was accepted, so the step fails after
        // five seconds if the name is refused.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("kanban_name").fetchSemanticsNodes().isEmpty() }
    }

    /** Waits until the actions queued on the phone (enqueue runs off the main thread) meet [done]. */
    private fun queued(done: (LifeState) -> Boolean) = rule.waitUntil(5_000) { done(repository.snapshots.value.state!!) }

    /** Taps the board's own sync button. */
    private fun sync() = rule.onNode(hasContentDescription("Синхронизировать") and !hasTestTag("sync")).performSemanticsAction(SemanticsActions.OnClick)

    /** Waits for the queued actions, syncs from the screen and waits until the server's state meets [done]. */
    private fun syncUntil(done: (LifeState) -> Boolean): LifeState {
        // Waiting for the local action first makes sure it is queued before syncing; otherwise the
        // sync could send nothing and the server wait would time out.
        queued(done)
        sync()
        rule.waitUntil(5_000) { done(session!!.server.state(StubSession.LOGIN)) }
        return session!!.server.state(StubSession.LOGIN)
    }

    /** Long-presses [node] at [from] (its own coordinates) and drags it to the root point [to]. */
    private fun drag(node: SemanticsNodeInteraction, from: Offset, to: Offset) = node.performTouchInput {
        // The pointer is held past the long-press timeout plus 100 ms so the gesture is treated as
        // a long-press drag and not as a tap.
        down(from)
        advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
        // The root point is turned into node coordinates by subtracting the node's root position.
        // For example, a node at root (0, 100) with to = (500, 124) gives a target of (500, 24).
        val target = to - node.fetchSemanticsNode().positionInRoot
        // One move to the midpoint comes before the final move, so the drag passes through at
        // least two move events; from (100, 24) to (500, 24) the midpoint is (300, 24).
        moveTo(from + (target - from) / 2f)
        moveTo(target)
        up()
    }

    @Test
    fun createsTwoBoardsAndRenamesOne() {
        open(LifeState())
        // With no boards, the empty-state prompt is shown.
        rule.onNodeWithText("Создайте доску").assertExists()
        tap("kanban_board_picker")
        tapText("Добавить доску")
        name("Работа")
        tap("kanban_board_picker")
        tapText("Добавить доску")
        name("Дом")
        tap("kanban_board_picker")
        tapText("Дом")
        rule.onNodeWithContentDescription("Переименовать доску").performSemanticsAction(SemanticsActions.OnClick)
        name("Дача")
        // Boards keep their creation order, so the second board, renamed, sits at index 1.
        val state = syncUntil { it.boards.size == 2 && it.boards[1].title == "Дача" }
        assertEquals(listOf("Работа", "Дача"), state.boards.map { it.title })
    }

    @Test
    fun editsColumnsAndRefusesThe21st() {
        // Nineteen seeded columns leave room for exactly one more before the limit of 20.
        open(LifeState(boards = listOf(Board("b", "Работа", (1..19).map { BoardColumn("c$it", "К$it") }))))
        tap("kanban_add_column")
        name("Новая")
        // Once the twentieth column is added, the add button must be disabled.
        rule.onNodeWithTag("kanban_add_column").assertIsNotEnabled()
        tap("kanban_column_menu_c1")
        tap("kanban_rename_c1")
        name("Первая")
        tap("kanban_column_menu_c2")
        tap("kanban_color_c2")
        // The tag carries the colour in upper case, while the server stores it in lower case, as
        // the assertion below shows.
        tap("kanban_color_c2_#2E9B72")
        var state = syncUntil { it.boards[0].columns.size == 20 && it.boards[0].columns[1].color != null }
        assertEquals(listOf("Первая", "#2e9b72", "Новая"), listOf(state.boards[0].columns[0].title, state.boards[0].columns[1].color, state.boards[0].columns[19].title))
        tap("kanban_column_menu_c2")
        tap("kanban_color_c2")
        // Reset clears the colour, which the final assertion checks is null.
        tap("kanban_color_c2_reset")
        tap("kanban_column_menu_c1")
        tap("kanban_move_right_c1")
        // Moving c1 right turns the order c1, c2, c3 into c2, c1, c3.
        queued { it.boards[0].columns[0].id == "c2" }
        tap("kanban_column_menu_c3")
        tap("kanban_move_left_c3")
        // Moving c3 left then gives c2, c3, c1.
        queued { it.boards[0].columns[1].id == "c3" }
        // Now c2, c3, c1: dragging c2's header onto the right half of c3 puts it before c1.
        val third = rule.onNodeWithTag("kanban_column_c3").fetchSemanticsNode().boundsInRoot
        // The press starts 100 px into c2's header and the drop lands 40 px inside c3's right
        // edge, 24 px below its top, which is in c3's right half.
        drag(rule.onNodeWithTag("kanban_column_c2"), Offset(100f, 24f), Offset(third.right - 40f, third.top + 24f))
        state = syncUntil { it.boards[0].columns[0].id == "c3" }
        assertEquals(listOf("c3", "c2", "c1", "c4"), state.boards[0].columns.take(4).map { it.id })
        // c2 is now second, and its colour is the one reset earlier.
        assertEquals(null, state.boards[0].columns[1].color)
    }

    /**
     * A shared fixture. Board "child" belongs to card p through parentCardId, and p points back
     * with childBoardId. Card t carries tag s, whose scope name is what the search test matches.
     */
    private val cards = LifeState(
        boards = listOf(
            Board("b", "Работа", listOf(BoardColumn("c1", "Сейчас"), BoardColumn("c2", "Потом"))),
            Board("o", "Дом", listOf(BoardColumn("o1", "Дела"))),
            Board("child", "Ремонт", listOf(BoardColumn("r1", "Этапы")), parentCardId = "p"),
        ),
        cards = listOf(
            Card("t", "Купить хлеб", placement = Placement.board, boardId = "b", columnId = "c1", tags = listOf("s")),
            Card("p", "Ремонт", placement = Placement.board, boardId = "b", columnId = "c1", childBoardId = "child"),
        ),
        tags = listOf(Scope("s", "Здоровье")),
    )

    @Test
    fun addsCompletesDragsAndMovesCards() {
        open(cards)
        tap("kanban_add_c2")
        // The add button of column c2 opens the name dialog, so the new card lands in c2.
        name("Позвонить")
        tap("kanban_complete_t")
        var state = syncUntil { it.cards.any { card -> card.title == "Позвонить" } && it.cards.first { card -> card.id == "t" }.done }
        assertEquals("c2", state.cards.first { it.title == "Позвонить" }.columnId)
        // A second tap on complete clears done again, which the later assertion on t relies on.
        tap("kanban_complete_t")
        queued { !it.cards.first { card -> card.id == "t" }.done }
        val later = rule.onNodeWithTag("kanban_column_c2").fetchSemanticsNode().boundsInRoot
        // The drop point is the horizontal centre of column c2, 120 px below its top.
        drag(rule.onNodeWithTag("kanban_card_p"), Offset(60f, 20f), Offset(later.center.x, later.top + 120f))
        tap("kanban_move_t")
        tap("kanban_move_inbox_t")
        // Both the drag of p and the move of t to the inbox are queued before a single sync sends
        // them.
        queued { it.cards.first { card -> card.id == "p" }.columnId == "c2" }
        state = syncUntil { it.cards.first { card -> card.id == "t" }.placement == Placement.inbox }
        assertEquals(false, state.cards.first { it.id == "t" }.done)
        assertEquals("c2", state.cards.first { it.id == "p" }.columnId)
        // The project card is not offered its own child board.
        tap("kanban_move_p")
        rule.onNodeWithTag("kanban_move_board_child").assertDoesNotExist()
        // Board o has a single column, o1, and the moved card lands in it.
        tap("kanban_move_board_o")
        tap("kanban_move_confirm")
        state = syncUntil { it.cards.first { card -> card.id == "p" }.boardId == "o" }
        assertEquals("o1", state.cards.first { it.id == "p" }.columnId)
        tap("kanban_board_picker")
        tapText("Дом")
        tap("kanban_card_p")
        // Tapping the card on its new board opens the task editor showing its title.
        rule.onNode(hasTestTag("task_title") and hasText("Ремонт")).assertExists()
    }

    /** A column gone from the server leaves no drop target: a card dropped where it stood goes to the column shown there now. */
    @Test
    fun dropsIntoTheColumnNowWhereARemovedOneStood() {
        // Adds c3 to board b so that a column remains after c2 is removed.
        open(cards.copy(boards = listOf(cards.boards[0].copy(columns = cards.boards[0].columns + BoardColumn("c3", "Когда-нибудь")))))
        // Changes the server's account directly, bypassing the phone, so that only a sync can
        // bring the removal to the phone.
        session!!.account.state = session!!.account.state.let { it.copy(boards = it.boards.map { b -> b.copy(columns = b.columns.filter { c -> c.id != "c2" }) }) }
        sync()
        queued { it.boards[0].columns.none { column -> column.id == "c2" } }
        // Lets the layout settle after the removal before c3's bounds are read, so the drop is
        // aimed at where c3 stands now.
        rule.waitForIdle()
        val shown = rule.onNodeWithTag("kanban_column_c3").fetchSemanticsNode().boundsInRoot
        drag(rule.onNodeWithTag("kanban_card_t"), Offset(60f, 20f), Offset(shown.center.x, shown.top + 120f))
        assertEquals("c3", syncUntil { it.cards.first { card -> card.id == "t" }.columnId != "c1" }.cards.first { it.id == "t" }.columnId)
    }

    /** An action the rules refuse keeps the name dialog open with the reason and is not queued. */
    @Test
    fun refusedColumnKeepsTheDialogOpen() {
        open(LifeState(boards = listOf(Board("b", "Работа", (1..19).map { BoardColumn("c$it", "К$it") }))))
        tap("kanban_add_column")
        // Another action takes the 20th place while the dialog is open.
        runBlocking { repository.enqueue(Actions.columnAdd("b", "Новая")) }
        rule.onNodeWithTag("kanban_name").performTextReplacement("Лишняя")
        tap("kanban_name_save")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Максимум 20 колонок").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("kanban_name").assertExists()
        // The last column is the one enqueued directly, so the refused name was not added.
        assertEquals("Новая", repository.snapshots.value.state!!.boards[0].columns.last().title)
    }

    @Test
    fun searchesByTitleAndSphere() {
        open(cards)
        tap("kanban_search")
        // The query matches card t's title, while card p does not contain it.
        rule.onNode(hasSetTextAction()).performTextInput("хлеб")
        rule.onNodeWithTag("kanban_card_t").assertExists()
        rule.onNodeWithTag("kanban_card_p").assertDoesNotExist()
        // The lower-case query matches the capitalised scope name of t's tag, and p, which has no
        // tags, stays hidden.
        rule.onNode(hasSetTextAction()).performTextReplacement("здоров")
        rule.onNodeWithTag("kanban_card_t").assertExists()
        rule.onNodeWithTag("kanban_card_p").assertDoesNotExist()
        // Tapping the search control again clears the filter, so p shows again.
        tap("kanban_search")
        rule.onNodeWithTag("kanban_card_p").assertExists()
    }
}
