/*
 * Queues an inbox action in the repository, built from the card's id alone.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card

internal suspend fun enqueueInbox(repository: LifeRepository, card: Card) {
    repository.enqueue(Actions.inbox(card.id))
}
