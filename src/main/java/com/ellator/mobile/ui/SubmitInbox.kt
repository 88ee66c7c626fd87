/*
 * Passes the inbox enqueue to a caller-supplied submit wrapper as a block, and ignores the
 * wrapper's Boolean result.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card

internal suspend fun submitInbox(
    submit: suspend (suspend () -> Unit) -> Boolean,
    repository: LifeRepository,
    card: Card,
) {
    submit { enqueueInbox(repository, card) }
}
