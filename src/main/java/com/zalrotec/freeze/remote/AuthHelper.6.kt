package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {

    /**
     * These fields are volatile because the background refresh thread reads and writes them
     * alongside callers on other threads.
     */
    @Volatile private var asyncRefreshInFlight: Boolean = false
    @Volatile private var cachedServers: JSONArray? = null
    @Volatile private var lastAsyncRefreshMs: Long = 0L
    @Volatile private var token: String = ""
    @Volatile
    private var selectedServerId: String = "vps2"
    @Volatile private var vpnScheme: String = "legacy"
    private val asyncRefreshLock = Any()
    private val ASYNC_REFRESH_MIN_INTERVAL_MS: Long

    private const val TAG = "AuthHelper"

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

    private fun httpGetFrom(host: String, path: String, timeout: Int = 5000): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://$host$path")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.setRequestProperty("User-Agent", "369-android/20260812-USA4-DROP-USA3-V1")
            val code = conn.responseCode
            // A non-2xx reply still returns its error body, or "" when there is none. Only an
            // exception gives null, so an HTTP error stops httpGet from trying further hosts and
            // is left for respOk to judge.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            try { conn?.disconnect() } catch (_: Exception) {}
            null
        }
    }

    fun refreshVlessLink(ctx: Context, serverOverride: String? = null): String? {
        if (token.isEmpty()) {
            Log.w(TAG, "refreshVlessLink: токен пуст — пробую восстановить сессию")
            if (!tryAutoRelogin()) return null
        }
        // A null response means no host answered at all. One relogin and one retry are allowed; a
        // reply that is not ok is handled separately below.
        var resp = httpGet("/api/data?token=$token", timeout = 3000)
        if (resp == null) {
            if (tryAutoRelogin()) {
                resp = httpGet("/api/data?token=$token", timeout = 3000)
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
            resp = httpGet("/api/data?token=$token", timeout = 3000)
            if (resp == null) return null
            Log.i(TAG, "тихий релогин удался, /api/data повторён")
        }
        val json = try {
            JSONObject(resp).also {
                // This return exits refreshVlessLink itself, so a body without "ok" yields null,
                // and the relogin is not tried again.
                if (!it.optBoolean("ok", false)) return null
                applyClientPayload(ctx, it, false)
            }
        } catch (e: Exception) { return null }
        val servers = json.optJSONArray("servers")
        val links = json.optJSONArray("vless_links")  // legacy fallback
        val target = serverOverride?.takeIf { it.isNotBlank() } ?: selectedServerId

        // Keep the servers payload so it is available later without network.
        if (servers != null) {
            cachedServers = servers
            // The selected server may vanish from the API list; switch to the flagged one or the first.
            try {
                val liveServers = getServerList()
                // This checks the stored selection, not the override target, so an override never
                // triggers a switch.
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

        // Once the payload has "servers", the legacy "vless_links" list is ignored. A target
        // missing from that list gives null rather than another server's links.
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
                    if (srvForMark == "pi" && !isPiLink(link)) {
                        Log.w(TAG, "Skipping non-PI VLESS for PI server (length=${link.length})")
                        continue
                    }

                    // The server-scoped URI is always stored; the current URI only for the selected server.
                    val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                    val oldUri = sp.getString("vless_uri", "") ?: ""
                    val oldSrv = sp.getString("vless_uri_server", "") ?: ""
                    // Writes only when the link or its owning server changed. commit() is
                    // synchronous, so the values are on disk before the link is returned.
                    if (link != oldUri || oldSrv != srvForMark) {
                        val editor = sp.edit()
                        editor.putString("vless_uri_$srvForMark", link)
                        // An override for another server updates only its scoped key and leaves
                        // the current URI alone.
                        if (srvForMark == selectedServerId) {
                            editor.putString("vless_uri", link)
                                .putString("vless_uri_server", srvForMark)
                        }
                        editor.commit()
                        Log.i(TAG, "VLESS auto-link updated for $srvForMark (length=${link.length})")
                    }
                    // The first usable link wins, and later entries are never looked at.
                    return link
                }
            }
        } catch (_: Exception) {}
        return null
    }

    private fun isTelegramPackage(pkg: String): Boolean {
        return pkg == "org.telegram.messenger" ||
            pkg == "org.telegram.messenger.web" ||
            pkg == "org.telegram.messenger.beta" ||
            pkg == "org.thunderdog.challegram" ||
            pkg == "tw.nekomimi.nekogram" ||
            pkg == "nekox.messenger" ||
            pkg == "org.telegram.plus" ||
            pkg.contains("telegram", ignoreCase = true)
    }

    private fun telegramSelectedForVpn(ctx: Context): Boolean {
        return try {
            AntiblockVpnService.getSelectedApps(ctx).any { isTelegramPackage(it) }
        } catch (_: Exception) {
            false
        }
    }

    private fun isRetiredVps3Link(link: String): Boolean {
        return link.startsWith("vless://") &&
            link.contains("@203.0.113.10:")
    }

    private fun isUsableVlessLink(link: String): Boolean {
        return link.startsWith("vless://") && !isRetiredVps3Link(link)
    }

    private fun isPiLink(link: String): Boolean {
        return isUsableVlessLink(link)
    }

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
        fun valid(uri: String, sid: String): Boolean =
            isUsableVlessLink(uri) && (sid != "pi" || isPiLink(uri))

        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // The pi server never falls back to the last good link, the custom link or another server.
        if (serverId == "pi") {
            val exact = sp.getString("vless_uri_pi", "") ?: ""
            if (valid(exact, "pi")) return exact
            val hot = sp.getString("vless_uri", "") ?: ""
            val hotFor = sp.getString("vless_uri_server", "") ?: ""
            if (hotFor == "pi" && valid(hot, "pi")) return hot
            return ""
        }
        val exact = sp.getString("vless_uri_$serverId", "") ?: ""
        if (valid(exact, serverId)) return exact
        val hot = sp.getString("vless_uri", "") ?: ""
        val hotFor = sp.getString("vless_uri_server", "") ?: ""
        if (hotFor == serverId && valid(hot, serverId)) return hot
        val lastGood = sp.getString("vless_last_good", "") ?: ""
        val lastGoodFor = sp.getString("vless_last_good_server", "") ?: ""
        if (lastGoodFor == serverId && valid(lastGood, serverId)) return lastGood
        // The custom link is bound to no server, so it can answer for any serverId. It is skipped
        // under the "v2" scheme.
        if (vpnScheme != "v2") {
            val custom = sp.getString("custom_vless", "") ?: ""
            if (isUsableVlessLink(custom)) return custom
        }
        if (!allowAnyServerFallback) return ""
        // The last good link of any server is preferred before scanning. The selection is switched
        // so that later reads agree with the returned link.
        if (lastGoodFor.isNotBlank() && valid(lastGood, lastGoodFor)) {
            if (lastGoodFor != selectedServerId) setServer(ctx, lastGoodFor)
            return lastGood
        }
        // Keeps the API order first, then the fixed ids, with duplicates dropped.
        val candidateIds = LinkedHashSet<String>()
        try {
            getServerList().forEach { candidateIds.add(it.first) }
        } catch (_: Exception) {}
        candidateIds.addAll(listOf("vps2", "vps2b", "nl", "uk2"))
        for (sid in candidateIds) {
            if (sid == "pi") continue
            val uri = sp.getString("vless_uri_$sid", "") ?: ""
            if (valid(uri, sid)) {
                if (sid != selectedServerId) setServer(ctx, sid)
                return uri
            }
        }
        return ""
    }

    fun rememberWorkingVless(ctx: Context, uri: String, serverId: String = selectedServerId) {
        // This also overwrites the current URI even when serverId is not the selected server.
        if (!isUsableVlessLink(uri)) return
        if (serverId == "pi" && !isPiLink(uri)) return
        try {
            ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit()
                .putString("vless_last_good", uri)
                .putString("vless_last_good_server", serverId)
                .putLong("vless_last_good_ts", System.currentTimeMillis())
                .putString("vless_uri_$serverId", uri)
                .putString("vless_uri", uri)
                .putString("vless_uri_server", serverId)
                .commit()
        } catch (_: Exception) {}
    }

    // Long.MAX_VALUE when no working link has been remembered.
    fun lastWorkingVlessAgeMs(ctx: Context): Long {
        return try {
            val ts = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                .getLong("vless_last_good_ts", 0L)
            // Clamped so a timestamp ahead of the clock reads as age 0 rather than a negative
            // value.
            if (ts > 0L) (System.currentTimeMillis() - ts).coerceAtLeast(0L) else Long.MAX_VALUE
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }

    // Runs at most one refresh at a time and no more often than the minimum interval.
    fun refreshVlessInBackground(ctx: Context, serverId: String = selectedServerId) {
        val now = System.currentTimeMillis()
        // The test and the set happen under one lock, so two concurrent callers cannot both start
        // a thread.
        val shouldRefresh = synchronized(asyncRefreshLock) {
            if (!asyncRefreshInFlight && now - lastAsyncRefreshMs >= ASYNC_REFRESH_MIN_INTERVAL_MS) {
                asyncRefreshInFlight = true
                // The interval counts from the start of a refresh, so a failed attempt still uses
                // up the interval.
                lastAsyncRefreshMs = now
                true
            } else {
                false
            }
        }
        if (!shouldRefresh) return
        thread(isDaemon = true, name = "vless-refresh") {
            try {
                refreshVlessLink(ctx, serverId)
            } catch (_: Exception) {
            } finally {
                // Cleared in finally so that an exception cannot block every later refresh.
                synchronized(asyncRefreshLock) {
                    asyncRefreshInFlight = false
                }
            }
        }
    }
}
