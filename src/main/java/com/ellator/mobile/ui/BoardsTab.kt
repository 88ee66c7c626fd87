package com.ellator.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import kotlinx.serialization.json.JsonObject

/**
 * The «Доска» tab: KanbanScreen on the snapshot's state. Names for new or renamed boards, columns and
 * cards are asked in KanbanNameDialog; every change is queued through the repository. [onSync] is
 * the shell's sync action.
 */
@Composable
fun BoardsTab(repository: LifeRepository, snapshot: MobileSnapshot, onOpenCard: (Card) -> Unit, onSync: () -> Unit) {
    var selectedBoardId by rememberSaveable { mutableStateOf<String?>(null) }
    // The open name dialog: its title, the name it starts with and the action made from the entered
    // name.
    var naming by remember { mutableStateOf<Triple<String, String, (String) -> JsonObject>?>(null) }
    KanbanScreen(
        state = snapshot.state ?: LifeState(),
        snapshot = snapshot,
        selectedBoardId = selectedBoardId,
        onBoardSelected = { selectedBoardId = it },
        onOpenCard = onOpenCard,
        onCreateCard = { boardId, columnId -> naming = Triple("Новая карточка", "") { name -> Actions.create(name, boardId.orEmpty(), columnId.orEmpty()) } },
        onCreateBoard = { naming = Triple("Новая доска", "") { name -> Actions.boardCreate(name) } },
        onRenameBoard = { board -> naming = Triple("Переименовать доску", board.title) { name -> Actions.boardRename(board.id, name) } },
        onAddColumn = { board -> naming = Triple("Добавить колонку", "") { name -> Actions.columnAdd(board.id, name) } },
        onRenameColumn = { board, column -> naming = Triple("Переименовать", column.title) { name -> Actions.columnRename(board.id, column.id, name) } },
        onAction = { enqueueJson(repository, it) },
        onSync = onSync,
    )
    naming?.let { (title, initialName, action) ->
        KanbanNameDialog(title, initialName, { naming = null }) { name -> enqueueJson(repository, action(name)) }
    }
}
