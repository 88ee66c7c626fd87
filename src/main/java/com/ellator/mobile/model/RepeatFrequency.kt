package com.ellator.mobile.model

import kotlinx.serialization.Serializable

/**
 * Constant names are the serialized values.
 */
@Serializable
enum class RepeatFrequency {
    none,
    daily,
    weekly,
    monthly,
    yearly,
}
