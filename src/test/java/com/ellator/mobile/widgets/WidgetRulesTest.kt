/*
 * Checks the pure functions behind the day and month widgets against fixed numbers: where the day
 * viewport opens, how many padding slices it adds, which minute the now line takes on a given
 * date, which 42 days the month grid spans and on which of them each item lands.
 */
package com.ellator.mobile.widgets

import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.CalendarProjection
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The arithmetic the day viewport and the month grid rest on. */
class WidgetRulesTest {
    private val zone = CalendarProjection.zone

    @Test
    fun dayViewportPlacesTheRequestedMinuteAFifthDownAndPadsTheTail() {
        // With a 200 dp viewport, minute 600 gives a 480 dp offset and slice 9, the hour before
        // 10:00; minute 30 gives 0, so the viewport stays at the top.
        assertEquals(480f, DayWidgetViewport.initialTopOffsetDp(600, 200))
        assertEquals(0f, DayWidgetViewport.initialTopOffsetDp(30, 200))
        assertEquals(9, DayWidgetViewport.initialTopSlice(600, 200))
        assertEquals(23, DayWidgetViewport.initialTopSlice(1439, 0))
        assertEquals(4, DayWidgetViewport.tailPaddingSliceCount(200))
        val date = LocalDate.of(2027, 3, 1)
        // 23:30 in UTC is already 02:30 of the next day in the calendar zone.
        assertNull(DayWidgetViewport.nowMinute(date, date.atTime(23, 30).atZone(ZoneId.of("UTC"))))
        // 150 is 2 × 60 + 30, the same instant read on the following calendar day.
        assertEquals(150, DayWidgetViewport.nowMinute(date.plusDays(1), date.atTime(23, 30).atZone(ZoneId.of("UTC"))))
        assertEquals("24:00", minuteText(1440))
    }

    @Test
    fun monthGridStartsOnMondayAndPutsItemsOnEveryDayTheyTouch() {
        val month = YearMonth.of(2027, 9)
        // The grid opens on the Monday on or before the 1st and runs 42 cells (six weeks), so
        // endExclusive is firstCell plus 42 days.
        assertEquals(LocalDate.of(2027, 8, 30), MonthGridModel.firstCell(month))
        assertEquals(LocalDate.of(2027, 10, 11), MonthGridModel.endExclusive(month))
        val day = LocalDate.of(2027, 9, 10)
        fun item(id: String, from: LocalDate, to: LocalDate) =
            CalendarItem(id, id, from.atStartOfDay(zone).toInstant(), to.atStartOfDay(zone).toInstant())
        val byDate = MonthGridModel.itemsByDate(month, listOf(item("one", day, day.plusDays(1)), item("three", day, day.plusDays(3))))
        assertEquals(listOf("one", "three"), byDate[day]?.map { it.id })
        assertEquals(listOf("three"), byDate[day.plusDays(2)]?.map { it.id })
        // Ends are exclusive at midnight, so "three" stops after its third day, and only days
        // holding items become keys, three in all.
        assertNull(byDate[day.plusDays(3)])
        assertEquals(3, byDate.size)
    }
}
