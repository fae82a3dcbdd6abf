package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {

    private const val TAG = "AuthHelper"

    @Volatile
    var autoPickedThisProcess = false

    @Volatile
    private var cachedServers: JSONArray? = null

    @Volatile
    private var lastAsyncRefreshMs = 0L

    @Volatile
    private var selectedServerId = "vps2"

    @Volatile
    private var vpnScheme = "legacy"

    private val V2_FALLBACK_SERVERS: List<Triple<String, String, Boolean>>
    private val FALLBACK_SERVERS: List<Triple<String, String, Boolean>>
    private val HIDDEN_SERVER_IDS: Set<String>
    private val AUTO_CANDIDATES: List<String>

    fun getConnectionVlessUri(ctx: Context, allowNetwork: Boolean, allowAnyServerFallback: Boolean): String {
        // A cached link returns at once; a background refresh starts only when the network is
        // allowed.
        val cached = getOfflineVlessUri(ctx, selectedServerId, allowAnyServerFallback)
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
        val sp = ctx.getSharedPreferences("antiblock", 0)
        val effectiveServerId = selectedServerId
        // The "pi" server only accepts its own links: cached ones, then a fresh API fetch.
        if (effectiveServerId == "pi") {
            val cachedPi = sp.getString("vless_uri_pi", "") ?: ""
            if (isPiLink(cachedPi)) {
                return cachedPi
            }
            val legacyPi = sp.getString("vless_uri", "") ?: ""
            val legacySrv = sp.getString("vless_uri_server", "") ?: ""
            if (legacySrv == "pi" && isPiLink(legacyPi)) {
                return legacyPi
            }
            try {
                val freshPi = refreshVlessLink(ctx, "pi")
                if (!freshPi.isNullOrEmpty() && isPiLink(freshPi)) {
                    return freshPi
                }
            } catch (_: Exception) {
                // Network failure: fall through and drop the stale pi cache.
            }
            // The pi link could not be confirmed, so its per-server cache is dropped. The hot slot
            // is cleared only if it belongs to pi, so another server's hot link survives.
            sp.edit().remove("vless_uri_pi").apply()
            if (sp.getString("vless_uri_server", "") == "pi") {
                sp.edit().remove("vless_uri").remove("vless_uri_server").apply()
            }
            Log.w(TAG, "PI needs an online API refresh after VPS3 retirement")
            return ""
        }
        val cached = getOfflineVlessUri(ctx, effectiveServerId, false)
        if (isUsableVlessLink(cached)) {
            refreshVlessInBackground(ctx, effectiveServerId)
            return cached
        }
        // Under the "v2" scheme, custom_vless is never used.
        if (vpnScheme != "v2") {
            val custom = sp.getString("custom_vless", "") ?: ""
            if (isUsableVlessLink(custom)) {
                return custom
            }
        }
        try {
            val fresh = refreshVlessLink(ctx, effectiveServerId)
            if (!fresh.isNullOrEmpty()) {
                lastAsyncRefreshMs = System.currentTimeMillis()
                return fresh
            }
        } catch (_: Exception) {
            // API unreachable: try the emergency cache below.
        }
        // Any-server fallback is allowed here only in auto mode. The first lookup above always
        // stays on the selected server.
        val fallback = getOfflineVlessUri(ctx, effectiveServerId, isServerAuto(ctx))
        if (isUsableVlessLink(fallback)) {
            Log.w(TAG, "getActiveVlessUri: API недоступен — беру аварийный кэш ($selectedServerId)")
            return fallback
        }
        Log.e(TAG, "getActiveVlessUri: ссылки нет НИГДЕ — ни API, ни кэш")
        return ""
    }

    fun setServer(ctx: Context, serverId: String) {
        // An empty id or the current server is a no-op, so server_switch_ts is not updated.
        if (serverId.isEmpty() || serverId == selectedServerId) {
            return
        }
        val ab = ctx.getSharedPreferences("antiblock", 0)
        val retained = ab.getString("vless_uri_$serverId", "") ?: ""
        val editor = ab.edit().putLong("server_switch_ts", System.currentTimeMillis())
        if (serverId == "pi") {
            if (isPiLink(retained)) {
                // For pi, the hot slot takes only a pi link; a generic usable link is not enough.
                editor.putString("vless_uri", retained).putString("vless_uri_server", "pi")
            } else {
                editor.remove("vless_uri").remove("vless_uri_server")
            }
        } else if (isUsableVlessLink(retained)) {
            editor.putString("vless_uri", retained).putString("vless_uri_server", serverId)
        } else {
            // Only links the check marks as retired are deleted from the per-server slot. Other
            // unusable links stay stored.
            if (isRetiredVps3Link(retained)) {
                editor.remove("vless_uri_$serverId")
            }
            editor.remove("vless_uri").remove("vless_uri_server")
        }
        // Both writes are synchronous and finish before selectedServerId changes. The selection
        // lives in "auth_369", while the links live in "antiblock".
        editor.commit()
        ctx.getSharedPreferences("auth_369", 0).edit().putString("selected_server", serverId).commit()
        selectedServerId = serverId
        Log.i(TAG, "Server changed to: $serverId (per-server cache preserved)")
    }

    fun getServerList(): List<Triple<String, String, Boolean>> {
        val result = ArrayList<Triple<String, String, Boolean>>()
        val arr = cachedServers
        if (arr == null) {
            val fallback = if (vpnScheme == "v2") V2_FALLBACK_SERVERS else FALLBACK_SERVERS
            Log.i(TAG, "getServerList: using ${if (vpnScheme == "v2") "V2" else "legacy"} FALLBACK (${fallback.size} servers) — cachedServers is null")
            // The fallback list depends on the scheme, and both paths pass through ensureInList.
            return WarpRemoteRoute.ensureInList(fallback)
        }
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val id = s.getString("id")
            // Entries are skipped in this order: hidden ids, route-list ids, names containing
            // "резерв", then servers with links failing the retired check. A missing "default" is
            // treated as false.
            if (HIDDEN_SERVER_IDS.contains(id)) continue
            if (WarpRemoteRoute.isListId(id)) continue
            val name = s.getString("name")
            // Reserve entries and servers still carrying retired VPS3 links are not listed.
            if (name.contains("резерв", ignoreCase = true)) continue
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

    fun cachedVlessUriFor(ctx: Context, serverId: String): String {
        val sp = ctx.getSharedPreferences("antiblock", 0)
        val perServer = sp.getString("vless_uri_$serverId", "") ?: ""
        // pi entries must pass the pi check even when generally usable.
        if (isUsableVlessLink(perServer) && (serverId != "pi" || isPiLink(perServer))) {
            return perServer
        }
        val hot = sp.getString("vless_uri", "") ?: ""
        val hotFor = sp.getString("vless_uri_server", "") ?: ""
        if (hotFor == serverId && isUsableVlessLink(hot) && (serverId != "pi" || isPiLink(hot))) {
            return hot
        }
        val last = sp.getString("vless_last_good", "") ?: ""
        val lastFor = sp.getString("vless_last_good_server", "") ?: ""
        // The last-good link is matched by server id only, with no pi check.
        return if (lastFor == serverId && isUsableVlessLink(last)) last else ""
    }

    // Picks the candidate with the lowest TCP ping to its first VLESS host; when none answers,
    // rotates to the candidate after the last pick.
    fun pickNextAutoServer(ctx: Context): String {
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
        // present keeps AUTO_CANDIDATES order, not cache order. When the cache is missing, every
        // candidate is probed, but without cached links none has a target, so the rotation below
        // decides.
        val candidates: List<String> = if (present.isNotEmpty()) present else AUTO_CANDIDATES
        var best: String? = null
        var bestMs = Long.MAX_VALUE
        for (id in candidates) {
            val hp = autoProbeTargetFor(id) ?: continue
            val ms = tcpPingMs(hp.first, hp.second, 1200)
            // A failed probe returns -1 and is never chosen. The strict "<" keeps the earlier
            // candidate on a tie, so AUTO_CANDIDATES order breaks ties.
            if (0 <= ms && ms < bestMs) {
                bestMs = ms
                best = id
            }
        }
        val pick = if (best == null) {
            val last = sp.getString("auto_last_pick", "") ?: ""
            val idx = candidates.indexOf(last)
            // With no answering candidate, rotate to the one after the last pick. For candidates
            // [a, b, c] and last pick "c", the index is (2 + 1) % 3 = 0, giving "a"; an unknown or
            // empty last pick also yields index 0.
            candidates[(if (idx >= 0) idx + 1 else 0) % candidates.size]
        } else {
            best
        }
        sp.edit().putString("auto_last_pick", pick).apply()
        Log.i(TAG, "Auto pick: $pick (ping=${if (bestMs == Long.MAX_VALUE) "n/a" else "${bestMs}ms"})")
        return pick
    }

    private fun autoProbeTargetFor(serverId: String): Pair<String, Int>? {
        val arr = cachedServers ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o == null || o.optString("id") != serverId) continue
            val links = o.optJSONArray("vless_links") ?: return null
            // A server without links has no probe target and is skipped by pickNextAutoServer.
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
            // A non-numeric port gives null. The port range is not checked here.
            val port = hostPort.substring(colon + 1).toIntOrNull() ?: return null
            return host to port
        } catch (_: Exception) {
        }
        return null
    }

    // Returns the TCP connect time in ms, or -1 on failure.
    private fun tcpPingMs(host: String, port: Int, timeoutMs: Int): Long {
        return try {
            // The timer starts before the InetSocketAddress is built, and that constructor
            // resolves the host name, so name lookup time counts toward the ping.
            val t0 = System.currentTimeMillis()
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            System.currentTimeMillis() - t0
        } catch (_: Exception) {
            -1L
        }
    }

    fun serverLabel(name: String): String {
        // Labels that already start with an emoji pass unchanged.
        if (name.isNotEmpty() && name.codePointAt(0) >= 0x1F000) {
            return name
        }
        val n = name.lowercase(Locale.ROOT).trim()
        // The first matching branch wins, and matching uses the trimmed lowercase name. The flag
        // is prefixed to the unchanged name, so "Germany" becomes "🇩🇪 Germany".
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
        // Auto mode defaults to on when never set.
        return ctx.getSharedPreferences("antiblock", 0).getBoolean("server_auto", true)
    }

    fun setServerAuto(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("antiblock", 0).edit().putBoolean("server_auto", value).apply()
    }
}
