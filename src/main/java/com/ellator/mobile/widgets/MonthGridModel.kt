package com.ellator.mobile.widgets

import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pure month-grid math: the visible six-week range starts on the
 * Monday on/before the 1st and spans 42 days.
 */
object MonthGridModel {
    const val WEEKS = 6
    const val DAYS_PER_WEEK = 7

    /**
     * dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so the grid starts 0–6 days before the 1st; a
     * Wednesday 1st starts two days earlier.
     */
    fun firstCell(month: YearMonth): LocalDate = month.atDay(1).minusDays(month.atDay(1).dayOfWeek.value.toLong() - 1)

    fun endExclusive(month: YearMonth): LocalDate = firstCell(month).plusDays((WEEKS * DAYS_PER_WEEK).toLong())

    /**
     * Assigns each visible cell's items, keyed by date. Days without items
     * are left out of the map.
     */
    fun itemsByDate(month: YearMonth, items: List<CalendarItem>): Map<LocalDate, List<CalendarItem>> {
        val out = LinkedHashMap<LocalDate, List<CalendarItem>>()
        var day = firstCell(month)
        while (day.isBefore(endExclusive(month))) {
            val dayStart = day.atStartOfDay(CalendarProjection.zone).toInstant()
            val dayEnd = day.plusDays(1).atStartOfDay(CalendarProjection.zone).toInstant()
            // Half-open overlap: an item ending exactly at midnight is not listed on the next day,
            // and a multi-day item appears under every day it touches.
            val dayItems = items.filter { it.start < dayEnd && it.end > dayStart }
            if (dayItems.isNotEmpty()) {
                out[day] = dayItems
            }
            day = day.plusDays(1)
        }
        return out
    }
}
