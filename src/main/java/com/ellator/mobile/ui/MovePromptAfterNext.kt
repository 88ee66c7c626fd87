/*
 * Click handler that closes the menu, then submits a move of the prompt under its current parent.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject

internal class MovePromptAfterNext(private val submit: (JsonObject, () -> Unit) -> Unit, private val prompt: Step, private val siblings: List<Step>, private val index: Int, private val review: Review, private val menuFor: MutableState<String?>) : () -> Unit {
    /**
     * Passes the id of the sibling two places ahead, e.g. index 1 gives siblings[3]; null when
     * that lies past the end.
     */
    override fun invoke() { menuFor.value = null; submit(Actions.reviewPromptMove(prompt.id, prompt.parentId, siblings.getOrNull(index + 2)?.id, review.id), MovePromptDone) }
}
