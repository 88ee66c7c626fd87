package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Menu content for one kanban column: rename, move left or right, and colour choice.
@Composable
private fun ColumnScope.ColumnMenuContent(
    board: Board,
    column: BoardColumn,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState,
    pendingAction: MutableState<String?>,
    onRename: (Board, BoardColumn) -> Unit,
    onSubmit: suspend (JsonObject) -> Unit,
    columns: List<BoardColumn>,
) {
    // Rename.
    DropdownMenuItem(
        text = { renameLabel() },
        modifier = Modifier.testTag("kanban_rename_${column.id}"),
        onClick = { startRename(onRename, board, column, pendingAction) },
    )
    // Move left / right.
    val idx = columns.indexOf(column)
    // The index is looked up again at click time. A column that is first, or not in the list (-1),
    // submits nothing.
    DropdownMenuItem(
        text = { moveLeftLabel() },
        modifier = Modifier.testTag("kanban_move_left_${column.id}"),
        onClick = {
            val index = columns.indexOf(column)
            if (index > 0) {
                // Moving left passes the left neighbour, so the column lands before it. For A,B,C,
                // moving C (index 2) gives after = B and the order A,C,B.
                val after = columns[index - 1].id
                submit(
                    scope,
                    onSubmit,
                    snackbarState,
                    Actions.columnMove(board.id, column.id, after),
                )
            }
            setPendingAction(pendingAction, null)
        },
        enabled = idx > 0,
    )
    DropdownMenuItem(
        text = { moveRightLabel() },
        modifier = Modifier.testTag("kanban_move_right_${column.id}"),
        onClick = {
            val index = columns.indexOf(column)
            if (index < columns.lastIndex) {
                // The column is placed before the one two steps to the right, or last.
                val after = columns.getOrNull(index + 2)?.id
                // For A,B,C, moving A gives after = C and the order B,A,C. Moving B finds no index
                // 3, so after is null and B goes last.
                submit(
                    scope,
                    onSubmit,
                    snackbarState,
                    Actions.columnMove(board.id, column.id, after),
                )
            }
            setPendingAction(pendingAction, null)
        },
        enabled = idx < columns.lastIndex,
    )
    // Colour.
    DropdownMenuItem(
        text = { colorLabel() },
        modifier = Modifier.testTag("kanban_color_${column.id}"),
        onClick = { setPendingAction(pendingAction, "color:${column.id}") },
    )
    // Colour swatches show once the colour item was picked.
    if (pendingAction.value == "color:${column.id}") {
        // The swatches open only while pendingAction names this column, so at most one column's
        // palette shows at a time.
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The six palette entries form a row of four and a row of two. The null reset swatch
            // is always in the second row.
            columnPalette.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                    row.forEach { hex ->
                        IconButton(
                            onClick = {
                                submit(
                                    scope,
                                    onSubmit,
                                    snackbarState,
                                    Actions.columnColor(board.id, column.id, hex),
                                )
                                setPendingAction(pendingAction, null)
                            },
                            modifier = Modifier
                                .size(48.dp)
                                .semantics {
                                    // The null entry has no hex to read out, so it is described as
                                    // the reset action.
                                    contentDescription = hex ?: "Сбросить цвет"
                                }
                                .testTag("kanban_color_${column.id}_${hex ?: "reset"}"),
                        ) {
                            // parseColor only gets the fixed palette strings here. The null entry
                            // is drawn in surfaceVariant.
                            Surface(
                                modifier = Modifier.size(28.dp),
                                shape = RoundedCornerShape(4.dp),
                                color = hex?.let { Color(android.graphics.Color.parseColor(it)) }
                                    ?: MaterialTheme.colorScheme.surfaceVariant,
                            ) {}
                        }
                    }
                }
            }
            // This button submits the same null colour as the reset swatch.
            TextButton(
                onClick = {
                    submit(
                        scope,
                        onSubmit,
                        snackbarState,
                        Actions.columnColor(board.id, column.id, null),
                    )
                    setPendingAction(pendingAction, null)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { clearColorLabel() }
        }
    }
}

@Composable
private fun renameLabel() = Text("Переименовать")
@Composable
private fun moveLeftLabel() = Text("Сдвинуть влево")
@Composable
private fun moveRightLabel() = Text("Сдвинуть вправо")
@Composable
private fun colorLabel() = Text("Цвет…")
@Composable
private fun clearColorLabel() = Text("Сбросить цвет")

// Swatch colours offered for a column; the null entry resets the colour.
private val columnPalette = listOf(
    "#5B8DEF",
    "#2E9B72",
    "#D18B2C",
    "#C45B6D",
    "#8A63B8",
    null,
)
