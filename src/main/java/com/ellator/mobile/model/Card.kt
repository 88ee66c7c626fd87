package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * A task. start and end are ISO instants while it is placed on the calendar.
 */
@Serializable
data class Card(
    val id: String = "",
    val title: String = "",
    val notes: String = "",
    val placement: Placement = Placement.inbox,
    val boardId: String = "",
    val columnId: String = "",
    val createdAt: String = "",
    val start: String? = null,
    val end: String? = null,
    val done: Boolean = false,
    val archived: Boolean = false,
    val childBoardId: String? = null,
    val tags: List<String> = emptyList(),
    val order: Double = 0.0,
    val type: CardType = CardType.task,
    val steps: List<Step> = emptyList(),
)
