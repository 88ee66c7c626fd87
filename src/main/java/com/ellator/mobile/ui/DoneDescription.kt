/*
 * Semantics block that sets a step's accessibility content description to a "Готово" label
 * followed by the step title.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.ellator.mobile.model.Step

class DoneDescription(private val prompt: Step) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) { receiver.contentDescription = "Готово: ${prompt.title}" }
}
