/*
 * Opens the action menu for one step by storing its id in menuFor.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

class OpenMenu(private val prompt: Step, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() { menuFor.value = prompt.id }
}
