package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * A calendar event and its repetition. startDate is an ISO date, startTime "HH:mm"; exceptions
 * are keyed by occurrence date.
 */
@Serializable
data class EventSeries(
    val id: String = "",
    val title: String = "",
    val notes: String = "",
    val location: String = "",
    val startDate: String = "",
    val startTime: String = "09:00",
    val durationMinutes: Long = 60,
    val allDay: Boolean = false,
    val repeat: EventRepeat = EventRepeat(),
    val tags: List<String> = emptyList(),
    val birthday: Birthday? = null,
    val exceptions: Map<String, EventException> = emptyMap(),
)
