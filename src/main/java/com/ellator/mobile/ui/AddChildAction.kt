package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class AddChildAction(private val prompt: Step, private val menuFor: MutableState<String?>, private val addParent: MutableState<String?>, private val draft: MutableState<String>, private val adding: MutableState<Boolean>) : () -> Unit {
    /**
     * Closes the menu, sets prompt as the parent, and starts adding with an empty draft.
     */
    override fun invoke() {
        menuFor.value = null
        addParent.value = prompt.id
        draft.value = ""
        adding.value = true
    }
}
