/*
 * One serializable record of the session, cached state and the outbox of unsent mutations, so all
 * of them persist together.
 */
package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Mutation
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a record that omits any field still decodes.
 */
@Serializable
internal data class DurableState(
    val server: String? = null,
    val accountId: String? = null,
    val token: String? = null,
    val state: LifeState? = null,
    val outbox: List<Mutation> = emptyList(),
    val lastSyncedAt: String? = null,
    val foreground: ForegroundIdentity? = null,
)
