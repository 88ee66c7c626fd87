package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class ToggleStepExpanded(private val prompt: Step, private val expanded: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Flips whether prompt.id is in the list by assigning a new list instead of mutating it.
        expanded.value = if (prompt.id in expanded.value) expanded.value - prompt.id else expanded.value + prompt.id
    }
}
