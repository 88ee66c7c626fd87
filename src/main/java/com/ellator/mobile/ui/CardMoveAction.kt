package com.ellator.mobile.ui

import com.ellator.mobile.model.Card

/**
 * Only records the card in moveCard. Whatever observes that state performs the move.
 */
internal class CardMoveAction(
    val card: Card,
    val moveCard: androidx.compose.runtime.MutableState<MoveTarget?>
) : () -> Unit {
    override fun invoke() {
        moveCard.value = card
    }
}

/** The card whose move dialog is open. */
typealias MoveTarget = Card
