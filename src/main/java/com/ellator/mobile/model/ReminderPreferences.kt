/*
 * Works out which reminder offsets, in minutes, apply to a calendar item. target maps an item to a
 * kind and id, and targetKey turns that into a lookup string. minutes then tries, in order: an
 * override for that key, the series override for an occurrence, birthday offsets for a birthday
 * series, tag lists, and finally the default list.
 */
package com.ellator.mobile.model

object ReminderPreferences {
    // Offsets in minutes: one week, three days, one day before, and at the event itself.
    val birthdayMinutes = listOf(10_080, 4_320, 1_440, 0)

    /**
     * Occurrence keys carry the date, so a missing date throws here, and any unknown kind also
     * throws.
     */
    fun targetKey(target: ReminderTarget): String = when (target.kind) {
        "occurrence" -> "occurrence:${target.id}:${requireNotNull(target.occurrenceDate)}"
        "series" -> "series:${target.id}"
        "card" -> "card:${target.id}"
        "external" -> "external:${target.id}"
        else -> error("Unknown reminder target kind: ${target.kind}")
    }

    fun key(target: ReminderTarget): String = targetKey(target)

    fun target(item: CalendarItem): ReminderTarget =
        when {
            // Checks run in order, so a card id wins even for an item from a non-local source.
            item.cardId != null -> ReminderTarget("card", item.cardId)
            item.sourceId != "local" -> ReminderTarget("external", item.id)
            item.seriesId != null && item.occurrenceDate != null ->
                ReminderTarget("occurrence", item.seriesId, item.occurrenceDate)
            item.seriesId != null -> ReminderTarget("series", item.seriesId)
            else -> error("Calendar item has no reminder target: ${item.id}")
        }

    fun minutes(state: LifeState, item: CalendarItem): List<Int> {
        val settings = state.reminderSettings
        val target = target(item)
        settings.overrides[targetKey(target)]?.let { return it }
        if (target.kind == "occurrence") {
            settings.overrides["series:${target.id}"]?.let { return it }
        }
        val series = item.seriesId?.let { seriesId ->
            state.calendarSeries.firstOrNull { it.id == seriesId }
        }
        if (series?.birthday != null) return birthdayMinutes
        val matchingTags = item.tags.filter(settings.byTag::containsKey)
        if (matchingTags.isNotEmpty()) {
            // Tag lists are merged, deduplicated and sorted largest first: tags with [60, 15] and
            // [15, 0] give [60, 15, 0].
            return matchingTags
                .asSequence()
                .flatMap { tag -> settings.byTag.getValue(tag).asSequence() }
                .distinct()
                .sortedDescending()
                .toList()
        }
        return settings.defaultMinutes
    }
}
