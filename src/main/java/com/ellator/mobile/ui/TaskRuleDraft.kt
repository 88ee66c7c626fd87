package com.ellator.mobile.ui

/**
 * amountText is a String, so blank or non-numeric input fits.
 */
internal data class TaskRuleDraft(
    val id: String,
    val title: String,
    val amountText: String,
    val unit: String,
    val notes: String
)
