package com.ellator.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ellator.mobile.model.Step

/** Иконка раскрытия шага. */
@Composable
internal fun ExpandToggleIcon(prompt: Step, expanded: MutableState<List<String>>) {
    // Icon and description follow whether prompt.id is in expanded: collapse when expanded, expand
    // otherwise. The title names the step.
    Icon(
        if (prompt.id in expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        if (prompt.id in expanded.value) "Свернуть: ${prompt.title}" else "Раскрыть: ${prompt.title}",
    )
}
