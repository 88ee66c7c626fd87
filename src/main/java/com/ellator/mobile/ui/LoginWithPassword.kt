/*
 * Connects the repository with password credentials from Compose state, trimming only the origin,
 * and stores any failure message in the error state.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.data.LifeRepository

internal suspend fun loginWithPassword(
    repository: LifeRepository,
    origin: MutableState<String>,
    password: MutableState<String>,
    login: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { repository.connect(origin.value.trim(), password.value, login.value) }.onFailure { error.value = it.message ?: "Ошибка подключения" }
    // Runs whether or not connecting failed.
    busy.value = false
}
