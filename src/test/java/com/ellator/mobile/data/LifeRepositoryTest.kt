/*
 * Robolectric tests of LifeRepository against a StubSession server seeded with one board and one
 * card. They cover connecting by password and by token, offline enqueueing with validation and an
 * outbox limit, syncing the outbox, restoring state from the encrypted store file, and refusing to
 * disconnect or switch accounts while actions are pending. repository() always opens the same
 * store file, so a second call reads back what the first instance wrote. The hooks only record
 * their calls in hookCalls, so a test can check which side effects an enqueue fires and in what
 * order.
 */
package com.ellator.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ellator.mobile.model.Actions
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.LifeState
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The stub account starts with this state, so after a connect or a sync the repository's state
     * can be compared with it directly.
     */
    private val seed = LifeState(
        boards = listOf(Board("main", "Главная", listOf(BoardColumn("c1", "Следующие"), BoardColumn("c2", "Готово")))),
        cards = listOf(Card("t1", "Купить хлеб")),
    )
    private val session = StubSession(seed)
    private val hookCalls = mutableListOf<String>()
    private val hooks = RepositoryHooks(enqueue = { hookCalls += "enqueue" }, widgets = { hookCalls += "widgets" })

    /**
     * Both the original and the "restarted" instance in syncSendsOutboxAndStateSurvivesRestart
     * come from here, sharing test_state.bin.
     */
    private fun repository() = LifeRepository(context, EncryptedStateStore(context, "test_state.bin", "test_state"), hooks)

    /**
     * Runs the suspend block to completion and returns what it threw; a block that finishes
     * normally fails the test with an AssertionError.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: throw AssertionError("no exception")

    @After
    fun tearDown() = session.close()

    @Test
    fun connectsByPasswordAndTokenAndReportsErrors() = runBlocking {
        val repository = repository()
        val wrong = failure { repository.connect(session.server.url, "nope", StubSession.LOGIN) }
        assertEquals("Неверный логин или пароль", wrong.message)
        // Binding port 0 takes a free port and closing it right away leaves nothing listening, so
        // this connect fails and the snapshot must stay disconnected.
        val closedPort = ServerSocket(0).use { it.localPort }
        failure { repository.connect("http://127.0.0.1:$closedPort", StubSession.PASSWORD, StubSession.LOGIN) }
        assertFalse(repository.snapshot().connected)

        // The trailing slash is dropped: baseUrl() below equals the URL without it.
        repository.connect(session.server.url + "/", StubSession.PASSWORD, StubSession.LOGIN)
        assertTrue(repository.snapshot().connected)
        assertEquals(seed, repository.snapshot().state)
        assertEquals(session.server.url, repository.baseUrl())

        // A separate store file, so the token login starts from an empty repository rather than
        // from the password session above.
        val byToken = LifeRepository(context, EncryptedStateStore(context, "token_state.bin", "token_state"), hooks)
        assertEquals("Сессия недействительна", failure { byToken.connectToken(session.server.url, "bad") }.message)
        byToken.connectToken(session.server.url, session.account.token)
        assertEquals(seed, byToken.snapshot().state)
    }

    @Test
    fun enqueueAppliesOfflineValidatesAndIsBounded() = runBlocking {
        val repository = repository()
        repository.connect(session.server.url, StubSession.PASSWORD, StubSession.LOGIN)
        // With the server stopped, enqueue still applies the action locally and counts it as
        // pending.
        session.close()
        hookCalls.clear()

        repository.enqueue(Actions.capture("Позвонить"))
        val id = repository.lastClientId!!
        // The new card's id ends in "_0", the first id made by that action.
        assertTrue(id.matches(Regex("m_.+_0")))
        assertEquals("Позвонить", repository.snapshot().state!!.cards.first { it.id == id }.title)
        assertEquals(1, repository.snapshot().pending)
        // One enqueue fires the sync hook first and then the widget hook.
        assertEquals(listOf("enqueue", "widgets"), hookCalls)

        // Both invalid actions throw before being queued, so the pending count stays at 1.
        assertEquals("Карточка не найдена", failure { repository.enqueue(Actions.move("x", "main", "c1")) }.message)
        assertEquals("update requires id", failure { repository.enqueue(Actions.update("", "a", "b")) }.message)
        assertEquals(1, repository.snapshot().pending)

        // Starting from 1 pending, OUTBOX_LIMIT - 1 more fill the outbox exactly; repeated
        // completes of the same card are each counted, and the next enqueue throws
        // QueueFullException without being added.
        repeat(LifeRepository.OUTBOX_LIMIT - 1) { repository.enqueue(Actions.complete("t1")) }
        assertTrue(failure { repository.enqueue(Actions.capture("Лишнее")) } is QueueFullException)
        assertEquals(LifeRepository.OUTBOX_LIMIT, repository.snapshot().pending)
    }

    @Test
    fun syncSendsOutboxAndStateSurvivesRestart() = runBlocking {
        val repository = repository()
        repository.connect(session.server.url, StubSession.PASSWORD, StubSession.LOGIN)
        repository.enqueue(Actions.capture("Позвонить"))
        val captured = repository.lastClientId
        repository.enqueue(Actions.create("В колонку", "main", "c2"))
        // Another device removes column c2 meanwhile: the server consumes and drops that action.
        session.account.state = seed.copy(boards = listOf(seed.boards[0].copy(columns = seed.boards[0].columns.take(1))))

        // The captured title must not appear in the file's bytes read as UTF-8 text.
        assertFalse(File(context.filesDir, "test_state.bin").readBytes().decodeToString().contains("Позвонить"))
        val restarted = repository()
        assertEquals(2, restarted.snapshot().pending)
        assertEquals(repository.snapshot().state, restarted.snapshot().state)

        // The server drops the create aimed at the removed column c2, so after the sync only the
        // captured card and t1 remain, the new card first.
        restarted.sync()
        val snapshot = restarted.snapshot()
        assertNull(snapshot.error)
        assertEquals(0, snapshot.pending)
        assertNotNull(snapshot.lastSyncedAt)
        assertEquals(session.server.state(StubSession.LOGIN), snapshot.state)
        assertEquals(listOf(captured, "t1"), snapshot.state!!.cards.map { it.id })

        // With the server down, sync records the failure in the snapshot's error instead of
        // throwing.
        session.close()
        restarted.sync()
        assertNotNull(restarted.snapshot().error)
    }

    @Test
    fun pendingActionsBlockDisconnectAndAccountSwitch() = runBlocking {
        session.server.account("boris", "pw")
        val repository = repository()
        repository.connect(session.server.url, StubSession.PASSWORD, StubSession.LOGIN)
        repository.enqueue(Actions.capture("Позвонить"))

        // While one action is pending, disconnect(false), a login to another account and a token
        // login all throw PendingMutationsException; for port 1 that exception comes back rather
        // than a connection error.
        assertTrue(failure { repository.disconnect(false) } is PendingMutationsException)
        assertTrue(failure { repository.connect(session.server.url, "pw", "boris") } is PendingMutationsException)
        assertTrue(failure { repository.connectToken("http://127.0.0.1:1", "t") } is PendingMutationsException)
        // Reconnecting to the same account is allowed and keeps the queued action.
        repository.connect(session.server.url, StubSession.PASSWORD, StubSession.LOGIN)
        assertEquals(1, repository.snapshot().pending)

        // disconnect(true) drops pending actions and resets the snapshot to its defaults, in
        // memory and in the store file, since a fresh instance also reads back an empty snapshot.
        repository.disconnect(true)
        assertEquals(MobileSnapshot(), repository.snapshot())
        assertEquals(MobileSnapshot(), repository().snapshot())
    }
}
