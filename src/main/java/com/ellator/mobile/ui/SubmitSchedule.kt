/*
 * Hands the schedule enqueue to the submit wrapper as a suspend block; the duration state is read
 * only when the wrapper runs it, and the Boolean result is dropped.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card
import java.time.Instant

internal suspend fun submitSchedule(
    submit: suspend (suspend () -> Unit) -> Boolean,
    repository: LifeRepository,
    card: Card,
    start: Instant,
    durationMinutes: MutableIntState,
) {
    submit { scheduleTask(repository, card, start, durationMinutes) }
}
