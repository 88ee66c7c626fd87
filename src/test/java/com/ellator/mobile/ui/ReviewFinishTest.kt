/*
 * Checks that a two-step review can be finished only once both steps are ticked. Finishing clears
 * the ticks, adds one history entry and sets the due date from today in the Europe/Moscow zone
 * plus intervalDays. The result is read from the server after a sync.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 20: finishing a review once every item is done. */
@RunWith(RobolectricTestRunner::class)
class ReviewFinishTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * intervalDays = 7 sets the next due date to today plus seven days, not the stored due date
     * plus seven.
     */
    private val review = Review("r1", "Неделя", listOf(Step("a", "Почта"), Step("b", "Счета")), intervalDays = 7, dueDate = "2026-01-01")
    private val session = StubSession(LifeState(reviews = listOf(review)))
    private val repository = session.connect()

    @After
    fun stop() = session.close()

    @Test
    fun finishIsRefusedUntilAllAreDoneThenSetsTheNextDueDate() {
        rule.openLists()
        rule.onNodeWithText("Завершить обзор").assertIsNotEnabled()
        rule.tapRow("Готово: Почта")
        rule.onNodeWithText("Завершить обзор").assertIsNotEnabled()
        rule.tapRow("Готово: Счета")
        rule.onNodeWithText("Завершить обзор").assertIsEnabled()
        rule.tap("Завершить обзор")
        // "0 из 2" shows that both ticks were cleared after finishing.
        rule.waitUntil(5_000) { rule.shows("0 из 2") }
        val finished = rule.synced(session, repository).review("Неделя")
        assertEquals(LocalDate.now(ZoneId.of("Europe/Moscow")).plusDays(7).toString(), finished.dueDate)
        assertEquals(1, finished.history.size)
        assertEquals(listOf(false, false), finished.prompts.map { it.done })
    }
}
