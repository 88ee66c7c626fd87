package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class ToggleStepExpanded(private val p: Step, private val expanded: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Flips whether p.id is in the list by assigning a new list instead of mutating it.
        expanded.value = if (p.id in expanded.value) expanded.value - p.id else expanded.value + p.id
    }
}
