package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState

/**
 * Private to this file; pairs the returned state with the applied list.
 */
private data class StateResponse(val state: LifeState, val applied: List<String>)
