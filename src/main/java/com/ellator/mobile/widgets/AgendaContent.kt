package com.ellator.mobile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.ellator.mobile.R
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.CalendarItem
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The next two weeks as one list, each row with its day, time and colour. */
@Composable
internal fun AgendaContent(snapshot: MobileSnapshot, items: List<CalendarItem>, zone: ZoneId, today: LocalDate) {
    Column(modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.widgetBackground).padding(8.dp)) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Расписание",
                modifier = GlanceModifier.defaultWeight().padding(horizontal = 4.dp),
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            WidgetIconButton("Обновить", R.drawable.ic_widget_refresh, actionRunCallback<SyncNowAction>(), filled = false)
        }
        WidgetStatusLine(snapshot)
        when {
            snapshot.state == null -> EmptyAction("Войдите в приложение", "calendar_agenda")
            items.isEmpty() -> EmptyAction("На две недели ничего не запланировано", "calendar_agenda")
            else -> LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                items(items, itemId = { it.id.hashCode().toLong() }) { item -> AgendaRow(item, zone, today) }
            }
        }
    }
}

@Composable
private fun AgendaRow(item: CalendarItem, zone: ZoneId, today: LocalDate) {
    val start = item.start.atZone(zone)
    val day = when (start.toLocalDate()) {
        today -> "Сегодня"
        today.plusDays(1) -> "Завтра"
        else -> start.format(DateTimeFormatter.ofPattern("EE, d MMM", RU_LOCALE))
    }
    val time = if (item.allDay) "весь день" else "${start.format(HOURS)}–${item.end.atZone(zone).format(HOURS)}"
    // An unparsable colour string is drawn gray, as in the day raster.
    val color = runCatching { android.graphics.Color.parseColor(item.color) }.getOrDefault(android.graphics.Color.GRAY)
    Row(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = GlanceModifier.width(4.dp).height(30.dp).background(ColorProvider(Color(color)))) {}
        Column(modifier = GlanceModifier.defaultWeight().padding(start = 8.dp)) {
            Text(
                text = item.title,
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp),
            )
            Text(
                text = "$day · $time",
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
            )
        }
    }
}

private val HOURS = DateTimeFormatter.ofPattern("HH:mm")
