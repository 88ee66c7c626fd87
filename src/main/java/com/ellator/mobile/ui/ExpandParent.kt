/*
 * Adds the parent id to the expanded list once, skipping it when already present.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState

internal class ExpandParent(private val parent: String, private val expanded: MutableState<List<String>>) : () -> Unit {
    override fun invoke() { if (!expanded.value.contains(parent)) expanded.value = expanded.value + parent }
}
