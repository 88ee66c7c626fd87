/*
 * Serializable text entry with actor and time; absent keys decode as empty strings.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val at: String = "",
    val text: String = "",
    val actor: String = "",
)
