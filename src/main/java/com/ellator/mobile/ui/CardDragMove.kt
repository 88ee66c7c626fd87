/*
 * Tracks a card drag in progress by turning each pointer position into a root-relative point. It
 * publishes that point together with the column under it, which the drag-end handler reads later.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.ellator.mobile.model.Card

internal class CardDragMove(
    val cardOrigins: Map<String, Offset>,
    private val card: Card,
    val columnRects: Map<String, Rect>,
    private val dragRootPoint: androidx.compose.runtime.MutableState<Offset>,
    private val targetColumn: androidx.compose.runtime.MutableState<String?>
) : (androidx.compose.ui.input.pointer.PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: androidx.compose.ui.input.pointer.PointerInputChange,
        drag: Offset
    ) {
        change.consume()
        // Pointer positions are local to the card, so the card's recorded origin shifts them;
        // without an origin the local position is used as is.
        val point = cardOrigins[card.id]?.let { it + change.position } ?: change.position
        dragRootPoint.value = point
        targetColumn.value = columnRects.entries.firstOrNull { it.value.contains(point) }?.key
    }
}
