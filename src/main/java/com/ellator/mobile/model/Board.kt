package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * parentCardId names the card that owns this board as its child board.
 */
@Serializable
data class Board(
    val id: String = "",
    val title: String = "",
    val columns: List<BoardColumn> = emptyList(),
    val parentCardId: String? = null,
)
