/*
 * Creates two lists from the lists tab, checks that the selector shows the newest list after each
 * creation, picks the first again, and after a sync expects the server to hold both lists in
 * creation order.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.ellator.mobile.data.StubSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 18: pick or create a list. */
@RunWith(RobolectricTestRunner::class)
class ReviewListTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The stub starts with no reviews, so only the two lists created here exist.
     */
    private val session = StubSession()
    private val repository = session.connect()

    @After
    fun stop() = session.close()

    @Test
    fun createTwoListsThenPickTheFirst() {
        rule.openLists()
        rule.tapDescribed("Создать список")
        rule.enter("Неделя", "Создать")
        rule.onNodeWithTag("review_selector").assertTextEquals("Неделя")
        rule.tapDescribed("Создать список")
        rule.enter("Месяц", "Создать")
        // The new list is the one shown.
        rule.onNodeWithTag("review_selector").assertTextEquals("Месяц")
        rule.tapTag("review_selector")
        rule.tap("Неделя")
        rule.onNodeWithTag("review_selector").assertTextEquals("Неделя")
        // The server keeps the lists in creation order, not in the order they were last picked.
        assertEquals(listOf("Неделя", "Месяц"), rule.synced(session, repository).reviews.map { it.title })
    }
}
