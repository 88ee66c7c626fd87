/*
 * Serializable record holding the name attached to a birthday series.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class Birthday(
    val name: String,
)
