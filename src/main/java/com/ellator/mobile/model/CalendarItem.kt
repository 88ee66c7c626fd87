package com.ellator.mobile.model

import java.time.Instant

/**
 * One occurrence on the calendar: an event occurrence (seriesId, occurrenceDate) or a scheduled
 * card (cardId). sourceId "local" marks the app's own items.
 */
data class CalendarItem(
    val id: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val allDay: Boolean = false,
    val color: String = DEFAULT_COLOR,
    val notes: String = "",
    val location: String = "",
    val cardId: String? = null,
    val seriesId: String? = null,
    val occurrenceDate: String? = null,
    val sourceId: String = "local",
    val done: Boolean = false,
    val tags: List<String> = emptyList(),
) {
    companion object {
        const val DEFAULT_COLOR = "#6677dd"
    }
}
