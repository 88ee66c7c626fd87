/*
 * Begins a card drag by filling the shared drag state that the move and end handlers later update
 * and clear.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.ellator.mobile.model.Card

internal class CardDragStart(
    val cardOrigins: Map<String, Offset>,
    private val card: Card,
    private val density: Density,
    private val grabOffset: androidx.compose.runtime.MutableState<Offset>,
    private val pointerInputScope: PointerInputScope,
    private val dragWidth: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>,
    private val dragRootPoint: androidx.compose.runtime.MutableState<Offset>,
    private val targetColumn: androidx.compose.runtime.MutableState<String?>,
    private val draggedId: androidx.compose.runtime.MutableState<String?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Without a recorded origin the card cannot be placed in root coordinates, so all drag
        // state is left untouched and no card is marked as dragged.
        val origin = cardOrigins[card.id] ?: return
        grabOffset.value = offset
        dragWidth.value = with(density) { pointerInputScope.size.width.toDp() }
        dragRootPoint.value = origin + offset
        // The card's own column stays the target until the first move recomputes it.
        targetColumn.value = card.columnId
        draggedId.value = card.id
    }
}
