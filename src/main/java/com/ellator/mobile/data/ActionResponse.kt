package com.ellator.mobile.data

import com.ellator.mobile.model.LifeState

/**
 * Pairs a LifeState with this type; being private, only this file can use it.
 */
private data class ActionResponse(val state: LifeState)
