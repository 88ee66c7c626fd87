package com.ellator.mobile.ui

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Scope
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Board Дом (Сделать, Готово), sphere Работа and one inbox task whose notes hold a link. */
internal fun seededState() = LifeState(
    boards = listOf(Board("b1", "Дом", listOf(BoardColumn("c1", "Сделать"), BoardColumn("c2", "Готово")))),
    cards = listOf(Card("i1", "Купить хлеб", notes = "Рецепт: https://example.com/bread.", createdAt = "2026-01-01T00:00:00Z")),
    tags = listOf(Scope("t1", "Работа")),
)

internal fun LifeRepository.state(): LifeState = snapshots.value.state!!

internal fun mainIntent(vararg extras: Pair<String, String>) =
    Intent(app, MainActivity::class.java).apply { extras.forEach { (key, value) -> putExtra(key, value) } }

/** Idles the main looper between looks, so work that the app posts there from other threads goes on. */
internal fun ComposeTestRule.waitFor(timeout: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeout ms" }
        Thread.sleep(10)
        waitForIdle()
    }
}

/**
 * Runs [block] on another thread while the main thread idles: a sync that the app began there (on
 * resume, a sync button) holds the sync lock until the main thread runs it on, and a runBlocking on
 * the main thread would never let it.
 */
internal fun <T> ComposeTestRule.await(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    waitFor { result.isDone }
    return result.get()
}

internal fun ComposeTestRule.waitForTag(tag: String) = waitFor { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForText(tag: String, text: String) = waitFor { onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Draws the window that holds [node] into a bitmap (View drawing; needs @GraphicsMode(NATIVE)). */
internal fun draw(node: SemanticsNodeInteraction): Bitmap {
    val view = (node.fetchSemanticsNode().root as ViewRootForTest).view.rootView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Clicks through the semantics action: touch clicks can miss under Robolectric's text measuring. */
internal fun ComposeTestRule.click(tag: String) {
    onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}
