/*
 * Pairs an occurrence with how many days early to notify and when.
 */
package com.ellator.mobile.model

import java.time.ZonedDateTime

data class BirthdayReminder(
    val occurrence: BirthdayOccurrence,
    val offsetDays: Int,
    val notifyAt: ZonedDateTime,
) {
    /**
     * Only offsets 7, 3, 1 and 0 have text; any other throws IllegalStateException on read.
     */
    val message: String
        get() = when (offsetDays) {
            7 -> "День рождения ${occurrence.name} через неделю"
            3 -> "День рождения ${occurrence.name} через три дня"
            1 -> "День рождения ${occurrence.name} завтра"
            0 -> "День рождения ${occurrence.name} сегодня"
            else -> error("Unsupported birthday reminder offset")
        }
}
