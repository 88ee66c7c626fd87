/*
 * Converts a nullable CalendarItem and a nullable EventDraft to and from flat lists so Compose can
 * keep them in saved state. Each restore reads fields by the same index its save wrote them at, so
 * the two orders must change together. A null value saves as an empty list, and an empty list
 * restores as null. Nullable strings are stored as empty text, while tags, repeat and birthday are
 * stored as JSON text.
 */
package com.ellator.mobile.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.ellator.mobile.model.Birthday
import com.ellator.mobile.model.CalendarItem
import com.ellator.mobile.model.EventDraft
import com.ellator.mobile.model.EventRepeat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Index 13 holds the tags JSON; restore uses getOrNull, so a list with only 13 entries restores
 * with no tags.
 */
val CalendarItemSaver: Saver<CalendarItem?, Any> = listSaver(
    save = { item ->
        item?.let {
            // Null cardId, seriesId and occurrenceDate are written as "", so restore returns null
            // for a stored empty string too.
            listOf(
                it.id,
                it.title,
                it.start.toString(),
                it.end.toString(),
                it.allDay.toString(),
                it.color,
                it.notes,
                it.location,
                it.cardId.orEmpty(),
                it.seriesId.orEmpty(),
                it.occurrenceDate.orEmpty(),
                it.sourceId,
                it.done.toString(),
                Json.encodeToString(it.tags),
            )
        }.orEmpty()
    },
    restore = { values ->
        if (values.isEmpty()) {
            null
        } else {
            // Booleans round-trip through text: "true" gives true and any other text gives false;
            // Instant.parse reads the text that toString wrote.
            CalendarItem(
                id = values[0],
                title = values[1],
                start = Instant.parse(values[2]),
                end = Instant.parse(values[3]),
                allDay = values[4].toBoolean(),
                color = values[5],
                notes = values[6],
                location = values[7],
                cardId = values[8].takeIf { it.isNotEmpty() },
                seriesId = values[9].takeIf { it.isNotEmpty() },
                occurrenceDate = values[10].takeIf { it.isNotEmpty() },
                sourceId = values[11],
                done = values[12].toBoolean(),
                tags = values.getOrNull(13)?.let { Json.decodeFromString<List<String>>(it) }.orEmpty(),
            )
        }
    }
)

/**
 * Index 10 holds the birthday JSON, or "" when there is no birthday.
 */
val EventDraftSaver: Saver<EventDraft?, Any> = listSaver(
    save = { draft ->
        draft?.let {
            listOf(
                it.startDate.toString(),
                it.startTime.toString(),
                it.endDate.toString(),
                it.endTime.toString(),
                it.title,
                it.notes,
                it.location,
                it.allDay.toString(),
                Json.encodeToString(it.repeat),
                Json.encodeToString(it.tags),
                it.birthday?.let { birthday -> Json.encodeToString(birthday) }.orEmpty(),
            )
        }.orEmpty()
    },
    restore = { values ->
        if (values.isEmpty()) {
            null
        } else {
            // LocalTime.parse reads the toString text back, so "09:30" restores as 09:30.
            EventDraft(
                startDate = LocalDate.parse(values[0]),
                startTime = LocalTime.parse(values[1]),
                endDate = LocalDate.parse(values[2]),
                endTime = LocalTime.parse(values[3]),
                title = values[4],
                notes = values[5],
                location = values[6],
                allDay = values[7].toBoolean(),
                repeat = Json.decodeFromString<EventRepeat>(values[8]),
                tags = Json.decodeFromString<List<String>>(values[9]),
                birthday = values.getOrNull(10)?.takeIf { it.isNotEmpty() }?.let { Json.decodeFromString<Birthday>(it) },
            )
        }
    }
)
