package com.ellator.mobile.model

import java.time.Duration
import java.time.LocalDate

/**
 * Lays out one day of calendar items for the day views.
 */
object DayTimelineLayout {
    /**
     * Items that do not touch the day are dropped. Timed items are clipped to minutes 0..1440 of
     * the day (end exclusive, at least one minute long); items that overlap, directly or through
     * others, share a group whose blocks stand side by side in the lowest free column.
     */
    fun layout(date: LocalDate, items: List<CalendarItem>): DayTimeline {
        val dayStart = date.atStartOfDay(CalendarProjection.zone).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(CalendarProjection.zone).toInstant()
        val inDay = items.filter { it.start < dayEnd && (it.end > dayStart || it.start >= dayStart) }
        val timed = inDay.filterNot { it.allDay }
            .map { item ->
                val start = Duration.between(dayStart, item.start).toMinutes().coerceIn(0, 1439).toInt()
                val end = Duration.between(dayStart, item.end).toMinutes().coerceIn(start + 1L, 1440).toInt()
                DayEventBlock(item, start, end, 0, 1)
            }
            .sortedWith(compareBy<DayEventBlock> { it.startMinute }.thenByDescending { it.endMinute })
        val placed = mutableListOf<DayEventBlock>()
        var group = mutableListOf<DayEventBlock>()
        var groupEnd = -1
        val columnEnds = mutableListOf<Int>()
        fun close() {
            placed += group.map { it.copy(columnCount = columnEnds.size) }
            group = mutableListOf()
            columnEnds.clear()
        }
        timed.forEach { block ->
            if (block.startMinute >= groupEnd) close()
            val column = columnEnds.indexOfFirst { it <= block.startMinute }.takeIf { it >= 0 } ?: columnEnds.size
            if (column == columnEnds.size) columnEnds += block.endMinute else columnEnds[column] = block.endMinute
            group += block.copy(column = column)
            groupEnd = maxOf(groupEnd, block.endMinute)
        }
        close()
        return DayTimeline(date, inDay.filter { it.allDay }, placed)
    }
}
