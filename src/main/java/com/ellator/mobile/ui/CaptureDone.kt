/*
 * No-op callback passed as the completion handler for capture submissions.
 */
package com.ellator.mobile.ui

internal val CaptureDone: () -> Unit = {}
