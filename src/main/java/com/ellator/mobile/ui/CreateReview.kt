/*
 * Enqueues a review.create command titled with the trimmed draft, then selects the snapshot's last
 * review and ends creation; failures set error, and busy is cleared either way.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.data.LifeRepository

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun createReview(repository: LifeRepository, draft: MutableState<String>, selectedId: MutableState<String?>, creating: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        repository.enqueue(buildJsonObject { put("type", "review.create"); put("title", draft.value.trim()) })
        // Null when state or reviews is null or empty.
        selectedId.value = repository.snapshot().state?.reviews?.lastOrNull()?.id
        creating.value = false
        error.value = null
    } catch (e: Exception) { error.value = e.message ?: "Не удалось создать список" } finally { busy.value = false }
}
