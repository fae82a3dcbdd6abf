package com.zalrotec.freeze.remote

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {

    data class LoginResult(
        val ok:          Boolean,
        val error:       String?,
        val vlessLink:   String?  = null,
        val trialWarning: String? = null,
        val payUrl:      String?  = null,
        val expired:     Boolean  = false,
        // Set when the account still needs verification
        val needsVerification: Boolean = false
    )

    data class RegisterResult(
        val ok: Boolean, val error: String? = null, val login: String? = null,
        val needsVerification: Boolean = false,
        val emailWarning: String? = null
    )

    data class VerifyResult(
        val ok: Boolean,
        val error: String? = null,
        val token: String? = null,
        val login: String? = null,
        val alreadyVerified: Boolean = false
    )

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

    data class SavedAccount(val login: String, val pass: String, val isDev: Boolean)

    @Volatile private var token: String = ""
    @Volatile private var login: String = ""
    /** True if the current session is logged into the dev server. */
    @Volatile var isDev: Boolean = false

    @Volatile private var cachedServers: JSONArray? = null

    /**
     * Probes run one after another and each can block for up to 2.5 s, so call this off the main
     * thread. Returns null when no list is cached or no server connects.
     */
    fun pickBestServer(ctx: Context): String? {
        val servers = cachedServers ?: return null
        var bestId = ""
        var bestMs = Long.MAX_VALUE
        for (i in 0 until servers.length()) {
            val s   = servers.optJSONObject(i) ?: continue
            val sid = s.optString("id")
            if (sid.isBlank()) continue
            if (sid == "pi") continue   // never auto-picked
            // List ids are not real endpoints, so they are never probed.
            if (WarpRemoteRoute.isListId(sid)) continue
            val links = s.optJSONArray("vless_links")
            // Only the first vless link of each server is probed.
            val vlessLink = if (links != null && links.length() > 0) links.optString(0, "") else ""
            val cfg = if (isUsableVlessLink(vlessLink)) VlessEngine.parseVlessUri(vlessLink) else null
            if (cfg == null) continue
            if (cfg.host.isBlank() || cfg.port <= 0) continue
            // Probe reachability with a TCP connect; the fastest server wins.
            val t0 = System.currentTimeMillis()
            val ok = try {
                // The InetSocketAddress is built after t0, so host lookup time counts toward the
                // measured latency. A lookup or connect failure counts as unreachable.
                Socket().use { it.connect(InetSocketAddress(cfg.host, cfg.port), 2500) }
                true
            } catch (e: Exception) { false }
            if (ok) {
                val ms = System.currentTimeMillis() - t0
                // A strict comparison means that on equal times the server listed earlier is kept.
                if (ms < bestMs) { bestMs = ms; bestId = sid }
            }
        }
        return if (bestId.isBlank()) null else bestId
    }

    /**
     * T is erased, so this cast never fails and t is rethrown unchanged.
     */
    private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T

    private data class HttpStatusBody(val status: Int, val body: String)

}
