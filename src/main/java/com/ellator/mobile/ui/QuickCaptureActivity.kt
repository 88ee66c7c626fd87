/*
 * Shows a quick-capture sheet in its own activity, pinned to the bottom over a full-screen
 * backdrop, for adding one titled item. The theme comes from the "theme_mode" preference and the
 * system night mode, and the bar icon appearance follows it. Saving goes through
 * QuickCaptureViewModel, and the optional board and column ids from the launching intent are
 * passed along. The screen watches the view model state: it closes once the state is completed and
 * shows the state's error under the field. If the repository is not connected when the sheet
 * opens, it hands off to MainActivity on the inbox screen and passes the same board and column
 * extras.
 */
package com.ellator.mobile.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellator.mobile.data.LifeRepository
import java.util.concurrent.CancellationException

class QuickCaptureActivity : ComponentActivity() {
    private lateinit var repository: LifeRepository
    /**
     * Ensures the keyboard is forced open only on the first window focus, not on every later
     * regain of focus.
     */
    private var initialKeyboardRequested = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = LifeRepository.get(this)
        val prefs = getSharedPreferences("ui_preferences", MODE_PRIVATE)
        val preferred = prefs.getString("theme_mode", "dark") ?: "dark"
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Dark unless the preference says otherwise: "dark" is always dark, "system" follows night
        // mode, and any other value, for example "light", gives the light theme.
        val dark = preferred == "dark" || (preferred == "system" && systemDark)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light-appearance bars are requested only for the light theme, so the bar icons contrast
        // with the background.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        setContent {
            val theme = if (dark) DarkColors else LightColors
            MaterialTheme(colorScheme = theme) {
                // The factory injects the repository, and viewModel scopes the model to this
                // activity, so state such as busy or completed survives configuration changes.
                val vm: QuickCaptureViewModel = viewModel(factory = QuickCaptureViewModel.factory(repository))
                val boardId = intent.getStringExtra("captureBoardId")
                val columnId = intent.getStringExtra("captureColumnId")
                QuickCaptureSurface(
                    repository = repository,
                    model = vm,
                    boardId = boardId,
                    columnId = columnId,
                    openLogin = {
                        val source = this@QuickCaptureActivity.intent
                        val intent = Intent(this@QuickCaptureActivity, MainActivity::class.java).apply {
                            // SINGLE_TOP lets an existing top MainActivity receive this through
                            // onNewIntent instead of a second instance being stacked, and NEW_TASK
                            // allows a start from this activity's context.
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("screen", "inbox")
                            // Only extras that are present are copied, so an absent board or
                            // column id stays absent rather than being set to null.
                            source.getStringExtra("captureBoardId")?.let { putExtra("captureBoardId", it) }
                            source.getStringExtra("captureColumnId")?.let { putExtra("captureColumnId", it) }
                        }
                        startActivity(intent)
                        finish()
                    },
                    close = ::finish
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !initialKeyboardRequested) {
            initialKeyboardRequested = true
            // Posting defers the IME request until the focus change has been processed by the
            // view.
            window.decorView.post {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.ime())
            }
        }
    }
}

@Composable
internal fun QuickCaptureSurface(
    repository: LifeRepository,
    model: QuickCaptureViewModel,
    boardId: String?,
    columnId: String?,
    openLogin: () -> Unit,
    close: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var title by rememberSaveable { mutableStateOf("") }
    val state by model.state.collectAsState()
    val busy = state.busy
    val error = state.error

    // Runs once when the sheet enters composition. The blank-title check matters after recreation:
    // rememberSaveable restores text the user already typed, and in that case the user is not
    // redirected to log in.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
        try {
            if (!repository.snapshot().connected && title.isBlank()) {
                openLogin()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The Russian fallback message is used when the exception carries no message.
            model.setError(e.message ?: "Не удалось прочитать локальные данные")
        }
    }
    // Keyed on completed so the effect restarts when the flag flips, and the sheet closes right
    // after a successful submit.
    LaunchedEffect(state.completed) {
        if (state.completed) close()
    }

    // Trims before submitting, so "  milk " is sent as "milk". Whitespace-only input and taps
    // while busy are ignored, which prevents double submission.
    fun save() {
        val value = title.trim()
        if (value.isEmpty() || busy) return
        model.submit(value, boardId, columnId)
    }

    Box(
        Modifier
            .fillMaxSize()
            .imePadding()
            .clickable(enabled = !busy, onClick = { close() }),
        contentAlignment = Alignment.BottomCenter
    ) {
        Surface(
            // Swallows taps so they don't reach the dismissing backdrop.
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures(onTap = {}) },
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            tonalElevation = 4.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "Быстрая запись",
                    Modifier.clickable {
                        focusRequester.requestFocus()
                        keyboard?.show()
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedTextField(
                    value = title,
                    onValueChange = {
                        title = it
                        model.clearError()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("quick_capture_title"),
                    enabled = !busy,
                    label = { Text("Название") },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    singleLine = true
                )
                error?.let {
                    Text(it, Modifier.testTag("quick_capture_error"), color = MaterialTheme.colorScheme.error)
                }
                Button(
                    onClick = ::save,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("quick_capture_save"),
                    enabled = title.isNotBlank() && !busy
                ) {
                    Text(if (busy) "Сохраняем…" else "Добавить")
                }
            }
        }
    }
}
