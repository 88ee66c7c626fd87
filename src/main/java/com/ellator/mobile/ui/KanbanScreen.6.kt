package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.BoardTargets
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState

/**
 * Lets the user pick a target board and column for the card. Confirming sends the pair as
 * (boardId, columnId).
 */
@Composable
private fun MoveCardDialog(
  card: Card,
  state: LifeState,
  onDismiss: () -> Unit,
  onMove: (Pair<String, String>) -> Unit,
) {
  // Only boards that BoardTargets.canMove allows for this card are listed. If none pass, confirm
  // stays disabled and only Inbox can move the card.
  val boards = state.boards.filter { BoardTargets.canMove(state, card, it) }
  // Keyed on card.id, so opening the dialog for another card starts again from that card's own
  // board. The choice also survives recreation.
  var selectedBoardId by rememberSaveable(card.id) { mutableStateOf(card.boardId) }
  // If the saved board id is not a permitted target, the first permitted board supplies the column
  // list and the confirm target instead.
  val selectedBoard = boards.firstOrNull { it.id == selectedBoardId } ?: boards.firstOrNull()
  var selectedColumnId by rememberSaveable(card.id) { mutableStateOf(card.columnId) }
  val scrollState = rememberScrollState()
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        enabled = selectedBoard != null && selectedColumnId?.isNotBlank() == true,
        onClick = { selectedBoard?.id?.let { boardId -> onMove(boardId to selectedColumnId.orEmpty()) } },
      ) { Text("Move card") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    title = { Text("Move card") },
    text = {
      Column(
        modifier = Modifier
          .testTag("kanban_move_dialog")
          .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        boards.forEach { board ->
          val selected = board.id == selectedBoardId
          Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
          ) {
            // Switching boards resets the column to the board's first one. A board with no columns
            // gives "", which keeps confirm disabled.
            TextButton(
              onClick = {
                selectedBoardId = board.id
                selectedColumnId = board.columns.firstOrNull()?.id ?: ""
              },
              modifier = Modifier
                .fillMaxWidth()
                .testTag("kanban_move_board_${board.id}"),
            ) { Text(board.title, color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface) }
          }
        }
        // Lists only the columns of the resolved board, so the column shown always comes from the
        // board that confirm will send.
        selectedBoard?.columns?.forEach { column ->
          val selected = column.id == selectedColumnId
          Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
          ) {
            TextButton(
              onClick = { selectedColumnId = column.id },
              modifier = Modifier
                .fillMaxWidth()
                .testTag("kanban_move_${card.id}_${column.id}"),
            ) { Text(column.title, color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface) }
          }
        }
        // Empty board and column ids send the card back to the inbox.
        TextButton(
          onClick = { onMove("" to "") },
          modifier = Modifier
            .fillMaxWidth()
            .testTag("kanban_move_inbox_${card.id}"),
        ) { Text("Inbox") }
      }
    },
  )
}
