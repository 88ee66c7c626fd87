/*
 * Builds the Glance colour scheme for the widgets from the saved theme choice. LifeOsWidgetTheme
 * reads the "theme_mode" string each time it composes and passes it to
 * LifeOsWidgetColors.providers. That method turns every light/dark colour pair into one
 * ColorProvider and bundles them into the ColorProviders given to GlanceTheme. Because the theme
 * also reads WidgetUpdates.generation, a bump of that counter recomposes the theme, so a changed
 * preference reaches widget sessions that are already running.
 */
package com.ellator.mobile.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.color.ColorProvider
import androidx.glance.color.ColorProviders
import androidx.glance.color.colorProviders
import androidx.glance.unit.ColorProvider

/**
 * Widget theme wrapper that follows the user's in-app dark/light preference
 * stored in the "ui_preferences" SharedPreferences.
 */
@Composable
fun LifeOsWidgetTheme(content: @Composable () -> Unit) {
    // This is Glance's LocalContext, as imported, because the theme runs inside a Glance
    // composition.
    val context = LocalContext.current
    // Read so that each WidgetUpdates.update re-reads the preference in running sessions too.
    WidgetUpdates.generation.intValue
    val prefs = context.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE)
    // A missing key gives "dark", so the dark palette is used until the user picks a theme; the
    // elvis only satisfies the nullable return type of getString.
    val mode = prefs.getString("theme_mode", "dark") ?: "dark"
    GlanceTheme(colors = LifeOsWidgetColors.providers(mode), content = content)
}

/** Light and dark widget palettes of the app. */
object LifeOsWidgetColors {
    /**
     * One colour role held as two packed ARGB Long values, light first and dark second, each later
     * wrapped in Compose's Color(Long).
     */
    private class Role(val light: Long, val dark: Long)

    /**
     * Each field here feeds exactly one same-named argument of colorProviders in providers, so
     * adding a role needs both a field and an argument.
     */
    private val primary = Role(0xFF3C5AC8, 0xFFB8C4FF)
    private val onPrimary = Role(0xFFFFFFFF, 0xFF102A7A)
    private val primaryContainer = Role(0xFFDDE1FF, 0xFF2A4099)
    private val onPrimaryContainer = Role(0xFF001452, 0xFFDDE1FF)
    private val secondary = Role(0xFF5A5D72, 0xFFC3C5DD)
    private val onSecondary = Role(0xFFFFFFFF, 0xFF2C2F42)
    private val secondaryContainer = Role(0xFFDFE1F9, 0xFF424659)
    private val onSecondaryContainer = Role(0xFF171B2C, 0xFFDFE1F9)
    private val tertiary = Role(0xFF76546E, 0xFFE5BAD8)
    private val onTertiary = Role(0xFFFFFFFF, 0xFF44263E)
    private val tertiaryContainer = Role(0xFFFFD7F2, 0xFF5C3C55)
    private val onTertiaryContainer = Role(0xFF2D1228, 0xFFFFD7F2)
    private val error = Role(0xFFBA1A1A, 0xFFFFB4AB)
    private val errorContainer = Role(0xFFFFDAD6, 0xFF93000A)
    private val onError = Role(0xFFFFFFFF, 0xFF690005)
    private val onErrorContainer = Role(0xFF410002, 0xFFFFDAD6)
    private val background = Role(0xFFFBF8FF, 0xFF111318)
    private val onBackground = Role(0xFF1B1B21, 0xFFE4E1E9)
    /**
     * surface has the same two values as background but is a separate field, so editing one does
     * not change the other.
     */
    private val surface = Role(0xFFFBF8FF, 0xFF111318)
    private val onSurface = Role(0xFF1B1B21, 0xFFE4E1E9)
    private val surfaceVariant = Role(0xFFE2E1EC, 0xFF45464F)
    private val onSurfaceVariant = Role(0xFF45464F, 0xFFC6C5D0)
    private val outline = Role(0xFF767680, 0xFF90909A)
    private val inverseOnSurface = Role(0xFFF2EFF7, 0xFF303036)
    private val inverseSurface = Role(0xFF303036, 0xFFE4E1E9)
    /**
     * inversePrimary holds primary's two values in swapped order.
     */
    private val inversePrimary = Role(0xFFB8C4FF, 0xFF3C5AC8)
    private val widgetBackground = Role(0xFFF5F2FA, 0xFF1B1D24)

    /**
     * "dark" gives the dark palette, "system" follows the phone's night mode and any other value
     * gives the light palette, as in QuickCaptureActivity.
     */
    fun providers(mode: String): ColorProviders {
        // The mode string is matched exactly and case-sensitively, so a value such as "Dark" falls
        // through to the light palette. "system" uses the two-argument ColorProvider, which picks
        // the day or night colour from the system's night mode when the widget is drawn.
        val color = { role: Role ->
            when (mode) {
                "dark" -> ColorProvider(Color(role.dark))
                "system" -> ColorProvider(Color(role.light), Color(role.dark))
                else -> ColorProvider(Color(role.light))
            }
        }
        return colorProviders(
            primary = color(primary),
            onPrimary = color(onPrimary),
            primaryContainer = color(primaryContainer),
            onPrimaryContainer = color(onPrimaryContainer),
            secondary = color(secondary),
            onSecondary = color(onSecondary),
            secondaryContainer = color(secondaryContainer),
            onSecondaryContainer = color(onSecondaryContainer),
            tertiary = color(tertiary),
            onTertiary = color(onTertiary),
            tertiaryContainer = color(tertiaryContainer),
            onTertiaryContainer = color(onTertiaryContainer),
            error = color(error),
            errorContainer = color(errorContainer),
            onError = color(onError),
            onErrorContainer = color(onErrorContainer),
            background = color(background),
            onBackground = color(onBackground),
            surface = color(surface),
            onSurface = color(onSurface),
            surfaceVariant = color(surfaceVariant),
            onSurfaceVariant = color(onSurfaceVariant),
            outline = color(outline),
            inverseOnSurface = color(inverseOnSurface),
            inverseSurface = color(inverseSurface),
            inversePrimary = color(inversePrimary),
            widgetBackground = color(widgetBackground),
        )
    }
}
