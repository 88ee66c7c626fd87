/*
 * Starts editing a step: closes the menu, records the step's id in editId and preloads draft with
 * the current title.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class EditAction(private val prompt: Step, private val menuFor: MutableState<String?>, private val editId: MutableState<String?>, private val draft: MutableState<String>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        editId.value = prompt.id
        draft.value = prompt.title
    }
}
