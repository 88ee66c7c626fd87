/*
 * Closes any open step menu by setting menuFor back to null.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

class ClearMenu(private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() { menuFor.value = null }
}
