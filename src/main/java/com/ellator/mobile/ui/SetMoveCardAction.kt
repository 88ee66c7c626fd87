package com.ellator.mobile.ui

import androidx.compose.material3.SnackbarHostState
import com.ellator.mobile.model.Card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Only records the card in moveCard. Whatever observes that state performs the move.
 */
private class SetMoveCardAction(
    val card: Card,
    val moveCard: androidx.compose.runtime.MutableState<Card?>
) : () -> Unit {
    override fun invoke() {
        moveCard.value = card
    }
}

/**
 * Runs onAction without waiting. A failure shows its message in the snackbar, or "Action failed"
 * when it has none.
 */
internal fun submit(
    scope: CoroutineScope,
    onAction: suspend (JsonObject) -> Unit,
    snackbar: SnackbarHostState,
    action: JsonObject
) {
    scope.launch {
        runCatching { onAction(action) }
            .onFailure { error -> snackbar.showSnackbar(error.message ?: "Action failed") }
    }
}
