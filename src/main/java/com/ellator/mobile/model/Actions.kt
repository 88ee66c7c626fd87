package com.ellator.mobile.model

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * Builds the actions that the repository queues; each has the shape StateProjection.apply reads
 * for its type.
 */
object Actions {
    fun capture(title: String) = action("capture", "title" to JsonPrimitive(title))

    fun create(title: String, boardId: String, columnId: String) =
        action("create", "title" to JsonPrimitive(title), "boardId" to JsonPrimitive(boardId), "columnId" to JsonPrimitive(columnId))

    fun move(id: String, boardId: String, columnId: String) =
        action("move", "id" to JsonPrimitive(id), "boardId" to JsonPrimitive(boardId), "columnId" to JsonPrimitive(columnId))

    fun inbox(id: String) = action("inbox", "id" to JsonPrimitive(id))

    fun schedule(id: String, start: Instant, end: Instant) =
        action("schedule", "id" to JsonPrimitive(id), "start" to JsonPrimitive(start.toString()), "end" to JsonPrimitive(end.toString()))

    fun update(id: String, title: String, notes: String) =
        action("update", "id" to JsonPrimitive(id), "title" to JsonPrimitive(title), "notes" to JsonPrimitive(notes))

    fun complete(id: String, done: Boolean = true) = action("complete", "id" to JsonPrimitive(id), "done" to JsonPrimitive(done))

    fun boardCreate(title: String) = action("board.create", "title" to JsonPrimitive(title))

    fun boardRename(id: String, title: String) = action("board.rename", "id" to JsonPrimitive(id), "title" to JsonPrimitive(title))

    fun columnAdd(boardId: String, title: String) = action("column.add", "boardId" to JsonPrimitive(boardId), "title" to JsonPrimitive(title))

    fun columnRename(boardId: String, columnId: String, title: String) =
        action("column.rename", "boardId" to JsonPrimitive(boardId), "id" to JsonPrimitive(columnId), "title" to JsonPrimitive(title))

    /** beforeId null puts the column last; the key is always sent. */
    fun columnMove(boardId: String, columnId: String, beforeId: String?) =
        action("column.move", "boardId" to JsonPrimitive(boardId), "id" to JsonPrimitive(columnId), "beforeId" to JsonPrimitive(beforeId))

    /** color null resets the column to the default; the key is always sent. */
    fun columnColor(boardId: String, columnId: String, color: String?) =
        action("column.color", "boardId" to JsonPrimitive(boardId), "id" to JsonPrimitive(columnId), "color" to JsonPrimitive(color))

    /** Throws on a draft that cannot be saved, so editors can use it to check a form. */
    fun eventCreate(draft: EventDraft): JsonObject = JsonObject(mapOf("type" to JsonPrimitive("event.create")) + checkedEventJson(draft))

    /** Sends only the fields that differ from original. */
    fun eventUpdate(seriesId: String, draft: EventDraft, original: EventDraft): JsonObject {
        val before = eventJson(original)
        return JsonObject(mapOf("type" to JsonPrimitive("event.update"), "id" to JsonPrimitive(seriesId)) + checkedEventJson(draft).filter { (key, value) -> before[key] != value })
    }

    /** The patch holds the occurrence fields that differ from original. */
    fun eventOverride(seriesId: String, occurrenceDate: String, draft: EventDraft, original: EventDraft): JsonObject {
        val before = eventJson(original)
        val patch = checkedEventJson(draft).filter { (key, value) -> key != "repeat" && key != "birthday" && before[key] != value }
        return action("event.override", "id" to JsonPrimitive(seriesId), "occurrenceDate" to JsonPrimitive(occurrenceDate), "patch" to JsonObject(patch))
    }

    fun eventTasksSet(target: ReminderTarget, rules: List<EventTaskRule>?) =
        action("event.tasks.set", "target" to Json.encodeToJsonElement(target), "rules" to (rules?.let { Json.encodeToJsonElement(it) } ?: JsonNull))

    fun reminderSet(target: ReminderTarget, minutes: List<Int>?) =
        action("reminders.set", "target" to Json.encodeToJsonElement(target), "minutes" to numbers(minutes))

    /** scopeId null is the global default. */
    fun reminderDefaults(scopeId: String?, minutes: List<Int>?) =
        action("reminders.defaults", "scopeId" to JsonPrimitive(scopeId), "minutes" to numbers(minutes))

    fun reviewCreate(title: String) = action("review.create", "title" to JsonPrimitive(title))

    /** Adds a prompt under parentId (null for the top level). */
    fun reviewPrompt(title: String, reviewId: String, parentId: String?) =
        action("review.prompt", "id" to JsonPrimitive(reviewId), "title" to JsonPrimitive(title), "parentId" to JsonPrimitive(parentId))

    /** Renames a prompt and keeps its parent. */
    fun reviewPromptEdit(promptId: String, title: String, reviewId: String) =
        action("review.prompt", "id" to JsonPrimitive(reviewId), "promptId" to JsonPrimitive(promptId), "title" to JsonPrimitive(title))

    fun reviewPromptDone(promptId: String, reviewId: String) = reviewPromptDone(promptId, true, reviewId)

    fun reviewPromptDone(promptId: String, done: Boolean, reviewId: String) =
        action("review.prompt", "id" to JsonPrimitive(reviewId), "promptId" to JsonPrimitive(promptId), "done" to JsonPrimitive(done))

    fun reviewPromptDelete(promptId: String, reviewId: String) =
        action("review.prompt.delete", "id" to JsonPrimitive(reviewId), "promptId" to JsonPrimitive(promptId))

    /** beforeId null puts the prompt last among its new siblings. */
    fun reviewPromptMove(promptId: String, parentId: String?, beforeId: String?, reviewId: String) =
        action("review.prompt.move", "id" to JsonPrimitive(reviewId), "promptId" to JsonPrimitive(promptId), "parentId" to JsonPrimitive(parentId), "beforeId" to JsonPrimitive(beforeId))

    private fun action(type: String, vararg fields: Pair<String, JsonElement>) = buildJsonObject {
        put("type", type)
        fields.forEach { (key, value) -> put(key, value) }
    }

    private fun numbers(minutes: List<Int>?): JsonElement = minutes?.let { list -> JsonArray(list.map { JsonPrimitive(it) }) } ?: JsonNull

    // An all-day draft covers whole days from startDate to endDate inclusive.
    private fun durationMinutes(draft: EventDraft): Long =
        if (draft.allDay) (ChronoUnit.DAYS.between(draft.startDate, draft.endDate) + 1) * 1440
        else ChronoUnit.MINUTES.between(draft.startDate.atTime(draft.startTime), draft.endDate.atTime(draft.endTime))

    // A draft without a title or with its end before its start cannot be saved.
    private fun checkedEventJson(draft: EventDraft): Map<String, JsonElement> {
        require(draft.title.isNotBlank()) { "Введите название" }
        require(durationMinutes(draft) > 0) { "Окончание раньше начала" }
        return eventJson(draft)
    }

    // The event fields that eventFields reads back.
    private fun eventJson(draft: EventDraft): Map<String, JsonElement> = mapOf(
        "title" to JsonPrimitive(draft.title),
        "notes" to JsonPrimitive(draft.notes),
        "location" to JsonPrimitive(draft.location),
        "startDate" to JsonPrimitive(draft.startDate.toString()),
        "startTime" to JsonPrimitive(draft.startTime.toString()),
        "durationMinutes" to JsonPrimitive(durationMinutes(draft)),
        "allDay" to JsonPrimitive(draft.allDay),
        "repeat" to Json.encodeToJsonElement(draft.repeat),
        "tags" to JsonArray(draft.tags.map { JsonPrimitive(it) }),
        "birthday" to (draft.birthday?.let { Json.encodeToJsonElement(it) } ?: JsonNull),
    )
}
