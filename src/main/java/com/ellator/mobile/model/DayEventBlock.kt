package com.ellator.mobile.model

/**
 * Minutes of the day, end exclusive; column of columnCount side-by-side overlapping blocks.
 */
data class DayEventBlock(
    val item: CalendarItem,
    val startMinute: Int,
    val endMinute: Int,
    val column: Int,
    val columnCount: Int,
)
