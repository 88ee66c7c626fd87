package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class DeleteAction(private val prompt: Step, private val menuFor: MutableState<String?>, private val deleteId: MutableState<String?>) : () -> Unit {
    /**
     * Closes the menu, then marks prompt for deletion through deleteId.
     */
    override fun invoke() {
        menuFor.value = null
        deleteId.value = prompt.id
    }
}
