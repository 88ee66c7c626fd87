// Stands in for the app's own server (its mobile API over HTTP with JSON), which cannot be had here.
package com.ellator.mobile.stubs

import com.ellator.mobile.model.BoardTargets
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Mutation
import com.ellator.mobile.model.StateProjection
import com.ellator.mobile.updates.AppRelease
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The server stand-in: accounts and each account's LifeState in memory, served on
 * `http://<host>:<port>` with the calls of shared/DESIGN.md. A synced mutation goes through the
 * app's own BoardTargets.validate and StateProjection.apply, so the server state is computed; one
 * that they reject is consumed and dropped. Port 0 picks a free port (see [url]).
 */
class StubServer(private val host: String = "127.0.0.1", private val port: Int = 0) {
    /** One account; tests may replace [state] to play another device's changes. */
    class Account(val login: String, val password: String, val token: String, val accountId: String, state: LifeState) {
        @Volatile var state: LifeState = state
        // Ids already consumed, so a mutation sent again (its reply lost) is not applied twice.
        internal val consumed = mutableSetOf<String>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    @Volatile private var release: AppRelease? = null
    @Volatile private var apk = ByteArray(0)
    private var server: HttpServer? = null

    /** The address the app connects to, e.g. `http://127.0.0.1:41234`. */
    val url: String get() = "http://$host:${server!!.address.port}"

    fun start(): StubServer = apply {
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    /** Adds (or replaces) an account; its token is accepted by every call but login. */
    fun account(
        login: String,
        password: String,
        state: LifeState = LifeState(),
        token: String = "token-$login",
        accountId: String = "account-$login",
    ): Account = Account(login, password, token, accountId, state).also { accounts[login] = it }

    /** The server-side state of an account. */
    fun state(login: String): LifeState = accounts.getValue(login).state

    /** Publishes [bytes] as the APK of a release; GET /api/mobile/release then describes it. */
    fun release(bytes: ByteArray, versionCode: Long, versionName: String, minSdk: Int = 26): AppRelease {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        apk = bytes
        return AppRelease(1, versionCode, versionName, "downloads/life-os-$versionCode.apk", sha256, bytes.size.toLong(), minSdk)
            .also { release = it }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        try {
            val current = release
            when {
                post && path == "/api/mobile/login" -> {
                    val body = json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                    val account = accounts[body.string("login")]
                    if (account == null || account.password != body.string("password")) {
                        exchange.error(401, "Неверный логин или пароль")
                    } else {
                        exchange.send(200, buildJsonObject {
                            put("token", JsonPrimitive(account.token))
                            put("accountId", JsonPrimitive(account.accountId))
                        })
                    }
                }
                path == "/api/mobile/state" && !post -> exchange.withAccount { account ->
                    exchange.send(200, buildJsonObject { put("state", json.encodeToJsonElement(LifeState.serializer(), account.state)) })
                }
                path == "/api/mobile/sync" && post -> exchange.withAccount { account ->
                    val body = json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                    val mutations = json.decodeFromJsonElement(ListSerializer(Mutation.serializer()), body["mutations"] ?: JsonArray(emptyList()))
                    val state = synchronized(account) {
                        for (mutation in mutations) {
                            if (!account.consumed.add(mutation.id)) continue
                            try {
                                BoardTargets.validate(account.state, mutation.action)
                                account.state = StateProjection.apply(account.state, mutation)
                            } catch (rejected: IllegalArgumentException) {
                                // Consumed and dropped: the client falls back to the server's state.
                            }
                        }
                        account.state
                    }
                    exchange.send(200, buildJsonObject {
                        put("state", json.encodeToJsonElement(LifeState.serializer(), state))
                        put("applied", JsonArray(mutations.map { JsonPrimitive(it.id) }))
                    })
                }
                path == "/api/mobile/release" && !post ->
                    if (current == null) exchange.error(404, "Нет выпуска")
                    else exchange.send(200, json.encodeToJsonElement(AppRelease.serializer(), current))
                current != null && !post && path == "/" + current.apkPath.trimStart('/') -> {
                    exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                    exchange.sendResponseHeaders(200, apk.size.toLong())
                    exchange.responseBody.write(apk)
                }
                else -> exchange.error(404, "Не найдено: $path")
            }
        } catch (e: Exception) {
            exchange.error(400, e.message ?: e.toString())
        }
    }

    private fun HttpExchange.withAccount(block: (Account) -> Unit) {
        val token = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accounts.values.firstOrNull { it.token == token }
        if (account == null) error(401, "Сессия недействительна") else block(account)
    }

    private fun HttpExchange.send(code: Int, body: JsonElement) {
        val bytes = body.toString().encodeToByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun HttpExchange.error(code: Int, message: String) = send(code, buildJsonObject { put("error", JsonPrimitive(message)) })

    private fun JsonObject.string(name: String) = this[name]?.jsonPrimitive?.content

    /** The seed file of [main]: `{"accounts": [{"login", "password", "token"?, "accountId"?, "state"?}]}`. */
    @Serializable
    private class Seed(val accounts: List<SeedAccount> = emptyList())

    @Serializable
    private class SeedAccount(
        val login: String,
        val password: String,
        val token: String? = null,
        val accountId: String? = null,
        val state: LifeState = LifeState(),
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Runs the stand-in until the process is stopped. Arguments: `--port N` (8080),
         * `--host H` (127.0.0.1), `--account login:password[:token]` (repeatable, empty state),
         * `--seed file.json` (accounts with their states), `--apk file.apk` with `--version-code N`
         * and `--version-name S` (a release to offer).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).map { it[0] to it.getOrElse(1) { "" } }
            val value = { name: String -> options.lastOrNull { it.first == name }?.second }
            val server = StubServer(value("--host") ?: "127.0.0.1", value("--port")?.toInt() ?: 8080)
            for ((name, text) in options) {
                if (name == "--account") text.split(":").let { part -> server.account(part[0], part[1], token = part.getOrElse(2) { "token-${part[0]}" }) }
                if (name == "--seed") json.decodeFromString(Seed.serializer(), File(text).readText()).accounts.forEach {
                    server.account(it.login, it.password, it.state, it.token ?: "token-${it.login}", it.accountId ?: "account-${it.login}")
                }
            }
            value("--apk")?.let { server.release(File(it).readBytes(), value("--version-code")?.toLong() ?: 1, value("--version-name") ?: "1") }
            server.start()
            println("Stub server at ${server.url}, accounts: ${server.accounts.keys.sorted().joinToString()}")
            CountDownLatch(1).await()
        }
    }
}
