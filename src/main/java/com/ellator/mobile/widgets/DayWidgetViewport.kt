package com.ellator.mobile.widgets

import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.math.ceil

object DayWidgetViewport {
    const val MINUTES_PER_DAY = 24 * 60
    const val SLICE_HEIGHT_DP = 52
    const val MINUTES_PER_SLICE = 60
    const val SLICE_COUNT = MINUTES_PER_DAY / MINUTES_PER_SLICE

    /** Top scroll offset that places the requested minute 20 % down the viewport. */
    fun initialTopOffsetDp(requestMinute: Int, viewportHeightDp: Int): Float {
        require(requestMinute in 0 until MINUTES_PER_DAY)
        require(viewportHeightDp >= 0)
        // For example, minute 600 with a 200-dp viewport gives 520 - 40 = 480 dp. Early minutes
        // clamp to 0.
        return (requestMinute * SLICE_HEIGHT_DP / 60f - viewportHeightDp * 0.20f)
            .coerceAtLeast(0f)
    }

    /**
     * 480 dp / 52 = 9.23 gives slice 9. The result stays within 0 to 23.
     */
    fun initialTopSlice(requestMinute: Int, viewportHeightDp: Int) =
        (initialTopOffsetDp(requestMinute, viewportHeightDp) / SLICE_HEIGHT_DP)
            .toInt().coerceIn(0, SLICE_COUNT - 1)

    /** Minute of the now line, or null when `now` falls on another day in the calendar zone. */
    fun nowMinute(date: LocalDate, now: ZonedDateTime): Int? {
        // The instant is converted to the calendar zone first, so the date comparison uses that
        // zone's day.
        val projected = now.withZoneSameInstant(CalendarProjection.zone)
        if (projected.toLocalDate() != date) return null
        return projected.hour * 60 + projected.minute
    }

    /** Tail padding slices: ceil(0.80 * viewport / slice-height). */
    fun tailPaddingSliceCount(viewportHeightDp: Int): Int {
        require(viewportHeightDp >= 0)
        // For example, a 200-dp viewport gives 160 / 52 = 3.08, which rounds up to 4 slices.
        return ceil(viewportHeightDp * 0.80f / SLICE_HEIGHT_DP).toInt()
    }
}
