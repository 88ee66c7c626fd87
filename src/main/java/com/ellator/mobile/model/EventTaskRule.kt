/*
 * Serializable task rule whose fields all have defaults, so input missing any key still decodes.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class EventTaskRule(
    val id: String = "",
    val title: String = "",
    val notes: String = "",
    val minutesBefore: Int = 0,
    val createdAt: String = "",
    val catchUpOccurrence: String? = null,
)
