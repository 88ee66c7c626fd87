package com.ellator.mobile.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Turns the state's event series and calendar-placed cards into the items of a date range.
 */
object CalendarProjection {
    /** Calendar days follow Moscow time, like birthdays and review due dates. */
    val zone: ZoneId = MOSCOW

    /**
     * Every item that overlaps [from, toExclusive) in zone, sorted by start. An occurrence keeps
     * its original date as occurrenceDate even when its exception moves it.
     */
    fun items(state: LifeState, from: LocalDate, toExclusive: LocalDate): List<CalendarItem> {
        val rangeStart = from.atStartOfDay(zone).toInstant()
        val rangeEnd = toExclusive.atStartOfDay(zone).toInstant()
        val events = state.calendarSeries.asSequence().flatMap { series -> occurrences(state, series, toExclusive) }
        val cards = state.cards.asSequence()
            .filter { it.placement == Placement.calendar && !it.archived }
            .mapNotNull { card ->
                val start = runCatching { Instant.parse(card.start) }.getOrNull() ?: return@mapNotNull null
                val end = runCatching { Instant.parse(card.end) }.getOrNull() ?: return@mapNotNull null
                CalendarItem(
                    id = "card:${card.id}", title = card.title, start = start, end = end, color = color(state, card.tags),
                    notes = card.notes, cardId = card.id, done = card.done, tags = card.tags,
                )
            }
        // Half-open overlap; an item without length counts when it starts inside the range.
        return (events + cards)
            .filter { it.start < rangeEnd && (it.end > rangeStart || it.start >= rangeStart) }
            .sortedBy { it.start }
            .toList()
    }

    private fun occurrences(state: LifeState, series: EventSeries, toExclusive: LocalDate): Sequence<CalendarItem> {
        val first = runCatching { LocalDate.parse(series.startDate) }.getOrNull() ?: return emptySequence()
        val repeat = series.repeat
        val until = repeat.until?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // An exception may move a later occurrence back into the range, so dates run up to the
        // latest exception as well.
        val limit = series.exceptions.keys.mapNotNull { runCatching { LocalDate.parse(it).plusDays(1) }.getOrNull() }
            .plus(toExclusive).max()
        // count counts every occurrence from the start, cancelled ones included.
        val dates = dates(series, first).let { all -> repeat.count?.let { all.take(it.coerceAtLeast(0)) } ?: all }
            .takeWhile { it < limit && (until == null || it <= until) }
        return dates.mapNotNull { date ->
            val exception = series.exceptions[date.toString()]
            if (exception?.cancelled == true) return@mapNotNull null
            val day = exception?.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: date
            val allDay = series.birthday != null || (exception?.allDay ?: series.allDay)
            val duration = exception?.durationMinutes?.toLong() ?: series.durationMinutes
            val tags = exception?.tags ?: series.tags
            val start: Instant
            val end: Instant
            if (allDay) {
                // All-day items cover whole days and end at the next midnight; a birthday is one day.
                val days = if (series.birthday != null) 1 else ((duration + 1439) / 1440).coerceAtLeast(1)
                start = day.atStartOfDay(zone).toInstant()
                end = day.plusDays(days).atStartOfDay(zone).toInstant()
            } else {
                val time = runCatching { LocalTime.parse(exception?.startTime ?: series.startTime) }.getOrNull() ?: return@mapNotNull null
                start = day.atTime(time).atZone(zone).toInstant()
                end = start.plusSeconds(duration.coerceAtLeast(0) * 60)
            }
            CalendarItem(
                id = "${series.id}:$date", title = exception?.title ?: series.title, start = start, end = end,
                allDay = allDay, color = color(state, tags), notes = exception?.notes ?: series.notes,
                location = exception?.location ?: series.location, seriesId = series.id,
                occurrenceDate = date.toString(), tags = tags,
            )
        }
    }

    /**
     * The original dates of a series in order. Monthly by date and yearly take the last day of a
     * shorter month; monthly by weekday repeats the n-th weekday of the start and skips months
     * without one. Birthdays repeat every year on BirthdayReminders.anniversary.
     */
    private fun dates(series: EventSeries, first: LocalDate): Sequence<LocalDate> {
        val repeat = series.repeat
        val step = repeat.interval.coerceAtLeast(1).toLong()
        val index = generateSequence(0L) { it + 1 }
        if (series.birthday != null) return index.map { BirthdayReminders.anniversary(first, first.year + it.toInt()) }
        return when (repeat.frequency) {
            RepeatFrequency.none -> sequenceOf(first)
            RepeatFrequency.daily -> index.map { first.plusDays(it * step) }
            RepeatFrequency.weekly -> {
                // ISO weekdays, 1 = Monday; without any the start's own weekday repeats.
                val weekdays = repeat.weekdays.orEmpty().filter { it in 1..7 }.distinct().sorted()
                    .ifEmpty { listOf(first.dayOfWeek.value) }
                val monday = first.minusDays(first.dayOfWeek.value - 1L)
                index.flatMap { week -> weekdays.asSequence().map { monday.plusWeeks(week * step).plusDays(it - 1L) } }
                    .filter { !it.isBefore(first) }
            }
            RepeatFrequency.monthly -> {
                val month = YearMonth.from(first)
                if (repeat.monthlyMode == MonthlyMode.weekday) {
                    val ordinal = (first.dayOfMonth - 1) / 7 + 1
                    index.mapNotNull { k ->
                        month.plusMonths(k * step).atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(ordinal, first.dayOfWeek))
                            .takeIf { YearMonth.from(it) == month.plusMonths(k * step) }
                    }
                } else {
                    index.map { first.plusMonths(it * step) }
                }
            }
            RepeatFrequency.yearly -> index.map { first.plusYears(it * step) }
        }
    }

    // The first tag that names a sphere gives the colour.
    private fun color(state: LifeState, tags: List<String>): String =
        tags.firstNotNullOfOrNull { tag -> state.tags.firstOrNull { it.id == tag }?.color } ?: CalendarItem.DEFAULT_COLOR
}
