package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * color is "#rrggbb" or null for the default.
 */
@Serializable
data class BoardColumn(
    val id: String = "",
    val title: String = "",
    val color: String? = null,
)
