/*
 * Compose screens for editing reminder minute lists: one for a single target's override and one
 * for the global and per-area defaults. Both read the current values from
 * LifeState.reminderSettings and parse comma-separated input with parseReminderMinutes, whose
 * IllegalArgumentException messages become the dialog's error text. The suspend onSave runs in a
 * coroutine from rememberCoroutineScope, and a saving flag disables the frame's buttons until it
 * finishes. A null list means "use the inherited or default minutes", and an empty list means
 * reminders are off.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.ReminderPreferences
import com.ellator.mobile.model.ReminderTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Reminder dialog for a single target: default, off or custom minutes. */
@Composable
fun ReminderRuleDialog(
    state: LifeState,
    target: ReminderTarget,
    onSave: suspend (List<Int>?) -> Unit,
    onClose: () -> Unit
) {
    // A null result means the target has no override, while an empty list is an explicit override
    // that turns reminders off.
    val existing = state.reminderSettings.overrides[ReminderPreferences.key(target)]
    // The initial mode follows the override's shape: null gives "default", empty gives "off", and
    // anything else, e.g. [60, 0], gives "custom".
    var mode by rememberSaveable { mutableStateOf(if (existing == null) "default" else if (existing.isEmpty()) "off" else "custom") }
    // Pre-fills the field from the override, e.g. [60, 0] becomes "60,0"; with no override or an
    // empty one it starts as "".
    var minutesText by rememberSaveable { mutableStateOf((existing ?: emptyList()).joinToString(",")) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Uses remember rather than rememberSaveable, so a recreated dialog always starts with saving
    // false.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Parsing runs synchronously before any coroutine starts, so invalid input only sets error and
    // never sets saving.
    fun save() {
        try {
            val minutes = when (mode) {
                "default" -> null
                "off" -> emptyList()
                else -> parseReminderMinutes(minutesText)
            }
            // Set before launch so both frame buttons are disabled at once, which blocks a second
            // tap from starting a parallel save.
            saving = true
            scope.launch {
                try {
                    onSave(minutes)
                    // The dialog closes only after onSave returns normally; on failure it stays
                    // open with the message shown.
                    onClose()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being shown as
                    // a save error.
                    throw error
                } catch (exception: Exception) {
                    error = exception.message ?: "Не удалось сохранить"
                } finally {
                    // Runs on success, failure and cancellation alike, so the buttons are
                    // re-enabled in every case.
                    saving = false
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Catches the require failures from parseReminderMinutes, whose messages are already
            // user-facing.
            error = exception.message ?: "Не удалось сохранить"
        }
    }
    // Passes the local save function as the frame's primary action and leaves the default button
    // text.
    ReminderDialogFrame("Напоминания", error, saving, onClose, ::save) {
        Text("Для этого события", style = MaterialTheme.typography.labelMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip switches the mode and clears any stale error from the previous mode.
            FilterChip(
                selected = mode == "default",
                onClick = {
                    mode = "default"
                    error = null
                },
                label = { Text("Как в настройках") },
                modifier = Modifier.testTag("reminder_mode_default")
            )
            FilterChip(
                selected = mode == "off",
                onClick = {
                    mode = "off"
                    error = null
                },
                label = { Text("Выкл") },
                modifier = Modifier.testTag("reminder_mode_off")
            )
            FilterChip(
                selected = mode == "custom",
                onClick = {
                    mode = "custom"
                    error = null
                },
                label = { Text("Свои") },
                modifier = Modifier.testTag("reminder_mode_custom")
            )
        }
        // minutesText survives switching to another mode, so coming back to "custom" restores what
        // was typed.
        if (mode == "custom") {
            OutlinedTextField(
                minutesText,
                {
                    minutesText = it
                    error = null
                },
                label = { Text("Минуты до события") },
                supportingText = { Text("Например 1440 = за сутки, 60 = за час, 0 = при начале") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("reminder_minutes"),
                singleLine = true
            )
        }
    }
}

/** Global, per-area and explicit inheritance editor for default reminder minutes. */
@Composable
fun ReminderDefaultsDialog(
    state: LifeState,
    onSave: suspend (String?, List<Int>?) -> Unit,
    onClose: () -> Unit
) {
    val settings = state.reminderSettings
    // Null means no row is selected; otherwise it holds GLOBAL_SCOPE or a tag id.
    var scope by rememberSaveable { mutableStateOf<String?>(null) }
    var minutesText by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val launchScope = rememberCoroutineScope()
    fun save() {
        // With nothing selected the primary button reads "Готово" and simply closes the dialog.
        if (scope == null) {
            onClose()
            return
        }
        try {
            // A blank field is saved as an empty list, which turns reminders off for the scope;
            // null is sent only by the inherit button.
            val minutes = if (minutesText.isBlank()) emptyList() else parseReminderMinutes(minutesText)
            // The global sentinel is translated to a null key for onSave, and a tag id is passed
            // through unchanged.
            val selected = if (scope == GLOBAL_SCOPE) null else scope
            saving = true
            launchScope.launch {
                try {
                    onSave(selected, minutes)
                    // After a successful save the selection is cleared, which hides the editor and
                    // restores "Готово", but the dialog stays open.
                    scope = null
                    error = null
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    error = exception.message ?: "Не удалось сохранить"
                } finally {
                    saving = false
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            error = exception.message ?: "Не удалось сохранить"
        }
    }
    ReminderDialogFrame(
        "Напоминания по умолчанию",
        error,
        saving,
        onClose,
        ::save,
        if (scope == null) "Готово" else "Сохранить",
        "reminder_defaults"
    ) {
        Text("Общие настройки", style = MaterialTheme.typography.labelMedium)
        ReminderScopeRow(
            "Все события",
            settings.defaultMinutes,
            scope == GLOBAL_SCOPE,
            Modifier.testTag("reminder_scope_global")
        ) {
            scope = GLOBAL_SCOPE
            // Selecting the global row loads its current minutes, e.g. [1440, 60] becomes
            // "1440,60".
            minutesText = settings.defaultMinutes.joinToString(",")
            error = null
        }
        Text("По сферам", style = MaterialTheme.typography.labelMedium)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each tag gets one row, titled by its id when its title is blank.
            state.tags.forEach { tag ->
                ReminderScopeRow(
                    tag.title.ifBlank { tag.id },
                    settings.byTag[tag.id],
                    scope == tag.id,
                    Modifier.testTag("reminder_scope_${tag.id}")
                ) {
                    scope = tag.id
                    // An area that has no list of its own starts with an empty field, and saving
                    // it unchanged would store an empty list, meaning off; inheritance is kept
                    // only through the "Как у всех" button.
                    minutesText = settings.byTag[tag.id].orEmpty().joinToString(",")
                    error = null
                }
            }
        }
        if (scope != null) {
            OutlinedTextField(
                minutesText,
                {
                    minutesText = it
                    error = null
                },
                label = { Text("Минуты до события") },
                supportingText = { Text("Пример: 1440, 60, 0; пусто = выключить") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("reminder_default_minutes"),
                singleLine = true
            )
            // Only areas can inherit, so the inherit button is hidden for the global scope.
            if (scope != GLOBAL_SCOPE) {
                OutlinedButton(
                    {
                        // The tag id is captured before launch because scope is set to null once
                        // the save succeeds.
                        val selected = scope!!
                        saving = true
                        launchScope.launch {
                            try {
                                // A null list makes the area inherit the global defaults.
                                onSave(selected, null)
                                scope = null
                                error = null
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                error = exception.message ?: "Не удалось сохранить"
                            } finally {
                                saving = false
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("reminder_default_inherit"),
                    enabled = !saving
                ) { Text("Как у всех") }
            }
        }
    }
}

/**
 * Row button that shows a scope's title and current minutes, or "Наследует общий" when the list is
 * null.
 */
@Composable
private fun ReminderScopeRow(
    title: String,
    minutes: List<Int>?,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(title)
            Text(
                minutes?.joinToString(", ") ?: "Наследует общий",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Shared layout: a title, scrollable content, an optional error line, and cancel and save buttons
 * that are both disabled while saving is true.
 */
@Composable
private fun ReminderDialogFrame(
    title: String,
    error: String?,
    saving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
    saveText: String = "Сохранить",
    tag: String? = null,
    content: @Composable () -> Unit
) {
    Column(
        (if (tag == null) Modifier else Modifier.testTag(tag))
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // weight(1f) gives the content all the height left over, so the error line and buttons
        // stay at the bottom while the content scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            content()
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClose,
                Modifier.height(48.dp),
                enabled = !saving
            ) { Text("Отмена") }
            Button(
                onSave,
                Modifier
                    .height(48.dp)
                    .testTag("reminder_save"),
                enabled = !saving
            ) { Text(saveText) }
        }
    }
}

/**
 * Sentinel scope value for the global defaults; it is converted to null before reaching onSave.
 */
private const val GLOBAL_SCOPE = "__global__"

/**
 * Validates comma-separated minutes and returns them deduplicated and sorted in descending order.
 * For example, " 60, 1440,60 " trims to ["60","1440","60"], passes every check, and returns [1440,
 * 60].
 */
private fun parseReminderMinutes(raw: String): List<Int> {
    val parts = raw.split(',').map(String::trim)
    // An empty or blank input splits into a single empty part, so it fails here, and so does a
    // stray comma such as "60,,0".
    require(parts.isNotEmpty() && parts.none(String::isEmpty)) { "Введите минуты через запятую без пустых значений" }
    val values = parts.map {
        // Non-integer parts such as "1h" fail here, and negative numbers parse but are rejected by
        // the range check.
        it.toIntOrNull() ?: throw IllegalArgumentException("Введите минуты через запятую")
    }
    require(values.isNotEmpty()) { "Добавьте хотя бы одно значение" }
    // The count is checked before duplicates are removed, so nine entries are rejected even when
    // some of them repeat.
    require(values.size <= 8) { "Не больше 8 напоминаний" }
    // The bound is inclusive at both ends, so 0 (at start) and 525600 are both accepted.
    require(values.all { it in 0..525600 }) { "Минуты: от 0 до 525600" }
    return values.distinct().sortedDescending()
}
