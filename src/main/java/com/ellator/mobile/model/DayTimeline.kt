/*
 * Result of DayTimelineLayout.layout: the date's all-day items and its positioned timed blocks.
 */
package com.ellator.mobile.model

import java.time.LocalDate

data class DayTimeline(
    val date: LocalDate,
    val allDay: List<CalendarItem>,
    val timed: List<DayEventBlock>,
)
