/*
 * Renders the app against a StubSession seeded by seededState and saves PNGs under
 * target/screenshots. The session is connected before any launch. The first MainActivity launch
 * clicks through the five tabs by their tab_ test tags and then opens the reminder defaults
 * dialog. A second launch opens the seeded card's editor, and a QuickCaptureActivity launch shows
 * quick capture. Every picture goes through save, which writes the file and fails the test if the
 * sampled pixels hold two colours or fewer.
 */
package com.ellator.mobile.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import java.io.File
import com.ellator.mobile.data.StubSession
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app signed in to a seeded account on the stub server, drawn to target/screenshots/: each
 * tab, the task editor, the reminder defaults dialog and quick capture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ScreenshotTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val session = StubSession(seededState())

    @After
    fun stop() = session.close()

    private fun save(bitmap: Bitmap, name: String) {
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples every 8th pixel each way: a full 360 x 740 dp window at xhdpi (2 px per dp) is
        // 720 x 1480 px, which gives 90 x 185 samples.
        val colours = (0 until bitmap.width step 8).flatMap { x -> (0 until bitmap.height step 8).map { y -> bitmap.getPixel(x, y) } }.toSet()
        assertTrue("$name is blank", colours.size > 2)
    }

    @Test
    fun screenshotsOfEachTabADialogAndQuickCapture() {
        session.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            for (screen in listOf("inbox", "board", "calendar", "lists", "settings")) {
                rule.click("tab_$screen")
                save(draw(rule.onRoot()), "tab_$screen")
            }
            rule.click("reminder_defaults_open")
            // draw takes the dialog window's own root view, so this picture holds only the dialog.
            save(draw(rule.onNode(isDialog())), "dialog_reminder_defaults")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Купить хлеб").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForTag("task_editor")
            save(draw(rule.onRoot()), "task_editor")
        }
        ActivityScenario.launch(QuickCaptureActivity::class.java).use {
            rule.waitForTag("quick_capture_title")
            save(draw(rule.onRoot()), "quick_capture")
        }
    }
}
