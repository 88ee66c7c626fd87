package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState
import kotlinx.serialization.Serializable

/**
 * The reply to a sync: the server state and the ids of every mutation it consumed.
 */
@Serializable
internal data class SyncResponse(val state: LifeState, val applied: List<String>)
