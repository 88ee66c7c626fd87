/*
 * Turns the event editor's form state into a saved event: it checks the fields, parses the dates
 * and times, builds a draft from the initial draft and hands it to eventCreate and then onSave.
 * Each check that fails throws an exception whose message is written to the error state, so the
 * form can show it and stay open. Birthday mode takes priority over the other choices: it needs
 * only a name and a start date, forces an all-day, single-day event and sets a yearly repeat. The
 * saving flag is cleared on every exit.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Birthday
import com.ellator.mobile.model.EventDraft
import com.ellator.mobile.model.EventRepeat
import com.ellator.mobile.model.RepeatFrequency
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException

/**
 * Reads the form states but writes only error, and saving in finally; closing happens through
 * onClose.
 */
internal suspend fun saveCalendarEvent(
    allowRepeatEditing: Boolean,
    repeat: EventRepeat,
    initial: EventDraft,
    onSave: suspend (EventDraft) -> Unit,
    onClose: () -> Unit,
    birthdayMode: MutableState<Boolean>,
    birthdayName: MutableState<String>,
    repeatFrequency: MutableState<String>,
    intervalText: MutableState<String>,
    repeatEnd: MutableState<String>,
    until: MutableState<String>,
    count: MutableState<String>,
    weekdays: MutableState<List<Int>>,
    startDate: MutableState<String>,
    title: MutableState<String>,
    endDate: MutableState<String>,
    allDay: MutableState<Boolean>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    location: MutableState<String>,
    notes: MutableState<String>,
    selectedTags: MutableState<List<String>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        if (birthdayMode.value) {
            // Blank names fail, because the trimmed length must be at least 1.
            require(birthdayName.value.trim().length in 1..180) {
                "Введите имя (до 180 символов)"
            }
        } else if (allowRepeatEditing && repeatFrequency.value != "none") {
            val interval = intervalText.value.toIntOrNull()
            // Both "abc" (null) and "0" fail here; "7" passes.
            require(interval != null && interval in 1..366) { "Интервал: от 1 до 366" }
            if (repeatEnd.value == "until") {
                require(until.value.isNotBlank()) { "Введите дату окончания повторов" }
            }
            if (repeatEnd.value == "until") {
                // The parsed value is discarded, so this only rejects a malformed date with a
                // labelled message.
                parseEditorDate(until.value.trim(), "Дата окончания повторов")
            }
            if (repeatEnd.value == "count") {
                // Only checks that the count parses as an Int.
                require(count.value.toIntOrNull() != null) { "Введите число повторов" }
            }
            if (repeatFrequency.value == "weekly") {
                require(weekdays.value.isNotEmpty()) { "Выберите день недели" }
            }
        }
        val start = parseEditorDate(
            startDate.value,
            if (birthdayMode.value) "Дата" else "Дата начала",
        )
        val name = if (birthdayMode.value) {
            "День рождения ${birthdayName.value.trim()}"
        } else {
            title.value
        }
        // A birthday is a single-day event, so its end equals its start.
        val end = if (birthdayMode.value) {
            start
        } else {
            parseEditorDate(endDate.value, "Дата окончания")
        }
        val startT = if (birthdayMode.value || allDay.value) {
            LocalTime.MIDNIGHT
        } else {
            parseEditorTime(startTime.value, "Время начала")
        }
        val endT = if (birthdayMode.value || allDay.value) {
            LocalTime.MIDNIGHT
        } else {
            parseEditorTime(endTime.value, "Время окончания")
        }
        val allDayEffective = birthdayMode.value || allDay.value
        val loc = location.value
        val description = notes.value
        val tags = selectedTags.value
        // The repeat passed in is what gets saved, not a repeat rebuilt from the fields checked
        // above; EventRepeat() is used when repeat editing is off or set to "none".
        val nextRepeat = if (birthdayMode.value) {
            EventRepeat(RepeatFrequency.yearly, 1)
        } else if (allowRepeatEditing && repeatFrequency.value != "none") {
            repeat
        } else {
            EventRepeat()
        }
        val bd = if (birthdayMode.value) {
            Birthday(birthdayName.value.trim())
        } else {
            null
        }
        // The arguments are positional, so their order must follow copy's parameter order.
        val draft = initial.copy(
            start,
            startT,
            end,
            endT,
            name,
            description,
            loc,
            allDayEffective,
            nextRepeat,
            tags,
            bd,
        )
        Actions.eventCreate(draft)
        // eventCreate only checks the draft; onSave is the one save. onClose runs only after both
        // succeed. On failure the editor stays open with the error shown.
        onSave(draft)
        onClose()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a form error.
        throw e
    } catch (e: Exception) {
        // The labelled messages from the parse helpers and the require checks reach the form here.
        error.value = e.message ?: "Не удалось сохранить"
    } finally {
        // Runs after success, failure and cancellation alike.
        saving.value = false
    }
}

/**
 * Reads an editor date as ISO (2025-03-14); the message starts with label, so the form can show
 * it as is.
 */
internal fun parseEditorDate(text: String, label: String): LocalDate =
    runCatching { LocalDate.parse(text.trim()) }
        .getOrElse { throw IllegalArgumentException("$label: введите дату в виде ГГГГ-ММ-ДД") }

/** Reads an editor time as HH:mm, with the same kind of message as parseEditorDate. */
internal fun parseEditorTime(text: String, label: String): LocalTime =
    runCatching { LocalTime.parse(text.trim()) }
        .getOrElse { throw IllegalArgumentException("$label: введите время в виде ЧЧ:ММ") }
