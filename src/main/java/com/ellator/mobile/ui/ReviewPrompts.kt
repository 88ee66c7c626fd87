/*
 * Renders a checklist review screen: a list picker with a dialog for creating lists and, for the
 * selected review, a tree of prompts with a progress bar, expand and collapse, tri-state
 * checkboxes, per-row menus and dialogs for adding, renaming and deleting. ReviewListScreen keeps
 * the selected review by id, falls back to the first review, and gives ReviewPrompts an onAction
 * that enqueues JSON actions into the repository. ReviewPrompts creates the UI state holders and
 * passes the same MutableState objects to every ReviewPromptItem, so a change made from a row is
 * seen by the dialogs that ReviewPrompts draws after the list. Finishing, adding, renaming and
 * deleting go through guardedAction, which rows also receive as submit; it allows one action in
 * flight at a time and clears dialog state only after success.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.ReviewPromptRow
import com.ellator.mobile.model.reviewProgress
import com.ellator.mobile.model.reviewRows
import com.ellator.mobile.model.reviewSubtreeIds
import com.ellator.mobile.model.Step

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.math.min

/**
 * Label and icon slots are top-level values, so every use passes the same lambda instance instead
 * of building a new one at each call site.
 */
internal val addSubitemText = @Composable { Text("Добавить подпункт") }

internal val renameText = @Composable { Text("Переименовать") }

internal val aboveText = @Composable { Text("Выше") }

internal val belowText = @Composable { Text("Ниже") }

internal val moveToPreviousText = @Composable { Text("Вложить в предыдущий") }

internal val atLevelAboveText = @Composable { Text("На уровень выше") }

internal val createIncomingTaskText = @Composable { Text("Создать дело во входящих") }

internal val deleteErrorText = @Composable { Text("Удалить", color = MaterialTheme.colorScheme.error) }

/**
 * Slots typed as RowScope extensions match the content parameter of TextButton; plain slots go to
 * label, title and text parameters.
 */
internal val addItemTextButton: @Composable RowScope.() -> Unit = { Text("Добавить пункт") }

internal val finishReviewTextButton: @Composable RowScope.() -> Unit = { Text("Завершить обзор") }

internal val saveTextButton: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val nameLabel = @Composable { Text("Название") }

internal val deleteTextButton: @Composable RowScope.() -> Unit = { Text("Удалить") }

internal val cancelDeleteTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Used as the body of the delete confirmation, under the title that names the prompt.
 */
internal val deleteWarningText = @Composable { Text("Пункт будет удалён вместе со всеми подпунктами.") }

internal val createListIcon = @Composable { Icon(Icons.Default.Add, "Создать список") }

internal val createTextButton: @Composable RowScope.() -> Unit = { Text("Создать") }

internal val cancelCreateTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val newListText = @Composable { Text("Новый список") }

internal val listNameLabel = @Composable { Text("Название") }

// Путь от корня до пункта через родителей, например «Дом → Стирка».
internal fun reviewPath(prompts: List<Step>, id: String): String {
    // When two steps share an id, associateBy keeps the last one, so the path follows that step.
    val byId = prompts.associateBy { it.id }
    val titles = mutableListOf<String>()
    // The seen set stops the walk if parent links form a loop; a missing parent ends it too. An
    // unknown id yields an empty string.
    val seen = mutableSetOf<String>()
    var cursor = byId[id]
    // Titles are inserted at the front while climbing. For A «Дом» (root) and B «Стирка» (parent
    // A), id B gives ["Стирка"], then ["Дом", "Стирка"], which is joined as «Дом → Стирка».
    while (cursor != null && seen.add(cursor.id)) {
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
    // Ids of the parents that are expanded. The value is saveable and is reset when review.id
    // changes, and it is stored as a list that is turned into a set where rows are built.
    val expanded = rememberSaveable(review.id) { mutableStateOf(listOf<String>()) }
    // These are kept only while composed, not restored after recreation; keying on review.id drops
    // them when the review changes.
    // The rows get the states themselves; the dialogs below read them through the delegates.
    val menuId = androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    // A non-null value opens the shared add/rename dialog in rename mode for that prompt.
    val editId = androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var renameId by editId
    // Parent for the next new item; null means the item is added at the top level.
    val addParent = androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var newParentId by addParent
    // True opens the shared dialog in add mode.
    val adding = androidx.compose.runtime.remember(review.id) { mutableStateOf(false) }
    var showDialog by adding
    // One saveable text buffer serves both the add and the rename dialog.
    val draft = rememberSaveable(review.id) { mutableStateOf("") }
    // A non-null value shows the delete confirmation for that prompt.
    val deleteTarget = androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    var deleteId by deleteTarget
    // Message from the last failed action. Each new guarded action clears it first.
    var actionError by androidx.compose.runtime.remember(review.id) { mutableStateOf<String?>(null) }
    // True while an action is in flight. It disables the buttons here and the checkbox and menu
    // button in every row.
    val busy = androidx.compose.runtime.remember { mutableStateOf(false) }
    var sending by busy
    // The scope belongs to this composition, so actions launched from it are cancelled when
    // ReviewPrompts leaves composition.
    val scope = rememberCoroutineScope()

    // Drives the counter label, the progress bar and the rule for enabling the finish button.
    val (done, total) = review.prompts.reviewProgress()
    // Ids that at least one prompt names as its parent, i.e. groups. Rows use them to leave groups
    // out of checkbox aggregation, and the toggle uses them to expand everything.
    val parentIds = androidx.compose.runtime.remember(review.prompts) {
        review.prompts.mapNotNull { it.parentId }.toSet()
    }
    // Все строки дерева, когда раскрыт каждый родитель.
    val allRows = androidx.compose.runtime.remember(review.prompts) {
        // Passing every parent id as expanded yields the fully expanded tree, whatever the user
        // has collapsed.
        review.prompts.reviewRows(parentIds)
    }
    val visiblePrompts =
        androidx.compose.runtime.remember(review.prompts, expanded.value) {
            // Recomputed only when the prompts or the expanded list change.
            review.prompts.reviewRows(expanded.value.toSet())
        }
    // Also true when there are no parents, because all() on an empty set is true; the toggle is
    // disabled in that case anyway.
    val allExpanded = parentIds.all { it in expanded.value }

    // Одно действие за раз; ошибка показывается над списком и в диалоге.
    fun guardedAction(action: JsonObject, afterSuccess: () -> Unit) {
        if (sending) return
        sending = true
        scope.launch {
            actionError = null
            // success is true only if onAction returns; any thrown exception becomes false and its
            // message, or a fixed fallback when the message is null, is stored in actionError.
            val success = runCatching {
                onAction(action)
                true
            }.getOrElse {
                actionError = it.message ?: "Не удалось отправить действие"
                false
            }
            // afterSuccess runs only on success, so dialogs stay open on failure. sending is reset
            // on both paths.
            if (success) afterSuccess()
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
            // Collapses everything by clearing the list, or expands everything by storing every
            // parent id.
            TextButton(
                onClick = {
                    expanded.value = if (allExpanded) emptyList() else parentIds.toList()
                },
                enabled = parentIds.isNotEmpty(),
            ) {
                Text(if (allExpanded) "Свернуть всё" else "Раскрыть всё")
            }
        }
        // A total of 0 would divide 0 by 0, so the bar shows 0. For 3 done out of 4 it shows 0.75.
        LinearProgressIndicator(
            progress = { if (total == 0) 0f else done.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown above the list, so failures from actions without a dialog, such as finish and
        // delete, stay visible.
        actionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 4.dp))
        }

        // weight(1f) gives the list the space left between the header and the bottom button row.
        LazyColumn(
            Modifier.weight(1f).testTag("review_prompts"),
        ) {
            // Items are keyed by prompt id, so row state follows the prompt when rows move on
            // expand or collapse. LazyColumn keys must be unique.
            itemsIndexed(visiblePrompts, key = { _, row -> row.prompt.id }) { index, _ ->
                ReviewPromptItem(
                    visiblePrompts, index, review, parentIds, expanded, ::guardedAction, busy,
                    menuId, addParent, draft, adding, editId, allRows, deleteTarget,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Starts a top-level add. The draft and the parent are cleared so text or a parent
            // left over from an earlier dialog is not reused.
            TextButton(
                onClick = {
                    draft.value = ""
                    newParentId = null
                    showDialog = true
                },
                enabled = !sending,
                content = addItemTextButton,
            )
            Spacer(Modifier.weight(1f))
            // Enabled only when at least one item is counted and all counted items are done. Its
            // success callback is empty because there is no dialog to close.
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
                content = finishReviewTextButton,
            )
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null inside the
    // lambdas below.
    val pendingDeleteId = deleteId
    if (pendingDeleteId != null) {
        // Falls back to an empty title if the prompt is no longer in the list.
        val title = review.prompts.find { it.id == pendingDeleteId }?.title.orEmpty()
        // Dismissing is ignored while sending. Confirm clears deleteId only after success, so
        // after a failure the dialog stays open for another try.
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
                    content = deleteTextButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        deleteId = null
                    },
                    enabled = !sending,
                    content = cancelDeleteTextButton,
                )
            },
            title = { Text("Удалить «$title»?") },
            text = deleteWarningText,
        )
    }

    // One dialog serves both modes. A non-null renameId takes priority over adding, as the title
    // choice below also shows.
    if (showDialog || renameId != null) {
        AlertDialog(
            onDismissRequest = {
                if (!sending) {
                    showDialog = false
                    renameId = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val promptId = renameId
                        val title = draft.value.trim()
                        guardedAction(
                            if (promptId != null) {
                                // The draft is trimmed before sending: «  Стирка  » is sent as
                                // «Стирка». Save is enabled only when the trimmed text is
                                // non-blank and at most 200 characters.
                                Actions.reviewPromptEdit(promptId, title, review.id)
                            } else {
                                // Creates a top-level item when newParentId is null, otherwise a
                                // sub-item under it.
                                Actions.reviewPrompt(title, review.id, newParentId)
                            },
                        ) {
                            // Подпункт разворачивает родителя, чтобы результат не
                            // оказался скрытым свёрнутым поддеревом.
                            val parentId = newParentId
                            // Adds the parent to expanded only when it is missing, so the list
                            // holds no duplicate ids.
                            if (parentId != null && parentId !in expanded.value) {
                                expanded.value = expanded.value + parentId
                            }
                            // Both flags are cleared, closing the dialog whichever mode it was in.
                            showDialog = false
                            renameId = null
                        }
                    },
                    enabled =
                        !sending &&
                            draft.value.isNotBlank() &&
                            draft.value.trim().length <= 200,
                    content = saveTextButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        renameId = null
                    },
                    enabled = !sending,
                    content = cancelTextButton,
                )
            },
            title = {
                Text(
                    when {
                        // Same priority as the dialog condition: rename first, then a top-level
                        // item or a sub-item depending on newParentId.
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
                        label = nameLabel,
                    )
                    // The error is repeated inside the dialog because the dialog covers the
                    // message above the list.
                    actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

@Composable
fun ReviewListScreen(
    state: LifeState,
    repository: LifeRepository,
) {
    // Сохраняется id, а не модель списка, — он переживает восстановление состояния.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Open state of the list picker; it is not saveable, so the picker starts closed after
    // recreation.
    var selectorOpen by androidx.compose.runtime.remember { mutableStateOf(false) }
    var creating by androidx.compose.runtime.remember { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    var createError by androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    var creationSending by androidx.compose.runtime.remember { mutableStateOf(false) }
    // Falls back to the first review when nothing is selected or the saved id is gone; null only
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
                // Picking an entry stores its id and closes the menu.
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
            // Opens the create dialog with an empty name.
            IconButton(
                onClick =
                    {
                        draft = ""
                        creating = true
                    },
                content = createListIcon,
            )
        }
        // The empty state is shown when there are no reviews at all.
        if (selected == null) {
            Text("Создайте первый список", modifier = Modifier.padding(16.dp))
        } else {
            // Состояние ReviewPrompts привязано к выбранному списку.
            key(selected.id) {
                // Remembered per repository, so ReviewPrompts receives the same lambda across
                // recompositions.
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
                            // Clears the previous failure message before the new attempt.
                            createError = null
                            runCatching {
                                // After enqueueing, reads lastClientId from the repository and
                                // takes it as the new list's id.
                                repository.enqueue(Actions.reviewCreate(draft))
                                val createdId = repository.lastClientId
                                // Suspends until the state flow emits a snapshot that contains
                                // that id. single throws unless exactly one review has it, and
                                // runCatching turns that into createError.
                                val created =
                                    repository.state.first { current ->
                                        current.reviews.any { it.id == createdId }
                                    }.reviews.single { it.id == createdId }
                                // Selects the new list and closes the dialog only after the list
                                // appears in state.
                                selectedId = created.id
                                creating = false
                                draft = ""
                            }.onFailure {
                                // A null exception message falls back to a fixed text.
                                createError = it.message ?: "Список не создан — имя или лимит"
                            }
                            // Reset on both success and failure, so the dialog becomes usable
                            // again.
                            creationSending = false
                        }
                    },
                    enabled =
                        !creationSending &&
                            draft.isNotBlank() &&
                            draft.trim().length <= 200,
                    content = createTextButton,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { creating = false },
                    enabled = !creationSending,
                    content = cancelCreateTextButton,
                )
            },
            title = newListText,
            text = {
                Column {
                    // Shares the saveable draft, so the typed name survives recreation.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        label = listNameLabel,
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

// ── Prompt nesting ────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.ReviewPromptItem(
    items: List<ReviewPromptRow>,
    index: Int,
    review: Review,
    groupIds: Set<String>,
    expanded: MutableState<List<String>>,
    submit: (JsonObject, () -> Unit) -> Unit,
    busy: MutableState<Boolean>,
    menuFor: MutableState<String?>,
    addParent: MutableState<String?>,
    draft: MutableState<String>,
    adding: MutableState<Boolean>,
    editId: MutableState<String?>,
    allRows: List<ReviewPromptRow>,
    deleteId: MutableState<String?>,
) {
    // The row is read by index from the visible list passed in from ReviewPrompts.
    val row = items[index]
    val prompt = row.prompt
    // The subtree ids are computed again on every recomposition of the row.
    val subtree = review.prompts.reviewSubtreeIds(prompt.id)
    // Leaves are the subtree prompts that are not parents. Groups are left out, so only leaf done
    // flags decide the checkbox.
    val leaves = review.prompts.filter { it.id in subtree && it.id !in groupIds }
    // With three leaves, all done gives On, none done gives Off, and two done gives Indeterminate.
    // An empty leaf list matches the first branch and gives On.
    val state = when {
        leaves.all { it.done } -> ToggleableState.On
        leaves.none { it.done } -> ToggleableState.Off
        else -> ToggleableState.Indeterminate
    }
    // Indentation is capped at three levels: depth 5 gives 3 * 12 = 36 dp, the same as depth 3.
    val depthPadding = min(row.depth, 3) * 12
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = depthPadding.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows with children get a 40 dp expand button; other rows get a 16 dp spacer instead.
        if (row.hasChildren) {
            IconButton(
                onClick = ToggleStepExpanded(prompt, expanded),
                modifier = Modifier.size(40.dp),
            ) {
                ExpandToggleIcon(prompt, expanded)
            }
        } else {
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(16.dp))
        }
        // Checkbox shows the aggregated state of the prompt's subtree.
        TriStateCheckbox(
            state = state,
            onClick = SubmitReviewDone(submit, prompt, state, review),
            modifier = Modifier
                .testTag("review_check_${prompt.id}")
                .semantics(
                    mergeDescendants = false,
                    properties = DoneDescription(prompt),
                ),
            enabled = !busy.value,
        )
        // weight(1f) lets the title take the width between the checkbox and the menu button.
        Text(prompt.title, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
        // The Box anchors the dropdown to the menu button.
        androidx.compose.foundation.layout.Box {
            // Disabled while an action is in flight, so no new menu opens during a request.
            IconButton(onClick = OpenMenu(prompt, menuFor), enabled = !busy.value) {
                MoreActionsIcon(prompt)
            }
            // Open only when menuFor holds this row's prompt id.
            androidx.compose.material3.DropdownMenu(
                expanded = menuFor.value == prompt.id,
                onDismissRequest = ClearMenu(menuFor),
            ) {
                // Receives the same state holders that the dialogs in ReviewPrompts read, along
                // with submit, the full row list and this prompt's subtree ids.
                ReviewPromptDropdownContent(row, menuFor, addParent, prompt, draft, adding, editId, review, submit, allRows, expanded, deleteId, subtree)
            }
        }
    }
}
