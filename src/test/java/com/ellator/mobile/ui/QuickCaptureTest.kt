/*
 * Launches QuickCaptureActivity with different Intents against a StubSession. It checks that a
 * typed title is saved as a card in the inbox, or in the board and column named by the extras, and
 * that the activity finishes itself afterwards. Once the repository is disconnected, a launch
 * instead starts MainActivity on the inbox screen, carrying over the board extra.
 */
package com.ellator.mobile.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ellator.mobile.model.Placement
import kotlinx.coroutines.runBlocking
import com.ellator.mobile.data.StubSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 21: QuickCaptureActivity saves into the inbox or the board column of its extras and closes. */
@RunWith(RobolectricTestRunner::class)
class QuickCaptureTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val session = StubSession(seededState())

    @After
    fun stop() = session.close()

    /** Runs [block] on a started QuickCaptureActivity, then waits for it to finish itself. */
    private fun launchUntilFinished(intent: Intent, block: () -> Unit = {}) {
        // use closes the scenario even if block or the wait fails.
        ActivityScenario.launch<QuickCaptureActivity>(intent).use { scenario ->
            lateinit var activity: Activity
            // The activity reference is taken once, so the wait below can still poll isFinishing
            // after the activity has begun to close.
            scenario.onActivity { activity = it }
            block()
            rule.waitFor { activity.isFinishing }
        }
    }

    private fun saveAndClose(intent: Intent, title: String) = launchUntilFinished(intent) {
        // Save stays disabled until a title is typed.
        rule.onNodeWithTag("quick_capture_save").assertIsNotEnabled()
        rule.onNodeWithTag("quick_capture_title").performTextInput(title)
        rule.click("quick_capture_save")
    }

    @Test
    fun savesIntoInboxOrBoardColumnAndClosesElseOpensTheAppOnTheInbox() {
        // Connecting before the first launch gives the activity a repository to save into.
        val repository = session.connect()
        saveAndClose(Intent(app, QuickCaptureActivity::class.java), "Из шторки")
        saveAndClose(Intent(app, QuickCaptureActivity::class.java).putExtra("captureBoardId", "b1").putExtra("captureColumnId", "c2"), "В колонку")
        val cards = repository.state().cards.associateBy { it.title }
        assertEquals(Placement.inbox, cards.getValue("Из шторки").placement)
        assertEquals(listOf(Placement.board, "b1", "c2"), cards.getValue("В колонку").let { listOf(it.placement, it.boardId, it.columnId) })

        runBlocking { repository.disconnect(true) }
        launchUntilFinished(Intent(app, QuickCaptureActivity::class.java).putExtra("captureBoardId", "b1"))
        // The MainActivity that was opened is read from the application shadow, because the
        // capture activity started it.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("inbox", "b1"), listOf(opened.getStringExtra("screen"), opened.getStringExtra("captureBoardId")))
    }
}
