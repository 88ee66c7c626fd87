package com.ellator.mobile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.DayOfWeek

/** Header row with two-letter weekday names. */
internal val monthWidgetWeekdayHeader: @Composable RowScope.() -> Unit = {
    DayOfWeek.values().forEach { week ->
        Text(
            text = week.getDisplayName(java.time.format.TextStyle.SHORT, RU_LOCALE).take(2),
            modifier = GlanceModifier.defaultWeight().padding(vertical = 2.dp),
            style = TextStyle(
                color = GlanceTheme.colors.onSurfaceVariant,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
