/*
 * Immutable state and sync status; the defaults describe an empty, idle, disconnected, unblocked
 * snapshot with zero pending and no error.
 */
package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState

data class MobileSnapshot(
    val state: LifeState? = null,
    val pending: Int = 0,
    val syncing: Boolean = false,
    val error: String? = null,
    val connected: Boolean = false,
    val lastSyncedAt: String? = null,
    val blocked: Boolean = false
)
