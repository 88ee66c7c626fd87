package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * kind is "occurrence", "series", "card" or "external"; occurrenceDate only for occurrences.
 */
@Serializable
data class ReminderTarget(
    val kind: String,
    val id: String,
    val occurrenceDate: String? = null,
)
