package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * Changes to one occurrence of a series; a null field keeps the series value.
 */
@Serializable
data class EventException(
    val title: String? = null,
    val notes: String? = null,
    val location: String? = null,
    val tags: List<String>? = null,
    val allDay: Boolean? = null,
    val startDate: String? = null,
    val startTime: String? = null,
    val durationMinutes: Int? = null,
    val cancelled: Boolean = false,
)
