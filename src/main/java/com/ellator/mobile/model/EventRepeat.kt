/*
 * Serializable repeat rule for an event, where every field has a default so that a missing field
 * still decodes.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class EventRepeat(
    val frequency: RepeatFrequency = RepeatFrequency.none,
    val interval: Int = 1,
    val weekdays: List<Int>? = null,
    val monthlyMode: MonthlyMode? = null,
    val until: String? = null,
    val count: Int? = null
)
