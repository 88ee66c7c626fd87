/*
 * Click handler that closes the menu and moves the prompt up one level, under its parent's own
 * parent.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject

internal class MovePromptAfterParentSibling(private val parent: Step?, private val review: Review, private val submit: (JsonObject, () -> Unit) -> Unit, private val prompt: Step, private val menuFor: MutableState<String?>) : () -> Unit {
    /**
     * With a null parent only the menu closes; otherwise it passes the sibling right after the
     * parent, e.g. parent at 2 gives 3, or null past the end.
     */
    override fun invoke() { menuFor.value = null; parent?.let { p -> val siblings = review.prompts.filter { it.parentId == p.parentId }; val i = siblings.indexOfFirst { it.id == p.id } + 1; submit(Actions.reviewPromptMove(prompt.id, p.parentId, siblings.getOrNull(i)?.id, review.id), MovePromptAfterParentSiblingDone) } }
}
