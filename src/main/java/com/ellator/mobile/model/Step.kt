/*
 * One checklist entry of Review.prompts, with its own done flag.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class Step(
    val id: String = "",
    val title: String = "",
    val parentId: String? = null,
    val done: Boolean = false,
)
