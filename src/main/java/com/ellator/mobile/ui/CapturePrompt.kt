/*
 * Click handler that closes the open menu, then submits a capture request carrying the prompt's
 * title and the notes that reviewPath builds from the review's prompts and this prompt's id.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class CapturePrompt(private val review: Review, private val prompt: Step, private val submit: (JsonObject, () -> Unit) -> Unit, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() { menuFor.value = null; val notes = reviewPath(review.prompts, prompt.id); submit(buildJsonObject { put("type", "capture"); put("title", prompt.title); put("notes", notes) }, CaptureDone) }
}
