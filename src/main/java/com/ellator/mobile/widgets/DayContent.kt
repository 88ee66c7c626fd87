package com.ellator.mobile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.ellator.mobile.R
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.DayTimeline
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Header with previous/next day, the status line, the all-day rows and the hour slices of the
 * raster in a list. The heights are those DayWidgetRenderer and DayWidgetGeometry count with:
 * 8 dp padding round a 48-dp header, a 14-dp status line and the all-day prefix.
 */
@Composable
internal fun DayContent(snapshot: MobileSnapshot, timeline: DayTimeline, today: LocalDate, nowMinute: Int?) {
    val context = LocalContext.current
    val size = LocalSize.current
    val width = size.width.value - 16f
    val hasStatus = !snapshot.connected || snapshot.error != null || snapshot.blocked || snapshot.pending != 0
    val timelineHeight = (size.height.value.toInt() - 64 - DayWidgetGeometry.prefixHeight(context, timeline, width) -
        if (hasStatus) 14 else 0).coerceAtLeast(26)
    val raster = DayWidgetRaster(
        timeline,
        width, context.resources.displayMetrics.density, context.resources.configuration.fontScale,
        GlanceTheme.colors.surface.getColor(context).toArgb(), GlanceTheme.colors.onSurface.getColor(context).toArgb(),
        nowMinute,
    )
    Column(modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.widgetBackground).padding(8.dp)) {
        Row(modifier = GlanceModifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            WidgetIconButton(
                "Назад", R.drawable.ic_widget_chevron_left,
                actionRunCallback<DayNavigateAction>(actionParametersOf(NAV_DELTA to -1)), filled = false,
            )
            Text(
                text = timeline.date.format(DateTimeFormatter.ofPattern("EE, d MMM", RU_LOCALE))
                    .replaceFirstChar { it.titlecase(RU_LOCALE) },
                modifier = GlanceModifier.defaultWeight().padding(horizontal = 4.dp),
                maxLines = 1,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            // On today the place of the button stays empty, so the title does not move.
            if (timeline.date == today) {
                Box(modifier = GlanceModifier.width(48.dp).height(48.dp), content = dayWidgetTodayButtonSpace)
            } else {
                WidgetTextButton("Сегодня", "Сегодня", actionRunCallback<DayNavigateAction>())
            }
            WidgetIconButton(
                "Вперёд", R.drawable.ic_widget_chevron_right,
                actionRunCallback<DayNavigateAction>(actionParametersOf(NAV_DELTA to 1)), filled = false,
            )
        }
        WidgetStatusLine(snapshot)
        if (timeline.allDay.isNotEmpty()) {
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                Text(
                    text = "Весь день",
                    modifier = GlanceModifier.height(DayWidgetGeometry.allDayHeaderHeight(context).dp),
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
                )
                // Full width, 12 sp, at most two lines and 6 dp above and below, as
                // DayWidgetGeometry.allDayRowHeight measures it.
                timeline.allDay.forEach { item ->
                    Text(
                        text = item.title,
                        modifier = GlanceModifier.fillMaxWidth()
                            .height(DayWidgetGeometry.allDayRowHeight(context, item.title, width).dp)
                            .padding(vertical = 6.dp),
                        maxLines = 2,
                        style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 12.sp),
                    )
                }
            }
        }
        LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            items(DayWidgetViewport.SLICE_COUNT, itemId = { it.toLong() }) { index ->
                Image(
                    provider = ImageProvider(raster.slice(index)),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxWidth().height(DayWidgetViewport.SLICE_HEIGHT_DP.dp),
                    contentScale = ContentScale.FillBounds,
                )
            }
            // Empty slices after 24:00 let the renderer's negative padding scroll late hours to
            // the top of the viewport.
            items(DayWidgetViewport.tailPaddingSliceCount(timelineHeight)) {
                Box(modifier = GlanceModifier.fillMaxWidth().height(DayWidgetViewport.SLICE_HEIGHT_DP.dp), content = dayWidgetTailSlice)
            }
            item(content = dayWidgetListFooter)
        }
    }
}
