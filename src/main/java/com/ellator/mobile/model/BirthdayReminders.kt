/*
 * Turns birthday series into dated occurrences inside a half-open window and fans each into
 * reminders at fixed day offsets. reminders runs occurrences over every calendar series, which
 * uses anniversary per year, then sorts by notify time.
 */
package com.ellator.mobile.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object BirthdayReminders {
    val zone: ZoneId = ZoneId.of("Europe/Moscow")
    val offsets: List<Int> = listOf(7, 3, 1, 0)
    /**
     * Every reminder fires at this local time in zone.
     */
    private val notificationTime = LocalTime.of(9, 0)

    fun occurrences(
        series: EventSeries,
        from: LocalDate,
        toExclusive: LocalDate,
    ): List<BirthdayOccurrence> {
        val birthday = series.birthday ?: return emptyList()
        // An unparseable start date yields no occurrences instead of throwing.
        val birthDate = runCatching { LocalDate.parse(series.startDate) }
            .getOrNull() ?: return emptyList()
        if (!toExclusive.isAfter(from)) return emptyList()

        // Scans a year before and after the window, then filters; e.g. from 2024-12-30 to
        // 2025-01-05 with birth 1990-01-02 checks 2023 to 2026 and keeps only 2025-01-02.
        return (from.year - 1..toExclusive.year + 1)
            .asSequence()
            .map {
                BirthdayOccurrence(
                    seriesId = series.id,
                    name = birthday.name,
                    date = anniversary(birthDate, it),
                )
            }
            .filter { !it.date.isBefore(from) && it.date.isBefore(toExclusive) }
            .toList()
    }

    /**
     * Each occurrence gives four reminders at 09:00 Moscow time on date minus offset; these can
     * fall before from, since only the birthday itself is windowed.
     */
    fun reminders(state: LifeState, from: LocalDate, toExclusive: LocalDate): List<BirthdayReminder> =
        state.calendarSeries
            .asSequence()
            .flatMap { occurrences(it, from, toExclusive).asSequence() }
            .flatMap { occurrence ->
                offsets.asSequence().map { offset ->
                    BirthdayReminder(
                        occurrence = occurrence,
                        offsetDays = offset,
                        notifyAt = ZonedDateTime.of(
                            LocalDateTime.of(
                                occurrence.date.minusDays(offset.toLong()),
                                notificationTime,
                            ),
                            zone,
                        ),
                    )
                }
            }
            .sortedBy { it.notifyAt }
            .toList()

    // A February 29 birthday falls on February 28 in non-leap years.
    fun anniversary(birthDate: LocalDate, year: Int): LocalDate =
        if (birthDate.monthValue == 2 &&
            birthDate.dayOfMonth == 29 &&
            !LocalDate.of(year, 1, 1).isLeapYear
        ) {
            LocalDate.of(year, 2, 28)
        } else {
            birthDate.withYear(year)
        }
}
