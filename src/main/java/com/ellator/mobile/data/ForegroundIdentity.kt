/*
 * Serializable pair of a server string and an account binding string.
 */
package com.ellator.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ForegroundIdentity(
    val server: String,
    val accountBinding: String
)
