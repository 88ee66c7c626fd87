package com.ellator.mobile.data

import android.content.Context
import com.ellator.mobile.model.BoardTargets
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Mutation
import com.ellator.mobile.model.StateProjection
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's one source of account data, offline first: the session, the last server state and an
 * outbox of actions not yet applied by the server, kept as [DurableState] JSON in [store]. The
 * snapshot's state is the server state with the outbox replayed through StateProjection.apply.
 * Every change is persisted, then emitted; after an enqueue [hooks] schedule a sync and refresh
 * widgets and notifications.
 */
class LifeRepository internal constructor(
    private val context: Context,
    private val store: DurableStore,
    private val hooks: RepositoryHooks,
) {
    private val lock = Any()
    private val syncLock = Mutex()
    private var durable: DurableState = load()
    @Volatile private var syncing = false
    @Volatile private var failure: String? = null
    @Volatile private var blocked = false
    private val mutableSnapshots = MutableStateFlow(compose())

    val snapshots: StateFlow<MobileSnapshot> = mutableSnapshots.asStateFlow()
    val state: Flow<LifeState> = snapshots.mapNotNull { it.state }.distinctUntilChanged()

    /** The id the last enqueued action's projection gives a new entity: `m_<mutationId>_0`. */
    @Volatile
    var lastClientId: String? = null
        private set

    suspend fun snapshot(): MobileSnapshot = snapshots.value

    /**
     * Checks [action] against the current state with BoardTargets.validate and
     * StateProjection.apply (their messages reach the caller), then queues it. Throws
     * QueueFullException once OUTBOX_LIMIT actions wait.
     */
    suspend fun enqueue(action: JsonObject) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val current = durable
                val state = project(current) ?: error("Подключите сервер в приложении")
                if (current.outbox.size >= OUTBOX_LIMIT) throw QueueFullException()
                BoardTargets.validate(state, action)
                val mutation = Mutation(UUID.randomUUID().toString(), Instant.now().toString(), action)
                StateProjection.apply(state, mutation)
                save(current.copy(outbox = current.outbox + mutation))
                lastClientId = "m_${mutation.id}_0"
            }
            publish()
        }
        hooks.enqueue(context)
        hooks.widgets(context)
    }

    /** A foreground sync (resume, the sync buttons): records the session as seen in front first. */
    suspend fun sync() = sync(background = false)

    /**
     * Sends the outbox, drops the ids the server applied and keeps the state it returns. Failures
     * do not throw: their message goes to the snapshot's error. A background sync of a session never
     * recorded in front is refused and the snapshot says blocked.
     */
    internal suspend fun sync(background: Boolean): Unit = syncLock.withLock {
        val session = synchronized(lock) { durable }
        val server = session.server ?: return
        val token = session.token ?: return
        if (!background) {
            recordForeground()
        } else if (session.foreground != session.identity()) {
            blocked = true
            publish()
            hooks.widgets(context)
            return
        }
        syncing = true
        publish()
        try {
            val body = json.encodeToString(SyncRequest.serializer(), SyncRequest(session.outbox))
            val response = withContext(Dispatchers.IO) {
                json.decodeFromString(SyncResponse.serializer(), request("$server/api/mobile/sync", token, body))
            }
            synchronized(lock) {
                val current = durable
                // A disconnect or another session meanwhile makes the reply stale.
                if (current.server == server && current.token == token) {
                    save(current.copy(state = response.state, outbox = current.outbox.filterNot { it.id in response.applied }, lastSyncedAt = Instant.now().toString()))
                }
            }
            failure = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = e.message ?: "Ошибка синхронизации"
        } finally {
            syncing = false
            publish()
        }
        hooks.widgets(context)
    }

    /** Logs in; a refused login throws with the server's message. */
    suspend fun connect(server: String, password: String, login: String) {
        val base = server.trimEnd('/')
        checkPending(base, null)
        val session = withContext(Dispatchers.IO) {
            json.decodeFromString(LoginResponse.serializer(), request("$base/api/mobile/login", null, json.encodeToString(LoginRequest.serializer(), LoginRequest(login, password))))
        }
        open(base, session.accountId, session.token)
    }

    /** Connects with an issued token, which GET /api/mobile/state checks. */
    suspend fun connectToken(server: String, token: String) {
        val base = server.trimEnd('/')
        checkPending(base, token)
        open(base, null, token)
    }

    /** Forgets the session; with actions waiting it throws PendingMutationsException unless [discardPending]. */
    suspend fun disconnect(discardPending: Boolean) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                if (durable.outbox.isNotEmpty() && !discardPending) throw PendingMutationsException()
                save(DurableState())
                failure = null
                blocked = false
            }
            publish()
        }
        hooks.widgets(context)
    }

    /** Records the current session as seen with the app in front, which lets background syncs run. */
    fun recordForeground() {
        synchronized(lock) {
            val current = durable
            val identity = current.identity() ?: return
            if (current.foreground != identity) save(current.copy(foreground = identity))
            if (!blocked) return
            blocked = false
        }
        publish()
    }

    /** The server address of the session, or "" when not connected. */
    fun baseUrl(): String = synchronized(lock) { durable.server.orEmpty() }

    private suspend fun open(server: String, accountId: String?, token: String) {
        withContext(Dispatchers.IO) {
            val state = json.decodeFromString(StateResponse.serializer(), request("$server/api/mobile/state", token, null)).state
            synchronized(lock) {
                checkPending(server, accountId ?: token)
                val current = durable
                save(current.copy(server = server, accountId = accountId, token = token, state = state, lastSyncedAt = Instant.now().toString()))
                failure = null
                blocked = false
            }
            publish()
        }
        hooks.widgets(context)
    }

    // Waiting actions belong to their server and account; another one may not take them.
    private fun checkPending(server: String, binding: String?) = synchronized(lock) {
        val current = durable
        if (current.outbox.isNotEmpty() && (current.server != server || (binding != null && current.identity()?.accountBinding != binding))) {
            throw PendingMutationsException()
        }
    }

    private fun DurableState.identity(): ForegroundIdentity? =
        if (server == null || token == null) null else ForegroundIdentity(server, accountId ?: token)

    // A queued action the current server state no longer admits is skipped; the server drops it too.
    private fun project(value: DurableState): LifeState? = value.state?.let { serverState ->
        value.outbox.fold(serverState) { state, mutation -> runCatching { StateProjection.apply(state, mutation) }.getOrDefault(state) }
    }

    private fun compose(): MobileSnapshot = synchronized(lock) {
        MobileSnapshot(
            state = project(durable),
            pending = durable.outbox.size,
            syncing = syncing,
            error = failure,
            connected = durable.token != null,
            lastSyncedAt = durable.lastSyncedAt,
            blocked = blocked,
        )
    }

    private fun publish() {
        mutableSnapshots.value = compose()
    }

    private fun load(): DurableState =
        runCatching { store.read()?.let { json.decodeFromString(DurableState.serializer(), it.decodeToString()) } }.getOrNull() ?: DurableState()

    private fun save(value: DurableState) {
        store.write(json.encodeToString(DurableState.serializer(), value).encodeToByteArray())
        durable = value
    }

    /** POSTs [body] when given, else GETs; an answer other than 2xx throws with the server's error message. */
    private fun request(url: String, token: String?, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.encodeToByteArray()) }
            }
            val code = connection.responseCode
            if (code in 200..299) return connection.inputStream.use { it.readBytes().decodeToString() }
            val text = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            val message = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            throw IOException(message ?: "Сервер ответил $code")
        } finally {
            connection.disconnect()
        }
    }

    @Serializable
    private class LoginRequest(val login: String, val password: String)

    @Serializable
    private class LoginResponse(val token: String, val accountId: String)

    @Serializable
    private class SyncRequest(val mutations: List<Mutation>)

    companion object {
        /** How many actions may wait for the server. */
        internal const val OUTBOX_LIMIT = 200
        private const val STORE_FILE = "life-state.bin"
        private const val KEY_ALIAS = "personal-life-os.state.v1"
        private val json = Json { ignoreUnknownKeys = true }
        private var instance: LifeRepository? = null

        /**
         * The one repository of the application (so of the process); a new application context, as
         * each Robolectric test has, gets its own.
         */
        fun get(context: Context): LifeRepository = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }
                ?: LifeRepository(app, EncryptedStateStore(app, STORE_FILE, KEY_ALIAS), RepositoryHooks.DEFAULT).also { instance = it }
        }
    }
}
