/*
 * One visible tree row holding the step, its nesting depth and whether it has children.
 */
package com.ellator.mobile.model

data class ReviewPromptRow(
    val prompt: Step,
    val depth: Int,
    val hasChildren: Boolean,
)
