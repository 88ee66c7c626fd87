package com.ellator.mobile.model

import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Review due dates and birthdays follow Moscow time. */
val MOSCOW: ZoneId = BirthdayReminders.zone

private val json = Json { ignoreUnknownKeys = true }

/** The model is immutable, so a copy of the top-level value is enough. */
fun copyState(state: LifeState): LifeState = state.copy()

internal fun JsonObject.nullableText(name: String): String? = text(name)

internal fun JsonObject.boolean(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.strings(name: String): List<String>? = (this[name] as? JsonArray)?.map { it.jsonPrimitive.content }

/** Event fields present in the action replace those of base; absent ones keep it. */
fun eventFields(action: JsonObject, base: EventSeries): EventSeries = base.copy(
    title = action.text("title") ?: base.title,
    notes = action.text("notes") ?: base.notes,
    location = action.text("location") ?: base.location,
    startDate = action.text("startDate") ?: base.startDate,
    startTime = action.text("startTime") ?: base.startTime,
    durationMinutes = (action["durationMinutes"] as? JsonPrimitive)?.longOrNull ?: base.durationMinutes,
    allDay = action.boolean("allDay") ?: base.allDay,
    repeat = (action["repeat"] as? JsonObject)?.let { json.decodeFromJsonElement<EventRepeat>(it) } ?: base.repeat,
    tags = action.strings("tags") ?: base.tags,
    birthday = if (action.containsKey("birthday")) (action["birthday"] as? JsonObject)?.let { json.decodeFromJsonElement<Birthday>(it) } else base.birthday,
)

fun reminderTarget(action: JsonObject): ReminderTarget =
    json.decodeFromJsonElement(action["target"] as? JsonObject ?: throw IllegalArgumentException("target must be an object"))

/** A JSON null rules value gives no rules. */
fun eventTaskRules(action: JsonObject): List<EventTaskRule> =
    (action["rules"] as? JsonArray)?.map { json.decodeFromJsonElement<EventTaskRule>(it) }.orEmpty()

/** Null for a JSON null: the caller removes the entry. */
fun reminderMinutes(action: JsonObject): List<Int>? =
    (action["minutes"] as? JsonArray)?.map { it.jsonPrimitive.intOrNull ?: throw IllegalArgumentException("minutes must be numbers") }
