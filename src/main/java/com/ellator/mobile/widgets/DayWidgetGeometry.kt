/*
 * Computes the dp height of the day widget's all-day block. The header is sized from the font
 * scale, and each item gets a row measured by laying out its title with StaticLayout at up to two
 * lines. prefixHeight adds the header to the sum of the rows and gives 0 when the timeline has no
 * all-day items.
 */
package com.ellator.mobile.widgets

import android.content.Context
import android.text.StaticLayout
import android.text.TextPaint
import com.ellator.mobile.model.DayTimeline
import kotlin.math.ceil

/**
 * Shared dp geometry for the day widget's all-day section.
 */
object DayWidgetGeometry {
    /**
     * For example, fontScale 1.3 gives ceil(18.2) = 19, plus 6 for 25 dp.
     */
    fun allDayHeaderHeight(context: Context): Int =
        ceil(14f * context.resources.configuration.fontScale).toInt() + 6

    fun allDayRowHeight(context: Context, title: String, widthDp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        val paint = TextPaint().apply {
            textSize = 12f * displayMetrics.scaledDensity
        }
        // Converts the width to pixels, at least 1, because StaticLayout needs a positive width.
        val textWidth = (widthDp * displayMetrics.density).toInt().coerceAtLeast(1)
        val layout = StaticLayout.Builder.obtain(title, 0, title.length, paint, textWidth)
            .setIncludePad(true)
            .setMaxLines(2)
            .build()
        // Converts the pixel height back to dp, rounding up. For example, 70 px at density 2.5 is
        // 28 dp, so the row is 40 dp.
        val textHeightDp = ceil(layout.height / displayMetrics.density).toInt()
        return textHeightDp + 12
    }

    fun prefixHeight(context: Context, timeline: DayTimeline, widthDp: Float): Int =
        if (timeline.allDay.isEmpty()) 0 else
            allDayHeaderHeight(context) + timeline.allDay.sumOf { item ->
                allDayRowHeight(context, item.title, widthDp)
            }
}
