/*
 * Draws the vertical overflow icon for a step's action menu, with a content description that
 * includes the step title.
 */
package com.ellator.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.ellator.mobile.model.Step

/** Иконка меню действий. */
@Composable
internal fun MoreActionsIcon(prompt: Step) {
    Icon(Icons.Default.MoreVert, "Действия: ${prompt.title}")
}
