/*
 * Keeps a persistent pool of VLESS carrier endpoints gathered from subscription mirrors. fetch
 * tries the primary mirror first and judges whether it is stale from a body stamp or the
 * Last-Modified header; it falls back to grouped file mirrors and the secondary mirrors. Accepted
 * lines pass carrierRejectReason, are deduplicated by endpoint key, and go to mergeFresh, which
 * fingerprints the batch before mergeIntoPool updates, prunes and saves the TSV pool under
 * filesDir. Callers report outcomes through markWorking, markFailed, markTcpBatch and
 * rememberFastReserve, and those timestamps drive the orderings returned by cached, fastReserve
 * and recentTcpReachable. Pool and reserve file updates run under poolLock, and the verified sets
 * and fetch stamps live in the "whitelist_meta" SharedPreferences.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import com.zalrotec.freeze.NetHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

object WhitelistSubscription {
    /**
     * Appended to the poolDiagnostics line as build=.
     */
    const val BUILD_MARKER = "20260814-WL-SUBSCRIPTION-V7|APK-WL-HUNT-FRESH-V1"

    private const val TAG = "WlSub"
    /**
     * Each row holds firstSeen, lastSeen, lastWorking, lastTcpOk and the URI, tab-separated, in
     * the order savePool writes them.
     */
    private const val POOL_FILE = "whitelist_pool.tsv"
    /**
     * Read only by loadPool when the pool file is absent; every accepted entry in it is stamped
     * with the current time.
     */
    private const val LEGACY_FILE = "whitelist_cache.txt"
    /**
     * Each row holds kind, verifiedAt, latencyMs and endpoint key, tab-separated.
     */
    private const val FAST_RESERVE_FILE = "whitelist_fast_reserve_v31.tsv"
    private const val VERIFIED_KEY = "wl_verified_hosts"
    private const val VERIFIED_URI_KEY = "wl_verified_uris"
    private const val VERIFIED_TS_KEY = "wl_verified_ts"
    /**
     * Six hours, 21,600,000 ms. After this much time has passed since saveVerified, verifiedHosts
     * and verifiedUris return empty sets.
     */
    private const val VERIFIED_TTL_MS = 6 * 60 * 60 * 1000L
    /**
     * Written by fetchStampFetchOk and by the tunnel refresh. refreshPoolIfStale reads it before
     * and after fetch and treats an advance as a successful fetch.
     */
    private const val FETCH_OK_KEY = "wl_last_ok_fetch"
    /**
     * Three days, 259,200,000 ms. mergeIntoPool drops an entry only when both lastSeen and
     * lastWorking are older than this.
     */
    private const val AGE_OUT_MS = 3 * 24 * 60 * 60 * 1000L
    /**
     * savePool writes only the 2600 entries with the highest max(lastWorking, lastSeen).
     */
    private const val MAX_POOL = 2600
    /**
     * 480 minutes. The millisecond form below is 480 × 60,000 = 28,800,000 ms.
     */
    const val WIFI_BACKGROUND_REFRESH_INTERVAL_MIN = 8 * 60
    const val WIFI_BACKGROUND_REFRESH_INTERVAL_MS = WIFI_BACKGROUND_REFRESH_INTERVAL_MIN * 60_000L
    /**
     * Forty-eight hours, the default threshold of isDiscoveryStale.
     */
    const val DISCOVERY_STALE_MS = 48 * 60 * 60 * 1000L

    // A primary mirror whose stamp is older than this is treated as stale.
    // Without a stamp, a list of at least PRIMARY_HUGE_ENTRIES entries is treated as stale.
    private const val PRIMARY_STALE_MS = 6 * 60 * 60 * 1000L
    private const val PRIMARY_HUGE_ENTRIES = 200
    /**
     * fetch counts a fresh primary as sufficient only with at least 12 vless or hysteria2 lines.
     * Below that, the other mirrors are fetched as well.
     */
    private const val MIN_PRIMARY_ENTRIES = 12

    /**
     * The first element is the primary, fetched with the full per-source timeout. The rest are
     * secondary mirrors, fetched with at most 1500 ms each. The tunnel refresh tries the first
     * three in order.
     */
    val MIRRORS: List<String> = listOf(
        "https://mirror.example:8443/whitelist.txt",
        "https://storage.yandexcloud.net/wl-mirror/whitelist.txt"
    )

    /**
     * Each inner list holds alternative URLs for one file. fetch stops at the first URL in a group
     * whose body looks like a subscription document and then moves to the next group.
     */
    private val FILE_MIRRORS: List<List<String>> = listOf(
        igareckMirrors("WHITE-CIDR-RU-checked.txt"),
        igareckMirrors("Vless-Reality-White-Lists-Rus-Mobile.txt"),
        igareckMirrors("WHITE-CIDR-RU-all.txt"),
        igareckMirrors("Vless-Reality-White-Lists-Rus-Mobile-2.txt")
    )

    /**
     * Exact normalized hosts that looksLikeWebsiteGarbage reports as junk.
     */
    private val OBVIOUS_NON_ENTRY_HOSTS: Set<String> = setOf(
        "chatgpt.com",
        "www.speedtest.org",
        "speedtest.org",
        "blog.webex.com",
        "singapore.com",
        "russia.com",
        "japan.com"
    )

    /**
     * Compared with endsWith against the normalized host after the exact-host check.
     */
    private val OBVIOUS_NON_ENTRY_SUFFIXES: List<String> = listOf(
        ".chatgpt.com",
        ".speedtest.org",
        ".webex.com",
        ".singapore.com",
        ".russia.com",
        ".japan.com",
        ""
    )

    /**
     * Guards the pool file, poolSnapshot and the fast reserve file. JVM monitors are reentrant,
     * which matters because mergeIntoPool and markWorking hold this lock and then call loadPool
     * and savePool, which take it again.
     */
    private val poolLock = Object()
    /**
     * Set by compareAndSet in refreshViaActiveTunnelAsync, so at most one tunnel refresh thread
     * runs at a time.
     */
    private val tunnelRefreshRunning = AtomicBoolean(false)

    /**
     * Rows from the last file read, valid while the pool file's stamp is unchanged. loadPool hands
     * out copies, and savePool clears it.
     */
    @Volatile private var poolSnapshot: PoolSnapshot? = null

    /**
     * Stays at -1 until parseCountingRejects first runs; poolDiagnostics prints these counters as
     * they stand.
     */
    @Volatile private var lastParseTotal: Int = -1
    @Volatile private var lastParseAccepted: Int = -1
    @Volatile private var lastParseReasons: Map<String, Int> = emptyMap()
    /**
     * Set by fetch and the tunnel refresh. Values beginning with "stale" make lastPrimaryFailed
     * true.
     */
    @Volatile private var lastPrimaryNote: String = ""

    // Number of stale primary entries dropped by the last merge, shown in the diag line.
    @Volatile private var lastStaleDropped: Int = 0

    // lastFresh*/lastContent* describe only the current provider response, not the merged pool.
    @Volatile var lastContentFingerprint: String = ""
        private set
    @Volatile var lastContentChanged: Boolean = false
        private set
    @Volatile var lastFreshMergeCount: Int = 0
        private set
    /**
     * These three preferences are written only when recordFreshContent detects a change, so they
     * describe the last changed batch.
     */
    private const val CONTENT_FP_KEY = "wl_fresh_content_fp_v6"
    private const val CONTENT_N_KEY = "wl_fresh_content_n_v6"
    private const val CONTENT_AT_KEY = "wl_fresh_content_at_v6"

    // Endpoints that recently produced a working config, kept as a short fallback reserve.
    private const val FAST_RESERVE_TTL_MS = 90 * 60 * 1000L
    /**
     * saveFastReserve keeps at most this many rows per kind, and fastReserveCounts uses it as the
     * limit.
     */
    const val FAST_RESERVE_MAX_PER_KIND = 8
    /**
     * When a kind has any row at or under 2500 ms, saveFastReserve discards that kind's slower
     * rows.
     */
    private const val FAST_RESERVE_SLOW_MS = 2500L

    /**
     * One accepted vless line. uri is the trimmed line including its fragment, isVision comes from
     * the decoded flow parameter, and label is the URL-decoded fragment.
     */
    data class Candidate(
        val uri: String,
        val host: String,
        val port: Int,
        val type: String,
        val security: String,
        val isVision: Boolean,
        val label: String
    ) {
        /** True when the fetcher got this entry from the GitHub and file mirrors, not the primary. */
        val fromGithub: Boolean get() = uri in githubUris
    }

    /**
     * Filled by fetch from the accepted URIs in non-primary mirror text and only added to here. A
     * concurrent key set lets Candidate.fromGithub read it without poolLock.
     */
    private val githubUris = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * One pool row. uri can change so the newest text for an endpoint key replaces the old one. A
     * lastWorking of 0 means never working or marked failed, and a lastTcpOk of 0 means the last
     * TCP batch did not reach it.
     */
    private data class Rec(
        var uri: String,
        val firstSeen: Long,
        var lastSeen: Long,
        var lastWorking: Long,
        var lastTcpOk: Long = 0L
    )

    /**
     * Stores the endpoint key rather than the URI. fastReserve maps the key back through the pool,
     * so a row whose key has left the pool yields nothing.
     */
    private data class FastReserveRec(
        val kind: String,
        val endpointKey: String,
        val verifiedAt: Long,
        val latencyMs: Long
    )

    data class TunnelRefreshResult(
        val poolSize: Int,
        val refreshed: Boolean,
        val contentChanged: Boolean = false
    )

    // Response body together with the Last-Modified header.
    private data class HttpGetResult(
        val body: String,
        val lastModified: String?
    )

    /**
     * fetched is true only when FETCH_OK_KEY advanced during the call.
     */
    data class PoolRefreshResult(
        val poolSize: Int,
        val fetched: Boolean,
        val contentChanged: Boolean,
        val freshCount: Int = 0
    )

    // Parsed pool cached together with the stamp of the file it was read from.
    private class PoolSnapshot(
        val stamp: String,
        val rows: List<Pair<String, Rec>>
    )

    /**
     * Replaces both sets and restarts the TTL clock. Preference errors are swallowed.
     */
    private fun saveVerified(ctx: Context, uris: Set<String>, hosts: Set<String>) {
        try {
            ctx.getSharedPreferences("whitelist_meta", 0).edit()
                .putStringSet(VERIFIED_KEY, hosts).putStringSet(VERIFIED_URI_KEY, uris)
                .putLong(VERIFIED_TS_KEY, System.currentTimeMillis()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * A missing timestamp reads as 0, which gives a huge age and so an empty set. The stored set
     * is copied because sets returned by SharedPreferences must not be modified.
     */
    fun verifiedHosts(ctx: Context): Set<String> {
        return try {
            val sp = ctx.getSharedPreferences("whitelist_meta", 0)
            if (System.currentTimeMillis() - sp.getLong(VERIFIED_TS_KEY, 0L) > VERIFIED_TTL_MS) emptySet()
            else sp.getStringSet(VERIFIED_KEY, emptySet())?.toSet() ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Uses the same timestamp and TTL rule as verifiedHosts, applied to the URI set.
     */
    fun verifiedUris(ctx: Context): Set<String> {
        return try {
            val sp = ctx.getSharedPreferences("whitelist_meta", 0)
            if (System.currentTimeMillis() - sp.getLong(VERIFIED_TS_KEY, 0L) > VERIFIED_TTL_MS) emptySet()
            else sp.getStringSet(VERIFIED_URI_KEY, emptySet())?.toSet() ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * List order is the order fetch tries them. The last raw URL also appears wrapped inside a
     * translation-proxy URL as the second alternative.
     */
    private fun igareckMirrors(file: String): List<String> {
        val bitbucket = "https://bitbucket.org/igareck/vpn-configs-for-russia/raw/main/$file"
        return listOf(
            "https://raw.githack.com/igareck/vpn-configs-for-russia/main/$file",
            "https://translate.yandex.ru/translate?url=$bitbucket&lang=de-de",
            "https://raw.githubusercontent.com/igareck/vpn-configs-for-russia/main/$file",
            "https://git.sr.ht/~igareck/vpn-configs-for-russia/blob/main/$file",
            "https://gitlab.com/igareck/vpn-configs-for-russia/-/raw/main/$file",
            "https://codeberg.org/igareck/vpn-configs-for-russia/raw/branch/main/$file",
            "https://gitea.com/igareck/vpn-configs-for-russia/raw/branch/main/$file",
            bitbucket
        )
    }

    /**
     * For example, " [2001:DB8::1] " becomes "2001:db8::1" and "Example.COM." becomes
     * "example.com".
     */
    private fun normHost(value: String): String = value.trim().removePrefix("[").removeSuffix("]").trimEnd('.').lowercase(Locale.ROOT)

    /**
     * Reads only the query between '?' and '#', and the first flow= parameter wins. A decoding
     * failure keeps the raw value.
     */
    private fun carrierFlowFromUri(uri: String, type: String): String {
        val query = uri.substringAfter('?', "").substringBefore('#')
        val flow = query.split('&').firstNotNullOfOrNull { part ->
            if (!part.startsWith("flow=")) return@firstNotNullOfOrNull null
            try {
                URLDecoder.decode(part.substringAfter('='), "UTF-8")
            } catch (_: Exception) {
                part.substringAfter('=')
            }
        }.orEmpty()
        // A vision flow survives only on tcp or raw. For example, flow=xtls-rprx-vision with type
        // ws returns an empty string, so the candidate is not marked as vision.
        return flow.takeIf { !it.contains("vision", true) || type == "tcp" || type == "raw" }.orEmpty()
    }

    /**
     * Blank hosts and literal IPv4 or IPv6 addresses, made only of digits, dots and colons, are
     * never junk. Other hosts are checked against the exact list first and then the suffix list.
     */
    private fun looksLikeWebsiteGarbage(host: String): Boolean {
        val h = normHost(host)
        if (h.isBlank()) return false
        if (h.all { it.isDigit() || it == '.' || it == ':' }) return false
        if (h in OBVIOUS_NON_ENTRY_HOSTS) return true
        return OBVIOUS_NON_ENTRY_SUFFIXES.any { h.endsWith(it) }
    }

    // The key keeps XHTTP path/mode/serviceName/Host/ALPN because those parameters
    // define different profiles with the same host:port.
    private fun candidateKeyPart(value: String): String = value.trim().trimEnd('.').lowercase(Locale.ROOT)

    /**
     * Fields not listed here, including the fragment label, do not change the key. Host, type,
     * security, sni, fp, flow, encryption, mode, wsHost and alpn are case-folded, while pbk, sid,
     * spx, path and serviceName are only trimmed and stay case-sensitive.
     */
    private fun candidateKey(cfg: VlessEngine.VlessConfig, flow: String): String = listOf(
        candidateKeyPart(cfg.host), cfg.port.toString(), candidateKeyPart(cfg.type),
        candidateKeyPart(cfg.security), candidateKeyPart(cfg.sni), candidateKeyPart(cfg.fp),
        cfg.pbk.trim(), cfg.sid.trim(), cfg.spx.trim(), candidateKeyPart(flow),
        candidateKeyPart(cfg.encryption), cfg.path.trim(), candidateKeyPart(cfg.mode),
        cfg.serviceName.trim(), candidateKeyPart(cfg.wsHost), candidateKeyPart(cfg.alpn)
    ).joinToString("")

    /**
     * Returns null to accept, or a non-null reason that parseCountingRejects uses as a counter
     * key. The checks run in this order: junk host, junk SNI, security rules, allowed transport,
     * then flow.
     */
    private fun carrierRejectReason(uri: String, cfg: VlessEngine.VlessConfig): String? {
        val flow = carrierFlowFromUri(uri, cfg.type)
        if (looksLikeWebsiteGarbage(cfg.host)) return "junk-host"
        if (looksLikeWebsiteGarbage(cfg.sni)) return ""
        when (cfg.security) {
            "reality" -> {
                // For example, a reality entry without a public key is counted as reality-no-pbk.
                if (cfg.pbk.isBlank()) return "reality-no-pbk"
                if (cfg.sni.isBlank()) return "reality-no-sni"
            }
            "tls" -> {
                // A tls entry is rejected when it has no SNI and its host is a literal IP address.
                if (cfg.sni.isBlank() && normHost(cfg.host).all { it.isDigit() || it == '.' || it == ':' }) {
                    return ""
                }
            }
            else -> return "security-${cfg.security.ifBlank { "empty" }}"
        }
        // Only tcp, ws, grpc, xhttp and raw pass; anything else is counted as type-<name>.
        when (cfg.type) {
            "tcp", "ws", "grpc", "xhttp", "raw" -> Unit
            else -> return "type-${cfg.type.ifBlank { "empty" }}"
        }
        if (flow.contains("vision", true) && cfg.type != "tcp" && cfg.type != "raw") return "vision-on-${cfg.type}"
        return null
    }

    private fun isValidCarrierConfig(uri: String, cfg: VlessEngine.VlessConfig): Boolean = carrierRejectReason(uri, cfg) == null
    /**
     * Exposes the private endpoint key so tests can check it.
     */
    internal fun candidateKeyForTest(uri: String): String? = key(uri)

    /**
     * tcp without vision ranks 2 and tcp with vision ranks 4. Any type not caught by an earlier
     * branch ranks 3.
     */
    fun carrierRank(c: Candidate): Int = when {
        c.type == "" || c.type == "" -> 0
        c.type == "" -> 1
        c.type == "tcp" && !c.isVision -> 2
        c.type == "tcp" && c.isVision -> 4
        else -> 3
    }
    /**
     * Host and label are trimmed and lowercased before matching, so "Russia" in any case inside
     * the label matches.
     */
    fun isRussianCarrier(c: Candidate): Boolean {
        val host = c.host.trim().lowercase(Locale.ROOT)
        val label = c.label.trim().lowercase(Locale.ROOT)
        return host.endsWith("") || label.contains("") || label.contains("russia") ||
            label.contains("") || Regex("").containsMatchIn(label)
    }

    /**
     * Drops the Last-Modified header and keeps only the body.
     */
    private fun httpGet(urlStr: String, timeoutMs: Int, proxy: Proxy?, bindPhysical: Boolean, ctx: Context?): String? {
        return httpGetResult(urlStr, timeoutMs, proxy, bindPhysical, ctx)?.body
    }

    // Single fetch path returning body + optional Last-Modified header.
    private fun httpGetResult(urlStr: String, timeoutMs: Int, proxy: Proxy?, bindPhysical: Boolean, ctx: Context?): HttpGetResult? {
        var conn: HttpURLConnection? = null
        return try {
            // An explicit proxy wins. With bindPhysical and a context, the request opens through
            // the Network from NetworkState.snapshot, and NetHelper.openIPv4 is used when no
            // Network is available.
            conn = when {
                proxy != null -> URL(urlStr).openConnection(proxy) as HttpURLConnection
                bindPhysical && ctx != null -> {
                    val net = try { NetworkState.snapshot(ctx).network } catch (_: Exception) { null }
                    if (net != null) net.openConnection(URL(urlStr)) as HttpURLConnection else NetHelper.openIPv4(urlStr)
                }
                else -> NetHelper.openIPv4(urlStr)
            }
            conn.apply {
                // The same value is used for connect and read timeouts, and redirects are
                // followed.
                connectTimeout = timeoutMs; readTimeout = timeoutMs; instanceFollowRedirects = true
                requestMethod = "GET"; setRequestProperty("User-Agent", "Mozilla/5.0 (Android) 369SeCuRe")
                if (this is HttpsURLConnection) {
                    // Applied only to HTTPS connections, and only when NetHelper supplies a socket
                    // factory.
                    NetHelper.extraCaSocketFactory()?.let { this.sslSocketFactory = it }
                }
            }
            // Any non-2xx status returns null. Exceptions also return null, so callers cannot tell
            // a timeout from an HTTP error.
            if (conn.responseCode !in 200..299) {
                null
            } else {
                val lm = conn.getHeaderField("Last-Modified")
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                HttpGetResult(body, lm)
            }
        } catch (_: Exception) {
            null
        } finally {
            try {
                // Runs on every path, including errors, and its own failure is ignored.
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    private fun countVlessLines(body: String): Int {
        var n = 0
        body.lineSequence().forEach {
            val t = it.trim()
            if (t.startsWith("vless://") || t.startsWith("hysteria2://")) n++
        }
        return n
    }

    // Parses common time formats used as primary stamps. Returns UTC ms, or null if not parseable.
    private fun parseHttpDateMs(raw: String): Long? {
        val s0 = raw.trim().trim('"')
        val s = s0.substringBefore('\r').substringBefore('\n').trim()
        if (s.isEmpty()) return null
        // A value above 1,000,000,000,000 is taken as milliseconds, and one above 1,000,000,000 as
        // seconds multiplied by 1000. Smaller numbers return null without trying the date
        // patterns.
        s.toLongOrNull()?.let { num ->
            // Plain Unix seconds or milliseconds.
            return if (num > 1_000_000_000_000L) num else if (num > 1_000_000_000L) num * 1000L else null
        }
        // Order matters because DateFormat.parse accepts a matching prefix, so longer patterns
        // come before the date-only ones. Patterns without a zone field are read in the device's
        // default time zone.
        val patterns = arrayOf(
            "",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssX",  // ISO-8601
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy"
        )
        for (p in patterns) {
            try {
                // A new formatter is built for each attempt because SimpleDateFormat is not
                // thread-safe. Lenient mode accepts out-of-range fields by rolling them over.
                val f = SimpleDateFormat(p, Locale.US).apply { isLenient = true }
                val d = f.parse(s)
                if (d != null) return d.time
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** primary content stamp: "Updated: ..." in first 8 KiB OR Last-Modified header.
     * Returns ms or null (no stamp found).
     */
    private fun primaryStampMs(body: String, httpLastModified: String?): Long? {
        val head = body.take(8192)
        // An explicit body stamp wins over httpLastModified.
        val re = Regex("(?im)^\\s*#?\\s*(?:updated|last-modified|last_modified|last updated)\\s*:\\s*(.+)$")
        val m = re.findAll(head)
        // Stamps that do not parse are skipped, so a later matching line or the header can still
        // supply the time.
        for (mm in m) {
            parseHttpDateMs(mm.groupValues[1])?.let { return it }
        }
        httpLastModified?.let { parseHttpDateMs(it)?.let { ms -> return ms } }
        return null
    }
    /**
     * Returns the stale flag and the age in whole hours, where -1 means no stamp was found. For
     * example, a stamp 7 hours old gives 25,200,000 ms, which exceeds 21,600,000 ms, so the result
     * is (true, 7). Without a stamp, 250 entries give (true, -1) and 50 entries give (false, -1).
     */
    private fun evaluatePrimaryStale(body: String, httpLastModified: String?, entryCount: Int): Pair<Boolean, Long> {
        val stamp = primaryStampMs(body, httpLastModified)
        if (stamp != null) {
            val ageMs = System.currentTimeMillis() - stamp
            val stale = ageMs > PRIMARY_STALE_MS
            return stale to (ageMs / 3_600_000L)
        }
        // no stamp: a huge file is treated as stale
        return (entryCount >= PRIMARY_HUGE_ENTRIES) to -1L
    }
    /**
     * Negative hours select the no-date wording, which includes the entry count.
     */
    private fun logPrimaryStale(hours: Long, entryCount: Int) {
        val ageStr = if (hours < 0) "(нет даты, ${entryCount}" else "${hours}"
        Log.i(TAG, "V5: primary зеркало старше $ageStr")
    }

    /**
     * Returns null unless the trimmed line is vless, parses through VlessEngine and passes
     * carrierRejectReason. The label falls back to the raw fragment when URL decoding fails.
     */
    fun parseOne(line0: String): Candidate? {
        val line = line0.trim()
        if (!line.startsWith("vless://")) return null
        val cfg = VlessEngine.parseVlessUri(line) ?: return null
        if (!isValidCarrierConfig(line, cfg)) return null
        val flow = carrierFlowFromUri(line, cfg.type)
        val n = line.substringAfter('#', "").let {
            try { URLDecoder.decode(it, "UTF-8") } catch (_: Exception) { it }
        }
        return Candidate(line, cfg.host, cfg.port, cfg.type, cfg.security, flow.contains("vision", true), n)
    }

    /**
     * Rejected and non-vless lines are dropped silently, with no effect on the diagnostic
     * counters.
     */
    fun parse(text: String): List<Candidate> = text.lineSequence().mapNotNull(::parseOne).toList()

    /**
     * Accepts the same lines as parse, but also records how many vless lines were seen and why
     * each was rejected. hysteria2 lines are not counted in total, and the results overwrite the
     * previous lastParse* values.
     */
    fun parseCountingRejects(text: String): List<Candidate> {
        val out = ArrayList<Candidate>()
        val reasons = LinkedHashMap<String, Int>()
        var total = 0
        text.lineSequence().forEach { raw ->
            val l = raw.trim()
            if (!l.startsWith("vless://")) return@forEach
            total++
            val cfg = VlessEngine.parseVlessUri(l)
            if (cfg == null) {
                reasons["unparsable"] = (reasons["unparsable"] ?: 0) + 1
                return@forEach
            }
            val why = carrierRejectReason(l, cfg)
            if (why != null) {
                reasons[why] = (reasons[why] ?: 0) + 1
                return@forEach
            }
            parseOne(l)?.let(out::add)
        }
        lastParseTotal = total
        lastParseAccepted = out.size
        lastParseReasons = reasons
        return out
    }

    /**
     * Notes from a stale primary, in fetch or the tunnel refresh, begin with "stale".
     */
    internal fun lastPrimaryFailed(): Boolean = lastPrimaryNote.contains("") || lastPrimaryNote.startsWith("stale")

    /**
     * Builds one status line from the pool counts, both fast reserve counts, the verified URIs and
     * the last parse, primary and content results. Any exception returns a short text with only
     * the exception class name.
     */
    fun poolDiagnostics(ctx: Context): String {
        return try {
            val all = loadPool(ctx)
            val known = all.values.count { it.lastWorking > 0 }
            val tcpAlive = all.values.count { it.lastTcpOk > 0 }
            val (reserveChain, reserveDirect) = fastReserveCounts(ctx)
            var verified = 0
            try { verified = verifiedUris(ctx).size } catch (_: Exception) {}
            val fetchAgeMs = lastFetchAgeMs(ctx)
            // lastFetchAgeMs returns Long.MAX_VALUE for never or on error, which shows here as -1
            // minutes.
            val fetchAgeMin = if (fetchAgeMs == Long.MAX_VALUE) -1L else fetchAgeMs / 60_000L
            // Reasons are listed with the most frequent first, as reason:count pairs.
            val why = if (lastParseReasons.isEmpty()) "" else lastParseReasons.entries
                .sortedByDescending { it.value }
                .joinToString(" ") { "${it.key}:${it.value}" }
            val ageStr = if (fetchAgeMin < 0) "" else "${fetchAgeMin}"
            "${all.size} доказанных=$known tcpOk=$tcpAlive verified=$verified reserve[CHAIN=$reserveChain DIRECT=$reserveDirect] последнийРазбор[строк=$lastParseTotal принято=$lastParseAccepted отсеяно=${(lastParseTotal - lastParseAccepted).coerceAtLeast(0)}] причины[$why] возрастПодписки=$ageStr primary[$lastPrimaryNote] staleDrop=$lastStaleDropped contentChanged=$lastContentChanged freshN=$lastFreshMergeCount${lastContentFingerprint.ifBlank { "" }} build=$BUILD_MARKER"
        } catch (e: Exception) {
            "недоступно (${e.javaClass.simpleName})"
        }
    }

    /**
     * Keeps the first candidate for each endpoint key in input order, and drops candidates without
     * a key. Because fetch puts primary text first, the primary's version wins over a mirror
     * duplicate.
     */
    private fun dedup(list: List<Candidate>): List<Candidate> {
        val seen = HashSet<String>(); val out = ArrayList<Candidate>()
        for (c in list) {
            val k = key(c.uri) ?: continue
            if (seen.add(k)) out.add(c)
        }
        return out
    }

    internal fun contentFingerprintForTest(uris: Collection<String>): String = contentFingerprint(uris)
    /**
     * Also used by recordFreshContent. An empty fresh batch never counts as a change, and a
     * missing previous fingerprint always does.
     */
    internal fun contentChangedForTest(previousFp: String, currentFp: String, freshCount: Int): Boolean {
        if (freshCount <= 0) return false
        return previousFp.isEmpty() || previousFp != currentFp
    }

    /**
     * Independent of input order: URIs are trimmed, empty ones dropped and the rest sorted. A zero
     * byte after each URI keeps "ab"+"c" distinct from "a"+"bc", and the appended count separates
     * duplicates. The result is 64 lowercase hex characters.
     */
    private fun contentFingerprint(uris: Collection<String>): String {
        val md = MessageDigest.getInstance("SHA-256")
        val sorted = uris.map { it.trim() }.filter { it.isNotEmpty() }.sorted()
        sorted.forEach { uri ->
            md.update(uri.toByteArray(Charsets.UTF_8)); md.update(0)
        }
        md.update(sorted.size.toString().toByteArray(Charsets.UTF_8))
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Sets the lastFresh* and lastContent* fields for this batch, and persists the fingerprint
     * only on change. For the same set of URIs in any order the fingerprint is equal, so the
     * result is false.
     */
    private fun recordFreshContent(ctx: Context, fresh: List<Candidate>): Boolean {
        lastFreshMergeCount = fresh.size
        if (fresh.isEmpty()) {
            lastContentChanged = false
            lastContentFingerprint = ""
            return false
        }
        val fingerprint = contentFingerprint(fresh.map { it.uri })
        lastContentFingerprint = fingerprint.take(16)
        val sp = ctx.getSharedPreferences("whitelist_meta", 0)
        val previous = try { sp.getString(CONTENT_FP_KEY, "") ?: "" } catch (_: Exception) { "" }
        val changed = contentChangedForTest(previous, fingerprint, fresh.size)
        lastContentChanged = changed
        if (changed) {
            try {
                sp.edit().putString(CONTENT_FP_KEY, fingerprint).putInt(CONTENT_N_KEY, fresh.size)
                    .putLong(CONTENT_AT_KEY, System.currentTimeMillis()).apply()
            } catch (_: Exception) {}
        }
        Log.i(TAG, "V6: fetch contentChanged=$changed${fresh.size}$lastContentFingerprint")
        return changed
    }

    /**
     * The fingerprint is recorded before the merge so lastContentChanged is ready for the
     * notification below. AutoFailoverMonitor is told when content changed, or in bootstrap mode
     * when content is unchanged, no verified URIs remain and the batch is non-empty.
     */
    private fun mergeFresh(ctx: Context, fresh: List<Candidate>, stalePrimary: List<Candidate> = emptyList()): List<Candidate> {
        recordFreshContent(ctx, fresh)
        val merged = mergeIntoPool(ctx, fresh, stalePrimary)
        var verifiedCount = 0
        try { verifiedCount = verifiedUris(ctx).size } catch (_: Exception) {}
        val bootstrap = !lastContentChanged && verifiedCount == 0 && fresh.isNotEmpty()
        if (lastContentChanged || bootstrap) {
            AutoFailoverMonitor.onPoolUpdated(ctx, contentChanged = lastContentChanged, reason = "subscription-fetch", bootstrapVerifiedZero = bootstrap)
        }
        return merged
    }

    /**
     * Returns null for URIs that do not parse or that current rules reject. All pool, reserve and
     * dedup lookups go through this, so such URIs are invisible to those operations.
     */
    internal fun key(uri: String): String? {
        val cfg = VlessEngine.parseVlessUri(uri) ?: return null
        if (!isValidCarrierConfig(uri, cfg)) return null
        val flow = carrierFlowFromUri(uri, cfg.type)
        // The key ignores the display label.
        return candidateKey(cfg, flow)
    }

    private fun poolFile(ctx: Context) = File(ctx.filesDir, POOL_FILE)

    // A leftover *.tmp is recovered when the pool file is missing. The parsed pool is cached
    // and invalidated by this file stamp.
    private fun poolStamp(f: File): String = if (f.exists()) "${f.lastModified()}:${f.length()}" else "absent"
    /**
     * Returns a new map that the caller may change and pass to savePool. The steps are tmp
     * recovery, then a snapshot hit, then a read of the pool file or the legacy file, then storing
     * the snapshot. An error at any step returns whatever was collected so far.
     */
    private fun loadPool(ctx: Context): LinkedHashMap<String, Rec> {
        synchronized(poolLock) {
            val map = LinkedHashMap<String, Rec>()
            try {
                val f = poolFile(ctx)
                val tmp = File(ctx.filesDir, "$POOL_FILE.tmp")
                // When savePool left only the .tmp file behind, it becomes the pool file before
                // reading.
                if (!f.exists() && tmp.exists()) runCatching { tmp.renameTo(f) }
            } catch (_: Exception) { return map }
            try {
                val f = poolFile(ctx)
                val stamp = poolStamp(f)
                // Each Rec is copied, so changes to the returned map do not alter the cached
                // snapshot.
                poolSnapshot?.takeIf { it.stamp == stamp }?.let { snap ->
                    snap.rows.forEach { (k, r) -> map[k] = r.copy() }
                    return map
                }
            } catch (_: Exception) { return map }
            try {
                val f = poolFile(ctx)
                if (f.exists()) {
                    f.readLines().forEach { line ->
                        val p = line.split('\t')
                        // Rows with fewer than four tab-separated fields, or whose first two
                        // fields are not numbers, are skipped.
                        if (p.size < 4) return@forEach
                        val fs = p[0].toLongOrNull() ?: return@forEach
                        val ls = p[1].toLongOrNull() ?: return@forEach
                        val lw = p[2].toLongOrNull() ?: 0L
                        // A row is in the current format when it has at least five fields and the
                        // fourth is numeric. A four-field row's third number is stored as
                        // lastTcpOk, and its lastWorking is set to 0.
                        val newFmt = p.size >= 5 && p[3].toLongOrNull() != null
                        val lt = if (newFmt) (p[3].toLongOrNull() ?: 0L) else 0L
                        // Tabs inside the URI are restored by rejoining the remaining fields.
                        val uri = if (newFmt) p.drop(4).joinToString("\t") else p.drop(3).joinToString("\t")
                        // Rows whose URI no longer yields a key are dropped, and a later row with
                        // the same key replaces an earlier one.
                        val k = key(uri) ?: return@forEach
                        if (newFmt) map[k] = Rec(uri, fs, ls, lw, lt) else map[k] = Rec(uri, fs, ls, 0L, lw)
                    }
                } else {
                    val legacy = File(ctx.filesDir, LEGACY_FILE)
                    if (legacy.exists()) {
                        val now = System.currentTimeMillis()
                        parse(legacy.readText()).forEach { c -> val k = key(c.uri) ?: return@forEach; map[k] = Rec(c.uri, now, now, 0L) }
                    }
                }
            } catch (_: Exception) { return map }
            try {
                val s = poolStamp(poolFile(ctx)); poolSnapshot = PoolSnapshot(s, map.map { it.key to it.value.copy() })
            } catch (_: Exception) {}
            return map
        }
    }
    /**
     * Clears the snapshot first so the next loadPool rereads the file. The file is written in
     * descending max(lastWorking, lastSeen) order through a .tmp file and a rename, with a direct
     * write when the rename fails. Errors are swallowed.
     */
    private fun savePool(ctx: Context, map: LinkedHashMap<String, Rec>) {
        synchronized(poolLock) {
            poolSnapshot = null
            try {
                val sorted = map.values.sortedByDescending { maxOf(it.lastWorking, it.lastSeen) }.take(MAX_POOL)
                val sb = StringBuilder()
                for (r in sorted) sb.append(r.firstSeen).append('\t').append(r.lastSeen).append('\t').append(r.lastWorking).append('\t').append(r.lastTcpOk).append('\t').append(r.uri).append('\n')
                val target = poolFile(ctx); val tmp = File(ctx.filesDir, "$POOL_FILE.tmp")
                tmp.writeText(sb.toString())
                if (!tmp.renameTo(target)) { target.writeText(sb.toString()); tmp.delete() }
            } catch (_: Exception) {}
        }
    }
    /**
     * Sorts by lastWorking, then lastTcpOk, then lastSeen, all newest first. Rows whose URI no
     * longer parses are left out, and this is the order cached and fetch return.
     */
    private fun poolAsCandidates(map: LinkedHashMap<String, Rec>): List<Candidate> {
        return map.values.sortedWith(
            compareByDescending<Rec> { it.lastWorking }.thenByDescending { it.lastTcpOk }.thenByDescending { it.lastSeen }
        ).mapNotNull { parseOne(it.uri) }.toList()
    }

    /**
     * Holds poolLock across load, change and save, so a concurrent mark call cannot interleave
     * between them. The result is the whole pool after the merge, not just the fresh entries.
     */
    private fun mergeIntoPool(ctx: Context, fresh: List<Candidate>, stalePrimary: List<Candidate> = emptyList()): List<Candidate> {
        synchronized(poolLock) {
            val now = System.currentTimeMillis(); val map = loadPool(ctx)
            // A fresh entry refreshes lastSeen and the URI text of an existing row, or is inserted
            // with lastWorking 0.
            val freshKeys = HashSet<String>(); for (c in fresh) { val k = key(c.uri) ?: continue; freshKeys.add(k); val ex = map[k]; if (ex != null) { ex.lastSeen = now; ex.uri = c.uri } else map[k] = Rec(c.uri, now, now, 0L) }
            // Each stale-primary entry that is absent from the fresh batch is removed if it never
            // worked. It gets a new lastSeen if it worked within three days, and is left to age
            // out otherwise. lastStaleDropped changes only when a stale list was passed.
            var dropped = 0; if (stalePrimary.isNotEmpty()) { for (c in stalePrimary) { val k = key(c.uri) ?: continue; if (k in freshKeys) continue; val r = map[k] ?: continue; if (r.lastWorking == 0L) { map.remove(k); dropped++ } else if (now - r.lastWorking <= AGE_OUT_MS) r.lastSeen = now }; lastStaleDropped = dropped }
            val iter = map.entries.iterator()
            // For example, a row seen 4 days ago that worked 2 days ago is kept, while a row seen
            // 4 days ago that last worked 5 days ago is removed.
            while (iter.hasNext()) { val r = iter.next().value; if (now - r.lastSeen > AGE_OUT_MS && now - r.lastWorking > AGE_OUT_MS) iter.remove() }
            savePool(ctx, map)
            return poolAsCandidates(map)
        }
    }

    /**
     * Probes every pool candidate with WhitelistTester.rankByTcp and treats every returned entry
     * as alive. Returns that count, and markTcpBatch stamps the alive entries and zeroes the rest.
     */
    fun scanAllReachable(ctx: Context, tcpTimeoutMs: Int = 2500, parallelism: Int = 40): Int {
        val all = poolAsCandidates(loadPool(ctx)); if (all.isEmpty()) return 0
        val ranked = WhitelistTester.rankByTcp(all, tcpTimeoutMs, parallelism, all.size)
        val alive = ranked.map { it.candidate.uri }.toHashSet()
        markTcpBatch(ctx, alive); return ranked.size
    }

    /**
     * After a content change, waits up to 30 seconds for AutoFailoverMonitor's prewarm before the
     * TCP scan. Returns the pool size and the reachable count.
     */
    fun backgroundMaintain(ctx: Context, refreshMinIntervalMin: Int = 10, tcpTimeoutMs: Int = 2500, forceAllSources: Boolean = false): Pair<Int, Int> {
        val refresh = refreshPoolIfStale(ctx, minIntervalMin = refreshMinIntervalMin, forceAllSources = forceAllSources)
        if (refresh.contentChanged) AutoFailoverMonitor.awaitSilentPrewarm(30_000L)
        return refresh.poolSize to scanAllReachable(ctx, tcpTimeoutMs)
    }

    /**
     * Matches by exact URI text rather than key, so the alive set must come from the pool's own
     * URIs, as scanAllReachable provides.
     */
    private fun markTcpBatch(ctx: Context, aliveUris: Set<String>) {
        synchronized(poolLock) {
            try {
                val now = System.currentTimeMillis(); val map = loadPool(ctx)
                map.values.forEach { r -> val ok = r.uri in aliveUris; r.lastTcpOk = if (ok) now else 0L }
                savePool(ctx, map)
            } catch (_: Exception) {}
        }
    }

    /**
     * An unknown endpoint is inserted with firstSeen, lastSeen and lastWorking all set to now.
     * Either way a working endpoint is kept through the next age-out pass.
     */
    fun markWorking(ctx: Context, uri: String) {
        synchronized(poolLock) {
            try {
                val k = key(uri) ?: return@synchronized; val now = System.currentTimeMillis(); val map = loadPool(ctx)
                val ex = map[k]; if (ex != null) { ex.lastWorking = now; ex.lastSeen = now; ex.uri = uri } else map[k] = Rec(uri, now, now, now, 0L)
                savePool(ctx, map)
            } catch (_: Exception) {}
        }
    }

    /**
     * Clears only lastWorking and leaves lastSeen unchanged. Nothing is written when the endpoint
     * is unknown or already at 0.
     */
    fun markFailed(ctx: Context, uri: String) {
        synchronized(poolLock) {
            try {
                val k = key(uri) ?: return@synchronized; val map = loadPool(ctx); val ex = map[k] ?: return@synchronized
                if (ex.lastWorking == 0L) return@synchronized; ex.lastWorking = 0L; savePool(ctx, map)
            } catch (_: Exception) {}
        }
    }

    /**
     * Removes a carrier from the pool, the fast reserve and the verified URIs.
     *
     * Endpoint keys ignore labels, so the same endpoint under another name is removed too.
     */
    fun forgetCandidate(ctx: Context, uri: String) {
        synchronized(poolLock) {
            try {
                val k = key(uri) ?: return@synchronized
                val map = loadPool(ctx)
                if (map.remove(k) != null) savePool(ctx, map)

                val reserve = loadFastReserve(ctx)
                val kept = reserve.filter { it.endpointKey != k }
                if (kept.size != reserve.size) saveFastReserve(ctx, kept)

                val sp = ctx.getSharedPreferences("whitelist_meta", 0)
                // Verified URIs are removed by exact text, unlike the pool and the reserve, which
                // match by key. The verified host set is not touched.
                val uris = sp.getStringSet(VERIFIED_URI_KEY, emptySet())?.toMutableSet() ?: mutableSetOf()
                val removedVerified = uris.remove(uri)
                if (removedVerified) {
                    sp.edit().putStringSet(VERIFIED_URI_KEY, uris).apply()
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun fastReserveFile(ctx: Context) = File(ctx.filesDir, FAST_RESERVE_FILE)

    /**
     * split with limit 4 keeps any tabs inside the key. Malformed rows and blank keys are skipped,
     * and callers hold poolLock around this.
     */
    private fun loadFastReserve(ctx: Context): List<FastReserveRec> {
        val out = ArrayList<FastReserveRec>()
        try {
            val f = fastReserveFile(ctx)
            if (!f.exists()) return out
            f.readLines().forEach { line ->
                val p = line.split('\t', limit = 4)
                if (p.size != 4) return@forEach
                val kind = p[0]
                val ts = p[1].toLongOrNull() ?: return@forEach
                val latency = p[2].toLongOrNull() ?: return@forEach
                val key = p[3].trim()
                if (key.isNotBlank()) out.add(FastReserveRec(kind, key, ts, latency))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Discards rows older than three hours or stamped in the future. Within each kind, it keeps
     * the first row per key in input order, sorts by latency and then newest, and applies the 2.5
     * s preference and the cap of eight. For example, latencies 900, 3100 and 1800 keep 900 and
     * 1800, while 3100 and 4200 alone keep both.
     */
    private fun saveFastReserve(ctx: Context, records: List<FastReserveRec>) {
        try {
            val now = System.currentTimeMillis()
            val bodyText = records
                .asSequence()
                .filter { now - it.verifiedAt in 0..3 * 60 * 60 * 1000L }
                .groupBy { it.kind }
                .flatMap { (_, rows) ->
                    val deduped = rows
                        .distinctBy { it.endpointKey }
                        .sortedWith(compareBy<FastReserveRec> { it.latencyMs }.thenByDescending { it.verifiedAt })
                    // Keep at most eight per kind and prefer entries at or under 2.5 s when any exist.
                    val hasFast = deduped.any { it.latencyMs in 0..FAST_RESERVE_SLOW_MS }
                    (if (hasFast) deduped.filter { it.latencyMs <= FAST_RESERVE_SLOW_MS } else deduped)
                        .take(FAST_RESERVE_MAX_PER_KIND)
                }
                .joinToString("\n") { "${it.kind}\t${it.verifiedAt}\t${it.latencyMs}\t${it.endpointKey}" }
            val target = fastReserveFile(ctx)
            val tmp = File(ctx.filesDir, "$FAST_RESERVE_FILE.tmp")
            tmp.writeText(if (bodyText.isBlank()) "" else bodyText + "\n")
            if (!tmp.renameTo(target)) {
                target.writeText(if (bodyText.isBlank()) "" else bodyText + "\n")
                tmp.delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Replaces any row for the same kind and key, clamps a negative latency to 0, then lets
     * saveFastReserve trim the file.
     */
    fun rememberFastReserve(ctx: Context, kind: String, uri: String, latencyMs: Long) {
        synchronized(poolLock) {
            val k = key(uri) ?: return@synchronized
            val now = System.currentTimeMillis()
            val records = loadFastReserve(ctx)
                .filterNot { it.kind == kind && it.endpointKey == k }
                .toMutableList()
            records.add(FastReserveRec(kind, k, now, latencyMs.coerceAtLeast(0L)))
            saveFastReserve(ctx, records)
        }
    }

    /**
     * Writes only when a row was actually removed.
     */
    fun forgetFastReserve(ctx: Context, kind: String, uri: String) {
        synchronized(poolLock) {
            val k = key(uri) ?: return@synchronized
            val records = loadFastReserve(ctx)
            val kept = records.filterNot { it.kind == kind && it.endpointKey == k }
            if (kept.size != records.size) saveFastReserve(ctx, kept)
        }
    }

    /**
     * Keeps rows of the kind that are no older than maxAgeMs, 90 minutes by default. They are
     * ordered fastest and then newest first, and each key is turned into the pool's current URI
     * text. Keys missing from the pool are dropped, and a negative limit returns an empty list.
     */
    fun fastReserve(ctx: Context, kind: String, limit: Int = 12, maxAgeMs: Long = FAST_RESERVE_TTL_MS): List<Candidate> {
        synchronized(poolLock) {
            val now = System.currentTimeMillis()
            val byKey = loadPool(ctx)
            return loadFastReserve(ctx)
                .asSequence()
                .filter { it.kind == kind && now - it.verifiedAt in 0..maxAgeMs }
                .sortedWith(
                    compareBy<FastReserveRec> { it.latencyMs }
                        .thenByDescending { it.verifiedAt }
                )
                .mapNotNull { rec ->
                    val uri = byKey[rec.endpointKey]?.uri ?: return@mapNotNull null
                    parseOne(uri)
                }
                .distinctBy { key(it.uri) ?: it.uri }
                .take(limit.coerceAtLeast(0))
                .toList()
        }
    }

    // Pool entries whose last TCP probe succeeded within maxAgeMs.
    fun recentTcpReachable(ctx: Context, limit: Int = 96, maxAgeMs: Long = 20 * 60 * 1000L): List<Candidate> {
        // Orders newest max(lastTcpOk, lastSeen) first, then tcp before other types, then reality
        // before other security types.
        synchronized(poolLock) {
            val now = System.currentTimeMillis()
            return loadPool(ctx).values
                .asSequence()
                .filter { it.lastTcpOk > 0L && now - it.lastTcpOk in 0..maxAgeMs && parseOne(it.uri) != null }
                .sortedWith(
                    compareByDescending<Rec> { maxOf(it.lastTcpOk, it.lastSeen) }
                        .thenByDescending { if (parseOne(it.uri)?.type == "tcp") 1 else 0 }
                        .thenByDescending { if (parseOne(it.uri)?.security == "reality") 1 else 0 }
                )
                .mapNotNull { parseOne(it.uri) }
                .take(limit.coerceAtLeast(0))
                .toList()
        }
    }

    /**
     * Both counts use the default 90-minute age and are capped at eight each.
     */
    fun fastReserveCounts(ctx: Context): Pair<Int, Int> =
        fastReserve(ctx, "CHAIN", limit = FAST_RESERVE_MAX_PER_KIND).size to
            fastReserve(ctx, "WHITE_DIRECT", limit = FAST_RESERVE_MAX_PER_KIND).size

    /**
     * Accepts a body with entry schemes anywhere, or with profile-title or profile-update-interval
     * in its first 512 characters.
     */
    private fun looksLikeSubscriptionDoc(body: String): Boolean =
        body.contains("vless://") || body.contains("hysteria2://") || body.take(512).contains("profile-title") || body.take(512).contains("profile-update-interval")

    /**
     * Returns the pool after merging, or the unchanged pool when no source produced entries. A
     * deadlineAtMs of 0 disables the deadline, which is never checked before the primary request.
     */
    fun fetch(ctx: Context, perSourceTimeoutMs: Int = 6000, forceAllSources: Boolean = false, deadlineAtMs: Long = 0L, preferLocalPrimary: Boolean = false, bindPhysical: Boolean = false): List<Candidate> {
        lastContentChanged = false

        val github = StringBuilder()
        var primaryData: String? = null
        var primaryOk = false

        // A stale primary is not merged as fresh content; its entries are passed to
        // mergeIntoPool as stalePrimary so non-working ones are dropped.
        var primaryStale = false

        val primary = MIRRORS.firstOrNull()
        if (primary != null) {
            val res = httpGetResult(primary, perSourceTimeoutMs, null, bindPhysical, ctx)
            val data = res?.body
            if (data != null && (data.contains("vless://") || data.contains("hysteria2://"))) {
                primaryData = data
                val n = countVlessLines(data)
                val (stale, hours) = evaluatePrimaryStale(data, res?.lastModified, n)
                primaryStale = stale
                if (stale) {
                    logPrimaryStale(hours, n)
                    lastPrimaryNote = if (hours < 0) "stale no-date n=$n" else "stale $hours$n"
                } else {
                    lastPrimaryNote = "свежее n=$n"
                    // Entries parsed from a fresh primary mirror are stored as verified.
                    try {
                        // The verified sets are replaced by the accepted entries of this fresh
                        // primary.
                        val pv = parse(data)
                        val pvUris = pv.map { it.uri }.toSet()
                        val pvHosts = pv.map { it.host }.toSet()
                        saveVerified(ctx, pvUris, pvHosts)
                    } catch (_: Exception) {}
                }
                // For example, a fresh primary with 8 lines gives false, so the mirrors are also
                // fetched while the primary text is still merged.
                primaryOk = !stale && n >= MIN_PRIMARY_ENTRIES
            } else {
                lastPrimaryNote = "нет/ошибка"
            }
        }

        // Mirrors run when the primary is not sufficient or forceAllSources is set. A sufficient
        // primary with preferLocalPrimary skips them even when forceAllSources is set.
        if ((!primaryOk || forceAllSources) && !(preferLocalPrimary && primaryOk)) {
            for (group in FILE_MIRRORS) {
                // The deadline is checked only before each group and URL, so a request already
                // running can pass it by up to its own timeout.
                if (deadlineExceededOrMet(deadlineAtMs)) break
                for (u in group) {
                    if (deadlineExceededOrMet(deadlineAtMs)) break
                    val data = httpGet(u, perSourceTimeoutMs, null, bindPhysical, ctx) ?: continue
                    if (!looksLikeSubscriptionDoc(data)) continue
                    // A body that looks like a subscription ends the group even without vless
                    // lines, and only vless text is appended.
                    if (data.contains("vless://")) github.append(data).append('\n')
                    break
                }
            }
            // Unlike the file groups, every secondary mirror that returns vless text is appended.
            val mirrorTimeoutMs = minOf(perSourceTimeoutMs, 1500)
            for (m in MIRRORS.drop(1)) {
                if (deadlineExceededOrMet(deadlineAtMs)) break
                val data = httpGet(m, mirrorTimeoutMs, null, bindPhysical, ctx) ?: continue
                if (!data.contains("vless://")) continue
                github.append(data).append('\n')
            }
        }
        val githubData = github.toString()
        parse(githubData).forEach { githubUris += it.uri }
        val githubHasEntries = githubData.contains("vless://") || githubData.contains("hysteria2://")
        val primaryHasEntries = primaryData != null && (primaryData.contains("vless://") || primaryData.contains("hysteria2://"))
        // Nothing is stamped here, so refreshPoolIfStale treats this outcome as a failed fetch.
        if (!githubHasEntries && !primaryHasEntries) return poolAsCandidates(loadPool(ctx))

        // For a stale primary, only mirror entries merge as fresh, and primary entries go to
        // mergeIntoPool as stalePrimary. The fetch-ok stamp is set only when mirrors supplied
        // entries.
        return if (primaryStale) {
            val rawCandidates = if (githubHasEntries) parseCountingRejects(githubData) else emptyList()
            val stalePrimary = primaryData?.let { parse(it) } ?: emptyList()
            if (githubHasEntries) fetchStampFetchOk(ctx)
            mergeFresh(ctx, dedup(rawCandidates), stalePrimary)
        } else {
            // Primary text comes first, so dedup keeps the primary's URI for keys shared with
            // mirrors.
            val merged = StringBuilder()
            if (primaryData != null) merged.append(primaryData).append('\n')
            merged.append(githubData)
            if (merged.contains("vless://") || merged.contains("hysteria2://")) {
                fetchStampFetchOk(ctx)
                mergeFresh(ctx, dedup(parseCountingRejects(merged.toString())), emptyList())
            } else poolAsCandidates(loadPool(ctx))
        }
    }
    /**
     * Returns false whenever the deadline is 0 or negative.
     */
    private fun deadlineExceededOrMet(deadlineAtMs: Long): Boolean = deadlineAtMs > 0L && System.currentTimeMillis() >= deadlineAtMs
    private fun fetchStampFetchOk(ctx: Context) { try { ctx.getSharedPreferences("whitelist_meta", 0).edit().putLong(FETCH_OK_KEY, System.currentTimeMillis()).apply() } catch (_: Exception) { } }

    /**
     * The attempt is stamped before any request, so failures are throttled too; the interval is at
     * least one minute. Mirrors are tried in order through the SOCKS proxy and the first usable
     * one wins. The merge skips parseCountingRejects and githubUris, so those diagnostics keep
     * their earlier values.
     */
    fun refreshViaActiveTunnelIfStale(ctx: Context, minIntervalMin: Int = 5, localPort: Int = 10818): TunnelRefreshResult {
        val sp = ctx.getSharedPreferences("whitelist_meta", 0)
        val now = System.currentTimeMillis()
        val lastAttempt = sp.getLong("last_chain_fetch_attempt", 0L)
        // For example, with minIntervalMin 5 and an attempt 3 minutes ago, this returns the cached
        // size with refreshed false.
        if (lastAttempt != 0L && now - lastAttempt < minIntervalMin.coerceAtLeast(1) * 60_000L) {
            return TunnelRefreshResult(cached(ctx).size, false)
        }
        sp.edit().putLong("last_chain_fetch_attempt", now).apply()

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", localPort))
        MIRRORS.take(3).forEachIndexed { index, url ->
            val res = httpGetResult(url, 3500, proxy, bindPhysical = false, ctx = null) ?: return@forEachIndexed
            val data = res.body
            val parsed = try { dedup(parse(data)) } catch (_: Exception) { emptyList() }
            if (parsed.isEmpty()) return@forEachIndexed
            // A stale primary is skipped and the next mirror is tried. Only a fresh primary
            // replaces the verified sets.
            if (index == 0) {
                val n = countVlessLines(data)
                val (stale, hours) = evaluatePrimaryStale(data, res.lastModified, n)
                if (stale) {
                    logPrimaryStale(hours, n)
                    lastPrimaryNote = if (hours < 0) "stale no-date n=$n tunnel-skip" else "stale $hours$n tunnel-skip"
                    return@forEachIndexed
                }
                try { saveVerified(ctx, parsed.map { it.uri }.toSet(), parsed.map { it.host }.toSet()) } catch (_: Exception) {}
            }
            // Setting last_bg_fetch makes refreshPoolIfStale's normal interval count this fetch as
            // well.
            sp.edit()
                .putLong(FETCH_OK_KEY, now)
                .putLong("last_bg_fetch", now)
                .putLong("last_chain_fetch_ok", now)
                .apply()
            val merged = mergeFresh(ctx, parsed, emptyList())
            return TunnelRefreshResult(merged.size, true, contentChanged = lastContentChanged)
        }

        return TunnelRefreshResult(cached(ctx).size, false)
    }

    /**
     * Returns at once while another refresh thread is running. The flag is cleared in finally so
     * the next call can start, and log is called on the worker thread.
     */
    fun refreshViaActiveTunnelAsync(ctx: Context, log: (String) -> Unit = {}) {
        if (!tunnelRefreshRunning.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        Thread {
            try {
                val r = refreshViaActiveTunnelIfStale(appCtx)
                if (r.refreshed) log("white-пул обновлён через активный обход: ${r.poolSize} входов" + (if (r.contentChanged) " contentChanged" else ""))
            } catch (e: Exception) {
                log("обновление white-пула через активный обход не удалось: ${e.javaClass.simpleName}")
            } finally {
                tunnelRefreshRunning.set(false)
            }
        }.apply { isDaemon = true; name = "wl-refresh-via-chain" }.start()
    }

    /**
     * Returns Long.MAX_VALUE when no successful fetch was recorded or the preferences cannot be
     * read.
     */
    fun lastFetchAgeMs(ctx: Context): Long {
        return try {
            val last = ctx.getSharedPreferences("whitelist_meta", 0).getLong(FETCH_OK_KEY, 0L)
            if (last == 0L) Long.MAX_VALUE else System.currentTimeMillis() - last
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }

    fun refreshInBackgroundIfStale(ctx: Context, minIntervalMin: Int = 10, forceAllSources: Boolean = false, maxTotalMs: Long = 0L): Int {
        return refreshPoolIfStale(ctx, minIntervalMin, forceAllSources, maxTotalMs).poolSize
    }

    /**
     * Full-source refreshes and normal refreshes throttle on separate stamps. Success means
     * FETCH_OK_KEY advanced during fetch, and ignoreInterval skips only the interval check.
     */
    fun refreshPoolIfStale(
        ctx: Context,
        minIntervalMin: Int = 10,
        forceAllSources: Boolean = false,
        maxTotalMs: Long = 0L,
        ignoreInterval: Boolean = false,
        perSourceTimeoutMs: Int = 4000,
        preferLocalPrimary: Boolean = false,
        bindPhysical: Boolean = false
    ): PoolRefreshResult {
        val sp = ctx.getSharedPreferences("whitelist_meta", 0)
        val stampKey = if (forceAllSources) {
            "last_full_bg_fetch"
        } else {
            "last_bg_fetch"
        }
        val last = sp.getLong(stampKey, 0L)
        val now = System.currentTimeMillis()

        val ageMin = (now - last) / 60_000L

        if (!ignoreInterval && last != 0L && ageMin < minIntervalMin.toLong()) {
            // A skipped call reports the current pool size and the fresh count from the previous
            // merge.
            return PoolRefreshResult(loadPool(ctx).size, false, false, lastFreshMergeCount)
        }

        lastContentChanged = false

        val beforeOk = sp.getLong(FETCH_OK_KEY, 0L)

        // maxTotalMs becomes an absolute deadline measured from the start of this call.
        val deadline =
            if (maxTotalMs > 0L) {
                now + maxTotalMs
            } else {
                0L
            }

        val pool = fetch(
            ctx,
            perSourceTimeoutMs = perSourceTimeoutMs,
            forceAllSources = forceAllSources,
            deadlineAtMs = deadline,
            preferLocalPrimary = preferLocalPrimary,
            bindPhysical = bindPhysical
        )

        val afterOk = sp.getLong(FETCH_OK_KEY, 0L)

        if (afterOk <= beforeOk) {
            /*
             * A failed attempt is still stamped when the last successful fetch is recent.
             * A successful fetch always stamps the attempt.
             */
            if (beforeOk > 0L && now - beforeOk < minIntervalMin * 60_000L) {
                sp.edit().putLong(stampKey, now).apply()
            }
        } else {
            sp.edit().putLong(stampKey, now).apply()
        }

        return PoolRefreshResult(
            pool.size,
            afterOk > beforeOk,
            lastContentChanged,
            lastFreshMergeCount
        )
    }

    /**
     * Returned in poolAsCandidates order.
     */
    fun cached(ctx: Context): List<Candidate> {
        return poolAsCandidates(loadPool(ctx))
    }

    /**
     * Returns the total size and the number of entries seen within the last six hours.
     */
    fun poolFreshness(ctx: Context): Pair<Int, Int> {
        val map = loadPool(ctx)
        val now = System.currentTimeMillis()
        return map.size to map.values.count {
            now - it.lastSeen < PRIMARY_STALE_MS
        }
    }

    /**
     * The limit is applied before parsing, so rows that fail to parse can leave fewer than limit
     * results.
     */
    fun knownWorking(ctx: Context, limit: Int = 5): List<Candidate> {
        val map = loadPool(ctx)
        return map.values
            .filter { it.lastWorking > 0L }
            .sortedByDescending { it.lastWorking }
            .take(limit)
            .mapNotNull { parseOne(it.uri) }
            .toList()
    }

    /*
     * Maps a candidate onto the newest pool URI with the same endpoint key.
     * Falls back to the parsed input when the key is not in the pool.
     */
    fun resolveFreshCandidate(ctx: Context, uri: String): Candidate? {
        // Unparsable input returns null even if the pool has its key. poolLock is held only for
        // the pool lookup.
        val parsed = parseOne(uri) ?: return null
        val k = key(uri) ?: return parsed
        synchronized(poolLock) {
            return loadPool(ctx)[k]?.uri?.let { parseOne(it) } ?: parsed
        }
    }

    /** Batch variant using a single pool load. Preserves order and drops only unparsable URIs. */
    fun resolveFreshCandidates(ctx: Context, uris: Collection<String>): List<Candidate> {
        // Applies resolveFreshCandidate's rule to each URI, so duplicate inputs stay duplicated in
        // the output.
        synchronized(poolLock) {
            val map = loadPool(ctx)
            return uris.mapNotNull { uri ->
                val parsed = parseOne(uri) ?: return@mapNotNull null
                val k = key(uri) ?: return@mapNotNull parsed
                map[k]?.uri?.let { parseOne(it) } ?: parsed
            }
        }
    }

    /**
     * True once staleMs has passed since the last working test of this endpoint, or, for an endpoint
     * that never worked, since both its first and last sighting.
     */
    fun isDiscoveryStale(ctx: Context, uri: String, nowMs: Long = System.currentTimeMillis(), staleMs: Long = DISCOVERY_STALE_MS): Boolean {
        synchronized(poolLock) {
            // Unknown and rejected URIs are never stale.
            val k = key(uri) ?: return false
            val rec = loadPool(ctx)[k] ?: return false
            if (rec.lastWorking > 0L) return nowMs - rec.lastWorking >= staleMs
            // For example, an endpoint that never worked, first seen 50 hours ago and last seen 10
            // hours ago, is not stale, because its last sighting is within 48 hours.
            return nowMs - rec.firstSeen >= staleMs && nowMs - rec.lastSeen >= staleMs
        }
    }
}
