/*
 * Drives MainActivity's shell against a stub server with Compose UI tests. The tests cover login
 * by password and by token, tab switching, deep links and recreation, fetching on resume and by
 * the sync button, and theme persistence. They also cover reminder defaults, disconnecting with
 * queued actions, and the update check and install. JUnit builds a fresh instance for each test,
 * so each one gets its own StubSession seeded by seededState, and stop() closes it afterwards.
 * Every test except the login test connects that session before launching the activity. Stopping
 * the session's server makes the backend unreachable for the error paths.
 */
package com.ellator.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card
import com.ellator.mobile.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.data.StubSession.Companion.LOGIN
import com.ellator.mobile.data.StubSession.Companion.PASSWORD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 1–6: the app shell, each from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario or Robolectric.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The server used throughout is the stub that this session owns.
     */
    private val session = StubSession(seededState())
    private val server = session.server

    @After
    fun stop() = session.close()

    @Test
    fun loginByPasswordOrTokenAndErrors() {
        // The session is not connected in this test, so the activity opens on the login form.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("login_server").performTextInput(server.url)
            rule.onNodeWithTag("login_login").performTextInput(LOGIN)
            // A wrong password comes first, so the error text is checked before the correct login.
            rule.onNodeWithTag("login_password").performTextInput("wrong")
            rule.click("login_submit")
            rule.waitForTag("login_error")
            rule.onNodeWithTag("login_error").assertTextEquals("Неверный логин или пароль")
            // Replacement rather than input, so the wrong password is overwritten instead of
            // having more text appended to it.
            rule.onNodeWithTag("login_password").performTextReplacement(PASSWORD)
            rule.click("login_submit")
            rule.waitForTag("tab_inbox")
            // Disconnecting through the repository sends the UI back to the login form for the
            // token path.
            runBlocking { LifeRepository.get(app).disconnect(true) }
            // An unreachable server shows an error too; then the token connects.
            rule.waitForTag("login_token")
            // The server field gets an address expected to refuse connections, so the token submit
            // fails with an error without touching the stub.
            rule.onNodeWithTag("login_server").performTextInput("http://127.0.0.1:1")
            rule.onNodeWithTag("login_token").performTextInput("token-$LOGIN")
            rule.click("login_token_submit")
            rule.waitForTag("login_error")
            // Only the server is replaced; the token typed earlier stays in its field for the
            // second submit.
            rule.onNodeWithTag("login_server").performTextReplacement(server.url)
            rule.click("login_token_submit")
            rule.waitForTag("tab_inbox")
            // The repository must keep the server that actually worked, not the failed one.
            assertEquals(server.url, LifeRepository.get(app).baseUrl())
        }
    }

    @Test
    fun eachTabOpens() {
        session.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Купить хлеб").assertExists()
            // The map keeps insertion order, so inbox is visited last and its capture field can be
            // checked after the loop.
            mapOf("board" to "Доска", "calendar" to "Календарь", "lists" to "Списки", "settings" to "Настройки", "inbox" to "Входящие").forEach { (screen, label) ->
                rule.click("tab_$screen")
                rule.onNodeWithTag("tab_$screen").assertIsSelected().assertTextEquals(label)
            }
            rule.onNodeWithTag("inbox_capture").assertExists()
        }
    }

    @Test
    fun deepLinksLandAndRecreationKeepsTheTab() {
        session.connect()
        // setup() runs create, start and resume with the deep-link intent, so the calendar tab is
        // selected before any click.
        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent("screen" to "calendar_day", "date" to "2026-03-05")).setup()
        rule.onNodeWithTag("tab_calendar").assertIsSelected()
        controller.newIntent(mainIntent("screen" to "inbox"))
        rule.onNodeWithTag("tab_inbox").assertIsSelected()
        // The same screen again, after leaving it, opens again.
        rule.click("tab_settings")
        controller.newIntent(mainIntent("screen" to "inbox"))
        // Selecting settings in between shows that a repeated screen extra is applied again and
        // not dropped as a duplicate.
        rule.onNodeWithTag("tab_inbox").assertIsSelected()
        // A recreated activity hands in its last intent again; it is not applied twice.
        rule.click("tab_settings")
        controller.recreate()
        // The last intent named inbox, so inbox being selected here would mean it had been applied
        // a second time.
        rule.onNodeWithTag("tab_settings").assertIsSelected()
    }

    @Test
    fun resumeAndSyncButtonFetchTheServerState() {
        session.connect()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            session.account.state = seededState().let { it.copy(cards = it.cards + Card("r1", "С другого телефона")) }
            // Going down to STARTED and back up to RESUMED pauses and resumes the activity, which
            // is expected to fetch.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForText("С другого телефона")
            session.account.state = seededState().let { it.copy(cards = it.cards + Card("r2", "Ещё одна")) }
            rule.click("sync")
            rule.waitForText("Ещё одна")
            // A failing sync shows its error in the status line.
            server.stop()
            rule.click("sync")
            // Only the presence of the status tag is checked here, not its wording.
            rule.waitForTag("sync_status")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeIsStoredAndApplied() {
        session.connect()
        val preferences = app.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun background() = draw(rule.onRoot()).let { it.getPixel(2, it.height / 2) }
            // With no stored preference, the activity is expected to draw the dark background.
            assertEquals(DarkColors.background.toArgb(), background())
            rule.click("tab_settings")
            rule.click("theme_light")
            // The assertion runs without waiting, so the choice must already be written under
            // theme_mode in ui_preferences by the time the click returns.
            assertEquals("light", preferences.getString("theme_mode", null))
            assertEquals(LightColors.background.toArgb(), background())
            scenario.recreate()
            // The light theme must still apply after the activity is rebuilt.
            assertEquals(LightColors.background.toArgb(), background())
            rule.click("theme_dark")
            assertEquals("dark", preferences.getString("theme_mode", null))
            assertEquals(DarkColors.background.toArgb(), background())
        }
    }

    @Test
    fun reminderDefaultsGlobalAndPerSphereReachTheState() {
        // connect returns the repository whose state the waits below read.
        val repository = session.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("tab_settings")
            rule.click("reminder_defaults_open")
            rule.click("reminder_scope_global")
            rule.onNodeWithTag("reminder_default_minutes").performTextReplacement("60")
            rule.click("reminder_save")
            // Saving reaches the repository state asynchronously, so the test polls instead of
            // asserting at once.
            rule.waitFor { repository.state().reminderSettings.defaultMinutes == listOf(60) }
            // A saved scope returns the dialog to its list.
            rule.waitFor { rule.onAllNodes(hasTestTag("reminder_default_minutes")).fetchSemanticsNodes().isEmpty() }
            // The scope t1 is stored under byTag["t1"]; 1440 minutes is one day.
            rule.click("reminder_scope_t1")
            rule.onNodeWithTag("reminder_default_minutes").performTextReplacement("1440")
            rule.click("reminder_save")
            rule.waitFor { repository.state().reminderSettings.byTag["t1"] == listOf(1440) }
        }
    }

    @Test
    fun disconnectWithPendingAsksThenDiscards() {
        val repository = session.connect()
        // The server is stopped before enqueuing, so the capture cannot be sent and stays queued.
        server.stop()
        runBlocking { repository.enqueue(Actions.capture("Не отправлено")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("tab_settings")
            rule.click("disconnect")
            rule.onNodeWithText("Отключить аккаунт?").assertExists()
            // The confirmation dialog must show the count of queued actions, here 1.
            rule.onNodeWithText("Действия в очереди (1)", substring = true).assertExists()
            rule.click("disconnect_confirm")
            rule.waitForTag("login_server")
            // Confirming both disconnects and discards the queue, leaving pending at 0.
            assertFalse(repository.snapshots.value.connected)
            assertEquals(0, repository.snapshots.value.pending)
        }
    }

    @Test
    fun updateDownloadsVerifiesAndStartsTheInstallerAfterARetry() {
        session.connect()
        // The bytes follow a fixed pattern, so the saved file can be compared byte for byte with
        // what was published.
        val apk = ByteArray(10_000) { (it * 7).toByte() }
        // Publishes the APK on the stub server as version code 18.
        val release = server.release(apk, 18, "1.0.0")
        // First the manifest names another checksum than the file has.
        StubServer::class.java.getDeclaredField("release").apply { isAccessible = true }.set(server, release.copy(sha256 = "0".repeat(64)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.click("tab_settings")
            rule.click("update_check")
            // After the checksum mismatch, the check button turns into a retry button.
            rule.waitForText("update_check", "Повторить")
            rule.onNodeWithTag("update_status").assertTextContains("контрольная сумма", substring = true)
            // Publishing again restores a checksum that matches the file, so the retry succeeds.
            server.release(apk, 18, "1.0.0")
            rule.click("update_check")
            rule.waitForTag("update_install")
            rule.click("update_install")
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The install URI comes from the updates content authority, not from a file path.
            assertEquals("com.ellator.mobile.updates", installer.data!!.authority)
            // The downloaded file is kept in the cache under a name that carries the version code.
            assertArrayEquals(apk, File(app.cacheDir, "updates/update-18.apk").readBytes())
        }
    }

    @Test
    fun updateSkipsReleasesNotNewerOrNotForThisPhone() {
        session.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("tab_settings")
            // Neither release may offer an update: version 17 with minSdk 26 is not newer, and
            // version 18 needs minSdk 99.
            for ((versionCode, minSdk) in listOf(17L to 26, 18L to 99)) {
                server.release(ByteArray(10), versionCode, "x", minSdk)
                rule.click("update_check")
                rule.waitForText("update_status", "Установлена последняя версия")
            }
        }
    }
}
