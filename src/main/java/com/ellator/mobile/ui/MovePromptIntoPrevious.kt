/*
 * Click handler that closes the menu and makes the prompt a child of its previous sibling, passing
 * null as the sibling id.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject

internal class MovePromptIntoPrevious(private val siblings: List<Step>, private val index: Int, private val submit: (JsonObject, () -> Unit) -> Unit, private val prompt: Step, private val review: Review, private val menuFor: MutableState<String?>, private val expanded: MutableState<List<String>>) : () -> Unit {
    /**
     * index must be at least 1; on completion ExpandParent adds the new parent's id to expanded.
     */
    override fun invoke() { menuFor.value = null; val id = siblings[index - 1].id; submit(Actions.reviewPromptMove(prompt.id, id, null, review.id), ExpandParent(id, expanded)) }
}
