/*
 * Submits a reviewPromptDone action for one prompt in a review, with the no-op SubmitDoneCallback
 * as completion.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.state.ToggleableState

import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step

import kotlinx.serialization.json.JsonObject

class SubmitReviewDone(private val submit: (JsonObject, () -> Unit) -> Unit, private val prompt: Step, private val checkState: ToggleableState, private val review: Review) : () -> Unit {
    /**
     * Passes true when checkState is Off or Indeterminate and false when it is On.
     */
    override fun invoke() = submit(
        Actions.reviewPromptDone(prompt.id, checkState != ToggleableState.On, review.id),
        SubmitDoneCallback
    )
}
