package com.ellator.mobile.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Review
import kotlinx.coroutines.runBlocking

/** The lists tab of the app, signed in to the stub server. */
internal fun ComposeContentTestRule.openLists(repository: LifeRepository) {
    setContent {
        val state by repository.state.collectAsState(LifeState())
        ReviewListScreen(state, repository)
    }
    waitForIdle()
}

internal fun ComposeContentTestRule.tap(text: String) {
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    settle()
}

/** Waits until the action sent last is done: the rows take taps again. */
internal fun ComposeContentTestRule.settle() {
    waitForIdle()
    waitUntil(5_000) { onAllNodes(hasContentDescription("Действия: ", substring = true) and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
}

internal fun ComposeContentTestRule.tapTag(tag: String) {
    onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

internal fun ComposeContentTestRule.tapDescribed(description: String) {
    onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    settle()
}

/** Types into the open dialog's only text field and presses [button]. */
internal fun ComposeContentTestRule.enter(text: String, button: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    tap(button)
    waitUntil(5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
}

/** Opens the row menu of [item] and picks [action]. */
internal fun ComposeContentTestRule.menu(item: String, action: String) {
    tapDescribed("Действия: $item")
    tap(action)
}

internal fun ComposeContentTestRule.assertCheck(item: String, state: ToggleableState) {
    onNodeWithContentDescription("Готово: $item").assert(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, state))
}

internal fun ComposeContentTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** The account's state on the server after the outbox is sent. */
internal fun StubSession.synced(repository: LifeRepository): LifeState {
    runBlocking { repository.sync() }
    return server.state(StubSession.LOGIN)
}

internal fun LifeState.review(title: String): Review = reviews.single { it.title == title }
