/*
 * Drives MainActivity under Robolectric against a StubSession seeded by seededState(), covering
 * inbox capture, ticking a task done and the task editor. Each test acts on the Compose tree by
 * test tag or text. It then reads the phone-side repository's state() to see local results, and
 * after tapping sync it reads session.account.state to see what reached the server. The session
 * and repository are fields, so every test gets fresh ones, and stop() closes the session after
 * each test.
 */
package com.ellator.mobile.ui

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.Placement
import java.time.LocalDate
import com.ellator.mobile.data.StubSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7–9: the inbox tab and the task editor, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    /**
     * The empty rule starts no activity: each test launches MainActivity itself, and the rule then
     * finds that activity's Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val session = StubSession(seededState())
    /**
     * connect() runs before any activity is launched, so the app started later works with this
     * repository, and state() shows local changes before any sync.
     */
    private val repository = session.connect()

    @After
    fun stop() = session.close()

    /**
     * Waiting first for the card in local state and then for an empty, enabled field keeps a
     * following capture from typing into a field still busy with the previous save.
     */
    private fun capture(title: String) {
        rule.onNodeWithTag("inbox_capture").performTextReplacement(title)
        rule.click("inbox_add")
        rule.waitFor { repository.state().cards.any { it.title == title } }
        // Saved: the field is cleared and open for the next task.
        rule.waitFor { rule.onAllNodes(hasTestTag("inbox_capture") and hasText("") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun captureIntoInboxAndFromADeepLinkIntoABoardColumn() {
        // The controller is kept so that later newIntent calls deliver deep links to this same
        // running activity instead of starting a new one.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        capture("Позвонить маме")
        capture("Оплатить счёт")
        rule.waitForText("Оплатить счёт")
        // A title of spaces only must leave the add button disabled, so blank titles cannot be
        // captured.
        rule.onNodeWithTag("inbox_capture").performTextReplacement("   ")
        rule.onNodeWithTag("inbox_add").assertIsNotEnabled()
        // The captureBoardId and captureColumnId extras set a target that only the next capture
        // uses, sending it to board b1, column c2 instead of the inbox.
        controller.newIntent(mainIntent("screen" to "inbox", "captureBoardId" to "b1", "captureColumnId" to "c2"))
        capture("Повесить полку")
        // Every title in this test is distinct, so associateBy keeps one card per title and
        // getValue fails if a capture was lost.
        val cards = repository.state().cards.associateBy { it.title }
        assertEquals(Placement.inbox, cards.getValue("Позвонить маме").placement)
        assertEquals(Placement.inbox, cards.getValue("Оплатить счёт").placement)
        cards.getValue("Повесить полку").let { assertEquals(listOf(Placement.board, "b1", "c2"), listOf(it.placement, it.boardId, it.columnId)) }
        // The target is used once; the next capture goes to the inbox again.
        capture("Снова во входящие")
        assertEquals(Placement.inbox, repository.state().cards.first { it.title == "Снова во входящие" }.placement)
        // A new link without a board drops an unused target of an older link.
        controller.newIntent(mainIntent("screen" to "inbox", "captureBoardId" to "b1", "captureColumnId" to "c2"))
        // The banner text shows the target as the board and column names seeded for b1 and c2.
        rule.waitForText("В доску: Дом · Готово")
        controller.newIntent(mainIntent("screen" to "inbox"))
        // A substring match on the banner prefix catches any board name, so the wait ends only
        // when no target is shown at all.
        rule.waitFor { rule.onAllNodes(hasText("В доску:", substring = true)).fetchSemanticsNodes().isEmpty() }
        capture("Купить лампочки")
        rule.click("sync")
        // Reading the server's account state after sync confirms the card was sent with the inbox
        // placement.
        rule.waitFor { session.account.state.cards.any { it.title == "Купить лампочки" } }
        assertEquals(Placement.inbox, session.account.state.cards.first { it.title == "Купить лампочки" }.placement)
    }

    @Test
    fun tickingAnInboxTaskDoneTakesItOffTheList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Completion controls are tagged with the card id, and i1 is a seeded inbox card.
            rule.click("task_done_i1")
            rule.waitFor { rule.onAllNodes(hasTestTag("task_i1")).fetchSemanticsNodes().isEmpty() }
            // done is already set in local state before any sync, which is why the row leaves the
            // list at once.
            assertTrue(repository.state().cards.first { it.id == "i1" }.done)
            rule.click("sync")
            rule.waitFor { session.account.state.cards.first { it.id == "i1" }.done }
        }
    }

    @Test
    fun editorSchedulesMovesReturnsToInboxAndSaves() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Купить хлеб").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForTag("task_editor")
            // Robolectric records the activity started by the link instead of opening it, and
            // shadowOf(...).nextStartedActivity returns that Intent for its data to be checked.
            rule.onNodeWithTag("task_notes_links").performFirstLinkClick()
            scenario.onActivity { assertEquals(Uri.parse("https://example.com/bread"), shadowOf(it).nextStartedActivity.data) }

            rule.onNodeWithTag("task_date").performTextReplacement("2026-04-10")
            rule.onNodeWithTag("task_time").performTextReplacement("10:30")
            rule.onNodeWithTag("task_duration").performTextReplacement("45")
            rule.click("task_schedule")
            rule.waitFor { card().placement == Placement.calendar }
            // Worked example: the local time 10:30 is stored as 07:30Z, a three-hour shift, and
            // the end is the start plus the 45 entered minutes, which gives 08:15Z.
            assertEquals("2026-04-10T07:30:00Z" to "2026-04-10T08:15:00Z", card().start to card().end)
            val day = LocalDate.parse("2026-04-10")
            // Querying the half-open span from the day to the next day checks that the scheduled
            // card also appears in the calendar projection for that day.
            assertTrue(CalendarProjection.items(repository.state(), day, day.plusDays(1)).any { it.cardId == "i1" })
            // A bad time is refused with its message.
            rule.onNodeWithTag("task_time").performTextReplacement("25:00")
            rule.click("task_schedule")
            // An hour of 25 is out of range, so scheduling must show the error node.
            rule.onNodeWithTag("task_error").assertExists()

            rule.click("task_column")
            // Choosing this column and then moving puts the card on board b1 in column c2, the
            // same pair the capture banner names.
            rule.onNode(hasText("Готово")).performSemanticsAction(SemanticsActions.OnClick)
            rule.click("task_move")
            rule.waitFor { card().placement == Placement.board }
            assertEquals("b1" to "c2", card().boardId to card().columnId)

            rule.click("task_inbox")
            rule.waitFor { card().placement == Placement.inbox }

            rule.onNodeWithTag("task_title").performTextReplacement("Купить хлеб и молоко")
            rule.onNodeWithTag("task_notes").performTextReplacement("У дома")
            // Done, title and notes are changed in the editor first and only written by save,
            // which also closes the editor.
            rule.click("task_done")
            rule.click("task_save")
            rule.waitFor { rule.onAllNodes(hasTestTag("task_editor")).fetchSemanticsNodes().isEmpty() }
            rule.waitFor { card().done }
            assertEquals("Купить хлеб и молоко" to "У дома", card().title to card().notes)
        }
    }

    /**
     * Reads card i1 from the current local state on every call, so waits polling it see each new
     * snapshot.
     */
    private fun card() = repository.state().cards.first { it.id == "i1" }
}
