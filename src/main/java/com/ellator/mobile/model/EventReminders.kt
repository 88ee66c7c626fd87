/*
 * Builds a time-sorted list of reminders for calendar items projected from seven days before today
 * to `days` after it. Each item gets its minute offsets from ReminderPreferences and a base time
 * in the shared zone, and each offset is subtracted from that base to give a trigger time. Items
 * whose series carries a birthday get birthday texts. nextFuture reuses this list.
 */
package com.ellator.mobile.model

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object EventReminders {
    val zone: ZoneId = CalendarProjection.zone

    // All-day events are reminded relative to this time of day.
    private val dayAnchor: LocalTime = LocalTime.of(9, 0)

    fun upcoming(
        state: LifeState,
        today: LocalDate,
        days: Long = 367
    ): List<EventReminder> = CalendarProjection.items(state, today.minusDays(7), today.plusDays(days))
        .asSequence()
        .flatMap { item ->
            val birthday = item.seriesId?.let { id -> state.calendarSeries.firstOrNull { it.id == id } }?.birthday
            val offsets = ReminderPreferences.minutes(state, item)
            // An all-day item on a given date has base 09:00 that day, so offset 1440 triggers at
            // 09:00 the day before.
            val base = if (item.allDay) {
                item.start.atZone(zone).toLocalDate()
                    .atTime(dayAnchor)
                    .atZone(zone)
            } else {
                item.start.atZone(zone)
            }
            offsets
                .asSequence()
                // Offsets are in minutes, at most one year (365 * 24 * 60) before the event.
                .filter { it >= 0 && it < 525_601 }
                .map { offset ->
                    val explicit = birthday?.let { birthdayMessage(it.name, offset) }
                    EventReminder(
                        item = item,
                        offsetMinutes = offset,
                        triggerAt = base.minusMinutes(offset.toLong()),
                        message = explicit ?: "${item.title} · ${base.toLocalTime().withSecond(0).withNano(0)}",
                        birthday = birthday != null
                    )
                }
        }
        .sortedBy { it.triggerAt }
        .toList()

    /**
     * Because the list is sorted and starts a week back, this skips past reminders and returns the
     * earliest one strictly after now, or null.
     */
    fun nextFuture(state: LifeState, now: ZonedDateTime): EventReminder? =
        upcoming(state, now.toLocalDate()).firstOrNull { it.triggerAt.isAfter(now) }

    /**
     * Offsets of exactly one week, three days, one day and zero get their own wording, and any
     * other offset gets the generic birthday text.
     */
    private fun birthdayMessage(name: String, offset: Int): String = when (offset) {
        10_080 -> "День рождения $name через неделю"
        4_320 -> "День рождения $name через три дня"
        1_440 -> "День рождения $name завтра"
        0 -> "День рождения $name сегодня"
        else -> "День рождения $name"
    }
}
