package com.zalrotec.freeze.remote

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object AuthHelper {
    private const val PI_SERVER_ID = "pi"
    private val V2_FALLBACK_SERVERS = listOf(
        Triple("vps2", "VPS2", true),
        Triple("vps2b", "VPS2b", false),
    )
    private val FALLBACK_SERVERS = listOf(
        Triple("vps2", "VPS2", true),
        Triple("vps2b", "VPS2b", false),
        Triple("nl", "NL", false),
        Triple("uk2", "🇬🇧 UK2", false),
    )
    private val HIDDEN_SERVER_IDS = setOf("UK", "vps1x", "vps1", "usa4")
    private val AUTO_CANDIDATES = listOf("vps2", "vps2b")
    const val SITE_CODE_BUILD = "SITE-CODE-V2"
    const val CONTROL_PLANE_BUILD = "20260812-USA4-DROP-USA3-V1"
    const val AUTH_REGISTER_BUILD = "LOGIN-REGISTER-V1"
    const val RELAY_HOST = "203.0.113.10"

    private const val API_AUTHORITY_PRIMARY = "control.example"
    private const val API_AUTHORITY_FALLBACK = "control.example:8443"
    // How long a remembered API authority is preferred.
    private const val API_PREF_TTL_MS = 1_800_000L

    // Current API authority; either the primary host or its :8443 fallback.
    @Volatile var activeHost: String = "control.example"
    fun apiBaseUrl(): String = "https://$activeHost"

    // Retired VPS3 endpoint.
    private const val RETIRED_VPS3_ENDPOINT = "@" + "203.0.113.20:"
    @Volatile private var autoPickedThisProcess = false

    private val TIMEOUT = 5000
    private val TIMEOUT_FAST = 3000
    private const val PREFS = "auth_369"
    private const val KEY_TOKEN        = "auth_token"
    private const val KEY_SERVER       = "selected_server"
    private const val KEY_LAST_GOOD_SERVER = "vless_last_good_server"
    private const val KEY_LAST_GOOD_VLESS = "vless_last_good"
    private const val KEY_LAST_GOOD_TS = "vless_last_good_ts"
    private const val KEY_PASS         = "auth_pass"      // saved password
    private const val KEY_PASS_HASH    = "pass_hash_cache"   // SHA-256 of saved password
    private const val KEY_DEVICE_ID    = "device_id"
    private const val KEY_LOGIN        = "auth_login"     // login for display
    private const val KEY_SERVER_VLESS_PREFIX = "vless_uri_"
    private const val KEY_CACHED_VLESS_SERVER = "vless_uri_server"
    private const val KEY_API_AUTHORITY = "api_authority"
    private const val KEY_API_AUTHORITY_TS = "api_authority_ts"
    private const val KEY_IS_DEV         = "is_dev"        // last known isDev flag
    private const val KEY_CLIENT_TYPE    = "client_type"
    private const val KEY_APPLIED_VPN_SCHEME = "applied_vpn_scheme"
    private const val KEY_CACHED_VPN_SCHEME = "cached_vpn_scheme"
    private const val KEY_CAN_SWITCH_SCHEME = "can_switch_scheme"
    private const val KEY_VPN_SCHEME = "vpn_scheme"
    private const val KEY_EXPIRY_DATE = "expiry_date_ts"
    private const val KEY_SUB_EXPIRED = "sub_expired"
    private const val TELEGRAM_STABLE_SERVER = "vps1"

    private const val SITE_ACCOUNT_PATH = "/account"

    // Serializes concurrent relogin calls.
    private val reloginLock = Object()
    private val heartbeatLock = Object()
    internal val asyncRefreshLock = Object()
    internal val remoteSchemeApplyInFlight = AtomicBoolean(false)
    private val ASYNC_REFRESH_MIN_INTERVAL_MS = 60_000L

    @Volatile internal var asyncRefreshInFlight: Boolean = false
    @Volatile private var lastAsyncRefreshMs: Long = 0L
    @Volatile private var heartbeatRunning: Boolean = false
    @Volatile private var heartbeatThread: Thread? = null
    @Volatile private var lastRxBytes: Long = 0L
    @Volatile private var lastTxBytes: Long = 0L

    fun apiAuthorities(): List<String> = authorityCandidates()

    /**
     * Build API URLs for the given path, one per known authority, in preference order.
     */
    fun apiUrlCandidates(path: String): List<String> {
        // Example: "" gives "/", and "account" gives "/account".
        val normalizedPath = when {
            path.isEmpty() -> "/"
            path.startsWith("/") -> path
            else -> "/$path"
        }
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
            // Subdomains match too. A matching URL is rebuilt on the control.example authorities,
            // keeping path and query but not the fragment.
            val isOurHost = host == "control.example" || host.endsWith(".control.example") ||
                host == "control-alt.example" || host.endsWith(".control-alt.example")
            if (!isOurHost) return listOf(raw)
            val path = (u.path ?: "/").ifEmpty { "/" }
            val query = u.query?.let { "?$it" } ?: ""
            apiUrlCandidates(path + query)
        } catch (_: Exception) {
            listOf(raw)
        }
    }

    fun browserUrl(pathOrUrl: String = "/"): String {
        val raw = pathOrUrl.trim()
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            // Absolute URLs open on the first candidate authority; foreign hosts are returned as
            // given.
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

    fun openInBrowser(ctx: android.content.Context, pathOrUrl: String) {
        try {
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(browserUrl(pathOrUrl))
            )
            // NEW_TASK is required when ctx is not an Activity, such as an application context. A
            // missing browser is ignored.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Exception) {
        }
    }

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

    private fun authorityCandidates(): List<String> {
        val primary = "control.example"
        val legacy = "control.example:8443"
        val sp = appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = sp?.getString(KEY_API_AUTHORITY, null)
        val cachedAt = sp?.getLong(KEY_API_AUTHORITY_TS, 0L) ?: 0L
        // The stored authority is honoured only if it is one of the two control.example forms and
        // younger than API_PREF_TTL_MS (1_800_000 ms = 30 min).
        val cacheFresh = !cached.isNullOrBlank() &&
            (cached == primary || cached == legacy) &&
            System.currentTimeMillis() - cachedAt < API_PREF_TTL_MS
        // Both authorities are always returned; only their order changes. A fresh stored choice
        // decides first, then activeHost.
        return when {
            cacheFresh && cached == legacy -> listOf(legacy, primary)
            cacheFresh && cached == primary -> listOf(primary, legacy)
            activeHost == legacy -> listOf(legacy, primary)
            else -> listOf(primary, legacy)
        }
    }

    private fun rememberAuthority(authority: String) {
        // Only "control.example" and "control.example:8443" are stored; any other authority is
        // ignored without error.
        if (authority != "control.example" && authority != "control.example:8443") return
        activeHost = authority
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY_API_AUTHORITY, authority)
            ?.putLong(KEY_API_AUTHORITY_TS, System.currentTimeMillis())
            ?.apply()
    }

    internal fun canAccessDeveloperDiagnostics(
        loggedIn: Boolean = isLoggedIn,
        dev: Boolean = isDev,
        accountLogin: String = login,
    ): Boolean {
        // All three conditions are needed. The login is trimmed and compared case-insensitively.
        return loggedIn && dev && accountLogin.trim().equals("admin", ignoreCase = true)
    }

    @Volatile var token: String = ""
    @Volatile var subscriptionExpired: Boolean = false
    @Volatile var isConnecting: Boolean = false  // true while connecting
    @Volatile var isDev: Boolean = false         // last known dev flag
    @Volatile var isLoggedIn: Boolean = false    // true after successful login
    @Volatile var clientType: String = "android"
    @Volatile var isOffline: Boolean = false
    @Volatile var login: String = ""
    @Volatile var selectedServerId: String = "vps2"
    /** Total online peers across all servers. -1 = unknown. */
    @Volatile var vpnOnlineCount: Int = -1
    /** Cached server list. */
    @Volatile var cachedServers: org.json.JSONArray? = null
    /** VPN protocol scheme. */
    @Volatile var vpnScheme: String = "legacy"
    @Volatile var cachedVpnScheme: String = "legacy"
    @Volatile var canSwitchScheme: Boolean = false
    @Volatile var appliedVpnScheme: String = "legacy"
    /** Last payment URL. */
    @Volatile var lastPayUrl: String = ""
    /** -1 = unknown */
    @Volatile var expiresIn: Int = -1
    @Volatile private var expiryDate: Long = 0  // epoch ms (0 = unknown)

    fun userInitials(): String {
        // An expired subscription takes precedence over the admin and offline markers.
        if (subscriptionExpired) return "Й"
        if (login.equals("admin", ignoreCase = true)) return "A"
        if (isOffline) return "!"
        // A blank login counts as "free369". Example: "free369" gives "3", "proalex" gives "A",
        // and "free" leaves nothing, so the result is "F".
        val source = login.ifBlank { "free369" }
            .removePrefix("free")
            .removePrefix("pro")
        return source.take(1).uppercase(Locale.ROOT).ifBlank { "F" }
    }

    fun userStatusLabel(): String = when {
        subscriptionExpired -> "Истекла"
        login.ifBlank { "free369" }.startsWith("pro", ignoreCase = true) -> "Pro"
        else -> "Free"
    }

    private fun ensureDeviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = sp.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            // Generated once as 32 hex characters and reused from preferences afterwards.
            id = UUID.randomUUID().toString().replace("-", "").take(32)
            sp.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun init(ctx: Context) {
        // The application context is kept so no Activity is held by this object.
        appCtx = ctx.applicationContext
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        token             = sp.getString(KEY_TOKEN, "") ?: ""
        // Defaults to "", replacing the "vps2" initializer when nothing is saved.
        selectedServerId  = sp.getString(KEY_SERVER, "") ?: ""
        isDev             = sp.getBoolean(KEY_IS_DEV, false)
        clientType        = sp.getString(KEY_CLIENT_TYPE, "android") ?: "android"
        appliedVpnScheme  = sp.getString(KEY_APPLIED_VPN_SCHEME, "legacy") ?: "legacy"
        cachedVpnScheme   = sp.getString(KEY_CACHED_VPN_SCHEME, "legacy") ?: "legacy"
        canSwitchScheme   = sp.getBoolean(KEY_CAN_SWITCH_SCHEME, false)
        // The active scheme starts as the last applied one.
        vpnScheme         = appliedVpnScheme
        // Restore user identity from SharedPreferences
        login             = sp.getString(KEY_LOGIN, "") ?: ""
        // Logged-in state is derived from token presence alone.
        isLoggedIn        = token.isNotEmpty()
        subscriptionExpired = sp.getBoolean(KEY_SUB_EXPIRED, false)
        val m = sp.getInt("vpn_online_count", -1)
        // A negative stored count leaves the value unknown (-1).
        if (m >= 0) vpnOnlineCount = m
        val rx = sp.getLong(SecureTrafficStore.KEY_USAGE_RX, -1)
        val tx = sp.getLong(SecureTrafficStore.KEY_USAGE_TX, -1)
        // The usage baseline is restored only when both counters were saved.
        if (rx >= 0 && tx >= 0) {
            lastUsageRxBytes = rx
            lastUsageTxBytes = tx
        }
        ensureDeviceId(ctx)
    }

    private var appCtx: Context? = null

    fun logout(ctx: Context) {
        // The heartbeat is stopped before the token is cleared. The loop also exits once it sees
        // an empty token.
        stopHeartbeat()
        token = ""
        login = ""
        expiresIn = -1
        expiryDate = 0
        subscriptionExpired = false
        isLoggedIn = false
        vpnOnlineCount = -1
        // Reset usage baseline so stats start fresh after login/register.
        lastUsageRxBytes = -1L
        lastUsageTxBytes = -1L
        cachedServers = null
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
        // The device id, selected server, API authority and client type are kept across logout.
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

    fun startHeartbeat() {
        // Prevent duplicate heartbeat threads
        synchronized(heartbeatLock) {
            if (heartbeatRunning) return
            heartbeatRunning = true
        }
        // Scheme fields are reread from storage so the in-memory values match what was last
        // persisted before the heartbeat starts.
        val ctx = appCtx
        if (ctx != null) {
            val schemeSp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            appliedVpnScheme = schemeSp.getString(KEY_APPLIED_VPN_SCHEME, "legacy") ?: "legacy"
            cachedVpnScheme = schemeSp.getString(KEY_CACHED_VPN_SCHEME, "legacy") ?: "legacy"
            canSwitchScheme = schemeSp.getBoolean(KEY_CAN_SWITCH_SCHEME, false)
            vpnScheme = appliedVpnScheme
            val savedId = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER, "") ?: ""
            // If the service already runs with a different scheme, switch it in the background.
            if (!savedId.isNullOrEmpty() && !com.zalrotec.freeze.backend.BackendRouter.shouldBypassForPi(savedId)) {
                // A cached "wg" scheme wins. Server "vps1" also wants "wg". Everything else wants
                // "legacy".
                val desired = when {
                    cachedVpnScheme == "wg" -> "wg"
                    savedId == "vps1" -> "wg"
                    else -> "legacy"
                }
                if (appliedVpnScheme == "legacy") {
                    val mappedVless = loadServerVlessUri(savedId) ?: savedId
                    if (mappedVless.startsWith("vless://", ignoreCase = true)) {
                        appliedVpnScheme = "vless"
                        vpnScheme = "vless"
                    }
                }
                // Example: applied "legacy" and desired "legacy" starts no thread. Applied "vless"
                // with desired "legacy" does.
                val proactiveApply = appliedVpnScheme == "wg" || desired == "wg" ||
                    (appliedVpnScheme == "vless" && desired != "vless")
                // getAndSet lets only one background scheme apply run at a time. The finally block
                // clears the flag even when flushAndFetchConfigs returns true or either call
                // throws.
                if (proactiveApply && !remoteSchemeApplyInFlight.getAndSet(true)) {
                    Thread {
                        try {
                            // When flushAndFetchConfigs returns true,
                            // applyRemoteSchemeToServiceIfNeeded is skipped for this start.
                            if (com.zalrotec.freeze.control.ControlPoller.flushAndFetchConfigs()) return@Thread
                            applyRemoteSchemeToServiceIfNeeded(ctx, savedId, trigger = "start-heartbeat")
                        } finally {
                            remoteSchemeApplyInFlight.set(false)
                        }
                    }.start()
                }
            }
        }
        synchronized(heartbeatLock) {
            heartbeatThread = Thread {
                // Runs heartbeat() about every 10 seconds plus its own run time. The loop ends
                // when stopped or when the token is empty. heartbeatRunning stays set after the
                // thread exits, so later startHeartbeat calls return early until stopHeartbeat
                // clears it.
                while (heartbeatRunning && token.isNotEmpty()) {
                    heartbeat()
                    // Wait in 1s slices, checking heartbeatRunning and the token,
                    // so a stop or logout takes effect quickly.
                    for (i in 0 until 10) {
                        if (!heartbeatRunning || token.isEmpty()) break
                        try { Thread.sleep(1_000) } catch (_: InterruptedException) { break }
                    }
                }
            }.also { it.isDaemon = true; it.start() }
        }
    }

    fun stopHeartbeat() {
        synchronized(heartbeatLock) {
            heartbeatRunning = false
            // interrupt() ends the current one-second sleep. The loop then exits on the cleared
            // flag.
            heartbeatThread?.interrupt()
            heartbeatThread = null
        }
    }

}
