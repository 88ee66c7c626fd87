package com.ellator.mobile.ui

/**
 * minutesText is a String, so blank or non-numeric input fits.
 */
internal data class TaskRuleDraft(
    val id: String,
    val title: String,
    val minutesText: String,
    val unit: String,
    val notes: String
)
