package com.ellator.mobile.data

import android.content.Context
import com.ellator.mobile.model.LifeState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

// SKELETON: the members and their signatures are the contract the callers use; the data issue fills the bodies.
class LifeRepository private constructor(private val context: Context) {
    val snapshots: StateFlow<MobileSnapshot> get() = TODO()
    val state: Flow<LifeState> get() = TODO()
    val lastClientId: String? get() = TODO()
    suspend fun snapshot(): MobileSnapshot = TODO()
    suspend fun enqueue(action: JsonObject): Unit = TODO()
    suspend fun sync(): Unit = TODO()
    suspend fun connect(server: String, password: String, login: String): Unit = TODO()
    suspend fun connectToken(server: String, token: String): Unit = TODO()
    suspend fun disconnect(discardPending: Boolean): Unit = TODO()
    fun recordForeground(): Unit = TODO()
    fun baseUrl(): String = TODO()

    companion object {
        fun get(context: Context): LifeRepository = TODO()
    }
}
