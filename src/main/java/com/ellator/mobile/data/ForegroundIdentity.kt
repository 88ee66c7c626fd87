package com.ellator.mobile.data

/**
 * Data class, so two identities are equal only when both server and binding match.
 */
data class ForegroundIdentity(
    val server: String,
    val accountBinding: String
)
