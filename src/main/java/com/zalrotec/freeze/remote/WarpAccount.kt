/*
 * Builds a WireGuard outbound as JSON for an Xray config, registering a new key pair with
 * Cloudflare's client registration endpoint when no usable account is stored. Registration runs on
 * one daemon executor thread. Callers either wait a bounded time for it or queue it in the
 * background, and one retry path sends the request through the VPN's local SOCKS port. The account
 * record (secret key, address, three reserved bytes) is kept in SensitivePrefs, and
 * outboundFromStore rebuilds the outbound from it. A timed fallback window set by markProbeFailed
 * makes lookups return null so traffic stays on the VPS, and lastOutboundReady and lastError
 * report status to callers.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object WarpAccount {
    private const val TAG = "WarpAccount"
    private const val CF_REG = "https://api.cloudflareclient.com/v0a2493/reg"
    private const val CF_PEER = ""
    private const val CF_ENDPOINT_IP = ""
    private const val CF_ENDPOINT_PORT = 2408
    private const val ADDR_V4 = ""
    const val BUILD_MARKER = "APK-NO-LOCAL-WARP-PICKER-V1"
    const val START_BUDGET_MS = 2500L

    // While in the future, WARP is bypassed and traffic falls back to the VPS.
    @Volatile private var fallbackUntilMs = 0L
    /**
     * Written both from caller threads and from the register thread, so it is volatile, like
     * lastError.
     */
    @Volatile var lastOutboundReady = false
        private set
    @Volatile var lastError = ""
        private set

    /**
     * Single thread, so prefetches, SOCKS retries and bounded registrations run one after another.
     * runRegisterBounded recognises this thread by its "warp-reg" name.
     */
    private val registerExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "warp-reg").apply { isDaemon = true } }
    /**
     * Holds the most recently submitted registration, so a newer bounded call can cancel an older
     * one.
     */
    private val inflight = AtomicReference<Future<*>?>(null)
    /**
     * Lets ensureAfterVpnUp queue only one background task at a time. The task's finally block
     * resets it.
     */
    private val socksRetryScheduled = AtomicBoolean(false)

    fun xrayOutboundOrNull(ctx: Context, forceRefresh: Boolean = false): JSONObject? =
        xrayOutboundOrNullBounded(ctx, START_BUDGET_MS, forceRefresh)

    /**
     * Checks run in a fixed order: the fallback window first, then the stored record (unless
     * forceRefresh is set), then registration. The window check must come first so a stored
     * account cannot override it.
     */
    fun xrayOutboundOrNullBounded(
        ctx: Context,
        budgetMs: Long = START_BUDGET_MS,
        forceRefresh: Boolean = false
    ): JSONObject? {
        if (isTemporaryVpsFallback()) {
            lastOutboundReady = false
            if (lastError.isBlank()) lastError = "WARP SOCKS probe failed — temporary VPS"
            return null
        }
        if (!forceRefresh) {
            outboundFromStore(ctx)?.let {
                lastOutboundReady = true
                lastError = ""
                return it
            }
        }
        val appCtx = ctx.applicationContext
        // The budget is clamped, so 100 becomes 500 and 20000 becomes 8000.
        val ok = runRegisterBounded(appCtx, budgetMs.coerceIn(500L, 8000L), null)
        if (!ok) {
            // This registration failed or timed out, but a record written earlier or by another
            // task can still yield an outbound.
            outboundFromStore(appCtx)?.let {
                lastOutboundReady = true
                lastError = ""
                return it
            }
            lastOutboundReady = false
            if (lastError.isBlank()) lastError = "WARP keys unavailable"
            return null
        }
        lastOutboundReady = true
        lastError = ""
        return outboundFromStore(appCtx)
    }

    /**
     * Returns at once. When no account exists, it queues a lookup on the register thread. There
     * runRegisterBounded calls register inline, so the 8000 ms budget sets no timeout for this
     * path.
     */
    fun prefetchAsync(ctx: Context) {
        if (hasAccount(ctx)) { lastOutboundReady = true; return }
        val appCtx = ctx.applicationContext
        registerExecutor.execute { runCatching { xrayOutboundOrNullBounded(appCtx, 8000L, false) } }
    }

    /**
     * With a stored account, this only refreshes the status, and leaves it untouched while the
     * fallback window is open. Otherwise a background task first tries a direct registration, then
     * a registration through the local SOCKS port. onReady runs only when one of them succeeds.
     */
    fun ensureAfterVpnUp(ctx: Context, socksPort: Int = 10818, onReady: (() -> Unit)? = null) {
        val appCtx = ctx.applicationContext
        if (hasAccount(appCtx)) {
            if (isTemporaryVpsFallback()) return
            lastOutboundReady = true
            lastError = ""
            return
        }
        if (!socksRetryScheduled.compareAndSet(false, true)) return
        registerExecutor.execute {
            try {
                if (hasAccount(appCtx)) { lastOutboundReady = true; lastError = ""; onReady?.invoke(); return@execute }
                if (xrayOutboundOrNullBounded(appCtx, 8000L, false) != null) { onReady?.invoke(); return@execute }
                // Direct registration failed; retry through the VPN's local SOCKS inbound.
                val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort))
                // With a SOCKS proxy passed in, openRegConnection skips the network snapshot and
                // connects through the proxy.
                if (runRegisterBounded(appCtx, 8000L, proxy)) {
                    lastOutboundReady = true; lastError = ""
                    Log.i(TAG, "registered via VPS SOCKS :$socksPort [$BUILD_MARKER]")
                    onReady?.invoke()
                } else Log.w(TAG, "SOCKS WARP register failed: ${lastError.ifBlank { "unknown" }}")
            } finally { socksRetryScheduled.set(false) }
        }
    }

    /**
     * Checks only that a record exists, not that its key passes the 40-character check that
     * outboundFromStore applies.
     */
    fun hasAccount(ctx: Context): Boolean =
        !SensitivePrefs.getWarpAccountJson(ctx).isNullOrBlank()

    fun refreshReadyFlag(ctx: Context) {
        // Ready requires both a valid stored record and an expired fallback window. When not
        // ready, the previous lastError is kept.
        lastOutboundReady = outboundFromStore(ctx) != null && System.currentTimeMillis() >= fallbackUntilMs
        if (lastOutboundReady) lastError = ""
    }

    fun isTemporaryVpsFallback(): Boolean = System.currentTimeMillis() < fallbackUntilMs

    fun markProbeFailed(holdMs: Long = 20_000L) {
        // The hold is clamped to 5 to 60 seconds, so 1000 gives 5000 ms and 120000 gives 60000 ms.
        fallbackUntilMs = System.currentTimeMillis() + holdMs.coerceIn(5_000L, 60_000L)
        lastOutboundReady = false
        lastError = "WARP SOCKS probe failed — temporary VPS"
        Log.w(TAG, lastError)
    }

    /**
     * Ends the window immediately. lastOutboundReady stays false until refreshReadyFlag or a
     * lookup sets it again.
     */
    fun clearProbeFallback() { fallbackUntilMs = 0L }

    // SOCKS handshake on the local port, then checks the Cloudflare trace for "warp=on".
    fun probeSocks(port: Int, timeoutMs: Int = 3500): Boolean {
        // Any failed step returns false. The timeout covers the connect and each separate read.
        return try {
            Socket().use { s ->
                s.soTimeout = timeoutMs
                s.connect(InetSocketAddress("", port), timeoutMs)
                val out = s.getOutputStream(); val inp = s.getInputStream()
                out.write(byteArrayOf()); out.flush()
                val hello = ByteArray(2)
                // The greeting reply must be exactly two bytes with the second byte zero.
                if (inp.read(hello) != 2 || hello[1].toInt() != 0x00) return false
                out.write(byteArrayOf()); out.flush()
                val reply = ByteArray(16)
                // The connect reply is taken from a single read of up to 16 bytes. It needs at
                // least two bytes, and the second must be zero.
                val n = inp.read(reply)
                if (n < 2 || reply[1].toInt() != 0x00) return false
                // Connection: close lets readText finish when the server closes the stream. Each
                // blocking read is still limited by soTimeout.
                out.write(("GET /cdn-cgi/trace HTTP/1.1\r\nHost: cloudflare.com\r\nConnection: close\r\n\r\n")
                    .toByteArray(Charsets.US_ASCII)); out.flush()
                val body = BufferedReader(InputStreamReader(inp, Charsets.US_ASCII), 8192).readText()
                // Only a missing marker sets lastError. A successful probe leaves any earlier
                // error text in place.
                val on = body.contains("warp=on").also { if (!it) lastError = "WARP probe no warp=on" }
                on
            }
        } catch (e: Exception) { lastError = "WARP probe ${e.javaClass.simpleName}"; Log.w(TAG, lastError); false }
    }

    /**
     * Changes the given object in place and returns it. Missing streamSettings, sockopt and
     * settings objects are created, and the protocol is forced to wireguard.
     */
    fun attachDialerProxy(outbound: JSONObject, dialerTag: String = "proxy"): JSONObject {
        val stream = outbound.optJSONObject("streamSettings") ?: JSONObject().also { outbound.put("streamSettings", it) }
        val sockopt = stream.optJSONObject("sockopt") ?: JSONObject().also { stream.put("sockopt", it) }
        sockopt.put("dialerProxy", dialerTag)
        outbound.put("protocol", "wireguard")
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        settings.put("", true); outbound.put("settings", settings)
        return outbound
    }

    /**
     * Returns true only when register reports success within the budget. Timeouts and exceptions
     * become false with lastError set.
     */
    private fun runRegisterBounded(ctx: Context, budgetMs: Long, proxy: Proxy?): Boolean {
        // Already on the register thread: run inline to avoid waiting on ourselves.
        if (Thread.currentThread().name.startsWith("warp-reg")) return try {
            register(ctx, proxy)
        } catch (e: Exception) { lastError = "WARP register ${e.javaClass.simpleName}"; Log.w(TAG, lastError); false }
        return try {
            val fut = registerExecutor.submit(Callable { register(ctx, proxy) })
            // Replaces the recorded future and cancels the previous one with interruption.
            inflight.getAndSet(fut)?.cancel(true)
            // Clears the slot only if it still holds this future, so a newer caller's entry is
            // kept.
            fut.get(budgetMs, TimeUnit.MILLISECONDS).also { inflight.compareAndSet(fut, null) }
        } catch (e: TimeoutException) {
            // Cancels whichever future is recorded at this moment.
            lastError = "WARP register timeout ${budgetMs}"; Log.w(TAG, lastError); inflight.get()?.cancel(true); false
        } catch (e: Exception) { lastError = "WARP register ${e.javaClass.simpleName}"; Log.w(TAG, lastError); false }
    }

    /**
     * Synchronized on the object, so only one registration runs at a time. Later callers find the
     * stored key and return true without a second request.
     */
    @Synchronized
    private fun register(ctx: Context, proxy: Proxy?): Boolean { return try {
        val existing = SensitivePrefs.getWarpAccountJson(ctx)
        // A key of at least 40 characters counts as a valid account, the same threshold
        // outboundFromStore uses.
        if (!existing.isNullOrBlank() && JSONObject(existing).optString("secretKey").length >= 40) true
        else {
            // Each attempt makes a fresh key pair. Only the public key is sent, and the private
            // key is stored only after a successful response.
            val (priv, pub) = X25519Lite.generateKeyPair()
            val pubB64 = b64(pub); val privB64 = b64(priv)
            val body = JSONObject()
                .put("key", pubB64).put("install_id", "")
                .put("fcm_token", "").put("", isoNow())
                .put("model", "").put("serial_number", "").put("locale", "")
                .toString()
            val conn = openRegConnection(ctx, URL(CF_REG), proxy)
            try {
                conn.apply {
                    requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 6_000; readTimeout = 6_000; doOutput = true
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // An early return here still passes through the finally block, so the connection
                // is always disconnected.
                if (code !in 200..299) { lastError = "WARP register HTTP $code"; Log.w(TAG, lastError); return false }
                val raw = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                // If the response has no config, the address falls back to the part of ADDR_V4
                // before the slash and the reserved bytes become zeros.
                val cfg = JSONObject(raw).optJSONObject("config") ?: JSONObject()
                val v4 = cfg.optJSONObject("interface")?.optJSONObject("addresses")?.optString("").orEmpty()
                    .ifBlank { ADDR_V4.substringBefore('/') }
                val res = reservedBytes(cfg.optString("client_id"))
                SensitivePrefs.setWarpAccountJson(ctx, JSONObject()
                    .put("secretKey", privB64)
                    .put("address", if (v4.contains('/')) v4 else "$v4/32")
                    .put("reserved0", res[0]).put("reserved1", res[1]).put("reserved2", res[2]).toString())
                Log.i(TAG, "registered [$BUILD_MARKER]"); true
            } finally { conn.disconnect() }
        }
    } catch (e: Exception) { lastError = "WARP register ${e.javaClass.simpleName}"; Log.w(TAG, lastError); false } }

    /**
     * A non-DIRECT proxy takes priority. Otherwise the connection is bound to the snapshot's
     * network when one exists, or opened on the default route.
     */
    private fun openRegConnection(ctx: Context, url: URL, proxy: Proxy?): HttpURLConnection {
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) return url.openConnection(proxy) as HttpURLConnection
        val net = NetworkState.snapshot(ctx).network
        return (if (net != null) net.openConnection(url) else url.openConnection()) as HttpURLConnection
    }

    /**
     * Returns null when the record is missing, cannot be parsed, or has a key shorter than 40
     * characters. It builds a new object on every call, so callers may change the result.
     */
    private fun outboundFromStore(ctx: Context): JSONObject? {
        val raw = SensitivePrefs.getWarpAccountJson(ctx) ?: return null
        return try {
            val rec = JSONObject(raw)
            val priv = rec.optString("secretKey")
            if (priv.length < 40) return null
            JSONObject().apply {
                put("tag", "warp"); put("protocol", "wireguard")
                put("settings", JSONObject().apply {
                    put("secretKey", priv)
                    put("address", JSONArray().put(rec.optString("address", "")))
                    val peers = JSONArray().put(JSONObject().apply {
                        put("publicKey", CF_PEER)
                        put("allowedIPs", JSONArray().put("0.0.0.0/0"))
                        put("endpoint", ""); put("keepAlive", 25)
                    })
                    put("peers", peers)
                    // A missing reserved field defaults to 0.
                    put("reserved", JSONArray()
                        .put(rec.optInt("reserved0", 0)).put(rec.optInt("reserved1", 0))
                        .put(rec.optInt("reserved2", 0)))
                    put("", 1280); put("workers", 2)
                    put("", true); put("domainStrategy", "ForceIPv4")
                })
                put("streamSettings", JSONObject().apply {
                    put("sockopt", JSONObject().apply {
                        put("dialerProxy", "proxy")
                    })
                })
            }
        } catch (e: Exception) { null }
    }

    /**
     * Takes the first three decoded bytes as unsigned values from 0 to 255 and pads with zeros.
     * For example, decoded bytes [-1, 16] give [255, 16, 0]. A blank or undecodable id gives all
     * zeros.
     */
    private fun reservedBytes(clientId: String): IntArray {
        if (clientId.isBlank()) return intArrayOf(0, 0, 0)
        return try {
            val d = Base64.decode(clientId, Base64.DEFAULT)
            intArrayOf(d.getOrElse(0){0.toByte()}.toInt() and 0xFF,
                d.getOrElse(1){0.toByte()}.toInt() and 0xFF,
                d.getOrElse(2){0.toByte()}.toInt() and 0xFF)
        } catch (e: Exception) { intArrayOf(0, 0, 0) }
    }

    /**
     * NO_WRAP keeps the encoded key on one line, free of newlines inside JSON values.
     */
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Formats the current time in UTC. Locale.US keeps the output independent of the device
     * locale.
     */
    private fun isoNow(): String =
        SimpleDateFormat("", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
