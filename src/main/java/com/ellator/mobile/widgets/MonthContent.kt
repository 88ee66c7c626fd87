/*
 * Draws the Month widget for one month. The header's arrows send NAV_DELTA -1 or 1 to
 * MonthNavigateAction, and the today button runs MonthTodayAction. The grid is a fixed WEEKS ×
 * DAYS_PER_WEEK block of consecutive days counted from MonthGridModel.firstCell(month), so days of
 * the neighbouring months fill the edges. Items are grouped by date once. Each MonthCell then
 * looks up its own day and styles it as today, in-month or outside.
 */
package com.ellator.mobile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ellator.mobile.R
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate
import java.time.YearMonth

/** Header with previous/next month and today, weekday names and six weeks of day cells. */
@Composable
internal fun MonthContent(prefs: Preferences, snapshot: MobileSnapshot, month: YearMonth, items: List<CalendarItem>) {
    // This is taken in CalendarProjection.zone, the zone WidgetState uses for its default month,
    // so the highlighted day matches the month shown by default.
    val today = LocalDate.now(CalendarProjection.zone)
    // Grouping once means each cell does a map lookup instead of scanning every item.
    val byDate = MonthGridModel.itemsByDate(month, items)
    Column(modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.widgetBackground).padding(8.dp)) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            WidgetIconButton(
                "Назад", R.drawable.ic_widget_chevron_left,
                actionRunCallback<MonthNavigateAction>(actionParametersOf(NAV_DELTA to -1)), filled = false,
            )
            // The standalone full form gives the nominative month name. Its first letter is
            // capitalised and the year is appended, for example "Январь 2026".
            Text(
                text = month.month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, RU_LOCALE)
                    .replaceFirstChar { it.titlecase(RU_LOCALE) } + " " + month.year,
                modifier = GlanceModifier.defaultWeight().padding(horizontal = 4.dp),
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            WidgetTextButton("Сегодня", "Сегодня", actionRunCallback<MonthTodayAction>())
            WidgetIconButton(
                "Вперёд", R.drawable.ic_widget_chevron_right,
                actionRunCallback<MonthNavigateAction>(actionParametersOf(NAV_DELTA to 1)), filled = false,
            )
        }
        WidgetStatusLine(snapshot)
        // The shared monthWidgetWeekdayHeader is passed in as the row's content.
        Row(modifier = GlanceModifier.fillMaxWidth(), content = monthWidgetWeekdayHeader)
        // Every week row takes defaultWeight, so the rows share the widget's remaining height
        // evenly.
        repeat(MonthGridModel.WEEKS) { week ->
            Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // Each cell sits at a day offset of week × DAYS_PER_WEEK + weekday from the first
                // cell. With seven days a week, week 2, weekday 3 is firstCell + 17 days.
                repeat(MonthGridModel.DAYS_PER_WEEK) { weekday ->
                    val day = MonthGridModel.firstCell(month).plusDays((week * MonthGridModel.DAYS_PER_WEEK + weekday).toLong())
                    // Comparing YearMonth values marks the edge days of the neighbouring months as
                    // outside. A day with no items gets an empty list.
                    MonthCell(
                        modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        day = day,
                        inMonth = YearMonth.from(day) == month,
                        today = day == today,
                        items = byDate[day].orEmpty(),
                    )
                }
            }
        }
    }
}

/** Day number and the first two titles of the day, then "+N" for the rest. */
@Composable
private fun MonthCell(modifier: GlanceModifier, day: LocalDate, inMonth: Boolean, today: Boolean, items: List<CalendarItem>) {
    // Only today's cell gets the rounded primaryContainer background. Other cells add the empty
    // GlanceModifier, which changes nothing.
    Column(
        modifier = modifier.padding(1.dp).then(
            if (today) GlanceModifier.cornerRadius(6.dp).background(GlanceTheme.colors.primaryContainer) else GlanceModifier,
        ),
    ) {
        Text(
            text = day.dayOfMonth.toString(),
            style = TextStyle(
                color = when {
                    // Today's colour takes precedence over the in-month check. Days outside the
                    // month use the outline colour.
                    today -> GlanceTheme.colors.onPrimaryContainer
                    inMonth -> GlanceTheme.colors.onSurface
                    else -> GlanceTheme.colors.outline
                },
                fontSize = 11.sp,
                fontWeight = if (today) FontWeight.Bold else FontWeight.Normal,
            ),
        )
        // At most two titles fit in a cell, each cut to one line.
        items.take(2).forEach { item ->
            Text(
                text = item.title,
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.primary, fontSize = 8.sp),
            )
        }
        // Five items show two titles and then "+3". Exactly two items show no counter.
        if (items.size > 2) {
            Text(text = "+${items.size - 2}", style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 8.sp))
        }
    }
}
