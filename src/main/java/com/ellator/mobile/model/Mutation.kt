package com.ellator.mobile.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An outbox entry: the action and when it was made (ISO instant).
 */
@Serializable
data class Mutation(
    val id: String,
    val at: String,
    val action: JsonObject,
)
