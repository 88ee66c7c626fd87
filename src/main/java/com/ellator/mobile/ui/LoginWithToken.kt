/*
 * Connects the repository with a token and the trimmed origin, storing any failure message in the
 * error state.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository

internal suspend fun loginWithToken(
    repository: LifeRepository,
    origin: MutableState<String>,
    token: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { repository.connectToken(origin.value.trim(), token.value) }.onFailure { error.value = it.message ?: "Ошибка подключения" }
    // Cleared on success and failure alike.
    busy.value = false
}
