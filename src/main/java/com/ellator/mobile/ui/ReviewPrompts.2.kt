package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.reviewProgress
import com.ellator.mobile.model.reviewRows
import com.ellator.mobile.model.Step

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Путь от корня до пункта через родителей, например «Дом → Стирка».
private fun reviewPath(prompts: List<Step>, id: String): String {
    // The seen set stops the walk if parentId links form a loop, and a missing parent ends it.
    // With A (no parent) and B (parent A), the id of B gives "A → B".
    val byId = prompts.associateBy { it.id }
    val titles = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    var cursor = byId[id]
    while (cursor != null && seen.add(cursor.id)) {
        // Titles are put at the front so the root comes first.
        titles.add(0, cursor.title)
        cursor = cursor.parentId?.let(byId::get)
    }
    return titles.joinToString(" → ")
}

/** Пункты обзора: прогресс, сворачивание подпунктов, добавление, переименование и удаление. */
@Composable
fun ReviewPrompts(
    review: Review,
    onAction: suspend (JsonObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ids are kept as a List<String> so they can be saved and restored. Keying on review.id resets
    // this state when another review is shown.
    val collapsed = rememberSaveable(review.id) { mutableStateOf(listOf<String>()) }
    // These are kept only while composed, not restored after recreation; keying on review.id drops
    // them when the review changes.
    var menuId by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var renameId by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var newParentId by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var showDialog by androidx.compose.runtime.remember(review.id) { mutableStateOf(false) }
    val draft = rememberSaveable(review.id) { mutableStateOf("") }
    var deleteId by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var actionError by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    // This is not keyed on review.id. The caller wraps this composable in key(selected.id), so a
    // new review still gets a fresh value.
    var sending by androidx.compose.runtime.remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val (done, total) = reviewProgress(review.prompts)
    // Ids of every prompt that has at least one child. This drives the collapse toggles and their
    // counts.
    val parentIds = androidx.compose.runtime.remember(review.prompts) {
        review.prompts.mapNotNull { it.parentId }.toSet()
    }
    // Все строки дерева, когда раскрыт каждый родитель.
    val allRows = androidx.compose.runtime.remember(review.prompts) {
        reviewRows(review.prompts, parentIds)
    }
    val visiblePrompts =
        androidx.compose.runtime.remember(review.prompts, collapsed.value) {
            reviewRows(review.prompts, collapsed.value.toSet())
        }
    // This is true when parentIds is empty; the toggle button is disabled in that case.
    val allCollapsed = parentIds.all { it in collapsed.value }

    // Одно действие за раз; ошибка показывается над списком и в диалоге.
    fun guardedAction(action: JsonObject, afterSuccess: () -> Unit) {
        // sending is set before the coroutine starts, so a second tap in the same frame is ignored
        // rather than sent twice.
        if (sending) return
        sending = true
        scope.launch {
            // An error from the previous attempt is cleared before retrying.
            actionError = null
            val success = runCatching {
                onAction(action)
                true
            }.getOrElse {
                // afterSuccess is skipped on failure, so an open dialog stays up and shows this
                // message.
                actionError = it.message ?: "Не удалось отправить действие"
                false
            }
            if (success) afterSuccess()
            // This is reset after both success and failure, which re-enables the buttons.
            sending = false
        }
    }

    androidx.compose.foundation.layout.Column(modifier) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$done из $total",
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = {
                    collapsed.value = if (allCollapsed) emptyList() else parentIds.toList()
                },
                enabled = parentIds.isNotEmpty(),
            ) {
                Text(if (allCollapsed) "Свернуть всё" else "Раскрыть всё")
            }
        }
        // The zero check avoids 0/0 on an empty review; 3 done of 4 gives 0.75.
        LinearProgressIndicator(
            progress = { if (total == 0) 0f else done.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
        )
        actionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 4.dp))
        }

        LazyColumn(
            Modifier.weight(1f).testTag("review_prompts"),
        ) {
            // Keys must be unique: two rows with the same prompt id make LazyColumn throw.
            items(visiblePrompts, key = { it.prompt.id }) { row ->
                val prompt = row.prompt
                // This counts direct children from allRows, so the number is the same whether or
                // not the parent is collapsed. It scans every row once per visible item.
                val childCount = allRows.count { it.prompt.parentId == prompt.id }
                Box(Modifier.fillMaxWidth()) {
                    TextButton(
                        onClick = { menuId = prompt.id },
                        enabled = !sending,
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            Text(prompt.title)
                            prompt.parentId?.let { parentId ->
                                Text(
                                    reviewPath(review.prompts, parentId),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    DropdownMenu(menuId == prompt.id, { menuId = null }) {
                        DropdownMenuItem(
                            text = { Text("Выполнено") },
                            onClick = {
                                menuId = null
                                guardedAction(Actions.reviewPromptDone(prompt.id, review.id)) {}
                            },
                        )
                        // The toggle is offered only for prompts that have children.
                        if (prompt.id in parentIds) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (prompt.id in collapsed.value) {
                                            "Свернуть ($childCount)"
                                        } else {
                                            "Развернуть ($childCount)"
                                        },
                                    )
                                },
                                onClick = {
                                    menuId = null
                                    collapsed.value =
                                        if (prompt.id in collapsed.value) {
                                            collapsed.value - prompt.id
                                        } else {
                                            collapsed.value + prompt.id
                                        }
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Подпункт") },
                            onClick = {
                                menuId = null
                                renameId = null
                                newParentId = prompt.id
                                draft.value = ""
                                showDialog = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Переименовать") },
                            onClick = {
                                menuId = null
                                renameId = prompt.id
                                draft.value = prompt.title
                                showDialog = true
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Удалить") },
                            onClick = {
                                menuId = null
                                deleteId = prompt.id
                            },
                        )
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = {
                    draft.value = ""
                    newParentId = null
                    showDialog = true
                },
                enabled = !sending,
            ) { Text("+ пункт") }
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = {
                    guardedAction(
                        buildJsonObject {
                            put("type", "review.finish")
                            put("id", review.id)
                        },
                    ) {}
                },
                enabled = !sending && total > 0 && done == total,
            ) {
                Text("Завершить")
            }
        }
    }

    // The delegated var is copied into a local so it can be smart-cast to non-null.
    val pendingDeleteId = deleteId
    if (pendingDeleteId != null) {
        // If the prompt is already gone from the list, the title is shown as empty and the dialog
        // still opens.
        val title = review.prompts.find { it.id == pendingDeleteId }?.title.orEmpty()
        AlertDialog(
            onDismissRequest = {
                if (!sending) deleteId = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        guardedAction(
                            Actions.reviewPromptDelete(pendingDeleteId, review.id),
                        ) { deleteId = null }
                    },
                    enabled = !sending,
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        deleteId = null
                    },
                    enabled = !sending,
                ) { Text("Отмена") }
            },
            title = { Text("Удалить «$title»?") },
            text = { Text("Это действие нельзя отменить.") },
        )
    }

    // Either flag opens the shared add/rename dialog. Rename opens with the current title filled
    // in.
    if (showDialog || renameId != null) {
        AlertDialog(
            onDismissRequest = {
                if (!sending) {
                    // Both flags are cleared; if only one were cleared, the dialog would reopen.
                    showDialog = false
                    renameId = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val prompt = renameId
                        val title = draft.value.trim()
                        guardedAction(
                            if (prompt != null) {
                                // The title is sent trimmed, matching the length check on the
                                // button.
                                Actions.reviewPromptEdit(prompt, title, review.id)
                            } else {
                                // With a null newParentId the prompt is added at top level.
                                Actions.reviewPrompt(title, review.id, newParentId)
                            },
                        ) {
                            // Подпункт разворачивает родителя, чтобы результат не
                            // оказался скрытым свёрнутым поддеревом.
                            val parentId = newParentId
                            // The parent is added to the same set that reviewRows receives, and
                            // only if it is not already there.
                            if (parentId != null && parentId !in collapsed.value) {
                                collapsed.value = collapsed.value + parentId
                            }
                            showDialog = false
                            renameId = null
                        }
                    },
                    enabled =
                        !sending &&
                            draft.value.isNotBlank() &&
                            draft.value.trim().length <= 200,
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        renameId = null
                    },
                    enabled = !sending,
                ) { Text("Отмена") }
            },
            title = {
                Text(
                    when {
                        // Rename takes priority over the two create titles.
                        renameId != null -> "Переименовать"
                        newParentId == null -> "Новый пункт"
                        else -> "Новый подпункт"
                    },
                )
            },
            text = {
                Column {
                    OutlinedTextField(
                        draft.value,
                        { draft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Название") },
                    )
                    // The same error is shown behind the dialog too; repeating it here keeps it
                    // visible.
                    actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

/**
 * Screen for picking a review list, creating a new one, and showing the chosen list's prompts.
 */
@Composable
fun ReviewListScreen(
    state: LifeState,
    repository: LifeRepository,
) {
    // Сохраняется id, а не модель списка, — он переживает восстановление состояния.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectorOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
    var creating by androidx.compose.runtime.remember { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    var createError by androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    var creationSending by androidx.compose.runtime.remember { mutableStateOf(false) }
    // If the saved id no longer matches a review, the first review is shown. This is null only
    // when there are no reviews.
    val selected = state.reviews.find { it.id == selectedId } ?: state.reviews.firstOrNull()
    val scope = rememberCoroutineScope()
    androidx.compose.foundation.layout.Column(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                TextButton(
                    onClick = { selectorOpen = true },
                    modifier = Modifier.testTag("review_selector"),
                ) { Text(selected?.title ?: "Выбрать список") }
                DropdownMenu(selectorOpen, { selectorOpen = false }) {
                    state.reviews.forEach { entry ->
                        DropdownMenuItem(
                            text = { Text(entry.title) },
                            onClick = {
                                selectedId = entry.id
                                selectorOpen = false
                            },
                        )
                    }
                }
            }
            IconButton(
                onClick =
                    {
                        draft = ""
                        creating = true
                    },
            ) { Icon(Icons.Default.Add, "Новый список регулярных действий") }
        }
        if (selected == null) {
            Text("Создайте первый список", modifier = Modifier.padding(16.dp))
        } else {
            // Состояние ReviewPrompts привязано к выбранному списку.
            key(selected.id) {
                // Keyed on repository so ReviewPrompts gets the same lambda across recompositions.
                val onAction = androidx.compose.runtime.remember<suspend (JsonObject) -> Unit>(repository) {
                    { json -> repository.enqueue(json) }
                }
                ReviewPrompts(
                    review = selected,
                    onAction = onAction,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    if (creating) {
        AlertDialog(
            onDismissRequest = {
                if (!creationSending) creating = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        creationSending = true
                        scope.launch {
                            createError = null
                            runCatching {
                                repository.enqueue(Actions.reviewCreate(draft))
                                // lastClientId is read straight after enqueue and is taken as the
                                // id of the review just created.
                                val createdId = repository.lastClientId
                                // This suspends until the new review shows up in state, and the
                                // dialog stays locked until then. single throws if the id occurs
                                // twice; runCatching catches that and shows it as an error.
                                val created =
                                    repository.state.first { current ->
                                        current.reviews.any { it.id == createdId }
                                    }.reviews.single { it.id == createdId }
                                // Selecting by id lets the selection survive state restoration.
                                selectedId = created.id
                                creating = false
                                draft = ""
                            }.onFailure {
                                // The dialog stays open with the typed name so the user can edit
                                // it and retry.
                                createError = it.message ?: "Список не создан — имя или лимит"
                            }
                            // This is reset on both outcomes so the buttons become active again.
                            creationSending = false
                        }
                    },
                    enabled =
                        !creationSending &&
                            draft.isNotBlank() &&
                            draft.trim().length <= 200,
                ) { Text("Создать") }
            },
            dismissButton = {
                TextButton(
                    onClick = { creating = false },
                    enabled = !creationSending,
                ) { Text("Отмена") }
            },
            title = { Text("Новый список") },
            text = {
                Column {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        label = { Text("Название списка") },
                    )
                    createError?.let { message ->
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
}
