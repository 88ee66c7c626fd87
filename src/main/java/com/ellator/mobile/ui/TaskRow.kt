package com.ellator.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.Card

/** One task: the checkbox ticks it, the rest of the row opens it. */
@Composable
internal fun TaskRowContent(card: Card, open: (Card) -> Unit, onToggle: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("task_${card.id}")
            .clickable { open(card) }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(card.done, onToggle, Modifier.testTag("task_done_${card.id}"))
        Text(card.title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The row as a composable lambda value; once lowered it implements Function5 with the Composer and $changed. */
private val taskRowLambda: @Composable (Card, (Card) -> Unit, (Boolean) -> Unit) -> Unit =
    { card, open, onToggle -> TaskRowContent(card, open, onToggle) }

/**
 * Entry for the hand-lowered [InboxItemsContent], which passes its Composer: invokes the lambda
 * through its lowered type, as the Compose compiler does for a composable lambda call.
 */
fun TaskRow(card: Card, open: (Card) -> Unit, onToggle: (Boolean) -> Unit, composer: Composer, changed: Int) {
    // A plain checkcast: `as (…, Composer, Int) -> Unit` would add Kotlin's arity check, which a
    // ComposableLambda (Function2..Function21) fails.
    val lowered: (Card, (Card) -> Unit, (Boolean) -> Unit, Composer, Int) -> Unit = uncheckedCast(taskRowLambda)
    lowered(card, open, onToggle, composer, changed)
}

@Suppress("UNCHECKED_CAST")
internal fun <T> uncheckedCast(value: Any): T = value as T
