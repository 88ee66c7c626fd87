package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState
import kotlinx.serialization.Serializable

/**
 * The server's reply holding the account state (GET /api/mobile/state).
 */
@Serializable
internal data class StateResponse(val state: LifeState)
