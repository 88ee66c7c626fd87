/*
 * One dated entry of Review.history, which lists entries newest first.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewHistory(
    val at: String = "",
    val notes: String = "",
)
