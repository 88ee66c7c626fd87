package com.ellator.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Review
import org.robolectric.Robolectric

/** Starts the app (signed in to the stub server) and opens its «Списки» tab. */
internal fun ComposeTestRule.openLists() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil(5_000) { onAllNodes(hasTestTag("tab_lists")).fetchSemanticsNodes().isNotEmpty() }
    tapTag("tab_lists")
}

internal fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    settle()
}

/** Waits until the action sent last is done: the rows take taps again. */
internal fun ComposeTestRule.settle() {
    waitForIdle()
    waitUntil(5_000) { onAllNodes(hasContentDescription("Действия: ", substring = true) and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
}

internal fun ComposeTestRule.tapTag(tag: String) {
    onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

internal fun ComposeTestRule.tapDescribed(description: String) {
    onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    settle()
}

/** Scrolls the list to the row control described [description] and clicks it. */
internal fun ComposeTestRule.tapRow(description: String) {
    onNodeWithTag("review_prompts").performScrollToNode(hasContentDescription(description))
    tapDescribed(description)
}

/** Types into the open dialog's only text field and presses [button]. */
internal fun ComposeTestRule.enter(text: String, button: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    tap(button)
    waitUntil(5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
}

/** Opens the row menu of [item] and picks [action]. */
internal fun ComposeTestRule.menu(item: String, action: String) {
    tapRow("Действия: $item")
    tap(action)
}

internal fun ComposeTestRule.assertCheck(item: String, state: ToggleableState) {
    onNodeWithTag("review_prompts").performScrollToNode(hasContentDescription("Готово: $item"))
    onNodeWithContentDescription("Готово: $item").assert(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, state))
}

internal fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** The account's state on the server after the outbox is sent. */
internal fun ComposeTestRule.synced(session: StubSession, repository: LifeRepository): LifeState {
    await { repository.sync() }
    return session.server.state(StubSession.LOGIN)
}

internal fun LifeState.review(title: String): Review = reviews.single { it.title == title }
