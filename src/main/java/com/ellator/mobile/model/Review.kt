package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * A recurring checklist. dueDate is an ISO date; history is newest first.
 */
@Serializable
data class Review(
    val id: String = "",
    val title: String = "",
    val prompts: List<Step> = emptyList(),
    val intervalDays: Int = 7,
    val dueDate: String = "",
    val notes: String = "",
    val history: List<ReviewHistory> = emptyList(),
)
