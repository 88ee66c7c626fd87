package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card

/** Submits the task edits, closes the editor on success and always clears the saving flag. */
internal suspend fun taskSaveSubmit(
    submit: suspend (suspend () -> Unit) -> Boolean,
    close: () -> Unit,
    repository: LifeRepository,
    card: Card,
    title: MutableState<String>,
    notes: MutableState<String>,
    done: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        if (submit { taskSaveAction(repository, card, title, notes, done) }) close()
    } finally {
        // This runs whether submit returns false or throws, so the saving flag is cleared even
        // after a failed save.
        saving.value = false
    }
}
