/*
 * Queues a schedule action for a card, with the end time derived from a start instant and a minute
 * count.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableIntState
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card
import java.time.Instant

internal suspend fun scheduleTask(
    repository: LifeRepository,
    card: Card,
    start: Instant,
    durationMinutes: MutableIntState,
) {
    // Multiplying by 60L makes the product a Long, so 90 minutes ends the slot 5400 seconds after
    // start.
    repository.enqueue(Actions.schedule(card.id, start, start.plusSeconds(durationMinutes.intValue * 60L)))
}
