/*
 * Provides the shared Glance building blocks that the app's home-screen widgets compose: an
 * intent-based action that opens the main activity, an empty-state message, two 48-dp buttons and
 * a one-line sync status. Every tappable piece gets its Action from openMainAction or from the
 * caller, so all taps from these primitives land in MainActivity with a "screen" extra and
 * optional capture target. Colors come from GlanceTheme, so they follow the widget's theme. The
 * composables only read their arguments and hold no state between renders.
 */
package com.ellator.mobile.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.ui.MainActivity
import java.util.Locale

/** Month and weekday names of the widgets. */
val RU_LOCALE: Locale = Locale.forLanguageTag("ru-RU")

/**
 * Opens the app on a screen; a board and column go along as the capture target, as from quick
 * capture.
 */
fun Context.openMainAction(screen: String, boardId: String? = null, columnId: String? = null): Action =
    actionStartActivity(
        Intent(this, MainActivity::class.java).apply {
            // NEW_TASK lets the activity start from the widget's non-activity context; SINGLE_TOP
            // reuses an instance already on top instead of stacking a copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("screen", screen)
            // Board and column extras are put only when non-null, so the activity sees the key
            // missing rather than a null value.
            boardId?.let { putExtra("captureBoardId", it) }
            columnId?.let { putExtra("captureColumnId", it) }
        },
    )

/**
 * Fills the widget area with up to two lines of centered, muted text, used when there is nothing
 * to list.
 */
@Composable
internal fun EmptyAction(text: String, screen: String?, boardId: String? = null, columnId: String? = null) {
    // Only clickable when there is a screen to open
    val modifier = if (screen == null) GlanceModifier else GlanceModifier.clickable(
        LocalContext.current.openMainAction(screen, boardId = boardId, columnId = columnId),
    )
    // fillMaxSize makes the whole widget the tap target and centers the message in it.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            maxLines = 2,
            style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp),
        )
    }
}

/**
 * primary switches both the container and the icon tint; filled=false drops the background but
 * keeps the tint choice.
 */
@Composable
internal fun WidgetIconButton(
    description: String,
    icon: Int,
    action: Action,
    primary: Boolean = false,
    filled: Boolean = true,
) {
    // Padding comes after clickable, so the whole 48-dp square stays tappable while the icon is
    // inset to 48 − 2×12 = 24 dp.
    Box(
        modifier = GlanceModifier
            .width(48.dp)
            .height(48.dp)
            .cornerRadius(14.dp)
            .then(
                if (filled) {
                    GlanceModifier.background(
                        if (primary) GlanceTheme.colors.primaryContainer else GlanceTheme.colors.surfaceVariant,
                    )
                } else {
                    GlanceModifier
                },
            )
            .semantics { contentDescription = description }
            .clickable(action)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The box already carries the description in its semantics, so the image adds none of its
        // own.
        Image(
            provider = ImageProvider(icon),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            colorFilter = ColorFilter.tint(
                if (primary) GlanceTheme.colors.onPrimaryContainer else GlanceTheme.colors.onSurfaceVariant,
            ),
        )
    }
}

/**
 * Same 48-dp tappable square as WidgetIconButton, but shows a short single-line label in the
 * primary color instead of an icon.
 */
@Composable
internal fun WidgetTextButton(label: String, description: String, action: Action) {
    Box(
        modifier = GlanceModifier
            .width(48.dp)
            .height(48.dp)
            .cornerRadius(14.dp)
            .background(GlanceTheme.colors.surfaceVariant)
            .semantics { contentDescription = description }
            .clickable(action),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            maxLines = 1,
            style = TextStyle(color = GlanceTheme.colors.primary, fontSize = 10.sp),
        )
    }
}

/**
 * One 14-dp line, as DayWidgetRenderer reserves it: not connected, an error, a blocked background
 * sync or the queue length. Nothing is drawn while none of them applies.
 */
@Composable
internal fun WidgetStatusLine(snapshot: MobileSnapshot) {
    // Checks run in priority order, so only the first matching condition is shown; for example,
    // connected, no error, not blocked and pending = 3 gives "В очереди: 3".
    val text = when {
        !snapshot.connected -> "Не подключено"
        snapshot.error != null -> snapshot.error
        snapshot.blocked -> "Откройте приложение для синхронизации"
        // Any nonzero pending value is shown, not just positive ones.
        snapshot.pending != 0 -> "В очереди: ${snapshot.pending}"
        else -> return
    }
    // The color follows error alone, so a disconnected snapshot that also has an error shows the
    // disconnected text in the error color.
    Text(
        text = text,
        modifier = GlanceModifier.fillMaxWidth().height(14.dp),
        maxLines = 1,
        style = TextStyle(
            color = if (snapshot.error != null) GlanceTheme.colors.error else GlanceTheme.colors.onSurfaceVariant,
            fontSize = 10.sp,
        ),
    )
}
