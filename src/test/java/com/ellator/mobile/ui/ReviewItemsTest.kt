package com.ellator.mobile.ui

import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Mutation
import com.ellator.mobile.model.Placement
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.StateProjection
import com.ellator.mobile.model.Step
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 19: the items of a list and every action of their row menu. */
@RunWith(RobolectricTestRunner::class)
class ReviewItemsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A single review with no items, so every item in the test is added through the UI.
     */
    private val session = StubSession(LifeState(reviews = listOf(Review("r1", "Дом", dueDate = "2026-01-01"))))
    private val repository = session.connect()

    @After
    fun stop() = session.close()

    /**
     * Items come back in the list's flattened order, where a parent's children follow it directly.
     */
    private fun titles() = repository.snapshots.value.state!!.review("Дом").prompts.map { it.title }

    @Test
    fun addRenameTickFoldMoveNestCaptureDelete() {
        rule.openLists()
        listOf("Стирка", "Полы", "Окна").forEach { rule.tap("Добавить пункт"); rule.enter(it, "Сохранить") }
        // Each sub-item is added under Стирка and placed after it, ahead of Полы.
        listOf("Белое", "Цветное").forEach { rule.menu("Стирка", "Добавить подпункт"); rule.enter(it, "Сохранить") }
        rule.menu("Окна", "Переименовать")
        rule.enter("Окна и двери", "Сохранить")
        assertEquals(listOf("Стирка", "Белое", "Цветное", "Полы", "Окна и двери"), titles())

        // A group's box follows its leaves.
        rule.tapRow("Готово: Белое")
        rule.assertCheck("Стирка", ToggleableState.Indeterminate)
        rule.tapRow("Готово: Цветное")
        rule.assertCheck("Стирка", ToggleableState.On)
        // The counter counts leaves only: Белое, Цветное, Полы and Окна и двери make 4, and 2 of
        // them are ticked.
        rule.onNodeWithText("2 из 4").assertExists()

        rule.tapRow("Свернуть: Стирка")
        assertFalse(rule.shows("Белое"))
        rule.tapRow("Раскрыть: Стирка")
        assertTrue(rule.shows("Белое"))

        rule.menu("Окна и двери", "Выше")
        assertEquals(listOf("Стирка", "Белое", "Цветное", "Окна и двери", "Полы"), titles())
        rule.menu("Окна и двери", "Ниже")
        assertEquals(listOf("Стирка", "Белое", "Цветное", "Полы", "Окна и двери"), titles())
        // Полы becomes a child of the item before it, Стирка, and because Полы is unticked the
        // group turns indeterminate.
        rule.menu("Полы", "Вложить в предыдущий")
        assertEquals("Стирка", parentTitle("Полы"))
        rule.assertCheck("Стирка", ToggleableState.Indeterminate)
        rule.menu("Полы", "На уровень выше")
        // Moving up a level leaves Полы at the top again and in its old position.
        assertEquals(null, parentTitle("Полы"))
        assertEquals(listOf("Стирка", "Белое", "Цветное", "Полы", "Окна и двери"), titles())

        rule.menu("Белое", "Создать дело во входящих")
        rule.menu("Стирка", "Удалить")
        rule.tap("Удалить")
        val server = rule.synced(session, repository)
        // Deleting Стирка also removes its children, leaving only the two top-level items.
        assertEquals(listOf("Полы", "Окна и двери"), server.review("Дом").prompts.map { it.title })
        // The created inbox card's notes hold the path parent → item.
        server.cards.single { it.title == "Белое" }.let { assertEquals(Placement.inbox to "Стирка → Белое", it.placement to it.notes) }

        // Nesting that would make a 33rd level is refused.
        val chain = List(33) { Step("s$it", "s$it", parentId = if (it == 0) null else "s${it - 1}") } + Step("t", "t", parentId = "s31")
        val deep = LifeState(reviews = listOf(Review("r", "Глубокий", prompts = chain)))
        assertThrows(IllegalArgumentException::class.java) {
            // The depth rule is checked by applying the mutation directly to the projection, which
            // throws IllegalArgumentException.
            StateProjection.apply(deep, Mutation("m", "2026-01-01T00:00:00Z", Actions.reviewPromptMove("t", "s32", null, "r")))
        }
    }

    /**
     * Resolves the item's parentId to that parent's title, or null for a top-level item; single
     * fails if titles repeat.
     */
    private fun parentTitle(title: String): String? = repository.snapshots.value.state!!.review("Дом").prompts.let { prompts ->
        prompts.single { it.title == title }.parentId?.let { id -> prompts.single { it.id == id }.title }
    }
}
