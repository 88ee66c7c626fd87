/*
 * Serializable reminder offsets in minutes: defaults, per-tag lists, and overrides keyed by target
 * string.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class ReminderSettings(
    val defaultMinutes: List<Int> = emptyList(),
    val byTag: Map<String, List<Int>> = emptyMap(),
    val overrides: Map<String, List<Int>> = emptyMap(),
)
