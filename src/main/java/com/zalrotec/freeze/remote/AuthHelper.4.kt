package com.zalrotec.freeze.remote

import android.content.Context
import android.net.TrafficStats
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {

    private const val TAG                 = "AuthHelper"
    private const val PREF_NAME           = "auth_369"
    private const val KEY_TOKEN           = "auth_token"
    private const val KEY_LOGIN           = "auth_login"
    private const val KEY_PASS            = "auth_pass"
    private const val KEY_IS_DEV          = "is_dev"
    private const val KEY_PASS_HASH       = "pass_hash_cache"

    private const val KEY_VPN_SCHEME      = "vpn_scheme"
    private const val KEY_CACHED_SCHEME   = "cached_vpn_scheme"
    private const val KEY_APPLIED_SCHEME  = "applied_vpn_scheme"
    private const val KEY_CAN_SWITCH      = "can_switch_scheme"
    private const val KEY_CLIENT_TYPE     = "client_type"

    @Volatile private var token       = ""
    @Volatile private var login       = ""
    @Volatile private var isDev       = false
    @Volatile private var isLoggedIn  = false
    @Volatile private var isOffline   = false
    @Volatile private var vpnOnlineCount = -1

    @Volatile private var vpnScheme       = "legacy"
    @Volatile private var cachedVpnScheme = "legacy"
    @Volatile private var appliedVpnScheme = "legacy"
    @Volatile private var canSwitchScheme = false
    @Volatile private var clientType      = "android"

    @Volatile private var lastRxBytes = 0L
    @Volatile private var lastTxBytes = 0L

    @Volatile var expiresIn              = 0
    @Volatile var subscriptionExpired    = false
    @Volatile var expiryDate             = 0L

    private var appCtx: Context? = null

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

    fun doLogout(ctx: Context) {
        stopHeartbeat()
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val edit = sp.edit()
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

    fun doHeartbeat(ctx: Context? = null): Boolean {
        if (token.isEmpty()) return false
        val uid      = android.os.Process.myUid()
        val curRx    = TrafficStats.getUidRxBytes(uid)
        val curTx    = TrafficStats.getUidTxBytes(uid)
        val deltaRx  = if (lastRxBytes > 0 && curRx > lastRxBytes) curRx - lastRxBytes else 0L
        val deltaTx  = if (lastTxBytes > 0 && curTx > lastTxBytes) curTx - lastTxBytes else 0L
        lastRxBytes  = curRx
        lastTxBytes  = curTx

        val vpnActive = AntiblockVpnService.isRunning() || VlessEngine.isRunning()
        val body = JSONObject().put("token", token)
            .put("vpn_active", vpnActive)
            .put("client_type", clientType)
            .put("client_version", "2.0.0")
            .apply {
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
                vpnOnlineCount = json.optInt("online_count",
                    json.optInt("vpn_online", json.optInt("online", -1)))
                if (ctx != null) {
                    applyClientPayload(ctx, json, false)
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
                if (json.has("expires_in") || json.has("expired") || json.has("expiry_date")) {
                    if (json.has("expires_in")) expiresIn = json.optInt("expires_in", -1)
                    if (json.has("expiry_date")) expiryDate = json.optLong("expiry_date", 0L)
                    subscriptionExpired = when {
                        json.has("expired") -> json.optBoolean("expired", false)
                        expiresIn < 0       -> false
                        else                -> expiresIn == 0
                    }
                    if (!subscriptionExpired && expiresIn == 0 && expiryDate <= 0L) {
                        expiresIn = -1
                    }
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

}
