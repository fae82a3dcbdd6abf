/*
 * Every request goes through handle, which serves the mirror path first. Otherwise it parses the
 * body as JSON only when the body starts with a brace, and maps each API path to a status and a
 * JSON reply. Routes behind withSession look the token up in sessions, which map tokens to logins,
 * and answer 401 when the token is unknown. Any exception thrown in a route becomes a 500 JSON
 * reply.
 */
package com.zalrotec.freeze.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the control plane (control.example), a sign-in and billing service that cannot be
 * had here. HTTPS on 127.0.0.1:8443 with the paths the app calls; accounts live in memory. A
 * registration makes a code that the program running the stand-in reads with [codeFor] (there is
 * no mail); login and verification check it; tokens are checked. /api/data lists servers whose
 * links point at this machine. Every account is unpaid (expired) until [markPaid], and may switch
 * its VPN scheme only once [markDev] made it an admin; [assignScheme] is the server's own switch.
 * It also stands in for the whitelist mirror (mirror.example/whitelist.txt): it serves the list a
 * run hands it in [whitelist], stamped Last-Modified with the time it was handed, and holds none of its own.
 */
class ControlPlaneStandIn(keystore: File, password: String = "changeit", port: Int = 8443) : Closeable {
    private class Account(val login: String, var password: String, val email: String) {
        var verified = false
        var code = ""
        var paid = false
        var dev = false
        var scheme = "legacy"
        val id: String = UUID.nameUUIDFromBytes(login.toByteArray()).toString()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    /** Event names posted to /api/events/log, in order. */
    val events = CopyOnWriteArrayList<String>()
    /** Bodies of the diagnostics uploads. */
    val diagnostics = CopyOnWriteArrayList<String>()
    /** Domain routes posted to /domains/api/domains. */
    val domainRoutes = CopyOnWriteArrayList<String>()
    /** The port the first server's links name on this machine; each next server takes the next port. */
    @Volatile var exitPort: Int = 4433
    /** The mirror's plain-text list (one link a line), as the run hands it; none answers 404. */
    @Volatile var whitelist: String? = null
        set(value) { field = value; whitelistHandedAt = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC) }
    private var whitelistHandedAt = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = tls(keystore, password)
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, JSONObject().put("ok", false).put("error", it.toString())) } }
        start()
    }

    /** The code sent "by mail" to [login] at registration or resend. */
    fun codeFor(login: String): String? = accounts[login.lowercase()]?.code

    /** A test marks an account paid; nothing else does. */
    fun markPaid(login: String) {
        accounts[login.lowercase()]?.paid = true
    }

    /** A test makes an account an admin, who may switch the VPN scheme. */
    fun markDev(login: String) {
        accounts[login.lowercase()]?.dev = true
    }

    /** The server assigns an account a VPN scheme, as its admin would. */
    fun assignScheme(login: String, scheme: String) {
        accounts[login.lowercase()]?.scheme = scheme
    }

    companion object {
        private val SERVER_IDS = listOf("vps2", "vps2b", "nl", "warp")

        /** The TLS of the stand-ins on this machine, with the certificate in [keystore]. */
        fun tls(keystore: File, password: String = "changeit"): HttpsConfigurator {
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
            return HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        }
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        // The app dials the mirror by address, so the JDK sends the address as Host: the path tells it apart.
        if (path == "/whitelist.txt") {
            val list = whitelist?.toByteArray() ?: return ex.sendResponseHeaders(404, -1).also { ex.close() }
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            ex.responseHeaders.add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(whitelistHandedAt))
            ex.sendResponseHeaders(200, list.size.toLong())
            return ex.responseBody.use { it.write(list) }
        }
        val query = queryOf(ex.requestURI.rawQuery)
        val raw = ex.requestBody.readBytes().decodeToString()
        val body = if (raw.trimStart().startsWith("{")) JSONObject(raw) else JSONObject()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val out: Pair<Int, JSONObject> = when (path) {
            "/api/public/stats" -> 200 to JSONObject().put("ok", true).put("online", sessions.size)
            "/api/auth/register" -> register(body)
            "/api/auth/verify_email" -> verify(body)
            "/api/auth/resend_code" -> resend(body)
            "/api/auth/check_verified" -> 200 to JSONObject().put("verified", accounts[query["login"].orEmpty().lowercase()]?.verified == true)
            "/api/auth/login" -> login(body)
            "/api/auth/heartbeat" -> withSession(body.optString("token")) { payload(it).put("ok", true).put("online_count", sessions.size) }
            "/api/auth/logout" -> withSession(body.optString("token")) { sessions.remove(body.optString("token")); JSONObject().put("ok", true) }
            "/api/auth/site-code" -> withSession(bearer ?: body.optString("token")) {
                JSONObject().put("ok", true).put("code", (100000 + random.nextInt(900000)).toString()).put("ttl", 90)
            }
            "/api/auth/change_password" -> withSession(body.optString("token")) { a ->
                if (body.optString("old_password") != a.password) JSONObject().put("ok", false).put("error", "Неверный текущий пароль")
                else { a.password = body.optString("new_password"); JSONObject().put("ok", true) }
            }
            "/api/auth/scheme" -> withSession(body.optString("token")) { a ->
                if (!a.dev) JSONObject().put("ok", false).put("error", "Недостаточно прав")
                else { a.scheme = if (body.optString("scheme") == "v2") "v2" else "legacy"; payload(a).put("ok", true) }
            }
            "/api/events/log" -> withSession(body.optString("token")) { events += body.optString("event"); JSONObject().put("ok", true) }
            "/api/data" -> withSession(query["token"].orEmpty()) { payload(it).put("ok", true) }
            "/api/admin/latest-diag" -> withSession(query["token"].orEmpty()) { diagnostics += raw; JSONObject().put("ok", true) }
            "/domains/api/domains" -> withSession(query["token"].orEmpty()) {
                domainRoutes += body.optString("domain") + "->" + body.optString("outbound")
                JSONObject().put("ok", true)
            }
            else -> 404 to JSONObject().put("ok", false).put("error", "not found")
        }
        reply(ex, out.first, out.second)
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val login = body.optString("login").trim().lowercase()
        val email = body.optString("email").trim().lowercase()
        if (login.length < 3 || body.optString("password").length < 6) {
            return 200 to JSONObject().put("ok", false).put("error", "Логин от 3 символов, пароль от 6")
        }
        if (!email.contains('@')) return 200 to JSONObject().put("ok", false).put("error", "Неверный email")
        if (accounts.containsKey(login)) return 200 to JSONObject().put("ok", false).put("error", "Логин занят")
        val a = Account(login, body.optString("password"), email)
        a.code = newCode()
        accounts[login] = a
        return 200 to JSONObject().put("ok", true).put("login", login).put("needs_verification", true)
    }

    private fun verify(body: JSONObject): Pair<Int, JSONObject> {
        val a = accounts[body.optString("login").trim().lowercase()]
            ?: return 200 to JSONObject().put("ok", false).put("error", "Аккаунт не найден")
        if (a.verified) return 200 to JSONObject().put("ok", true).put("already_verified", true).put("login", a.login)
        if (body.optString("code").replace(" ", "") != a.code) {
            return 200 to JSONObject().put("ok", false).put("error", "Неверный код")
        }
        a.verified = true
        return 200 to JSONObject().put("ok", true).put("login", a.login).put("token", newSession(a))
    }

    private fun resend(body: JSONObject): Pair<Int, JSONObject> {
        val a = accounts[body.optString("login").trim().lowercase()]
            ?: return 200 to JSONObject().put("ok", false).put("error", "Аккаунт не найден")
        a.code = newCode()
        return 200 to JSONObject().put("ok", true).put("message", "Код отправлен на ${a.email}")
    }

    private fun login(body: JSONObject): Pair<Int, JSONObject> {
        val a = accounts[body.optString("login").trim().lowercase()]
        if (a == null || a.password != body.optString("password")) {
            return 200 to JSONObject().put("ok", false).put("error", "Неверный логин или пароль")
        }
        if (!a.verified) {
            return 200 to JSONObject().put("ok", false).put("needs_verification", true).put("error", "Подтвердите email")
        }
        return 200 to payload(a).put("ok", true).put("token", newSession(a)).put("is_dev", a.dev)
    }

    /** Subscription, scheme and servers of [a]: the links name this machine; each scheme has its own key. */
    private fun payload(a: Account): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val key = if (a.scheme == "v2") UUID.nameUUIDFromBytes("${a.login}:v2".toByteArray()).toString() else a.id
        val link = { id: String, name: String ->
            "vless://$key@127.0.0.1:${exitPort + SERVER_IDS.indexOf(id)}?type=tcp&security=reality&sni=127.0.0.1&fp=chrome" +
                "&pbk=${sha(id).take(43)}&sid=${sha(a.id).take(8)}#$name"
        }
        val servers = JSONArray()
            .put(JSONObject().put("id", "vps2").put("name", "VPS2").put("default", true).put("vless_links", JSONArray().put(link("vps2", "VPS2"))))
            .put(JSONObject().put("id", "vps2b").put("name", "VPS2b").put("default", false).put("vless_links", JSONArray().put(link("vps2b", "VPS2b"))))
            .put(JSONObject().put("id", "nl").put("name", "NL").put("default", false).put("vless_links", JSONArray().put(link("nl", "NL"))))
            .put(JSONObject().put("id", "warp").put("name", "WARP").put("default", false).put("vless_links", JSONArray().put(link("warp", "WARP"))))
        val p = JSONObject().put("servers", servers).put("assigned_scheme", a.scheme).put("can_switch_scheme", a.dev).put("vless_links", JSONArray().put(link("vps2", "VPS2")))
        return if (a.paid) {
            p.put("expired", false).put("expires_in", 30 * 86_400).put("expiry_date", now + 30 * 86_400)
        } else {
            p.put("expired", true).put("expires_in", 0).put("expiry_date", now).put("pay_url", "https://control.example/account")
        }
    }

    private fun withSession(token: String, block: (Account) -> JSONObject): Pair<Int, JSONObject> {
        val a = sessions[token]?.let { accounts[it] }
            ?: return 401 to JSONObject().put("ok", false).put("error", "Сессия недействительна")
        return 200 to block(a)
    }

    private fun newSession(a: Account): String =
        UUID.randomUUID().toString().also { sessions[it] = a.login }

    private fun newCode(): String = (100000 + random.nextInt(900000)).toString()

    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun queryOf(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
