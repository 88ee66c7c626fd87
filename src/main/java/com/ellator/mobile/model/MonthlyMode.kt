/*
 * Serializable choice between two monthly modes.
 */
package com.ellator.mobile.model

import kotlinx.serialization.Serializable

@Serializable
enum class MonthlyMode {
    date,
    weekday,
}
