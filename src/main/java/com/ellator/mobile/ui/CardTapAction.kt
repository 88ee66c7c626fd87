/*
 * Toggles a card's completion on tap by submitting a complete action with the negated done flag;
 * for example, a done card is sent false.
 */
package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CardTapAction(
    val card: Card,
    val coroutineScope: CoroutineScope,
    val onAction: suspend (JsonObject) -> Unit,
    val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() { submit(coroutineScope, onAction, snackbar, Actions.complete(card.id, !card.done)) }
}
