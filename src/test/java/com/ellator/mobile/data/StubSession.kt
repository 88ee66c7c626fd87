package com.ellator.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.stubs.StubServer
import kotlinx.coroutines.runBlocking

/**
 * Test support: a started [StubServer] holding one account ([LOGIN]/[PASSWORD]) seeded with the
 * given state. [connect] connects the app's own repository (LifeRepository.get) to it and records
 * the session as seen in front, as MainActivity does. Close it in @After.
 */
class StubSession(state: LifeState = LifeState()) : AutoCloseable {
    val server = StubServer().start()
    val account = server.account(LOGIN, PASSWORD, state)

    fun connect(context: Context = ApplicationProvider.getApplicationContext()): LifeRepository =
        LifeRepository.get(context).also { repository ->
            runBlocking { repository.connect(server.url, PASSWORD, LOGIN) }
            repository.recordForeground()
        }

    override fun close() = server.stop()

    companion object {
        const val LOGIN = "anna"
        const val PASSWORD = "secret"
    }
}
