package com.ellator.mobile.ui

import android.content.Intent

/**
 * Where an intent asks the app to go: extras screen, date (ISO), captureBoardId and
 * captureColumnId. requestId rises with every intent, so an equal link still counts as new.
 */
data class DeepLink(
    val screen: String? = null,
    val date: String? = null,
    val captureBoardId: String? = null,
    val captureColumnId: String? = null,
    val requestId: Long = 0L,
) {
    companion object {
        fun fromIntent(intent: Intent?, requestId: Long = 0L): DeepLink = DeepLink(
            screen = intent?.getStringExtra("screen"),
            date = intent?.getStringExtra("date"),
            captureBoardId = intent?.getStringExtra("captureBoardId"),
            captureColumnId = intent?.getStringExtra("captureColumnId"),
            requestId = requestId,
        )
    }
}
