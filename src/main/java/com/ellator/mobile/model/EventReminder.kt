package com.ellator.mobile.model

import java.time.ZonedDateTime

data class EventReminder(
    val item: CalendarItem,
    val offsetMinutes: Int,
    val triggerAt: ZonedDateTime,
    val message: String,
    val birthday: Boolean,
) {
    /** Stable per item and offset, so a delivered reminder is recognised again. */
    val key: String get() = "${item.id}|$offsetMinutes"
}
