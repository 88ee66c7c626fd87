/*
 * Lets the user edit up to eight task rules for a reminder target, each with a title, a lead time
 * in minutes, hours or days, and an optional note. Stored rules are turned into drafts, and a
 * Saver keeps the drafts across recreation. Every edit replaces the whole draft list. On save the
 * drafts are converted back to minute totals and checked, and only then passed to the suspending
 * onSave; the screen closes after a successful save and shows the error message otherwise.
 */
package com.ellator.mobile.ui

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.EventTaskRule
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.ReminderPreferences
import com.ellator.mobile.model.ReminderTarget
import java.util.UUID
import kotlinx.coroutines.launch

// Each draft is saved as its Base64-encoded fields joined by '|'.
private val taskRuleDraftsSaver = Saver<List<TaskRuleDraft>, ArrayList<String>>(
    save = { rules ->
        ArrayList(
            rules.map { rule ->
                listOf(rule.id, rule.title, rule.amountText, rule.unit, rule.notes)
                    .joinToString("|") { encode(it) }
            },
        )
    },
    restore = { encoded ->
        encoded.map { item ->
            val parts = item.split('|').map { encodedPart -> decode(encodedPart) }
            // Splitting on '|' is unambiguous because Base64 output never contains that character.
            // Missing parts fall back to defaults, so a shorter entry still restores. The unit
            // defaults to the minute label, which matches the factor of 1 used for unknown units
            // on save.
            TaskRuleDraft(
                parts.getOrElse(0) { "" },
                parts.getOrElse(1) { "" },
                parts.getOrElse(2) { "" },
                parts.getOrElse(3) { "минут" },
                parts.getOrElse(4) { "" },
            )
        }
    },
)

/**
 * NO_WRAP keeps line breaks out of the encoded text, so each field stays one token between
 * separators.
 */
private fun encode(value: String): String =
    Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

// Malformed input decodes to an empty string.
private fun decode(value: String): String =
    runCatching { String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8) }.getOrDefault("")

@Composable
fun EventTaskRulesDialog(
    state: LifeState,
    target: ReminderTarget,
    onSave: suspend (List<EventTaskRule>) -> Unit,
    onClose: () -> Unit,
) {
    // If the map has an entry under the target's key, that entry is used even when its list is
    // empty. Only a missing key falls back to the "series:" entry for the target id, and an absent
    // or null list becomes empty.
    val key = ReminderPreferences.key(target)
    val source = if (key in state.eventTaskRules) state.eventTaskRules[key].orEmpty()
    else state.eventTaskRules["series:${target.id}"].orEmpty()
    // The initializer runs only when no saved value exists, so later changes to state do not reset
    // drafts the user is editing.
    val drafts = rememberSaveable(stateSaver = taskRuleDraftsSaver) { mutableStateOf(source.map { rule ->
        val unit = when {
            // Picks the largest unit that divides the minute count exactly. For example, 2880
            // gives days with amount "2", 90 gives minutes with "90", and 0 gives days with "0".
            rule.minutesBefore % (24 * 60) == 0 -> "дней"
            rule.minutesBefore % 60 == 0 -> "часов"
            else -> "минут"
        }
        val factor = when (unit) {
            "дней" -> 24 * 60
            "часов" -> 60
            else -> 1
        }
        TaskRuleDraft(rule.id, rule.title, (rule.minutesBefore / factor).toString(), unit, rule.notes)
    }) }
    // Plain remember, not rememberSaveable, so after recreation the error text is cleared and
    // saving is false again.
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Held in saveable state so the id for the next added draft survives recreation. It is
    // replaced after each add, so two added drafts never share an id.
    val newDraftId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Задачи перед событием", style = MaterialTheme.typography.titleMedium)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each field's callback captures this row's index and rebuilds the list with only that
            // entry changed. Assigning a new list is what makes the state change and triggers
            // recomposition.
            drafts.value.forEachIndexed { index, draft ->
                val unitOpen = remember(draft.id) { mutableStateOf(false) }
                // Keyed by draft id: when a deletion shifts another draft into this position, the
                // note flag is recomputed from that draft's own notes instead of being carried
                // over from the removed row.
                val showNote = remember(draft.id) { mutableStateOf(draft.notes.isNotBlank()) }
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        OutlinedTextField(
                            draft.title,
                            { value ->
                                drafts.value = drafts.value.mapIndexed { i, it ->
                                    if (i == index) it.copy(title = value) else it
                                }
                                error.value = null
                            },
                            Modifier.weight(1f).testTag("event_task_title_${draft.id.ifBlank { index.toString() }}"),
                            label = { Text("Название") },
                            singleLine = true,
                        )
                        IconButton(
                            onClick = {
                                drafts.value = drafts.value.filterIndexed { i, _ -> i != index }
                                error.value = null
                            },
                            modifier = Modifier.height(48.dp).width(48.dp).semantics(mergeDescendants = false) {
                                // The icon's own description is null, so the button carries the
                                // spoken label.
                                contentDescription = "Удалить"
                            }.testTag("event_task_delete_$index"),
                        ) { Icon(Icons.Filled.Delete, contentDescription = null) }
                    }
                    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                        OutlinedTextField(
                            draft.amountText,
                            { value ->
                                drafts.value = drafts.value.mapIndexed { i, it ->
                                    if (i == index) it.copy(amountText = value) else it
                                }
                                error.value = null
                            },
                            Modifier.width(112.dp).testTag("event_task_lead_$index"),
                            label = { Text("Срок") },
                            singleLine = true,
                        )
                        Spacer(Modifier.width(6.dp))
                        // The row's unitOpen flag controls the menu. Picking a unit stores it in
                        // the draft and closes the menu in the same callback.
                        BoxWithMenu(
                            draft.unit,
                            unitOpen.value,
                            { unitOpen.value = true },
                            { unitOpen.value = false },
                            { unit ->
                                drafts.value = drafts.value.mapIndexed { i, it ->
                                    if (i == index) it.copy(unit = unit) else it
                                }
                                unitOpen.value = false
                            },
                        )
                    }
                    OutlinedButton({ showNote.value = !showNote.value }, Modifier.fillMaxWidth().height(40.dp)) {
                        Text(if (showNote.value) "Скрыть заметку" else "Заметка")
                    }
                    if (showNote.value) OutlinedTextField(
                        draft.notes,
                        { value ->
                            drafts.value = drafts.value.mapIndexed { i, it ->
                                if (i == index) it.copy(notes = value) else it
                            }
                            error.value = null
                        },
                        Modifier.fillMaxWidth().testTag("event_task_notes_$index"),
                        label = { Text("Заметка") },
                        supportingText = { Text("До 8000 символов") },
                    )
                }
            }
            // The add button disappears once eight drafts exist, which caps the list at eight
            // rules.
            if (drafts.value.size < 8) {
                // A new draft starts as one day before the event with an empty title. It then
                // fails the title check on save until a title is typed in.
                OutlinedButton(
                    onClick = {
                        drafts.value = drafts.value + TaskRuleDraft(
                            newDraftId.value,
                            "",
                            "1",
                            "дней",
                            "",
                        )
                        newDraftId.value = UUID.randomUUID().toString()
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("event_tasks_add"),
                ) { Text("Добавить задачу") }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClose, modifier = Modifier.height(48.dp), enabled = !saving.value) { Text("Отмена") }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    saving.value = true
                    error.value = null
                    try {
                        // Validation runs synchronously, and the first failing draft throws, so
                        // only one message is shown. The amount is parsed before the title is
                        // checked, so "abc" reports the lead-time message even when the title is
                        // blank.
                        val rules = drafts.value.map { item ->
                            val amount = item.amountText.toIntOrNull() ?: throw IllegalArgumentException("Введите срок задачи")
                            val factor = when (item.unit) { "дней" -> 24 * 60; "часов" -> 60; else -> 1 }
                            // The product is taken as a Long, so a huge day count cannot overflow
                            // before the range check.
                            val total = amount.toLong() * factor
                            require(item.title.trim().isNotEmpty()) { "Введите название задачи" }
                            require(item.title.trim().length <= 200) { "Название: до 200 символов" }
                            require(item.notes.length <= 8000) { "Заметка: до 8000 символов" }
                            // The upper bound is 365 days, 525600 minutes. For example, 365 days
                            // passes, while 400 days gives 576000 and is rejected. A negative
                            // amount such as "-1" parses but fails here.
                            require(total in 0..(364 * 24 * 60 + 24 * 60).toLong()) { "Срок: от 0 до 525600 минут" }
                            // The title is stored trimmed and the notes are stored unchanged. The
                            // range check above guarantees that total fits in an Int.
                            EventTaskRule(item.id, item.title.trim(), item.notes, total.toInt())
                        }
                        // saving stays true while onSave runs, which keeps both buttons disabled.
                        // On failure the dialog stays open with the message, and saving is reset
                        // in either case.
                        scope.launch {
                            runCatching { onSave(rules) }
                                .onSuccess { onClose() }
                                .onFailure { error.value = it.message ?: "Не удалось сохранить" }
                            saving.value = false
                        }
                    } catch (e: Exception) {
                        // Catches the parse and require failures from the mapping above. No
                        // coroutine is started, so saving is reset here directly.
                        error.value = e.message ?: "Не удалось сохранить"
                        saving.value = false
                    }
                },
                enabled = !saving.value,
                modifier = Modifier.height(48.dp).testTag("event_tasks_save"),
            ) { Text("Сохранить") }
        }
    }
}

/**
 * The Box anchors the dropdown to the button. The caller owns the expanded flag and must close the
 * menu itself after onSelect, as the unit handler does.
 */
@Composable
private fun BoxWithMenu(
    label: String,
    expanded: Boolean,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    Box {
        OutlinedButton(onClick = onExpand, Modifier.height(48.dp)) { Text(label) }
        DropdownMenu(expanded, onDismiss) {
            // These three labels must match the strings compared in the factor conversions,
            // because any other unit is treated as minutes.
            listOf("минут", "часов", "дней").forEach { unit ->
                DropdownMenuItem(
                    text = { Text(unit) },
                    onClick = { onSelect(unit) },
                )
            }
        }
    }
}

private fun <T> List<T>.updated(index: Int, transform: (T) -> T): List<T> =
    mapIndexed { itemIndex, item -> if (itemIndex == index) transform(item) else item }
