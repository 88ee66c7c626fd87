/*
 * Handles a change to a task's done state by passing enqueue a suspending block, which queues a
 * completion action carrying the card's id and the new flag.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card

internal class InboxTaskToggle(
  private val enqueue: (suspend () -> Unit) -> Unit,
  private val repository: LifeRepository,
  private val card: Card,
) : Function1<Boolean, Unit> {
  public override fun invoke(done: Boolean) {
    enqueue { repository.enqueue(Actions.complete(card.id, done)) }
  }
}
