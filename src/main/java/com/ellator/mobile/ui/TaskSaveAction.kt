package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card

/** Queues the edited title and notes, then the completion state if it changed. */
internal suspend fun taskSaveAction(
    repository: LifeRepository,
    card: Card,
    title: MutableState<String>,
    notes: MutableState<String>,
    done: MutableState<Boolean>,
) {
    repository.enqueue(Actions.update(card.id, title.value.trim(), notes.value))
    // Completion is queued as a separate action and only when it differs from the card, so an
    // untouched checkbox adds nothing.
    if (done.value != card.done) {
        repository.enqueue(Actions.complete(card.id, done.value))
    }
}
