/*
 * Passes a JSON payload to the repository's queue and suspends until enqueuing returns.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import kotlinx.serialization.json.JsonObject

internal suspend fun enqueueJson(repository: LifeRepository, payload: JsonObject) {
    repository.enqueue(payload)
}
