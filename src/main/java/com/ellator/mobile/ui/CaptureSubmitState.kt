/*
 * Holds the busy, error and completed state of one capture submit.
 */
package com.ellator.mobile.ui

internal data class CaptureSubmitState(
    val busy: Boolean = false,
    val error: String? = null,
    val completed: Boolean = false,
)
