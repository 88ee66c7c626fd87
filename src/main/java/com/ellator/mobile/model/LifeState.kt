package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * The whole account state as the server sends it; every field defaults so partial JSON decodes.
 */
@Serializable
data class LifeState(
    val boards: List<Board> = emptyList(),
    val cards: List<Card> = emptyList(),
    val tags: List<Scope> = emptyList(),
    val settings: LifeSettings = LifeSettings(),
    val calendarSeries: List<EventSeries> = emptyList(),
    val eventTaskRules: Map<String, List<EventTaskRule>> = emptyMap(),
    val reminderSettings: ReminderSettings = ReminderSettings(),
    val reviews: List<Review> = emptyList(),
)

@Serializable
data class LifeSettings(
    val autoArchiveCompleted: Boolean = false,
)
