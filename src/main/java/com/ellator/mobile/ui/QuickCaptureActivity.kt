package com.ellator.mobile.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellator.mobile.data.LifeRepository

class QuickCaptureActivity : ComponentActivity() {
    private lateinit var repository: LifeRepository
    private var initialKeyboardRequested = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = LifeRepository.get(this)
        val prefs = getSharedPreferences("ui_preferences", MODE_PRIVATE)
        // A missing preference means dark; "system" follows the night-mode setting; any other
        // value gives light.
        val preferred = prefs.getString("theme_mode", "dark") ?: "dark"
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val dark = preferred == "dark" || (preferred == "system" && systemDark)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light bar appearance is chosen only for the light theme, so bar icons contrast with the
        // background.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        setContent {
            val theme = if (dark) DarkColors else LightColors
            MaterialTheme(colorScheme = theme) {
                val vm: QuickCaptureViewModel = viewModel(factory = QuickCaptureViewModel.factory(repository))
                // Either extra may be null when the launching intent did not carry it.
                val boardId = intent.getStringExtra("captureBoardId")
                val columnId = intent.getStringExtra("captureColumnId")
                QuickCaptureSurface(
                    repository = repository,
                    vm = vm,
                    boardId = boardId,
                    columnId = columnId,
                    onOpenApp = {
                        val source = this@QuickCaptureActivity.intent
                        val intent = Intent(this@QuickCaptureActivity, MainActivity::class.java).apply {
                            // SINGLE_TOP hands the intent to an existing top MainActivity through
                            // onNewIntent instead of stacking a second one.
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("screen", "inbox")
                            // Only extras that are present are forwarded.
                            source.getStringExtra("captureBoardId")?.let { putExtra("captureBoardId", it) }
                            source.getStringExtra("captureColumnId")?.let { putExtra("captureColumnId", it) }
                        }
                        startActivity(intent)
                        finish()
                    },
                    onClose = ::finish
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The keyboard is requested once, on first focus; later focus changes leave it alone. The
        // flag is not saved, so recreation asks again.
        if (hasFocus && !initialKeyboardRequested) {
            initialKeyboardRequested = true
            // Posted so the request runs after this focus callback has returned.
            window.decorView.post {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.ime())
            }
        }
    }
}
