package com.ellator.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.CardType

private fun moveAndReset(onMove: (Board, BoardColumn) -> Unit, board: Board, column: BoardColumn, state: MutableState<String?>) {
    // The selection is cleared before the callback runs, so it is already null when onMove
    // executes and stays null even if onMove throws.
    state.value = null
    onMove(board, column)
}

/**
 * Only the two ids reach the callback, not the Board or BoardColumn objects.
 */
private fun moveByIds(onMove: (String, String) -> Unit, board: Board, column: BoardColumn) {
    onMove(board.id, column.id)
}

@Composable
private fun KanbanCard(
    card: Card,
    tags: List<String>,
    onOpen: (Card) -> Unit,
    onComplete: () -> Unit,
    onMove: () -> Unit,
    modifier: Modifier,
) {
    // Tapping anywhere on the card opens it. The two icon buttons handle their own taps, so those
    // open nothing.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpen(card) },
        shape = RoundedCornerShape(7.dp),
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 5.dp, end = 2.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 48dp gives the icon a full-size touch target, whatever the icon's own size.
            IconButton(
                onClick = onComplete,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("kanban_complete_${card.id}"),
            ) {
                Icon(
                    if (card.done) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                    contentDescription = if (card.done) "Вернуть в работу" else "Завершить",
                    tint = if (card.done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp)
                    .testTag("kanban_open_${card.id}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(card.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth())
                // For example, a sequence card with 1 of 3 steps done and tags [a, b, c] shows
                // "Серия  1/3  a · b". Plain tasks show no type label, and only the first two tags
                // appear.
                val metadata = buildList {
                    if (card.type != CardType.task) add(card.type.label())
                    if (card.steps.isNotEmpty()) add("${card.steps.count { it.done }}/${card.steps.size}")
                    if (tags.isNotEmpty()) add(tags.take(2).joinToString(" · "))
                }
                // If there is no metadata, the second line is left out entirely.
                if (metadata.isNotEmpty()) Text(
                    metadata.joinToString("  "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(
                onClick = onMove,
                modifier = Modifier.size(48.dp).testTag("kanban_move_${card.id}"),
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Переместить")
            }
        }
    }
}

/**
 * The when has no else branch, so every CardType constant needs its own label here.
 */
private fun CardType.label(): String = when (this) {
    CardType.task -> "Задача"
    CardType.sequence -> "Серия"
    CardType.project -> "Проект"
}
