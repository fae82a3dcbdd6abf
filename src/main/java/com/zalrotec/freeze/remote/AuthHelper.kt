/*
 * Keeps the app's account session and its VPN link cache in one process-wide singleton: it logs
 * in, registers and verifies accounts against a control-plane HTTP API and holds the token and
 * subscription state in volatile fields mirrored to the "auth_369" preferences. Per-server VLESS
 * URIs live in the "antiblock" preferences. init should run first, because the heartbeat, relogin
 * and authority memory read appCtx and quietly do nothing while it is null. Every API request
 * walks authorityCandidates in order and remembers the first authority that answers. A 60-second
 * heartbeat thread reports traffic, feeds server payloads through applyClientPayload, and on
 * failure marks the session offline, relogs in from saved credentials or stops the VPN. Connection
 * code obtains links through getConnectionVlessUri and getActiveVlessUri, which prefer cached
 * links and refresh from /api/data in the background.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.net.TrafficStats
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AuthHelper {
    /**
     * Server id with stricter link rules: its links must pass isPiLink, it never gets last-good or
     * custom fallbacks, and pickBestServer and the any-server fallback in getOfflineVlessUri skip
     * it.
     */
    private const val PI_SERVER_ID = "pi"

    /**
     * getServerList returns this list when no API list is cached and the scheme is v2. Each Triple
     * is (id, display name, default flag), the same shape getServerList builds from the API.
     */
    private val V2_FALLBACK_SERVERS = listOf(
        Triple("vps2", "VPS2", true),
        Triple("vps2b", "VPS2b", false),
    )

    /**
     * getServerList returns this list for the legacy scheme when no API list is cached.
     * getOfflineVlessUri appends the same four ids as last-resort candidates.
     */
    private val FALLBACK_SERVERS = listOf(
        Triple("vps2", "VPS2", true),
        Triple("vps2b", "VPS2b", false),
        Triple("nl", "NL", false),
        Triple("uk2", "🇬🇧 UK2", false),
    )

    /**
     * getServerList drops these ids even when the API lists them.
     */
    private val HIDDEN_SERVER_IDS = setOf("UK", "vps1x", "vps1", "usa4")

    /**
     * pickNextAutoServer considers only these ids, in this order. A later candidate replaces the
     * current best only when its ping is strictly lower, so an equal ping keeps the earlier id.
     */
    private val AUTO_CANDIDATES = listOf("vps2", "vps2b")

    const val SITE_CODE_BUILD = "SITE-CODE-V2"

    /**
     * The request helpers write this same tag string literally into their User-Agent header.
     * Changing the constant alone does not change what is sent.
     */
    const val CONTROL_PLANE_BUILD = "20260812-USA4-DROP-USA3-V1"

    const val AUTH_REGISTER_BUILD = "LOGIN-REGISTER-V1"

    const val RELAY_HOST = "203.0.113.10"

    /**
     * authorityCandidates and rememberAuthority accept only this authority and the fallback below.
     * Both functions repeat the values as literals.
     */
    private const val API_AUTHORITY_PRIMARY = "control.example"

    private const val API_AUTHORITY_FALLBACK = "control.example:8443"

    // How long a remembered API authority is preferred.
    private const val API_PREF_TTL_MS = 1_800_000L

    // Current API authority; either the primary host or its :8443 fallback.
    @Volatile var activeHost: String = "control.example"

    /**
     * Base for browser links. It follows activeHost, so it moves to the fallback authority once a
     * request succeeds there.
     */
    fun apiBaseUrl(): String = "https://$activeHost"

    // Retired VPS3 endpoint.
    private const val RETIRED_VPS3_ENDPOINT = "@" + "203.0.113.20:"

    @Volatile private var autoPickedThisProcess = false

    private val TIMEOUT = 5000

    /**
     * Used by refreshVlessLink for its /api/data requests: 3 s instead of the 5 s default of
     * httpGet.
     */
    private val TIMEOUT_FAST = 3000

    /**
     * Session preferences file. Several methods open the same file through the literal "auth_369"
     * or through PREF_NAME, so all three spellings must stay equal.
     */
    private const val PREFS = "auth_369"

    private const val KEY_TOKEN        = "auth_token"

    private const val KEY_SERVER       = "selected_server"

    private const val KEY_LAST_GOOD_SERVER = "vless_last_good_server"

    private const val KEY_LAST_GOOD_VLESS = "vless_last_good"

    private const val KEY_LAST_GOOD_TS = "vless_last_good_ts"

    /**
     * Holds the password as plain text. reloginSaved and the heartbeat's credential check read it
     * back.
     */
    private const val KEY_PASS         = "auth_pass"      // saved password

    /**
     * Holds the hash of "login:password". doLogin's offline path and checkToken compare against
     * it.
     */
    private const val KEY_PASS_HASH    = "pass_hash_cache"   // SHA-256 of saved password

    private const val KEY_DEVICE_ID    = "device_id"

    private const val KEY_LOGIN        = "auth_login"     // login for display

    /**
     * Prefix plus a server id gives the per-server URI key in the "antiblock" preferences, for
     * example "vless_uri_" + "vps2".
     */
    private const val KEY_SERVER_VLESS_PREFIX = "vless_uri_"

    /**
     * Names the server that owns the hot "vless_uri" entry. Readers trust the hot link only when
     * this id matches the server they ask for.
     */
    private const val KEY_CACHED_VLESS_SERVER = "vless_uri_server"

    /**
     * Read with the timestamp below by authorityCandidates, which trusts the stored authority for
     * 30 minutes (API_PREF_TTL_MS = 1_800_000 ms).
     */
    private const val KEY_API_AUTHORITY = "api_authority"

    private const val KEY_API_AUTHORITY_TS = "api_authority_ts"

    private const val KEY_IS_DEV         = "is_dev"        // last known isDev flag

    private const val KEY_CLIENT_TYPE    = "client_type"

    private const val KEY_APPLIED_VPN_SCHEME = "applied_vpn_scheme"

    private const val KEY_CACHED_VPN_SCHEME = "cached_vpn_scheme"

    private const val KEY_CAN_SWITCH_SCHEME = "can_switch_scheme"

    private const val KEY_VPN_SCHEME = "vpn_scheme"

    /**
     * Stored in epoch seconds. init compares it with currentTimeMillis()/1000.
     */
    private const val KEY_EXPIRY_DATE = "expiry_date_ts"

    private const val KEY_SUB_EXPIRED = "sub_expired"

    private const val TELEGRAM_STABLE_SERVER = "vps1"

    private const val SITE_ACCOUNT_PATH = "/account"

    /**
     * Serializes reloginSaved, so heartbeat and refresh paths cannot run two saved-credential
     * logins at once.
     */
    private val reloginLock = Any()

    /**
     * Guards the paired writes of heartbeatRunning and heartbeatThread in startHeartbeat,
     * stopHeartbeat and the thread's finally block.
     */
    private val heartbeatLock = Any()

    /**
     * Guards the check-and-set of asyncRefreshInFlight and lastAsyncRefreshMs in
     * refreshVlessInBackground and the reset of the flag when the refresh thread ends.
     */
    internal val asyncRefreshLock = Object()

    /**
     * scheduleRemoteSchemeApply claims this with compareAndSet, so at most one remote-scheme-apply
     * thread runs at a time. remoteSchemeApplyTask clears it in finally.
     */
    internal val remoteSchemeApplyInFlight = AtomicBoolean(false)

    /**
     * 60 s between background link refreshes. getActiveVlessUri also stamps lastAsyncRefreshMs
     * after a foreground fetch, which holds off the next background refresh for the same time.
     */
    private val ASYNC_REFRESH_MIN_INTERVAL_MS = 60_000L

    @Volatile internal var asyncRefreshInFlight: Boolean = false

    @Volatile private var lastAsyncRefreshMs: Long = 0L

    @Volatile private var heartbeatRunning: Boolean = false

    @Volatile private var heartbeatThread: Thread? = null

    /**
     * Last cumulative TrafficStats counters seen by doHeartbeat. Deltas are computed only when the
     * previous value is positive, so after logout sets -1 the first beat reports no traffic and
     * only sets the baseline.
     */
    @Volatile private var lastRxBytes: Long = 0L

    @Volatile private var lastTxBytes: Long = 0L

    /** Stored usage baselines; logout removes them with the session. */
    private const val KEY_LAST_USAGE_RX = "last_usage_rx"
    private const val KEY_LAST_USAGE_TX = "last_usage_tx"

    /** When the remote scheme was last fetched; logout resets it. */
    @Volatile private var lastRemoteSchemeFetchMs = 0L

    /**
     * Returns the current authority order. The list is rebuilt on each call because the stored
     * preference and activeHost can change between calls.
     */
    fun apiAuthorities(): List<String> = authorityCandidates()

    /**
     * Build API URLs for the given path, one per known authority, in preference order.
     */
    fun apiUrlCandidates(path: String): List<String> {
        // Makes the path absolute: "" becomes "/", "api/data" becomes "/api/data", and "/x" stays
        // as it is.
        val normalizedPath = when {
            path.isEmpty() -> "/"
            path.startsWith("/") -> path
            else -> "/$path"
        }
        // Yields one https URL per authority, in the order authorityCandidates chooses. With a
        // fresh stored fallback authority, the fallback URL comes first.
        return authorityCandidates().map { authority ->
            "https://$authority$normalizedPath"
        }
    }

    /**
     * Expand one of our absolute control-plane URLs into the same authority
     * fallback order used by API calls. URLs on other hosts are returned unchanged.
     */
    fun expandControlPlaneUrls(absoluteUrl: String): List<String> {
        val raw = absoluteUrl.trim()
        if (raw.isEmpty()) return emptyList()
        return try {
            val u = java.net.URL(raw)
            val host = (u.host ?: "").lowercase(java.util.Locale.ROOT)
            // Both domain families and their subdomains count as ours. The result is rebuilt on
            // the two known authorities, so an alternate-domain or subdomain URL comes back
            // rewritten onto them.
            val isOurHost = host == "control.example" || host.endsWith(".control.example") ||
                host == "control-alt.example" || host.endsWith(".control-alt.example")
            if (!isOurHost) return listOf(raw)
            // Only the path and the query survive; the original host, port and fragment are
            // dropped. For example "/pay?id=5" is re-expanded for each authority.
            val path = (u.path ?: "/").ifEmpty { "/" }
            val query = u.query?.let { "?$it" } ?: ""
            apiUrlCandidates(path + query)
        } catch (_: Exception) {
            listOf(raw)
        }
    }

    /**
     * Absolute URLs take the first expanded candidate. Relative paths are appended to
     * apiBaseUrl(), and "" or "/" gives the bare base without a trailing slash.
     */
    fun browserUrl(pathOrUrl: String = "/"): String {
        val raw = pathOrUrl.trim()
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return expandControlPlaneUrls(raw).firstOrNull() ?: raw
        }
        val normalizedPath = if (raw.isEmpty() || raw == "/") {
            ""
        } else if (raw.startsWith("/")) {
            raw
        } else {
            "/$raw"
        }
        return apiBaseUrl() + normalizedPath
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser. Any failure, such as
     * no app handling the URI, is swallowed and the call simply does nothing.
     */
    fun openInBrowser(ctx: android.content.Context, pathOrUrl: String) {
        try {
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(browserUrl(pathOrUrl))
            )
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Turns a URL into an authority string. Port 8443 maps to the ":8443" form, other non-default
     * ports to "host:port", and default or 443 ports to the bare host. rememberAuthority then
     * discards every result except the two known authorities, so alternate-domain and other-port
     * URLs change nothing.
     */
    fun rememberAuthorityFromUrl(absoluteUrl: String) {
        try {
            val u = java.net.URL(absoluteUrl.trim())
            val host = (u.host ?: "").lowercase(java.util.Locale.ROOT)
            if (host != "control.example" && host != "control-alt.example") return
            val authority = when {
                u.port == 8443 -> if (host == "control-alt.example") "control-alt.example:8443" else "control.example:8443"
                u.port > 0 && u.port != 443 -> "$host:${u.port}"
                host == "control-alt.example" -> "control-alt.example"
                else -> "control.example"
            }
            rememberAuthority(authority)
        } catch (_: Exception) {}
    }

    /**
     * The order comes from the stored authority when it is one of the two known values and younger
     * than 30 minutes; otherwise activeHost decides. Both authorities are always returned. Before
     * init, sp is null and activeHost alone decides. Example: fallback stored 10 minutes ago gives
     * [fallback, primary]; 40 minutes ago with activeHost primary gives [primary, fallback].
     */
    private fun authorityCandidates(): List<String> {
        val primary = "control.example"
        val legacy = "control.example:8443"
        val sp = appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = sp?.getString(KEY_API_AUTHORITY, null)
        val cachedAt = sp?.getLong(KEY_API_AUTHORITY_TS, 0L) ?: 0L
        val cacheFresh = !cached.isNullOrBlank() &&
            (cached == primary || cached == legacy) &&
            System.currentTimeMillis() - cachedAt < API_PREF_TTL_MS
        return when {
            cacheFresh && cached == legacy -> listOf(legacy, primary)
            cacheFresh && cached == primary -> listOf(primary, legacy)
            activeHost == legacy -> listOf(legacy, primary)
            else -> listOf(primary, legacy)
        }
    }

    /**
     * Every successful request calls this, so the 30-minute preference window restarts from the
     * last success. The activeHost write happens even without appCtx; only the persisted copy
     * needs it.
     */
    private fun rememberAuthority(authority: String) {
        if (authority != "control.example" && authority != "control.example:8443") return
        activeHost = authority
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY_API_AUTHORITY, authority)
            ?.putLong(KEY_API_AUTHORITY_TS, System.currentTimeMillis())
            ?.apply()
    }

    /**
     * The defaults read the live fields. Access needs a session, the dev flag, and a login equal
     * to "admin" ignoring case and surrounding spaces.
     */
    internal fun canAccessDeveloperDiagnostics(
        loggedIn: Boolean = isLoggedIn,
        dev: Boolean = isDev,
        accountLogin: String = login,
    ): Boolean {
        return loggedIn && dev && accountLogin.trim().equals("admin", ignoreCase = true)
    }

    /** Per-app DNS strategy (Smart DNS lanes) is open to dev accounts only. */
    internal fun canAccessPerAppDnsStrategy(): Boolean = isLoggedIn && isDev

    /**
     * Empty means no session. Most network methods return early on an empty token, and doHeartbeat
     * returns false without any request.
     */
    @Volatile var token: String = ""; private set

    @Volatile var subscriptionExpired: Boolean = false; private set

    /**
     * Set by connection code. While it is true, the heartbeat ignores failed beats and
     * setVpnScheme refuses to switch.
     */
    @Volatile var isConnecting: Boolean = false

    @Volatile var isDev: Boolean = false; private set

    @Volatile var isLoggedIn: Boolean = false; private set

    /**
     * Sent with every heartbeat. The value "tv" also makes applyClientPayload mirror the scheme
     * into the "tv_prefs" file.
     */
    @Volatile var clientType: String = "android"

    /**
     * Set when a beat fails but the session is kept: tunnel up, dev account, or relogin failed
     * with stored credentials. Cleared on the next successful beat or login.
     */
    @Volatile var isOffline: Boolean = false; private set

    @Volatile var login: String = ""; private set

    /**
     * Changed through setServer, by payload reconciliation in applyClientPayload, or by offline
     * login. logout sets it to an empty string.
     */
    @Volatile
    var selectedServerId = "vps2"
        private set

    /** Total online peers across all servers. -1 = unknown. */
    @Volatile var vpnOnlineCount: Int = -1

    /** Cached server list. */
    @Volatile var cachedServers: org.json.JSONArray? = null

    /** VPN protocol scheme. */
    @Volatile var vpnScheme: String = "legacy"

    /**
     * Scheme under which the cached links in "antiblock" were built. applyClientPayload wipes
     * those links when a payload carries links under a different vpnScheme.
     */
    @Volatile var cachedVpnScheme: String = "legacy"

    /**
     * Only when this is true does setVpnScheme go further. Payloads may overwrite it through
     * "can_switch_scheme".
     */
    @Volatile var canSwitchScheme: Boolean = false

    /**
     * Scheme the running tunnel uses. It moves to vpnScheme only when new links are written while
     * no tunnel runs, or when RemoteSchemeCoordinator reports success.
     */
    @Volatile var appliedVpnScheme: String = "legacy"

    /** Last payment URL. */
    @Volatile var lastPayUrl: String = ""

    /** -1 = unknown */
    @Volatile var expiresIn: Int = -1

    /**
     * Epoch seconds; 0 means unknown. init and logins persist it as "expiry_date_ts".
     */
    @Volatile
    var expiryDate: Long = 0L; private set

    /**
     * Checks run in this order: expired gives "Й", admin gives "A", offline gives "!". Otherwise
     * the first character after stripping "free" and then "pro" is used: "freeanna" gives "A", an
     * empty login becomes "free369" and gives "3", and "free" leaves nothing and gives "F".
     */
    fun userInitials(): String {
        if (subscriptionExpired) return "Й"
        if (login.equals("admin", ignoreCase = true)) return "A"
        if (isOffline) return "!"
        val source = login.ifBlank { "free369" }
            .removePrefix("free")
            .removePrefix("pro")
        return source.take(1).uppercase(Locale.ROOT).ifBlank { "F" }
    }

    /**
     * An empty login counts as "free369" and is labelled Free. An expired subscription overrides
     * the Pro check.
     */
    fun userStatusLabel(): String = when {
        subscriptionExpired -> "Истекла"
        login.ifBlank { "free369" }.startsWith("pro", ignoreCase = true) -> "Pro"
        else -> "Free"
    }

    /**
     * Creates a 32-character hex id from a random UUID with the dashes removed. It shares
     * KEY_DEVICE_ID with getDeviceId, which stores an "android-" id, so whichever runs first fixes
     * the stored value.
     */
    private fun ensureDeviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = sp.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").take(32)
            sp.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    /**
     * Lowercase hex digest, 64 characters, of the string's UTF-8 bytes. Callers hash
     * "login:password".
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Restores session fields from preferences without any network call, and sets appCtx, which
     * background paths need.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        selectedServerId = p.getString(KEY_SERVER, "vps2") ?: "vps2"
        // A stored "usa4" selection is rewritten to "usa3" and saved, so the migration runs once.
        if (selectedServerId == "usa4") { selectedServerId = "usa3"; p.edit().putString(KEY_SERVER, selectedServerId).apply() }
        token = p.getString("auth_token", "") ?: ""
        login = p.getString("auth_login", "") ?: ""
        isDev = p.getBoolean("is_dev", false)
        // Any value other than "v2" becomes "legacy". The cached scheme defaults to vpnScheme and
        // the applied scheme to the cached one, so a missing key inherits the level above.
        vpnScheme = if (p.getString("vpn_scheme", "legacy") == "v2") "v2" else "legacy"
        cachedVpnScheme = when (p.getString("cached_vpn_scheme", vpnScheme)) {
            "v2" -> "v2"
            else -> "legacy"
        }
        appliedVpnScheme = when (p.getString("applied_vpn_scheme", cachedVpnScheme)) {
            "v2" -> "v2"
            else -> "legacy"
        }
        canSwitchScheme = p.getBoolean("can_switch_scheme", false)
        clientType = p.getString("client_type", "android") ?: "android"
        subscriptionExpired = p.getBoolean("sub_expired", false)
        expiryDate = p.getLong("expiry_date_ts", 0L)
        // Восстанавливаем последний рабочий API-authority из переключения зеркал.
        val savedHost = p.getString("api_authority", null)
        val savedTs = p.getLong("api_authority_ts", 0L)
        if (!savedHost.isNullOrBlank() && (savedHost == "api.example" || savedHost == "api.example:8443") &&
            System.currentTimeMillis() - savedTs < 30 * 60 * 1000L) {
            activeHost = savedHost
        }
        // Проверяем просроченность по сохранённой дате (актуально и без входа)
        if (expiryDate > 0 && System.currentTimeMillis() / 1000 > expiryDate && !isDev)
            subscriptionExpired = true
        // Если подписка истекла (в т.ч. по сохранённому флагу от прошлой сессии)
        if (subscriptionExpired) expiresIn = 0
        // Без токена сессии считаем гостем
        isLoggedIn = token.isNotEmpty()
        isOffline = false
        // Кэш серверов читаем, только если он ещё не загружен
        if (cachedServers == null) try {
            val cached = p.getString("cached_servers_json", "")?.orEmpty().orEmpty()
            if (cached.startsWith("[")) cachedServers = JSONArray(cached)
        } catch (_: Exception) {}
    }

    /**
     * Application context stored by init and adoptExternalSession. While it is null, heartbeats
     * skip payload handling, relogin fails and authority choices are not persisted.
     */
    private var appCtx: Context? = null

    /**
     * Clears the in-memory session, the voucher keys in AppControlHelper's preferences, and the
     * stored token, credentials and scheme keys. The saved accounts list and the stored server id
     * stay.
     */
    fun logout(ctx: Context) {
        // Stopping first makes the loop exit at its next check of heartbeatRunning, instead of
        // beating again with a half-cleared session.
        stopHeartbeat()
        token = ""
        login = ""
        expiresIn = -1
        expiryDate = 0
        subscriptionExpired = false
        isLoggedIn = false
        vpnOnlineCount = -1
        // Reset usage baseline so stats start fresh after login/register.
        lastRxBytes = -1L
        lastTxBytes = -1L
        cachedServers = null
        // After logout the scheme fields differ: vpnScheme is "v2" while the cached and applied
        // schemes return to "legacy". The next payload or init decides the real values.
        vpnScheme = "v2"
        selectedServerId = ""
        // Mark this process so a following register() forces auto-selection.
        autoPickedThisProcess = true
        lastRemoteSchemeFetchMs = 0L
        appliedVpnScheme = "legacy"
        cachedVpnScheme = "legacy"
        canSwitchScheme = false
        lastPayUrl = ""
        ctx.getSharedPreferences(AppControlHelper.PREFS, Context.MODE_PRIVATE)
            .edit().remove(AppControlHelper.KEY_VOUCHER_CODE).apply()
        ctx.getSharedPreferences(AppControlHelper.PREFS, Context.MODE_PRIVATE)
            .edit().remove(AppControlHelper.KEY_VOUCHER_VALID_UNTIL_MS).apply()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .remove(KEY_PASS)        // clear saved password on logout
            .remove(KEY_PASS_HASH)
            .remove(KEY_IS_DEV)
            .remove(KEY_LOGIN)
            .remove(KEY_LAST_GOOD_SERVER)
            .remove(KEY_LAST_GOOD_VLESS)
            .remove(KEY_LAST_GOOD_TS)
            .remove(KEY_APPLIED_VPN_SCHEME)
            .remove(KEY_CACHED_VPN_SCHEME)
            .remove(KEY_CAN_SWITCH_SCHEME)
            .remove(KEY_LAST_USAGE_RX)
            .remove(KEY_LAST_USAGE_TX)
            .apply()
    }

    /**
     * Background heartbeat: checks the session every 60 s. A failure while connecting or while
     * the tunnel is up only marks the session offline. Otherwise it first tries a silent relogin
     * from stored credentials and stops the VPN only when no credentials are stored.
     */
    fun startHeartbeat() {
        // The thread is created and heartbeatThread assigned inside the lock, and started outside
        // it. A second call while one runs returns at once, so doLogin's own startHeartbeat call
        // is harmless during a heartbeat relogin.
        val t = synchronized(heartbeatLock) {
            if (heartbeatRunning) return
            heartbeatRunning = true
            val newThread = Thread {
                try {
                    var ticks = 0
                    val self = Thread.currentThread()
                    // Each check compares heartbeatThread with this thread. A thread left behind
                    // after a stop and restart then exits instead of beating next to the new one.
                    if (!heartbeatRunning || heartbeatThread !== self) return@Thread
                    // The first beat runs at once and its result is ignored. Failure handling
                    // starts with the second beat, after 60 s.
                    doHeartbeat(appCtx)
                    while (heartbeatRunning && heartbeatThread === self && !self.isInterrupted) {
                        // stopHeartbeat interrupts this sleep, so the loop ends without waiting
                        // out the minute.
                        try { Thread.sleep(60_000L) } catch (_: InterruptedException) { break }
                        if (!heartbeatRunning || heartbeatThread !== self) break
                        val ok = doHeartbeat(appCtx)
                        if (!heartbeatRunning || heartbeatThread !== self) break
                        if (!ok) {
                            // Reconnect in progress: skip this failure.
                            if (isConnecting) {
                                android.util.Log.i("AuthHelper", "heartbeat failed but connecting in progress — skip")
                            } else {
                                // Tunnel alive → treat as transient offline, no relogout.
                                val tunnelUp = AntiblockVpnService.isRunning() || VlessEngine.isRunning()
                                if (tunnelUp) {
                                    com.zalrotec.freeze.remote.AuthHelper.isOffline = true
                                    android.util.Log.i("AuthHelper", "heartbeat failed but tunnel is UP — treat as offline, keep session")
                                } else if (isDev) {
                                    isOffline = true
                                } else {
                                    // Tunnel down too — try silent relogin first
                                    val reloginOk = tryAutoRelogin()
                                    if (reloginOk) {
                                        com.zalrotec.freeze.remote.AuthHelper.isOffline = false
                                        try { appCtx?.let { com.zalrotec.freeze.remote.AuthHelper.refreshVlessLink(it) } } catch (_: Exception) {}
                                    } else {
                                        // With saved credentials a failed relogin only marks the session offline;
                                        // the VPN is stopped only when no credentials are stored.
                                        val prefs = appCtx?.getSharedPreferences("auth_369", android.content.Context.MODE_PRIVATE)
                                        // Both the stored login and the stored password must be
                                        // non-empty for the session to be kept offline.
                                        val hasCreds = !prefs?.getString("auth_login", "").isNullOrEmpty() &&
                                                       !prefs?.getString("auth_pass", "").isNullOrEmpty()
                                        if (hasCreds) {
                                            isOffline = true
                                            android.util.Log.w("AuthHelper", "heartbeat+relogin failed but creds present — keep session (offline, likely throttling)")
                                        } else {
                                            // Clears the in-memory session only; the stored token
                                            // stays in preferences. Later beats then fail at once
                                            // on the empty token.
                                            isLoggedIn = false; token = ""
                                            android.util.Log.w("AuthHelper", "Session expired (no creds) — stopping VPN")
                                            stopVpnFromBackground("session invalid")
                                        }
                                    }
                                }
                            }
                        } else {
                            isOffline = false
                            // While the server reports expiry, each successful beat stops the VPN
                            // again.
                            if (subscriptionExpired) {
                                android.util.Log.w("AuthHelper", "Subscription expired!")
                                stopVpnFromBackground("subscription expired")
                            } else {
                                val exp = expiresIn
                                // Warns during the last hour only. For example expiresIn 1800 logs
                                // "30 min"; 0 and negative values are excluded.
                                if (exp in 1 until 3600) {
                                    android.util.Log.w("AuthHelper", "Subscription expiring in ${exp/60} min")
                                }
                            }
                            // Only successful beats count. With 60 s sleeps the link is re-fetched
                            // about every five minutes of healthy beats.
                            ticks++
                            // Re-fetch the VLESS link every 5 successful beats.
                            if (ticks % 5 == 0) {
                                appCtx?.let { try { refreshVlessLink(it) } catch (_: Exception) {} }
                            }
                        }
                    }
                } finally {
                    // The state is cleared only if this thread is still the registered one, so an
                    // old thread finishing after a restart cannot mark the new thread stopped.
                    synchronized(heartbeatLock) {
                        if (heartbeatThread === Thread.currentThread()) {
                            heartbeatThread = null
                            heartbeatRunning = false
                        }
                    }
                }
            }
            // As a daemon thread it does not keep the process's JVM alive on its own.
            newThread.isDaemon = true
            newThread.name = "auth-heartbeat"
            heartbeatThread = newThread
            newThread
        }
        t.start()
    }

    /** Stops the heartbeat thread and interrupts its sleep. */
    fun stopHeartbeat() {
        // The thread is swapped out under the lock and interrupted outside it. The running flag is
        // false before the interrupt, so the loop cannot start another beat.
        val old = synchronized(heartbeatLock) {
            heartbeatRunning = false
            heartbeatThread.also { heartbeatThread = null }
        }
        old?.interrupt()
    }

    /**
     * Adds the capitalised manufacturer unless the model already starts with it, ignoring case.
     * Manufacturer "acme" with model "X1" gives "Acme X1"; model "Acme X1" stays "Acme X1".
     */
    private fun getDeviceName(): String {
        val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        return if (model.startsWith(mfr, ignoreCase = true)) model
        else "$mfr $model"
    }

    /**
     * Returns the stored plain login, or "" when absent. The saved password getter below works the
     * same way.
     */
    fun getSavedLogin(ctx: Context): String =
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).getString("auth_login", "") ?: ""

    fun getSavedPass(ctx: Context): String =
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).getString("auth_pass", "") ?: ""

    /**
     * Builds "android-" plus ANDROID_ID, or "android-unknown" when the platform returns null, and
     * stores it. Later calls return the stored value even if ANDROID_ID changes.
     */
    fun getDeviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        var id = p.getString("device_id", "").orEmpty()
        if (id.isEmpty()) {
            id = "android-" + (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
            p.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * The preferred URL wins if not blank, then lastPayUrl. A value that is neither absolute nor
     * starting with "/", such as "pay" or "", falls back to the account page.
     */
    fun paymentPageUrl(preferred: String? = null): String {
        val raw = preferred?.trim().orEmpty().ifBlank { lastPayUrl }
        return when {
            raw.startsWith("http://") || raw.startsWith("https://") -> browserUrl(raw)
            raw.startsWith("/") -> browserUrl(raw)
            else -> browserUrl("/account")
        }
    }

    fun openPaymentPage(ctx: Context, preferred: String? = null) =
        openInBrowser(ctx, paymentPageUrl(preferred))

    /**
     * Substring test on the lowercased message, matching Russian stems for subscription, trial,
     * "оформ" and "истек" and the English words "account" and "expired". null or empty messages
     * give false.
     */
    fun isPaywallMessage(error: String?): Boolean {
        val msg = error?.lowercase().orEmpty()
        return msg.contains("подписк") ||
            msg.contains("пробн") ||
            msg.contains("оформ") ||
            msg.contains("account") ||
            msg.contains("expired") ||
            msg.contains("истек")
    }

    /**
     * Запоминает ссылку на оплату/управление: pay_url, а если его нет — account_url.
     */
    private fun rememberPayUrl(json: JSONObject) {
        // pay_url wins over account_url. A blank pair leaves the previous lastPayUrl untouched.
        val raw = json.optString("pay_url", "").ifBlank { json.optString("account_url", "") }.trim()
        if (raw.isNotEmpty()) lastPayUrl = raw
    }

    /**
     * Сохраняет серверный протокольный payload. Схема может прийти как
     * assigned_scheme или vpn_scheme, поэтому читаем оба варианта.
     */
    private fun applyClientPayload(ctx: Context, j: JSONObject, resetTransportCache: Boolean = false): Boolean {
        // An absent can_switch_scheme keeps the current value. The scheme keys below likewise
        // change vpnScheme only when present, normalising anything other than "v2" to "legacy".
        val nextCanSwitch = j.optBoolean("can_switch_scheme", canSwitchScheme)
        val hasPayloadScheme = j.has("assigned_scheme") || j.has("vpn_scheme")
        if (hasPayloadScheme) {
            val assigned = if (j.has("assigned_scheme")) {
                j.optString("assigned_scheme", vpnScheme)
            } else {
                j.optString("vpn_scheme", vpnScheme)
            }
            vpnScheme = if (assigned.lowercase() == "v2") "v2" else "legacy"
        }
        canSwitchScheme = nextCanSwitch
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        // Links and hot-link keys live in "antiblock". Scheme and server-selection keys live in
        // "auth_369".
        val axProt = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        var plainChanged = false

        // Empty arrays count as absent, so they neither replace the server list nor trigger the
        // scheme-mismatch wipe.
        val servers = j.optJSONArray("servers")?.takeIf { it.length() > 0 }
        val legacyLinks = j.optJSONArray("vless_links")?.takeIf { it.length() > 0 }
        // Old links are wiped when resetTransportCache is set, or when the payload brings links and the cached URIs
        // were built under a different scheme than vpnScheme. Without this, old-scheme URIs could
        // survive next to new ones.
        if (resetTransportCache || ((servers != null || legacyLinks != null) && cachedVpnScheme != vpnScheme)) {
            val edit = axProt.edit()
                .remove("vless_uri")
                .remove(KEY_CACHED_VLESS_SERVER)
                .remove("vless_last_good")
                .remove("vless_last_good_server")
                .remove("vless_last_good_ts")
            // Removes every per-server key found by prefix, so no server keeps a link from the old
            // scheme. commit() is synchronous, so the writes below cannot race the removal.
            axProt.all.keys.filter { it.startsWith(KEY_SERVER_VLESS_PREFIX) }.forEach(edit::remove)
            edit.commit()
        }
        if (servers != null) {
            cachedServers = servers
            // Сохраняем в Prefs чтобы следующий запуск показал кэш сразу
            p.edit().putString("cached_servers_json", servers.toString()).commit()
            val ids = mutableListOf<String>()
            var defaultSrv = ""
            val links = mutableMapOf<String, String>()
            for (i in 0 until servers.length()) {
                val o = servers.optJSONObject(i) ?: continue
                // Entries without an id are skipped. When several carry "default", the last one
                // wins.
                val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                ids.add(id)
                if (o.optBoolean("default", false)) defaultSrv = id
                val srvLinks = o.optJSONArray("vless_links")
                if (srvLinks != null && srvLinks.length() > 0) {
                    val l = srvLinks.optString(0, "")
                    // Only the first link of each server is considered, and it is kept only if
                    // isUsableVlessLink accepts it.
                    if (isUsableVlessLink(l)) links[id] = l
                }
            }
            // The selection survives while its id is still listed or is a WarpRemoteRoute id.
            // Otherwise it moves to the default server, or to the first listed one when none is
            // flagged.
            if (ids.isNotEmpty() && !ids.contains(selectedServerId) &&
                !com.zalrotec.freeze.remote.WarpRemoteRoute.isId(selectedServerId)
            ) {
                selectedServerId = defaultSrv.ifBlank { ids.first() }
                p.edit().putString(KEY_SERVER, selectedServerId).commit()
            }
            if (links.isNotEmpty()) {
                val edit = axProt.edit()
                for ((id, l) in links) edit.putString(KEY_SERVER_VLESS_PREFIX + id, l)
                // The hot link is the selected server's link, else the default's, else any. Its
                // owner is found by value, so if two servers share one link, the first such entry
                // becomes KEY_CACHED_VLESS_SERVER.
                val selected = links[selectedServerId] ?: links[defaultSrv] ?: links.values.first()
                val selectedId = links.entries.firstOrNull { it.value == selected }?.key ?: selectedServerId
                edit.putString("vless_uri", selected)
                edit.putString(KEY_CACHED_VLESS_SERVER, selectedId)
                edit.commit()
                plainChanged = true
            }
        } else if (legacyLinks != null) {
            // The old flat format is stored under the current selection, as both its per-server
            // link and the hot link.
            val vless = legacyLinks.optString(0, "")
            if (isUsableVlessLink(vless)) {
                axProt.edit()
                    .putString(KEY_SERVER_VLESS_PREFIX + selectedServerId, vless)
                    .putString("vless_uri", vless)
                    .putString(KEY_CACHED_VLESS_SERVER, selectedServerId)
                    .commit()
                plainChanged = true
            }
        }

        if (plainChanged) {
            // cachedVpnScheme moves only when links were actually written. A payload that changes
            // the scheme without links leaves the mismatch, which doHeartbeat then hands to
            // scheduleRemoteSchemeApply.
            cachedVpnScheme = vpnScheme
            // Runtime тоже должен двигаться только после записи принятых новых
            // ссылок.
            if (!AntiblockVpnService.isRunning() &&
                !VlessEngine.isRunning()
            ) {
                appliedVpnScheme = vpnScheme
            }
        }
        // All scheme fields and clientType are persisted on every call, whether or not links
        // changed.
        p.edit()
            .putString("vpn_scheme", vpnScheme)
            .putString("cached_vpn_scheme", cachedVpnScheme)
            .putString("applied_vpn_scheme", appliedVpnScheme)
            .putBoolean("can_switch_scheme", canSwitchScheme)
            .putString("client_type", clientType)
            .commit()
        if (clientType == "tv") {
            ctx.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("tv_vpn_scheme", vpnScheme)
                .putBoolean("tv_can_switch_scheme", canSwitchScheme)
                .commit()
        }
        // True only when new links were written to "antiblock".
        return plainChanged
    }

    /**
     * Помечает серверный протокол применённым и сохраняет его.
     */
    internal fun markRemoteSchemeApplied(ctx: Context, scheme: String) {
        // Anything other than "v2" is stored as "legacy". commit() makes the value durable before
        // the caller goes on.
        appliedVpnScheme = if (scheme == "v2") "v2" else "legacy"
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
            .edit()
            .putString("applied_vpn_scheme", appliedVpnScheme)
            .commit()
    }

    /**
     * Пока подключение не завершилось, applied-схема остаётся предыдущей.
     */
    internal fun markRemoteSchemePending(ctx: Context, previousApplied: String) {
        // Re-stores the scheme that was applied before, so a crash during the switch leaves the
        // old scheme recorded.
        markRemoteSchemeApplied(ctx, previousApplied)
    }

    /**
     * Запускает фоновое применение схемы, если кэш ссылок или запущенный
     * тоннель отстают от серверной схемы.
     */
    private fun scheduleRemoteSchemeApply(ctx: Context) {
        // Returns early when the link cache matches vpnScheme and either no tunnel runs or the
        // tunnel already uses it. Example: vpnScheme v2, cached v2, applied legacy with the tunnel
        // up schedules an apply; the same state with the tunnel down does nothing.
        val running = AntiblockVpnService.isRunning() ||
            VlessEngine.isRunning()
        if (cachedVpnScheme == vpnScheme && (!running || appliedVpnScheme == vpnScheme)) return
        if (!remoteSchemeApplyInFlight.compareAndSet(false, true)) return
        // Only the application context is handed to the worker thread, so the caller's context is
        // not kept alive by it.
        val app = ctx.applicationContext
        thread(name = "remote-scheme-apply") { remoteSchemeApplyTask(app) }
    }

    /**
     * Moves the running transport onto the server scheme. The applied scheme stays the previous
     * one until the coordinator reports success; the in-flight flag is cleared however it ends.
     */
    private fun remoteSchemeApplyTask(app: Context) {
        try {
            // Takes both schemes before the coordinator runs, so a payload arriving meanwhile does
            // not change what this run records.
            val previous = appliedVpnScheme
            val desired = vpnScheme
            markRemoteSchemePending(app, previous)
            if (RemoteSchemeCoordinator.apply(app, previous, desired)) markRemoteSchemeApplied(app, desired)
        } finally {
            remoteSchemeApplyInFlight.set(false)
        }
    }

    /**
     * A blank token is ignored entirely. Otherwise the session is stored, the payload applied and
     * the heartbeat started, with no login request.
     */
    fun adoptExternalSession(
        ctx: Context,
        sessionToken: String,
        loginStr: String,
        payload: JSONObject,
        externalClientType: String = "tv",
    ) {
        if (sessionToken.isBlank()) return
        appCtx = ctx.applicationContext
        token = sessionToken
        login = loginStr
        clientType = externalClientType
        // When is_dev is absent, can_switch_scheme stands in for it.
        isDev = payload.optBoolean("is_dev", payload.optBoolean("can_switch_scheme", false))
        isLoggedIn = true
        isOffline = false
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
            .putString("auth_token", token)
            .putString("auth_login", login)
            .putBoolean("is_dev", isDev)
            .putString("client_type", clientType)
            .commit()
        applyClientPayload(ctx, payload)
        startHeartbeat()
    }

    /**
     * Returns (success, message for the user). The checks run in order: known scheme, permission,
     * VPN stopped, then session.
     */
    fun setVpnScheme(ctx: Context, requested: String): Pair<Boolean, String> {
        val scheme = requested.lowercase()
        if (scheme != "legacy" && scheme != "v2")
            return Pair(false, "Неизвестный режим")
        if (!canSwitchScheme)
            return Pair(false, "Тестовый режим доступен только администратору")
        if (AntiblockVpnService.isRunning() || VlessEngine.isRunning || isConnecting)
            return Pair(false, "Сначала отключите VPN")
        if (token.isBlank()) return Pair(false, "Сессия не активна")

        val resp = httpPost(
            "/api/auth/scheme",
            JSONObject().put("token", token).put("scheme", scheme).toString()
        ) ?: return Pair(false, "Нет связи с сервером")

        return try {
            val json = JSONObject(resp)
            if (!json.optBoolean("ok", false))
                Pair(false, json.optString("error", "Не удалось переключить режим"))
            else {
                // resetTransportCache wipes every cached link even if the scheme did not change,
                // so the next connection must use links from this response.
                applyClientPayload(ctx, json, resetTransportCache = true)
                Pair(
                    true,
                    json.optString(
                        "message",
                        if (vpnScheme == "v2") "V2 включён" else "Рабочая схема включена"
                    )
                )
            }
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка ответа сервера")
        }
    }

    // ══════════════════════════════════════
    // ЛОГИН
    // ══════════════════════════════════════
    fun doLogin(ctx: Context, loginStr: String, password: String): LoginResult {
        // Blocking network call. On Android's main thread the request would throw
        // NetworkOnMainThreadException, which httpPostTo swallows, so the login would take the
        // offline branch.
        clientType = "android"
        val deviceId   = getDeviceId(ctx)
        val deviceName = "Android " + getDeviceName()

        val resp = httpPost("/api/auth/login",
            JSONObject().apply {
                put("login",       loginStr)
                put("password",    password)
                put("device_id",   deviceId)
                put("device_name", deviceName)
            }.toString()
        ) ?: run {
            // Offline fallback: только админу разрешаем кэш-вход без API
            val sp = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
            val savedHash = sp.getString("pass_hash_cache", "") ?: ""
            val currentHash = sha256("$loginStr:$password")
            val wasDev = sp.getBoolean("is_dev", false)
            // Offline login needs the stored dev flag and a stored hash equal to the hash of
            // "login:password". It reuses the stored token and server selection.
            return if (wasDev && savedHash.isNotEmpty() && savedHash == currentHash) {
                selectedServerId = sp.getString(KEY_SERVER, "vps2") ?: "vps2"
                token = sp.getString("auth_token", "") ?: "offline"
                login = loginStr; isDev = true; isLoggedIn = true; isOffline = true
                LoginResult(ok = true)
            } else {
                LoginResult(ok = false, error = "Нет подключения к серверу")
            }
        }

        return try {
            val json = JSONObject(resp)
            if (json.optBoolean("ok", false)) {
                // getString throws when "token" is missing, and the catch below turns that into a
                // failed LoginResult.
                token      = json.getString("token")
                login      = loginStr
                isDev      = json.optBoolean("is_dev", false)
                isLoggedIn = true; isOffline = false

                // The payload is applied before the credentials are stored, so server list, links
                // and scheme are current when the caller gets the result.
                applyClientPayload(ctx, json, resetTransportCache = false)

                val sp = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                sp.edit()
                    .putString("auth_token", token).putString("auth_login", loginStr)
                    .putString("auth_pass", password).putBoolean("is_dev", isDev)
                    .putString("client_type", clientType)
                    .putString("pass_hash_cache", sha256("$loginStr:$password"))
                    .commit()

                // Only the top-level flat array fills vlessLink. A response using the per-server
                // format leaves it null, and the links reach "antiblock" through
                // applyClientPayload.
                val vlessArr = json.optJSONArray("vless_links")
                val serverUrl = if (vlessArr != null && vlessArr.length() > 0) {
                    val raw = vlessArr.getString(0)
                    if (isUsableVlessLink(raw)) raw else null
                } else null

                if (json.has("expiry_date")) expiryDate = json.optLong("expiry_date", 0L)
                if (json.has("expires_in"))  expiresIn  = json.optInt("expires_in", -1)

                // Отрицательный expires_in не считается истечением подписки
                subscriptionExpired =
                    json.optBoolean("expired", false) ||
                        json.has("expires_in") && expiresIn == 0
                // With no expires_in and no positive expiry date, the remaining time is marked
                // unknown (-1).
                if (subscriptionExpired) expiresIn = 0
                else if (!json.has("expires_in") && expiryDate <= 0L) expiresIn = -1

                ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("sub_expired", subscriptionExpired)
                    .putLong("expiry_date_ts", expiryDate)
                    .apply()

                // Does nothing if a heartbeat already runs. saveCurrentAccount then moves this
                // login to the top of the saved list.
                startHeartbeat()
                saveCurrentAccount(ctx, password)
                rememberPayUrl(json)

                LoginResult(
                    ok = true,
                    vlessLink = serverUrl,
                    trialWarning = json.optString("trial_warning", "").takeIf { it.isNotEmpty() },
                    payUrl = (json.optString("pay_url","").ifBlank { json.optString("account_url","") })
                        .takeIf { it.isNotBlank() },
                    expired = subscriptionExpired,
                    needsVerification   = false
                )
            } else {
                // Failed logins still record a payment URL, so a paywall error can open the right
                // page.
                rememberPayUrl(json)
                LoginResult(
                    ok                = false,
                    error             = json.optString("error", "Ошибка авторизации"),
                    payUrl            = (json.optString("pay_url","").ifBlank { json.optString("account_url","") })
                        .takeIf { it.isNotBlank() },
                    needsVerification = json.optBoolean("needs_verification", false),
                    expired = false
                )
            }
        } catch (e: Exception) {
            LoginResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    /**
     * Result of login and finishRegistration. payUrl applies the same pay_url/account_url
     * preference as rememberPayUrl.
     */
    data class LoginResult(
        val ok:                  Boolean = false,
        val error:               String? = null,
        val vlessLink:           String? = null,
        val trialWarning:        String? = null,
        val payUrl:              String? = null,
        val expired:             Boolean = false,
        val needsVerification:   Boolean = false,
    )

    // ══════════════════════════════════════
    // РЕГИСТРАЦИЯ
    // /api/auth/register → needs_verification → email verify
    // ══════════════════════════════════════
    fun doRegister(ctx: Context, loginStr: String, password: String, email: String): RegisterResult {
        /**
         * Login and email are sent trimmed and lowercased. The password is sent exactly as typed.
         */
        val resp = httpPost("/api/auth/register",
            JSONObject().apply {
                put("login",       loginStr.trim().lowercase())
                put("password",    password)
                put("email",       email.trim().lowercase())
                put("device_id",   getDeviceId(ctx))
                put("device_name", "Android " + getDeviceName())
            }.toString()
        ) ?: return RegisterResult(ok = false, error = "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            rememberPayUrl(json)
            if (json.optBoolean("ok", false)) {
                // Prefers the login the server returns, falling back to the normalised input when
                // it is absent or blank.
                val returnedLogin = json.optString("login", loginStr.trim().lowercase())
                    .ifBlank { loginStr.trim().lowercase() }
                RegisterResult(
                    ok                = true,
                    login             = returnedLogin,
                    needsVerification = json.optBoolean("needs_verification", true),
                    emailWarning      = json.optString("email_warning", "").takeIf { it.isNotEmpty() }
                )
            } else {
                RegisterResult(
                    ok    = false,
                    error = json.optString("error", "Ошибка регистрации")
                )
            }
        } catch (e: Exception) {
            RegisterResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    /**
     * Result of doRegister. login is the normalised or server-returned login to use for
     * verification.
     */
    data class RegisterResult(
        val ok:                Boolean = false,
        val error:             String? = null,
        val login:             String? = null,
        val needsVerification: Boolean = false,
        val emailWarning:      String? = null,
    )

    // ══════════════════════════════════════
    // ПОДТВЕРЖДЕНИЕ EMAIL
    // ══════════════════════════════════════
    fun doVerifyEmail(ctx: Context, loginStr: String, code: String): VerifyResult {
        /**
         * Spaces are stripped from the code, so "12 34 56" is sent as "123456".
         */
        val deviceId   = getDeviceId(ctx)
        val resp = httpPost("/api/auth/verify_email",
            JSONObject().apply {
                put("login",       loginStr.trim())
                put("code",        code.replace(" ", "").trim())
                put("device_id",   deviceId)
                put("device_name", "Android " + getDeviceName())
            }.toString()
        ) ?: return VerifyResult(ok = false, error = "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            rememberPayUrl(json)
            if (json.optBoolean("ok", false)) {
                VerifyResult(
                    ok              = true,
                    token           = json.optString("token", "").takeIf { it.isNotEmpty() },
                    login           = json.optString("login", loginStr).ifEmpty { loginStr },
                    alreadyVerified = json.optBoolean("already_verified", false),
                )
            } else {
                VerifyResult(
                    ok    = false,
                    error = json.optString("error", "Неверный код")
                )
            }
        } catch (e: Exception) {
            VerifyResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    /**
     * Result of doVerifyEmail. token is null when the server sends none or an empty one.
     */
    data class VerifyResult(
        val ok:              Boolean = false,
        val error:           String? = null,
        val token:           String? = null,
        val login:           String? = null,
        val alreadyVerified: Boolean = false,
    )

    // ══════════════════════════════════════
    // ПОВТОРНАЯ ОТПРАВКА КОДА
    // ══════════════════════════════════════
    fun doResendCode(loginStr: String): Pair<Boolean, String> {
        /**
         * Returns (success, message for the user). A failure to reach the server and a server
         * refusal both give false.
         */
        val resp = httpPost("/api/auth/resend_code",
            JSONObject().put("login", loginStr.trim()).toString()
        ) ?: return Pair(false, "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            if (json.optBoolean("ok", false))
                Pair(true, json.optString("message", "Код отправлен"))
            else
                Pair(false, json.optString("error", "Не удалось отправить код"))
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка")
        }
    }

    // ══════════════════════════════════════
    // ПРОВЕРКА ПОДТВЕРЖДЕНИЯ EMAIL
    // ══════════════════════════════════════
    fun isEmailVerified(loginStr: String): Boolean {
        // The login is URL-encoded for the query string. A false result covers not verified,
        // unreachable and unparseable alike.
        val safeLogin = try { 
            URLEncoder.encode(loginStr.trim(), "UTF-8") 
        } catch (e: Exception) { 
            return false 
        }
        val resp = httpGet("/api/auth/check_verified?login=$safeLogin") ?: return false
        return try { JSONObject(resp).optBoolean("verified", false) } catch (e: Exception) { false }
    }

    private const val TAG                 = "AuthHelper"

    /**
     * Same file as PREFS. The keys below repeat names used elsewhere under other constants, so
     * renaming one requires renaming its twin.
     */
    private const val PREF_NAME           = "auth_369"

    private const val KEY_CACHED_SCHEME   = "cached_vpn_scheme"

    private const val KEY_APPLIED_SCHEME  = "applied_vpn_scheme"

    private const val KEY_CAN_SWITCH      = "can_switch_scheme"

    /**
     * Needs a session token. 404 and 405 answers count as "feature unavailable" rather than as
     * errors.
     */
    fun requestSiteCode(): SiteCodeResult {
        val tk = token
        if (tk.isBlank()) return SiteCodeResult(false, error = "Нет сессии")
        val body = JSONObject().put("token", tk).toString()
        val resp = httpPostWithStatus("/api/auth/site-code", body)
            ?: return SiteCodeResult(false, error = "Нет подключения к серверу")
        if (resp.status == 404 || resp.status == 405) {
            return SiteCodeResult(false, true)
        }
        return try {
            val json = JSONObject(resp.body.ifBlank { "{}" })
            if (json.optBoolean("ok", false)) {
                // The code may come under any of several keys; the first non-blank one wins.
                val code = json.optString("code", "")
                    .ifBlank { json.optString("site_code", "") }
                    .ifBlank { json.optString("login_code", "") }
                    .replace(" ", "")
                // The first key present wins: ttlSec, ttl, expires_in, ttl_sec, otherwise 90. The
                // value is clamped to 15..300, so 600 becomes 300 and 5 becomes 15.
                val ttl = json.optInt(
                    "ttlSec",
                    json.optInt(
                        "ttl",
                        json.optInt("expires_in", json.optInt("ttl_sec", 90))
                    )
                ).coerceIn(15, 300)
                if (code.isBlank()) {
                    SiteCodeResult(false, error = "Сервер не вернул код")
                } else {
                    SiteCodeResult(true, code = code, ttlSec = ttl)
                }
            } else {
                SiteCodeResult(
                    false,
                    error = json.optString("error", "Не удалось получить код")
                )
            }
        } catch (e: Exception) {
            if (resp.status == 404) {
                SiteCodeResult(false, true)
            } else {
                SiteCodeResult(false, error = e.message ?: "Ошибка")
            }
        }
    }

    /**
     * Returns the first answer of any status from the authorities in order. Only a 2xx answer
     * makes that authority preferred; null means no authority answered.
     */
    private fun httpPostWithStatus(path: String, body: String): HttpStatusBody? {
        var last: HttpStatusBody? = null
        for (authority in authorityCandidates()) {
            val resp = httpPostToStatus(authority, path, body)
            if (resp != null) {
                last = resp
                if (resp.status in 200..299) rememberAuthority(authority)
                return resp
            }
        }
        return last
    }

    /**
     * Unlike httpPostTo, this variant adds a Bearer header when a token is set. For non-2xx
     * statuses it reads the error stream, giving "" when there is none.
     */
    private fun httpPostToStatus(host: String, path: String, body: String): HttpStatusBody? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://$host$path").openConnection() as HttpURLConnection).apply {
                requestMethod  = "POST"
                connectTimeout = 5000
                readTimeout    = 5000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "369-android/20260812-USA4-DROP-USA3-V1")
                if (token.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                doOutput = true
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { r -> r.readText() }
            } ?: ""
            HttpStatusBody(status, text)
        } catch (_: Exception) {
            // The connection is only torn down when the request failed.
            try { conn?.disconnect() } catch (_: Exception) {}
            null
        }
    }

    /**
     * Tries a normal login first. Only when that fails and a verification token exists does it
     * adopt that token directly, without a server payload, so links, scheme and subscription
     * fields stay as they were.
     */
    fun finishRegistration(ctx: Context, loginStr: String, password: String, verifyToken: String?): LoginResult {
        val logged = doLogin(ctx, loginStr, password)
        if (logged.ok) return logged
        val tk = verifyToken?.trim().orEmpty()
        if (tk.isEmpty()) return logged
        token = tk
        login = loginStr
        isDev = false
        isLoggedIn = true
        isOffline = false
        clientType = "android"
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_LOGIN, loginStr)
            .putString(KEY_PASS, password)
            .putBoolean(KEY_IS_DEV, false)
            .putString(KEY_CLIENT_TYPE, clientType)
            .putString(KEY_PASS_HASH, sha256("$loginStr:$password"))
            .commit()
        startHeartbeat()
        saveCurrentAccount(ctx, password)
        return LoginResult(true, null)
    }

    /**
     * Moves the current stored login and password to the top of the saved accounts, then removes
     * the token and scheme keys. auth_login and auth_pass themselves stay in preferences.
     */
    fun doLogout(ctx: Context) {
        stopHeartbeat()
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
        // The token is captured before the fields are cleared, because the background notice below
        // still needs it.
        val tk = token
        val curLogin   = sp.getString(KEY_LOGIN,  "") ?: ""
        val curPass    = sp.getString(KEY_PASS,   "") ?: ""
        if (curLogin.isNotEmpty() && curPass.isNotEmpty()) {
            // Keep the current account at the top of the saved accounts list.
            val curDev = sp.getBoolean(KEY_IS_DEV, false)
            val existing = getSavedAccounts(ctx).toMutableList()
            existing.removeAll { it.login == curLogin }
            existing.add(0, SavedAccount(curLogin, curPass, curDev))
            val arr = JSONArray()
            existing.forEach { a ->
                arr.put(JSONObject().apply {
                    put("login",  a.login)
                    put("pass",   a.pass)
                    put("is_dev", a.isDev)
                })
            }
            edit.putString("saved_accounts", arr.toString())
        }
        val committed = edit
            .remove(KEY_TOKEN)
            .remove(KEY_IS_DEV)
            .remove(KEY_VPN_SCHEME)
            .remove(KEY_CACHED_SCHEME)
            .remove(KEY_APPLIED_SCHEME)
            .remove(KEY_CAN_SWITCH)
            .remove(KEY_CLIENT_TYPE)
            .commit()
        // A failed commit is only logged. The in-memory session is cleared either way.
        if (!committed) Log.w(TAG, "Local logout state was not persisted")
        token                = ""
        login                = ""
        isDev                = false
        isLoggedIn           = false
        isOffline            = false
        vpnScheme            = "legacy"
        cachedVpnScheme      = "legacy"
        appliedVpnScheme     = "legacy"
        canSwitchScheme      = false
        clientType           = "android"

        // Notify the server about the logout in the background.
        if (tk.isNotEmpty()) {
            // The server is notified off the calling thread with the captured token. Any failure
            // is logged and nothing is retried.
            thread {
                runCatching {
                    httpPostWithStatus(
                        "/api/auth/logout",
                        JSONObject().put("token", tk).toString()
                    )
                }.onFailure { e ->
                    Log.w(TAG, "Server-side logout notification failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns false for no token, no answer, unparseable JSON or ok=false. With a null ctx only
     * vpnOnlineCount is updated.
     */
    fun doHeartbeat(ctx: Context? = null): Boolean {
        if (token.isEmpty()) return false
        val uid      = android.os.Process.myUid()
        val curRx    = TrafficStats.getUidRxBytes(uid)
        val curTx    = TrafficStats.getUidTxBytes(uid)
        // Deltas of the cumulative per-uid counters. Last 1000 and current 1500 give 500. A
        // counter that dropped, or a baseline of 0 or -1, gives 0.
        val deltaRx  = if (lastRxBytes > 0 && curRx > lastRxBytes) curRx - lastRxBytes else 0L
        val deltaTx  = if (lastTxBytes > 0 && curTx > lastTxBytes) curTx - lastTxBytes else 0L
        // The baseline moves even when the request fails, so traffic of a failed beat is never
        // reported later.
        lastRxBytes  = curRx
        lastTxBytes  = curTx

        val vpnActive = AntiblockVpnService.isRunning() || VlessEngine.isRunning()
        val body = JSONObject().put("token", token)
            .put("vpn_active", vpnActive)
            .put("client_type", clientType)
            .put("client_version", "2.0.0")
            .apply {
                // The traffic fields are sent only when something was counted.
                if (deltaRx > 0 || deltaTx > 0) {
                    put("traffic_down", deltaRx)
                    put("traffic_up",   deltaTx)
                }
            }
            .toString()

        val resp = httpPost("/api/auth/heartbeat", body) ?: return false
        return try {
            val json = JSONObject(resp)
            val ok = json.optBoolean("ok", false)

            if (ok) {
                // The first key present wins: online_count, vpn_online, online. When none is
                // present the count becomes -1.
                vpnOnlineCount = json.optInt("online_count",
                    json.optInt("vpn_online", json.optInt("online", -1)))
                if (ctx != null) {
                    applyClientPayload(ctx, json, false)
                    // Schedules a scheme apply when the link cache lags vpnScheme, or when a
                    // running tunnel uses a different scheme.
                    if (vpnScheme != cachedVpnScheme || (
                            (AntiblockVpnService.isRunning() || VlessEngine.isRunning()) &&
                            vpnScheme != appliedVpnScheme)) {
                        scheduleRemoteSchemeApply(ctx)
                    }
                }
            }

            if (ok && ctx != null) {
                val serverIsDev = json.optBoolean("is_dev", isDev)
                if (serverIsDev != isDev) {
                    isDev = serverIsDev
                    ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_IS_DEV, isDev).apply()
                }
                // Subscription fields change only when the response carries at least one of them.
                // Otherwise the values from the last login or beat stay.
                if (json.has("expires_in") || json.has("expired") || json.has("expiry_date")) {
                    if (json.has("expires_in")) expiresIn = json.optInt("expires_in", -1)
                    if (json.has("expiry_date")) expiryDate = json.optLong("expiry_date", 0L)
                    // An explicit expired flag wins. Without it, a negative expiresIn means not
                    // expired and 0 means expired.
                    subscriptionExpired = when {
                        json.has("expired") -> json.optBoolean("expired", false)
                        expiresIn < 0       -> false
                        else                -> expiresIn == 0
                    }
                    // Example: expired=false, expires_in 0 and no expiry date turn into unknown
                    // (-1) instead of showing zero time left.
                    if (!subscriptionExpired && expiresIn == 0 && expiryDate <= 0L) {
                        expiresIn = -1
                    }
                    // Writes through appCtx rather than the ctx argument, so nothing is persisted
                    // before init.
                    appCtx?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putBoolean("sub_expired", subscriptionExpired)
                        ?.putLong("expiry_date_ts", expiryDate)
                        ?.apply()
                }
            }
            ok
        } catch (_: Exception) { false }
    }

    /**
     * A failed beat still counts as valid for dev accounts with a stored password hash. They are
     * marked offline instead.
     */
    fun checkToken(ctx: Context): Boolean {
        if (token.isEmpty()) return false
        val hbOk = doHeartbeat(ctx)
        // Developer accounts with a cached password hash may continue offline.
        if (!hbOk && isDev) {
            val sp       = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val cached   = sp.getString(KEY_PASS_HASH, "") ?: ""
            if (cached.isNotEmpty()) {
                isOffline = true; return true
            }
        }
        return hbOk
    }

    /** Ensure recovery before authenticated work. Returns true only if a usable bearer token exists. */
    fun recoverSessionIfNeeded(): Boolean {
        // Being logged in with a token counts as enough; otherwise one saved-credential relogin is
        // tried.
        if (token.isNotEmpty() && isLoggedIn) return true
        return tryAutoRelogin()
    }

    /**
     * True only for a non-blank body whose JSON has ok=true. Parse errors give false.
     */
    private fun respOk(resp: String?): Boolean {
        return try {
            if (resp.isNullOrBlank()) false
            else org.json.JSONObject(resp).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }

    /** Re-login from creds stored in SharedPreferences. */
    private fun tryAutoRelogin(): Boolean {
        // Fails without appCtx, meaning before init or adoptExternalSession.
        val ctx = appCtx ?: return false
        return reloginSaved(ctx)
    }

    /** Performs one saved-credential login attempt; serialized so concurrent callers cannot launch two logins. */
    fun reloginSaved(ctx: Context): Boolean = synchronized(reloginLock) {
        try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val savedLogin = prefs.getString("auth_login", "") ?: ""
            val savedPass = prefs.getString("auth_pass", "") ?: ""
            if (savedLogin.isEmpty() || savedPass.isEmpty()) false
            else {
                val result = doLogin(ctx, savedLogin, savedPass)
                result.ok && token.isNotEmpty()
            }
        } catch (_: Exception) { false }
    }

    /** Stop VPN cleanly from background thread; the service stop and the widget refresh run on the main looper. */
    private fun stopVpnFromBackground(reason: String) {
        // Stop the engine first on the calling thread.
        try { VlessEngine.stop() } catch (_: Exception) {}

        val ctx = appCtx ?: return
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Stop the service + widget refresh on main.
            val cls: Class<*>? = try {
                Class.forName("com.zalrotec.freeze.remote.AntiblockVpnService")
            } catch (_: Exception) { null }
            if (cls != null) {
                try {
                    // The receiver is null, so the method must be a static stop(Context). If that
                    // call fails, plain stopService with the same class is tried.
                    cls.getMethod("stop", Context::class.java).invoke(null, ctx)
                } catch (_: Exception) {
                    try { ctx.stopService(android.content.Intent(ctx, cls)) } catch (_: Exception) {}
                }
            }
            try {
                // Asks the widget class to redraw so it no longer shows the VPN as on.
                val wcls = Class.forName("com.zalrotec.freeze.remote.AntiblockWidget")
                wcls.getMethod("updateAll", Context::class.java).invoke(null, ctx)
            } catch (_: Exception) {}
            android.util.Log.i("AuthHelper", "VPN stopped from background: $reason")
        }
    }

    /** Fire-and-forget client-side event report to the server. */
    fun reportEvent(event: String) {
        if (token.isEmpty()) return
        val t = token
        kotlin.concurrent.thread {
            try {
                val body = org.json.JSONObject()
                body.put("token", t)
                body.put("event", event)
                body.put("entity", "auth")
                httpPost("/api/events/log", body.toString())
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads a JSON array of {login, pass, is_dev}. If an entry is malformed, the entries read
     * before it are kept and the rest are dropped.
     */
    fun getSavedAccounts(ctx: Context): List<SavedAccount> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString("saved_accounts", "[]") ?: "[]"
        val list = mutableListOf<SavedAccount>()
        try {
            val arr = org.json.JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(SavedAccount(o.getString("login"), o.getString("pass"), o.optBoolean("is_dev", false)))
            }
        } catch (_: Exception) {}
        return list
    }

    /** Save the CURRENT logged-in account at the top of the saved accounts list. */
    fun saveCurrentAccount(ctx: Context, password: String) {
        if (login.isEmpty() || password.isEmpty()) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val accounts = getSavedAccounts(ctx).toMutableList()
        accounts.removeAll { it.login == login }
        accounts.add(0, SavedAccount(login, password, isDev))
        val arr = org.json.JSONArray()
        for (a in accounts) {
            val o = org.json.JSONObject()
            o.put("login", a.login); o.put("pass", a.pass); o.put("is_dev", a.isDev)
            arr.put(o)
        }
        prefs.edit().putString("saved_accounts", arr.toString()).commit()
    }

    /**
     * Removes every entry with that login. A login not in the list leaves it unchanged apart from
     * being rewritten.
     */
    fun removeSavedAccount(ctx: Context, loginToRemove: String) {
        val accounts = getSavedAccounts(ctx).toMutableList()
        accounts.removeAll { it.login == loginToRemove }
        val arr = org.json.JSONArray()
        for (a in accounts) {
            val o = org.json.JSONObject()
            o.put("login", a.login); o.put("pass", a.pass); o.put("is_dev", a.isDev)
            arr.put(o)
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("saved_accounts", arr.toString()).apply()
    }

    /** Change password on server + update locally */
    @Throws(JSONException::class)
    fun changePassword(ctx: Context, oldPw: String, newPw: String): Pair<Boolean, String> {
        val body = org.json.JSONObject()
        body.put("token", token)
        body.put("old_password", oldPw)
        body.put("new_password", newPw)
        val resp = httpPost("/api/auth/change_password", body.toString())
            ?: return Pair(false, "Нет подключения")
        return try {
            val json = org.json.JSONObject(resp)
            if (json.optBoolean("ok", false)) {
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val persisted = prefs.edit()
                    .putString("auth_pass", newPw)
                    .putString("pass_hash_cache", sha256("$login:$newPw"))
                // Also update saved accounts if this is current account
                val accounts = getSavedAccounts(ctx)
                if (login.isNotEmpty() && accounts.any { it.login == login }) {
                    val arr = org.json.JSONArray()
                    for (a in accounts) {
                        val pass = if (a.login == login) newPw else a.pass
                        val o = org.json.JSONObject()
                        o.put("login", a.login); o.put("pass", pass); o.put("is_dev", a.isDev)
                        arr.put(o)
                    }
                    persisted.putString("saved_accounts", arr.toString())
                }
                if (!persisted.commit()) {
                    android.util.Log.w("AuthHelper", "Password changed on server, but local credential cache was not persisted")
                }
                Pair(true, "")
            } else {
                Pair(false, json.optString("error", "Ошибка"))
            }
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка")
        }
    }

    /**
     * Any answer counts as success, including error statuses with a body, and it makes that
     * authority preferred. Null means no authority could be reached.
     */
    internal fun httpPost(path: String, body: String): String? {
        for (authority in authorityCandidates()) {
            val response = httpPostTo(authority, path, body)
            if (response != null) {
                rememberAuthority(authority)
                return response
            }
        }
        return null
    }

    /**
     * Sends no Authorization header, so the token goes only in the JSON body. A status with no
     * readable stream gives "" rather than null.
     */
    private fun httpPostTo(authority: String, path: String, body: String): String? {
        var c: java.net.HttpURLConnection? = null
        return try {
            val url = java.net.URL("https://$authority$path")
            c = url.openConnection() as java.net.HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 5_000
            c.readTimeout = 5_000
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("User-Agent", "369-android/20260812-USA4-DROP-USA3-V1")
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Read success body or error body
            val input: InputStream = (if (code in 200..299) c.inputStream else c.errorStream) ?: return ""
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        } catch (_: Exception) {
            try { c?.disconnect() } catch (_: Exception) {}
            null
        }
    }

    // Tries each known API authority in turn and remembers the first one that answers.
    private fun httpGet(path: String, timeout: Int = 5000): String? {
        for (host in authorityCandidates()) {
            val body = httpGetFrom(host, path, timeout)
            if (body != null) {
                rememberAuthority(host)
                return body
            }
        }
        return null
    }

    /**
     * The same timeout applies to both connect and read. Error bodies are returned like success
     * bodies, so callers must check "ok" themselves.
     */
    private fun httpGetFrom(host: String, path: String, timeout: Int = 5000): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://$host$path")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.setRequestProperty("User-Agent", "369-android/20260812-USA4-DROP-USA3-V1")
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            try { conn?.disconnect() } catch (_: Exception) {}
            null
        }
    }

    /**
     * Fetches /api/data with the token in the query, trying a silent relogin once when there is no
     * answer and once when ok=false. It then applies the payload and returns the first usable link
     * for the target server, or null.
     */
    fun refreshVlessLink(ctx: Context, serverOverride: String? = null): String? {
        if (token.isEmpty()) {
            Log.w(TAG, "refreshVlessLink: токен пуст — пробую восстановить сессию")
            if (!tryAutoRelogin()) return null
        }
        var resp = httpGet("/api/data?token=$token", timeout = TIMEOUT_FAST)
        if (resp == null) {
            if (tryAutoRelogin()) {
                resp = httpGet("/api/data?token=$token", timeout = TIMEOUT_FAST)
            }
        }
        if (resp == null) {
            Log.w(TAG, "refreshVlessLink: /api/data недоступен (сеть?)")
            return null
        }
        if (!respOk(resp)) {
            Log.w(TAG, "/api/data -> not ok (сессия протухла?), пробую тихий релогин")
            if (!tryAutoRelogin()) {
                Log.w(TAG, "тихий релогин не прошёл (нет кредов / сеть)")
                return null
            }
            resp = httpGet("/api/data?token=$token", timeout = TIMEOUT_FAST)
            if (resp == null) return null
            Log.i(TAG, "тихий релогин удался, /api/data повторён")
        }
        // The non-local return leaves the whole function with null when ok is false.
        // applyClientPayload runs before any link is picked, so cache and selection are already
        // updated.
        val json = try {
            JSONObject(resp).also {
                if (!it.optBoolean("ok", false)) return null
                applyClientPayload(ctx, it, false)
            }
        } catch (e: Exception) { return null }
        val servers = json.optJSONArray("servers")
        val links = json.optJSONArray("vless_links")  // legacy fallback
        // A non-blank serverOverride wins over the current selection for the link lookup.
        val target = serverOverride?.takeIf { it.isNotBlank() } ?: selectedServerId

        // Keep the servers payload so it is available later without network.
        if (servers != null) {
            cachedServers = servers
            // The selected server may vanish from the API list; switch to the flagged one or the first.
            try {
                // getServerList drops hidden, list and reserve entries. When the selection is
                // missing from it, the default-flagged entry is chosen, else the first.
                val liveServers = getServerList()
                if (liveServers.isNotEmpty() && liveServers.none { it.first == selectedServerId }) {
                    val replacement = liveServers.firstOrNull { it.third }?.first
                        ?: liveServers.first().first
                    Log.w(TAG, "selected server '${selectedServerId}' исчез из списка → переключаю на '$replacement'")
                    setServer(ctx, replacement)
                }
            } catch (_: Exception) {}
            try {
                ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                    .edit().putString("cached_servers_json", servers.toString()).apply()
            } catch (_: Exception) {}
        }

        // With a server list the target must match exactly, and there is no fallback to another
        // server. The flat array is used only when the payload has no server list.
        val links2: JSONArray? = if (servers != null) {
            try {
                var found: JSONArray? = null
                for (i in 0 until servers.length()) {
                    val srv = servers.getJSONObject(i)
                    if (srv.getString("id") == target) {
                        found = srv.optJSONArray("vless_links")
                        break
                    }
                }
                if (found == null) {
                    Log.w(TAG, "Server '$target' not in API response; refusing to fall back to default")
                }
                found
            } catch (e: Exception) { return null }
        } else links
        if (links2 == null) return null

        // For the pi server only PI links are accepted.
        val srvForMark = target
        try {
            for (i in 0 until links2.length()) {
                val link = links2.getString(i)
                if (isUsableVlessLink(link)) {
                    // For the pi server a link must also pass isPiLink, and rejected links are
                    // skipped rather than ending the loop.
                    if (srvForMark == PI_SERVER_ID && !isPiLink(link)) {
                        Log.w(TAG, "Skipping non-PI VLESS for PI server (length=${link.length})")
                        continue
                    }

                    // The server-scoped URI is always stored; the current URI only for the selected server.
                    val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                    val oldUri = sp.getString("vless_uri", "") ?: ""
                    val oldSrv = sp.getString(KEY_CACHED_VLESS_SERVER, "") ?: ""
                    // Writes only when the link or its owner changed. The per-server key is always
                    // set, the hot link only when the target is the selected server.
                    if (link != oldUri || oldSrv != srvForMark) {
                        val editor = sp.edit()
                        editor.putString(KEY_SERVER_VLESS_PREFIX + srvForMark, link)
                        if (srvForMark == selectedServerId) {
                            editor.putString("vless_uri", link)
                                .putString(KEY_CACHED_VLESS_SERVER, srvForMark)
                        }
                        editor.commit()
                        Log.i(TAG, "VLESS auto-link updated for $srvForMark (length=${link.length})")
                    }
                    // Returns the first usable link even when nothing was written.
                    return link
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Matches the listed client package ids exactly, or any package whose name contains "telegram"
     * in any case.
     */
    internal fun isTelegramPackage(pkg: String): Boolean {
        return pkg == "org.telegram.messenger" ||
            pkg == "org.telegram.messenger.web" ||
            pkg == "org.telegram.messenger.beta" ||
            pkg == "org.thunderdog.challegram" ||
            pkg == "tw.nekomimi.nekogram" ||
            pkg == "nekox.messenger" ||
            pkg == "org.telegram.plus" ||
            pkg.contains("telegram", ignoreCase = true)
    }

    /**
     * Any error while reading the selected apps counts as not selected.
     */
    private fun telegramSelectedForVpn(ctx: Context): Boolean {
        return try {
            AntiblockVpnService.getSelectedApps(ctx).any { isTelegramPackage(it) }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True for a vless link whose text contains the retired host marker. setServer deletes such
     * stored links and getServerList hides servers that still carry them.
     */
    private fun isRetiredVps3Link(link: String): Boolean {
        return link.startsWith("vless://") &&
            link.contains("@203.0.113.10:")
    }

    private fun isUsableVlessLink(link: String): Boolean {
        return link.startsWith("vless://") && !isRetiredVps3Link(link)
    }

    /**
     * Accepts exactly what isUsableVlessLink accepts. The pi-specific call sites depend on this
     * method, so a stricter rule belongs here.
     */
    private fun isPiLink(link: String): Boolean {
        return isUsableVlessLink(link)
    }

    /**
     * Cache only: no network, and no switch to another server.
     */
    fun getCachedVlessUri(ctx: Context): String {
        return getOfflineVlessUri(ctx, selectedServerId, false)
    }

    // Picks a stored link without network: exact server, current, last good, custom,
    // then optionally any other server (switching the selection to it).
    fun getOfflineVlessUri(
        ctx: Context,
        serverId: String = selectedServerId,
        allowAnyServerFallback: Boolean = false
    ): String {
        // The same usability test, plus the pi rule for the pi server id.
        fun valid(uri: String, sid: String): Boolean =
            isUsableVlessLink(uri) && (sid != PI_SERVER_ID || isPiLink(uri))

        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // The pi server only accepts its own per-server or hot link. Last-good, custom and other
        // servers are never used for it.
        if (serverId == PI_SERVER_ID) {
            val exact = sp.getString("vless_uri_pi", "") ?: ""
            if (valid(exact, PI_SERVER_ID)) return exact
            val hot = sp.getString("vless_uri", "") ?: ""
            val hotFor = sp.getString(KEY_CACHED_VLESS_SERVER, "") ?: ""
            if (hotFor == PI_SERVER_ID && valid(hot, PI_SERVER_ID)) return hot
            return ""
        }
        // For other servers the order is: per-server key, then the hot link if it belongs to this
        // server, then the last good link if it belongs to this server.
        val exact = sp.getString(KEY_SERVER_VLESS_PREFIX + serverId, "") ?: ""
        if (valid(exact, serverId)) return exact
        val hot = sp.getString("vless_uri", "") ?: ""
        val hotFor = sp.getString(KEY_CACHED_VLESS_SERVER, "") ?: ""
        if (hotFor == serverId && valid(hot, serverId)) return hot
        val lastGood = sp.getString("vless_last_good", "") ?: ""
        val lastGoodFor = sp.getString("vless_last_good_server", "") ?: ""
        if (lastGoodFor == serverId && valid(lastGood, serverId)) return lastGood
        // A user-entered custom link is used only outside the v2 scheme.
        if (vpnScheme != "v2") {
            val custom = sp.getString("custom_vless", "") ?: ""
            if (isUsableVlessLink(custom)) return custom
        }
        if (!allowAnyServerFallback) return ""
        // Past this point a link from another server may be returned, and setServer then switches
        // the selection to that server as a side effect.
        if (lastGoodFor.isNotBlank() && valid(lastGood, lastGoodFor)) {
            if (lastGoodFor != selectedServerId) setServer(ctx, lastGoodFor)
            return lastGood
        }
        val candidateIds = LinkedHashSet<String>()
        try {
            getServerList().forEach { candidateIds.add(it.first) }
        } catch (_: Exception) {}
        // The API ids come first, then the fixed fallback ids. LinkedHashSet keeps that order and
        // drops duplicates.
        candidateIds.addAll(listOf("vps2", "vps2b", "nl", "uk2"))
        for (sid in candidateIds) {
            if (sid == PI_SERVER_ID) continue
            val uri = sp.getString(KEY_SERVER_VLESS_PREFIX + sid, "") ?: ""
            if (valid(uri, sid)) {
                if (sid != selectedServerId) setServer(ctx, sid)
                return uri
            }
        }
        return ""
    }

    /**
     * Records the link as last good with a timestamp, and also as that server's per-server link
     * and the hot link. Links failing the usability or pi checks are ignored.
     */
    fun rememberWorkingVless(ctx: Context, uri: String, serverId: String = selectedServerId) {
        if (!isUsableVlessLink(uri)) return
        if (serverId == PI_SERVER_ID && !isPiLink(uri)) return
        try {
            ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit()
                .putString("vless_last_good", uri)
                .putString("vless_last_good_server", serverId)
                .putLong("vless_last_good_ts", System.currentTimeMillis())
                .putString(KEY_SERVER_VLESS_PREFIX + serverId, uri)
                .putString("vless_uri", uri)
                .putString(KEY_CACHED_VLESS_SERVER, serverId)
                .commit()
        } catch (_: Exception) {}
    }

    // Long.MAX_VALUE when no working link has been remembered.
    fun lastWorkingVlessAgeMs(ctx: Context): Long {
        // The age is clamped at 0, so a clock set backwards reads as fresh rather than negative.
        return try {
            val ts = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                .getLong("vless_last_good_ts", 0L)
            if (ts > 0L) (System.currentTimeMillis() - ts).coerceAtLeast(0L) else Long.MAX_VALUE
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }

    // Runs at most one refresh at a time and no more often than the minimum interval.
    fun refreshVlessInBackground(ctx: Context, serverId: String = selectedServerId) {
        val now = System.currentTimeMillis()
        // Check and stamp happen together under the lock. The stamp is the attempt time, so a
        // failed refresh also waits the full 60 s.
        val shouldRefresh = synchronized(asyncRefreshLock) {
            if (!asyncRefreshInFlight && now - lastAsyncRefreshMs >= ASYNC_REFRESH_MIN_INTERVAL_MS) {
                asyncRefreshInFlight = true
                lastAsyncRefreshMs = now
                true
            } else {
                false
            }
        }
        if (!shouldRefresh) return
        // A daemon thread. The in-flight flag is cleared in finally even when refreshVlessLink
        // throws.
        thread(isDaemon = true, name = "vless-refresh") {
            try {
                refreshVlessLink(ctx, serverId)
            } catch (_: Exception) {
            } finally {
                synchronized(asyncRefreshLock) {
                    asyncRefreshInFlight = false
                }
            }
        }
    }

    /**
     * Returns a cached link at once and refreshes in the background when network is allowed.
     * allowServerProbe permits links from other servers. Without network and cache the result is
     * "".
     */
    fun getConnectionVlessUri(ctx: Context, allowNetwork: Boolean, allowServerProbe: Boolean = false): String {
        val cached = getOfflineVlessUri(ctx, selectedServerId, allowServerProbe)
        if (cached.isNotEmpty()) {
            if (allowNetwork) {
                refreshVlessInBackground(ctx, selectedServerId)
            }
            return cached
        }
        if (!allowNetwork) {
            return ""
        }
        return getActiveVlessUri(ctx)
    }

    fun getActiveVlessUri(ctx: Context): String {
        // Mode 0 is MODE_PRIVATE, the same file as the other "antiblock" reads.
        val sp = ctx.getSharedPreferences("antiblock", 0)
        val effectiveServerId = selectedServerId
        // The "pi" server only accepts its own links: cached ones, then a fresh API fetch.
        if (effectiveServerId == PI_SERVER_ID) {
            val cachedPi = sp.getString("vless_uri_pi", "") ?: ""
            if (isPiLink(cachedPi)) {
                return cachedPi
            }
            val legacyPi = sp.getString("vless_uri", "") ?: ""
            val legacySrv = sp.getString(KEY_CACHED_VLESS_SERVER, "") ?: ""
            if (legacySrv == PI_SERVER_ID && isPiLink(legacyPi)) {
                return legacyPi
            }
            try {
                val freshPi = refreshVlessLink(ctx, PI_SERVER_ID)
                if (!freshPi.isNullOrEmpty() && isPiLink(freshPi)) {
                    return freshPi
                }
            } catch (_: Exception) {
                // Network failure: fall through and drop the stale pi cache.
            }
            sp.edit().remove("vless_uri_pi").apply()
            if (sp.getString(KEY_CACHED_VLESS_SERVER, "") == PI_SERVER_ID) {
                sp.edit().remove("vless_uri").remove(KEY_CACHED_VLESS_SERVER).apply()
            }
            Log.w(TAG, "PI needs an online API refresh after VPS3 retirement")
            return ""
        }
        // A cached link is returned at once. The background refresh is rate-limited, so repeated
        // calls do not flood the API.
        val cached = getOfflineVlessUri(ctx, effectiveServerId, false)
        if (isUsableVlessLink(cached)) {
            refreshVlessInBackground(ctx, effectiveServerId)
            return cached
        }
        if (vpnScheme != "v2") {
            val custom = sp.getString("custom_vless", "") ?: ""
            if (isUsableVlessLink(custom)) {
                return custom
            }
        }
        try {
            val fresh = refreshVlessLink(ctx, effectiveServerId)
            if (!fresh.isNullOrEmpty()) {
                // Stamping here holds off the next background refresh for 60 s after a successful
                // foreground fetch.
                lastAsyncRefreshMs = System.currentTimeMillis()
                return fresh
            }
        } catch (_: Exception) {
            // API unreachable: try the emergency cache below.
        }
        // The last-resort cache may take another server's link only when auto server mode is on,
        // which can switch the selection.
        val fallback = getOfflineVlessUri(ctx, effectiveServerId, isServerAuto(ctx))
        if (isUsableVlessLink(fallback)) {
            Log.w(TAG, "getActiveVlessUri: API недоступен — беру аварийный кэш ($selectedServerId)")
            return fallback
        }
        Log.e(TAG, "getActiveVlessUri: ссылки нет НИГДЕ — ни API, ни кэш")
        return ""
    }

    /**
     * An empty id or the current id does nothing. Otherwise the hot link is set from the new
     * server's stored link or cleared, and the selection is persisted before the field changes.
     */
    fun setServer(ctx: Context, serverId: String) {
        if (serverId.isEmpty() || serverId == selectedServerId) {
            return
        }
        val ab = ctx.getSharedPreferences("antiblock", 0)
        val retained = ab.getString(KEY_SERVER_VLESS_PREFIX + serverId, "") ?: ""
        val editor = ab.edit().putLong("server_switch_ts", System.currentTimeMillis())
        if (serverId == PI_SERVER_ID) {
            if (isPiLink(retained)) {
                editor.putString("vless_uri", retained).putString(KEY_CACHED_VLESS_SERVER, PI_SERVER_ID)
            } else {
                editor.remove("vless_uri").remove(KEY_CACHED_VLESS_SERVER)
            }
        } else if (isUsableVlessLink(retained)) {
            editor.putString("vless_uri", retained).putString(KEY_CACHED_VLESS_SERVER, serverId)
        } else {
            // Stored links for the retired host are deleted. Other unusable values stay in the
            // per-server key but are not made hot.
            if (isRetiredVps3Link(retained)) {
                editor.remove(KEY_SERVER_VLESS_PREFIX + serverId)
            }
            editor.remove("vless_uri").remove(KEY_CACHED_VLESS_SERVER)
        }
        editor.commit()
        ctx.getSharedPreferences("auth_369", 0).edit().putString(KEY_SERVER, serverId).commit()
        selectedServerId = serverId
        Log.i(TAG, "Server changed to: $serverId (per-server cache preserved)")
    }

    /**
     * Without a cached API list the fixed list for the current scheme is used. Otherwise entries
     * are filtered, and the result goes through WarpRemoteRoute.ensureInList either way.
     */
    fun getServerList(): List<Triple<String, String, Boolean>> {
        val result = ArrayList<Triple<String, String, Boolean>>()
        val arr = cachedServers
        if (arr == null) {
            val fallback = if (vpnScheme == "v2") V2_FALLBACK_SERVERS else FALLBACK_SERVERS
            Log.i(TAG, "getServerList: using ${if (vpnScheme == "v2") "V2" else "legacy"} FALLBACK (${fallback.size} servers) — cachedServers is null")
            return WarpRemoteRoute.ensureInList(fallback)
        }
        for (i in 0 until arr.length()) {
            // getJSONObject and getString throw on malformed entries, so the callers shown here
            // wrap this call in try.
            val s = arr.getJSONObject(i)
            val id = s.getString("id")
            if (HIDDEN_SERVER_IDS.contains(id)) continue
            if (WarpRemoteRoute.isListId(id)) continue
            val name = s.getString("name")
            // Reserve entries and servers still carrying retired VPS3 links are not listed.
            if (name.contains("резерв", ignoreCase = true)) continue
            // A server is hidden when any of its links, not only the first, contains the retired
            // host.
            if (serverLinksContainRetiredVps3(s)) continue
            result.add(Triple(id, name, s.optBoolean("default", false)))
        }
        Log.i(TAG, "getServerList: ${result.size} servers from API cache")
        return WarpRemoteRoute.ensureInList(result)
    }

    private fun serverLinksContainRetiredVps3(server: JSONObject): Boolean {
        val links = server.optJSONArray("vless_links") ?: return false
        for (i in 0 until links.length()) {
            val link = links.optString(i, "")
            if (link.contains("@203.0.113.10:")) {
                return true
            }
        }
        return false
    }

    /**
     * Same lookup order as getOfflineVlessUri, but without custom links or switching servers. Its
     * last-good step checks usability only.
     */
    fun cachedVlessUriFor(ctx: Context, serverId: String): String {
        val sp = ctx.getSharedPreferences("antiblock", 0)
        val perServer = sp.getString(KEY_SERVER_VLESS_PREFIX + serverId, "") ?: ""
        if (isUsableVlessLink(perServer) && (serverId != PI_SERVER_ID || isPiLink(perServer))) {
            return perServer
        }
        val hot = sp.getString("vless_uri", "") ?: ""
        val hotFor = sp.getString(KEY_CACHED_VLESS_SERVER, "") ?: ""
        if (hotFor == serverId && isUsableVlessLink(hot) && (serverId != PI_SERVER_ID || isPiLink(hot))) {
            return hot
        }
        val last = sp.getString("vless_last_good", "") ?: ""
        val lastFor = sp.getString("vless_last_good_server", "") ?: ""
        return if (lastFor == serverId && isUsableVlessLink(last)) last else ""
    }

    // Picks the candidate with the lowest TCP ping to its first VLESS host; when none answers,
    // rotates to the candidate after the last pick.
    fun pickNextAutoServer(ctx: Context): String {
        // Only AUTO_CANDIDATES that appear in the cached list are probed. With no list, or none of
        // them listed, all candidates are used.
        val sp = ctx.getSharedPreferences("antiblock", 0)
        val present = ArrayList<String>()
        val arr = cachedServers
        if (arr != null) {
            for (id in AUTO_CANDIDATES) {
                for (i in 0 until arr.length()) {
                    if (arr.optJSONObject(i)?.optString("id") == id) {
                        present.add(id)
                        break
                    }
                }
            }
        }
        val candidates: List<String> = if (present.isNotEmpty()) present else AUTO_CANDIDATES
        var best: String? = null
        var bestMs = Long.MAX_VALUE
        for (id in candidates) {
            val hp = autoProbeTargetFor(id) ?: continue
            // Each probe waits at most 1.2 s, one after another. A failed probe returns -1, which
            // the range check skips.
            val ms = tcpPingMs(hp.first, hp.second, 1200)
            if (0 <= ms && ms < bestMs) {
                bestMs = ms
                best = id
            }
        }
        val pick = if (best == null) {
            val last = sp.getString("auto_last_pick", "") ?: ""
            val idx = candidates.indexOf(last)
            // Rotation when nothing answers: last "vps2" gives "vps2b", last "vps2b" gives index
            // (1+1) % 2 = 0, "vps2", and an unknown last pick gives the first candidate.
            candidates[(if (idx >= 0) idx + 1 else 0) % candidates.size]
        } else {
            best
        }
        sp.edit().putString("auto_last_pick", pick).apply()
        Log.i(TAG, "Auto pick: $pick (ping=${if (bestMs == Long.MAX_VALUE) "n/a" else "${bestMs}ms"})")
        return pick
    }

    /**
     * Probes the host of the server's first link only. A server missing from the cache, or without
     * links, gives null and is not probed.
     */
    private fun autoProbeTargetFor(serverId: String): Pair<String, Int>? {
        val arr = cachedServers ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o == null || o.optString("id") != serverId) continue
            val links = o.optJSONArray("vless_links") ?: return null
            if (links.length() == 0) return null
            return parseHostPort(links.optString(0))
        }
        return null
    }

    // Extracts host and port from "vless://id@host:port?...#...".
    private fun parseHostPort(vless: String): Pair<String, Int>? {
        try {
            val at = vless.indexOf('@')
            if (at < 0) return null
            val rest = vless.substring(at + 1)
            val end = rest.indexOfFirst { it == '?' || it == '#' }
            val hostPort = if (end < 0) rest else rest.substring(0, end)
            val colon = hostPort.lastIndexOf(':')
            if (colon < 0) return null
            val host = hostPort.substring(0, colon)
            val port = hostPort.substring(colon + 1).toIntOrNull() ?: return null
            return host to port
        } catch (_: Exception) {
        }
        return null
    }

    // Returns the TCP connect time in ms, or -1 on failure.
    private fun tcpPingMs(host: String, port: Int, timeoutMs: Int): Long {
        // The timer starts before the address is built, so host name resolution is counted along
        // with the TCP connect.
        return try {
            val t0 = System.currentTimeMillis()
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            System.currentTimeMillis() - t0
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Prefixes a flag for known country names or codes, in the order below, and the first match
     * wins. "Нидерланды" or "nl" gets the Dutch flag, and names with no match are returned
     * unchanged.
     */
    fun serverLabel(name: String): String {
        // Labels that already start with an emoji pass unchanged.
        if (name.isNotEmpty() && name.codePointAt(0) >= 0x1F000) {
            return name
        }
        val n = name.lowercase(Locale.ROOT).trim()
        val flag = when {
            n == "nl" || n.contains("нидер") || n.contains("netherl") -> "🇳🇱 "
            n == "tr" || n.contains("турц") || n.contains("turk") -> "🇹🇷 "
            n.contains("рф") || n.contains("росс") || n.contains("russia") -> "🇷🇺 "
            n == "fi" || n.contains("финл") || n.contains("finl") -> "🇫🇮 "
            n == "de" || n.contains("герм") || n.contains("germ") -> "🇩🇪 "
            n == "us" || n.contains("сша") -> "🇺🇸 "
            else -> ""
        }
        return flag + name
    }

    fun isServerAuto(ctx: Context): Boolean {
        // Auto mode is on until something stores false.
        return ctx.getSharedPreferences("antiblock", 0).getBoolean("server_auto", true)
    }

    fun setServerAuto(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("antiblock", 0).edit().putBoolean("server_auto", value).apply()
    }

    /**
     * Result of a site-access code request.
     *
     * unavailable=true means the server could not provide the feature.
     */
    data class SiteCodeResult(
        val ok:          Boolean,
        val unavailable: Boolean = false,
        val code:        String? = null,
        val ttlSec:      Int     = 90,
        val error:       String? = null
    )

    /**
     * One remembered account as stored in the "saved_accounts" JSON, password in plain text.
     */
    data class SavedAccount(val login: String, val pass: String, val isDev: Boolean)

    /**
     * Probes every cached server's first link one after another, up to 2.5 s each, and returns the
     * id with the fastest connect. It returns null without a cached list or when none answers.
     */
    fun pickBestServer(ctx: Context): String? {
        val servers = cachedServers ?: return null
        var bestId = ""
        var bestMs = Long.MAX_VALUE
        for (i in 0 until servers.length()) {
            val s   = servers.optJSONObject(i) ?: continue
            val sid = s.optString("id")
            if (sid.isBlank()) continue
            if (sid == PI_SERVER_ID) continue   // never auto-picked
            // List ids are not real endpoints, so they are never probed.
            if (WarpRemoteRoute.isListId(sid)) continue
            val links = s.optJSONArray("vless_links")
            val vlessLink = if (links != null && links.length() > 0) links.optString(0, "") else ""
            // Servers whose first link is unusable or unparseable are skipped, as are parses with
            // a blank host or a port that is not positive.
            val cfg = if (isUsableVlessLink(vlessLink)) VlessEngine.parseVlessUri(vlessLink) else null
            if (cfg == null) continue
            if (cfg.host.isBlank() || cfg.port <= 0) continue
            // Probe reachability with a TCP connect; the fastest server wins.
            val t0 = System.currentTimeMillis()
            val ok = try {
                Socket().use { it.connect(InetSocketAddress(cfg.host, cfg.port), 2500) }
                true
            } catch (e: Exception) { false }
            if (ok) {
                val ms = System.currentTimeMillis() - t0
                if (ms < bestMs) { bestMs = ms; bestId = sid }
            }
        }
        return if (bestId.isBlank()) null else bestId
    }

    private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T

    /**
     * Status code plus response text. The text is "" when the connection provides no stream.
     */
    private data class HttpStatusBody(val status: Int, val body: String)
}
