/*
 * A serializable scope record whose fields all default, with color defaulting to
 * CalendarItem.DEFAULT_COLOR.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
data class Scope(
    val id: String = "",
    val title: String = "",
    val color: String = CalendarItem.DEFAULT_COLOR,
)
