/*
 * Click handler that closes the menu, then submits a move of the prompt under its same parent,
 * passing the previous sibling's id.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject

internal class MovePromptBeforePrevious(private val submit: (JsonObject, () -> Unit) -> Unit, private val prompt: Step, private val siblings: List<Step>, private val index: Int, private val review: Review, private val menuFor: MutableState<String?>) : () -> Unit {
    /**
     * index must be at least 1, or siblings[index - 1] throws.
     */
    override fun invoke() { menuFor.value = null; submit(Actions.reviewPromptMove(prompt.id, prompt.parentId, siblings[index - 1].id, review.id), {}) }
}
