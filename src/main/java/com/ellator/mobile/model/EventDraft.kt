/*
 * Holds an editable event as separate local start and end dates and times, with defaults for the
 * optional fields.
 */
package com.ellator.mobile.model

import java.time.LocalDate
import java.time.LocalTime

/**
 * For all-day events, the conversion functions set startTime to midnight and endDate to the last
 * included day.
 */
data class EventDraft(
    val startDate: LocalDate,
    val startTime: LocalTime,
    val endDate: LocalDate,
    val endTime: LocalTime,
    val title: String,
    val notes: String = "",
    val location: String = "",
    val allDay: Boolean = false,
    val repeat: EventRepeat = EventRepeat(),
    val tags: List<String> = emptyList(),
    val birthday: Birthday? = null,
)
