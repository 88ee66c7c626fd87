package com.ellator.mobile.ui

import androidx.compose.ui.geometry.Offset

/**
 * Same reset as the end of CardDragEnd, without sending a move.
 */
internal class CardDragCancel(
    private val draggedId: androidx.compose.runtime.MutableState<String?>,
    private val targetColumn: androidx.compose.runtime.MutableState<String?>,
    private val dragRootPoint: androidx.compose.runtime.MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        draggedId.value = null
        targetColumn.value = null
        dragRootPoint.value = Offset.Unspecified
    }
}
