package com.zalrotec.freeze.remote

import android.content.Context
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONException

object AuthHelper {
    private val PREFS = "auth_369"

    private var appCtx: Context? = null

    @Volatile private var heartbeatRunning: Boolean = false
    @Volatile private var heartbeatThread: Thread? = null
    @Volatile var isConnecting: Boolean = false
    @Volatile var isDev: Boolean = false; private set
    @Volatile var isLoggedIn: Boolean = false; private set
    @Volatile var isOffline: Boolean = false; private set
    @Volatile var subscriptionExpired: Boolean = false; private set
    @Volatile var token: String = ""; private set
    @Volatile var login: String = ""; private set
    private val heartbeatLock = Any()
    private val reloginLock = Any()

    @Volatile private var expiresIn: Int = 0

    /**
     * Background heartbeat: checks the session every 60 s. A failure while connecting or while
     * the tunnel is up only marks the session offline. Otherwise it first tries a silent relogin
     * from stored credentials and stops the VPN only when no credentials are stored.
     */
    fun startHeartbeat() {
        val t = synchronized(heartbeatLock) {
            if (heartbeatRunning) return
            heartbeatRunning = true
            val newThread = Thread {
                try {
                    var ticks = 0
                    val self = Thread.currentThread()
                    if (!heartbeatRunning || heartbeatThread !== self) return@Thread
                    doHeartbeat(appCtx)
                    while (heartbeatRunning && heartbeatThread === self && !self.isInterrupted) {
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
                                        val hasCreds = !prefs?.getString("auth_login", "").isNullOrEmpty() &&
                                                       !prefs?.getString("auth_pass", "").isNullOrEmpty()
                                        if (hasCreds) {
                                            isOffline = true
                                            android.util.Log.w("AuthHelper", "heartbeat+relogin failed but creds present — keep session (offline, likely throttling)")
                                        } else {
                                            isLoggedIn = false; token = ""
                                            android.util.Log.w("AuthHelper", "Session expired (no creds) — stopping VPN")
                                            stopVpnFromBackground("session invalid")
                                        }
                                    }
                                }
                            }
                        } else {
                            isOffline = false
                            if (subscriptionExpired) {
                                android.util.Log.w("AuthHelper", "Subscription expired!")
                                stopVpnFromBackground("subscription expired")
                            } else {
                                val exp = expiresIn
                                if (exp in 1 until 3600) {
                                    android.util.Log.w("AuthHelper", "Subscription expiring in ${exp/60} min")
                                }
                            }
                            ticks++
                            // Re-fetch the VLESS link every 5 successful beats.
                            if (ticks % 5 == 0) {
                                appCtx?.let { try { refreshVlessLink(it) } catch (_: Exception) {} }
                            }
                        }
                    }
                } finally {
                    synchronized(heartbeatLock) {
                        if (heartbeatThread === Thread.currentThread()) {
                            heartbeatThread = null
                            heartbeatRunning = false
                        }
                    }
                }
            }
            newThread.isDaemon = true
            newThread.name = "auth-heartbeat"
            heartbeatThread = newThread
            newThread
        }
        t.start()
    }

    /** Stops the heartbeat thread and interrupts its sleep. */
    fun stopHeartbeat() {
        val old = synchronized(heartbeatLock) {
            heartbeatRunning = false
            heartbeatThread.also { heartbeatThread = null }
        }
        old?.interrupt()
    }

    /** Ensure recovery before authenticated work. Returns true only if a usable bearer token exists. */
    fun recoverSessionIfNeeded(): Boolean {
        if (token.isNotEmpty() && isLoggedIn) return true
        return tryAutoRelogin()
    }

    private fun respOk(resp: String?): Boolean {
        return try {
            if (resp.isNullOrBlank()) false
            else org.json.JSONObject(resp).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }

    /** Re-login from creds stored in SharedPreferences. */
    private fun tryAutoRelogin(): Boolean {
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
                    cls.getMethod("stop", Context::class.java).invoke(null, ctx)
                } catch (_: Exception) {
                    try { ctx.stopService(android.content.Intent(ctx, cls)) } catch (_: Exception) {}
                }
            }
            try {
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

}
