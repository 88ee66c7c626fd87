/*
 * A single birthday on a concrete date, tagged with its series id.
 */
package com.ellator.mobile.model

import java.time.LocalDate

data class BirthdayOccurrence(
    val seriesId: String,
    val name: String,
    val date: LocalDate,
)
