package com.ellator.mobile.model

import java.time.LocalDate
import java.time.LocalTime

fun EventSeries.toEventDraft(): EventDraft {
    val seriesStartDate = LocalDate.parse(startDate)
    // All-day series ignore the stored time and start at midnight, so durationMinutes counts whole
    // days.
    val startTime = if (allDay) LocalTime.MIDNIGHT else LocalTime.parse(startTime)
    val startAt = seriesStartDate.atTime(startTime)
    // A 1440-minute all-day event ends at the next midnight, giving an endDate equal to the start
    // date.
    val endAt = startAt.plusMinutes(durationMinutes)
    // An all-day end falls on the day after the last day, so step back one day
    val endDate = if (allDay) endAt.toLocalDate().minusDays(1) else endAt.toLocalDate()
    return EventDraft(
        startDate = seriesStartDate,
        startTime = startTime,
        endDate = endDate,
        endTime = endAt.toLocalTime(),
        title = title,
        notes = notes,
        location = location,
        allDay = allDay,
        repeat = repeat,
        tags = tags.toList(),
        birthday = birthday,
    )
}

fun CalendarItem.toEventDraft(repeat: EventRepeat = EventRepeat()): EventDraft {
    // Both ends use CalendarProjection.zone so dates follow that zone's day boundaries.
    val zonedStart = start.atZone(CalendarProjection.zone)
    val zonedEnd = end.atZone(CalendarProjection.zone)
    val startDate = zonedStart.toLocalDate()
    val startTime = if (allDay) LocalTime.MIDNIGHT else zonedStart.toLocalTime()
    // An all-day end falls on the day after the last day, so step back one day
    val endDate = if (allDay) zonedEnd.toLocalDate().minusDays(1) else zonedEnd.toLocalDate()
    // Tags and birthday are left at their defaults.
    return EventDraft(startDate, startTime, endDate, zonedEnd.toLocalTime(), title, notes, location, allDay, repeat)
}
