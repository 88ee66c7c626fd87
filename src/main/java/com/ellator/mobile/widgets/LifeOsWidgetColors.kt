package com.ellator.mobile.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext

/**
 * Widget theme wrapper that follows the user's in-app dark/light preference
 * stored in the "ui_preferences" SharedPreferences.
 */
@Composable
fun LifeOsWidgetTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE)
    // Falls back to "dark" when the key is absent or reads back as null; the mode string goes to
    // providers unchanged.
    val mode = prefs.getString("theme_mode", "dark") ?: "dark"
    GlanceTheme(colors = LifeOsWidgetColors.providers(mode), content = content)
}
