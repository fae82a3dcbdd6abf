/*
 * Runs the Xray core as a child process: one live core that serves the VPN lanes on fixed local
 * SOCKS ports, and short-lived sidecar cores that probe links end to end. Share links are parsed
 * into VlessConfig, turned into JSON outbounds, written to a config file and launched. A start
 * counts as up once the first SOCKS inbound accepts a TCP connection. Every live-route change runs
 * under routeLock and claims a new epoch, while the epoch, live route and core are read without
 * the lock through volatile fields. Status text, trace lines, test lines and core output feed
 * bounded rings and an error log file that the screens read back.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import core.VpnStateRegistry
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Owns the proxy core: the one live process that carries the VPN ("the live route") and the
 * short-lived sidecar cores of the route tests.
 *
 * Every change of the live route claims a new route epoch. A start may be guarded by the epoch
 * its caller saw; when that epoch is no longer current nothing is started, so a session that
 * lost the route can never replace a newer one. A stop also claims an epoch, and that stopped
 * epoch stays current, so its owner can start or restore the next route under it.
 */
object VlessEngine {
    private const val TAG = "VlessEngine"
    /** The core ships in the app's native library folder as an executable. */
    private const val CORE_FILE = "libxray.so"
    /**
     * Port of the "socks-in" lane. launch polls it to decide that the live core is up, and
     * liveSocksPort reports it to other code.
     */
    private const val LIVE_SOCKS_PORT = 10818
    /**
     * Telegram SOCKS inbounds of the live core: one on loopback and one on the LAN.
     */
    private const val TELEGRAM_SOCKS_PORT = 10808
    private const val TELEGRAM_LAN_PORT = 10809
    /**
     * Host that telegramOwnedLanIpv4 reports and that shouldAliasTelegramLanHost compares gateways
     * against; the LAN inbound itself listens on every interface.
     */
    private const val TELEGRAM_LAN_HOST = "192.168.1.1"
    /**
     * How long launch polls the ready port: at most 80 sleeps of 50 ms, fewer when the connect
     * attempts themselves take time.
     */
    private const val START_WAIT_MS = 4_000L
    /**
     * Cap per log ring: when a 601st line arrives, the oldest one is dropped.
     */
    private const val RING_MAX = 600
    /**
     * Size above which appendErrorLog cuts the error log back to its last half before appending.
     */
    private const val ERROR_LOG_MAX_BYTES = 96 * 1024L
    /**
     * SharedPreferences file and key where rememberLastRoute stores the last started route as JSON
     * for restoreLastRuntimeConfig.
     */
    private const val PREFS = "antiblock_engine"
    private const val KEY_LAST_ROUTE = "last_runtime_route"

    /** Lanes of the live core, as UidLaneMux names them, and their SOCKS ports. */
    private val LANES = listOf(
        "socks-in" to LIVE_SOCKS_PORT,
        "lane-direct" to 10814,
        "lane-dns-direct" to 10815,
        "lane-dns-vps" to 10817,
        "lane-warp" to 10813,
        "lane-warp-dns" to 10816,
    )

    /** RU domains routed DIRECT when "bypass Russia" is on, in routing-rule form. */
    val DEFAULT_RU_DOMAINS: List<String> = listOf(
        "domain:ru", "domain:su", "domain:xn--p1ai", "domain:yandex.net", "domain:yandex.com",
        "domain:vk.com", "domain:vk.me", "domain:userapi.com", "domain:mail.ru", "domain:ok.ru",
        "domain:gosuslugi.ru", "domain:sberbank.ru", "domain:tinkoff.ru", "domain:ozon.ru",
        "domain:wildberries.ru", "domain:avito.ru", "domain:rutube.ru", "domain:mos.ru",
    )

    /**
     * Fields of one parsed link, named after its query parameters and blank when the link lacks
     * them. For hysteria2 links, uuid holds the decoded part before '@', and type and security are
     * fixed.
     */
    data class VlessConfig(
        val host: String,
        val port: Int,
        val type: String,
        val security: String,
        val sni: String,
        val fp: String,
        val pbk: String,
        val sid: String,
        val spx: String,
        val encryption: String,
        val path: String,
        val mode: String,
        val serviceName: String,
        val wsHost: String,
        val alpn: String,
        val uuid: String = "",
        val flow: String = "",
    )

    /**
     * [baseAccepted] is false when the guard epoch no longer matched and nothing was touched;
     * [attemptOwnedEpoch] is the epoch this attempt claimed, even when the core did not start.
     */
    data class RouteStartOutcome(
        val started: Boolean,
        val routeEpoch: Int?,
        val baseAccepted: Boolean = true,
        val attemptOwnedEpoch: Int? = null,
    )

    /** Everything needed to start the live route again exactly as it ran at [baseEpoch]. */
    data class LiveRouteSnapshot(
        val baseEpoch: Int,
        val chainMode: Boolean,
        val route: Route,
    )

    /**
     * DIRECT means the exit started, and CHAIN_RESTORED means it failed but the captured chain
     * came back. FAILED means this call left no route of its own running.
     */
    enum class DirectSwitchResult { DIRECT, CHAIN_RESTORED, FAILED }

    /**
     * routeEpoch is the epoch of the route this call brought up; it is null on FAILED.
     */
    data class DirectSwitchOutcome(val result: DirectSwitchResult, val routeEpoch: Int?)

    /**
     * VLESS_VPS and DIRECT_SOCKS dial the exit link alone, WHITE_DIRECT dials the carrier alone,
     * and CHAIN dials the exit through the carrier (see proxyOutbounds).
     */
    enum class Kind { VLESS_VPS, CHAIN, WHITE_DIRECT, DIRECT_SOCKS }

    /** A route: its kind, the exit and carrier links and the routing inputs. */
    data class Route(
        val kind: Kind,
        val exitUri: String,
        val carrierUri: String,
        val bypassRussia: Boolean,
        val customDomains: List<String>,
        val ruDomains: List<String>,
    )

    /**
     * A running core with its config file and start time. tail keeps its last 8 output lines for
     * failure messages and is guarded by synchronizing on the deque itself.
     */
    private class CoreProcess(val process: Process, val config: File, val startedAtMs: Long, val quiet: Boolean) {
        val tail = ArrayDeque<String>()
    }

    /**
     * Serialises every live-route change: starts, stops, snapshots and runIfCurrentBypassRoute. It
     * is reentrant, so a block run under it can start or stop on the same thread.
     */
    private val routeLock = ReentrantLock()
    /**
     * Application context stored by each start, sidecar and snapshot, so restoreLiveRouteSnapshot
     * and restartSilentOwned can start without being handed one. It is null until the first of
     * those calls.
     */
    @Volatile private var appCtx: Context? = null
    /**
     * Route epoch. It is written only under routeLock, incremented by every accepted start and
     * every stop, and read without the lock by isCurrentRoute and currentRouteEpoch.
     */
    @Volatile private var epoch = 0
    /**
     * live is the Route that the running core was built from, and liveCore is its process. Both
     * are set together on a successful start and cleared together by stopLiveLocked.
     */
    @Volatile private var live: Route? = null
    @Volatile private var liveCore: CoreProcess? = null
    /** Set by [stop] so that starts already under way cannot bring the route back up. */
    @Volatile private var launchBlocked = false
    /**
     * Pretty-printed JSON of the last live config, kept for getLastConfigDump; sidecar configs
     * never replace it.
     */
    @Volatile private var lastConfig = ""
    /**
     * Up to 300 characters of a failed core's last output, joined with " | "; xrayErrTail prefers
     * it over the log file.
     */
    @Volatile private var lastCoreTail = ""
    /**
     * Sidecar cores still running, so that stop can kill them. Each runSidecar adds its core and
     * removes it in its finally block.
     */
    private val sidecars = java.util.concurrent.ConcurrentHashMap.newKeySet<CoreProcess>()
    /**
     * runtimeRing holds live core output, testRing holds the lines of noteLive, and traceRing
     * holds route changes. Each is capped at RING_MAX and locked on itself.
     */
    private val runtimeRing = ArrayDeque<String>()
    private val testRing = ArrayDeque<String>()
    private val traceRing = ArrayDeque<String>()
    /**
     * Maps a host name to its dial address. dialAddress fills it, only dnsCacheClear empties it,
     * and failed lookups are stored as the name itself.
     */
    private val dialDnsCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** The last start or stop, for the screens ("Xray: …") and the error lines. */
    @get:JvmName("statusTextValue")
    @Volatile var statusText: String = ""
        private set

    /**
     * The explicit getter plus the JvmName on the property give Java both getStatusText() and
     * statusTextValue() without a JVM signature clash.
     */
    fun getStatusText(): String = statusText

    /** Why the last sidecar test failed, from the core's side. */
    @Volatile var lastTestDiag: String = ""
        /**
         * Written by probeLatency on each failed probe and by runSidecar when the core does not
         * come up. With parallel probes, the last failure to write wins.
         */
        private set

    // ---------------------------------------------------------------- links

    /** Parses a `vless://uuid@host:port?…#label` link (a `hysteria2://` carrier too); null when it is not one. */
    fun parseVlessUri(uri: String): VlessConfig? {
        // Accepts only the vless, hysteria2 and hy2 schemes, compared case-insensitively. The
        // label after '#' is dropped before anything else is read.
        val raw = uri.trim()
        val scheme = raw.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme != "vless" && scheme != "hysteria2" && scheme != "hy2") return null
        val body = raw.substringAfter("://").substringBefore('#')
        // The part before '@' becomes uuid (the hysteria password). A link without it is rejected.
        val userInfo = body.substringBefore('@', "")
        if (userInfo.isBlank()) return null
        // Host and port end at the first '?' or '/', so a path after them never reaches the port
        // text.
        val hostPort = body.substringAfter('@').substringBefore('?').substringBefore('/')
        val host: String
        val portText: String
        // Bracketed IPv6: "[2001:db8::1]:443" gives host "2001:db8::1" and port 443. Without "]:",
        // the port text is empty and the link is rejected.
        if (hostPort.startsWith("[")) {
            host = hostPort.substringBefore(']').removePrefix("[")
            portText = hostPort.substringAfter("]:", "")
        } else {
            // Otherwise the last ':' splits host from port: "example.org:8443" gives "example.org"
            // and 8443. With no ':', the port text is empty and the link is rejected.
            host = hostPort.substringBeforeLast(':')
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull() ?: return null
        // A non-numeric port, or one outside 1..65535, also yields null.
        if (host.isBlank() || port !in 1..65535) return null
        val q = queryOf(body)
        // hy2 and hysteria2 share this branch: type and security are forced to hysteria2 and tls
        // whatever the query says.
        val hysteria = scheme != "vless"
        return VlessConfig(
            host = host,
            port = port,
            type = if (hysteria) "hysteria2" else q["type"].orEmpty().ifBlank { "tcp" },
            security = if (hysteria) "tls" else q["security"].orEmpty(),
            sni = q["sni"].orEmpty().ifBlank { q["peer"].orEmpty() },
            fp = q["fp"].orEmpty(),
            pbk = q["pbk"].orEmpty(),
            sid = q["sid"].orEmpty(),
            spx = q["spx"].orEmpty(),
            encryption = q["encryption"].orEmpty(),
            path = q["path"].orEmpty(),
            mode = q["mode"].orEmpty(),
            serviceName = q["serviceName"].orEmpty(),
            wsHost = q["host"].orEmpty(),
            alpn = q["alpn"].orEmpty(),
            uuid = decode(userInfo),
            flow = q["flow"].orEmpty(),
        )
    }

    /**
     * Reads the query after the first '?'. Pairs without '=' are dropped, values are URL-decoded,
     * and a repeated key keeps its last value, so "a=1&b&a=2" gives {a=2}.
     */
    private fun queryOf(body: String): Map<String, String> =
        body.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }

    /**
     * URL-decodes as UTF-8, so '+' becomes a space. A malformed escape such as "%zz" makes it
     * return the input unchanged.
     */
    private fun decode(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

    /**
     * A stable identity of a link: the label and the order of its parameters do not count. Pure
     * and cheap (App.onCreate uses it before anything is bound); never blank.
     */
    fun carrierFingerprint(uri: String): String {
        val raw = uri.trim()
        // For a link that parses, the canonical form is scheme, uuid, lower-cased host, port and
        // the query sorted by key. Text that does not parse is hashed as trimmed, without its
        // label. Links that differ only in label, parameter order or letter case of scheme and
        // host therefore hash alike.
        val canon = parseVlessUri(raw)?.let { c ->
            raw.substringBefore("://").lowercase(Locale.ROOT) + "|" + c.uuid + "|" +
                c.host.lowercase(Locale.ROOT) + "|" + c.port + "|" +
                queryOf(raw.substringBefore('#')).toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        } ?: raw.substringBefore('#')
        // Hex of a SHA-256 digest, always 64 lowercase characters.
        return MessageDigest.getInstance("SHA-256").digest(canon.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** One secret-free line about a link, for the entry test log. */
    fun describeUri(uri: String): String {
        // Reports only host, port, transport, security, sni, fp and flow, so uuid, keys and short
        // ids never appear. A blank security shows as "none".
        val c = parseVlessUri(uri) ?: return "(не VLESS)"
        return "${c.host}:${c.port} ${c.type}/${c.security.ifBlank { "none" }}" +
            (if (c.sni.isNotBlank()) " sni=${c.sni}" else "") +
            (if (c.fp.isNotBlank()) " fp=${c.fp}" else "") +
            (if (c.flow.isNotBlank()) " flow=${c.flow}" else "")
    }

    /** A routing entry (`domain:x.ru`, `full:x.ru`, `*.x.ru`, `.x.ru`) as a plain host name. */
    fun domainToHost(entry: String): String =
        entry.trim().removePrefix("domain:").removePrefix("full:").removePrefix("*.").trimStart('.').lowercase(Locale.ROOT)

    /** A DNS name that can be probed: no wildcard, regexp or geosite entry, at least one dot. */
    fun isUsableHost(host: String): Boolean =
        host.isNotBlank() && '.' in host && host.all { it.isLetterOrDigit() || it == '.' || it == '-' } &&
            !host.startsWith('.') && !host.endsWith('.')

    // ---------------------------------------------------------------- core binary

    private fun coreFile(ctx: Context): File = File(ctx.applicationInfo.nativeLibraryDir ?: "", CORE_FILE)

    /**
     * Installed means that the core file exists in nativeLibraryDir and is executable. launch
     * checks this before every start.
     */
    fun isInstalled(ctx: Context): Boolean = coreFile(ctx).let { it.isFile && it.canExecute() }

    // ---------------------------------------------------------------- route state

    fun currentRouteEpoch(): Int = epoch

    /**
     * A compare against the volatile epoch without the lock. A true answer can turn stale as soon
     * as another thread claims the next epoch.
     */
    fun isCurrentRoute(epoch: Int): Boolean = epoch == this.epoch

    /**
     * Reads the process state, so a core that died on its own reports false even while live still
     * names its route.
     */
    fun isRunning(): Boolean = liveCore?.process?.isAlive == true

    /**
     * The JvmName exposes this property to Java as isRunningValue(), leaving isRunning() to the
     * function above. isBypassMode below uses the same pattern.
     */
    @get:JvmName("isRunningValue")
    val isRunning: Boolean get() = isRunning()

    /**
     * Bypass covers both CHAIN and WHITE_DIRECT, the two kinds that go through a carrier.
     */
    fun isBypassMode(): Boolean = live?.kind == Kind.CHAIN || live?.kind == Kind.WHITE_DIRECT

    @get:JvmName("isBypassModeValue")
    val isBypassMode: Boolean get() = isBypassMode()

    fun isChainMode(): Boolean = live?.kind == Kind.CHAIN

    fun isWhiteDirectMode(): Boolean = live?.kind == Kind.WHITE_DIRECT

    fun isDirectProxyMode(): Boolean = live?.kind == Kind.DIRECT_SOCKS

    /**
     * True while any thread holds routeLock, including a start still waiting for its core. It is
     * only a momentary reading.
     */
    fun isRouteTransitionInProgress(): Boolean = routeLock.isLocked

    fun liveSocksPort(): Int = LIVE_SOCKS_PORT

    /**
     * Matches the tag that buildConfig gives the live route's main outbound.
     */
    fun outboundTag(): String = "proxy"

    /**
     * Returns the carrier link of the live route, and only while that route is CHAIN or
     * WHITE_DIRECT.
     */
    fun currentBypassEntryUri(): String? = live?.takeIf { isBypassMode() }?.carrierUri

    fun runtimeBypassRussia(): Boolean = live?.bypassRussia ?: false

    fun diagnosticRouteKind(): String = live?.kind?.name ?: "STOPPED"

    fun getChainEntryLabel(): String = live?.carrierUri?.let(::labelOf).orEmpty()

    fun getChainExitLabel(): String = live?.exitUri?.let(::labelOf).orEmpty()

    private fun labelOf(uri: String): String {
        if (uri.isBlank()) return ""
        return decode(uri.substringAfter('#', "")).ifBlank {
            parseVlessUri(uri)?.let { "${it.host}:${it.port}" } ?: "—"
        }
    }

    /**
     * One line for diagnostics. uptime is whole seconds since the live core was launched, or 0
     * when there is none.
     */
    fun diagnosticRouteState(): String {
        val core = liveCore
        val up = if (core != null) (System.currentTimeMillis() - core.startedAtMs) / 1000 else 0
        return "epoch=$epoch kind=${diagnosticRouteKind()} running=${isRunning()} socks=$LIVE_SOCKS_PORT " +
            "uptime=${up}s sidecars=${sidecars.size} launchBlocked=$launchBlocked"
    }

    /** Clears the "launch blocked" latch of [stop]; every start attempt calls it first. */
    fun allowLaunch() {
        launchBlocked = false
    }

    // ---------------------------------------------------------------- starts

    fun startOwned(
        ctx: Context,
        uri: String,
        bypassRussia: Boolean,
        customDomains: List<String> = emptyList(),
        ruDomainsList: List<String> = DEFAULT_RU_DOMAINS,
        expectedRouteEpoch: Int? = null,
    ): RouteStartOutcome = startRoute(
        ctx, Route(Kind.VLESS_VPS, uri, "", bypassRussia, customDomains, ruDomainsList), expectedRouteEpoch,
    )

    /**
     * A blank exit makes this a WHITE_DIRECT start, otherwise a CHAIN start. The guard epoch works
     * as in startRoute.
     */
    fun startChainOwned(
        ctx: Context,
        carrierUri: String,
        exitUri: String,
        bypassRussia: Boolean,
        customDomains: List<String>,
        ruDomainsList: List<String>,
        expectedBaseEpoch: Int? = null,
    ): RouteStartOutcome = startRoute(
        ctx, Route(if (exitUri.isBlank()) Kind.WHITE_DIRECT else Kind.CHAIN, exitUri, carrierUri, bypassRussia, customDomains, ruDomainsList),
        expectedBaseEpoch,
    )

    fun startWhiteDirectOwned(
        ctx: Context,
        carrierUri: String,
        bypassRussia: Boolean,
        customDomains: List<String>,
        ruDomainsList: List<String>,
        expectedBaseEpoch: Int? = null,
    ): RouteStartOutcome = startRoute(
        ctx, Route(Kind.WHITE_DIRECT, "", carrierUri, bypassRussia, customDomains, ruDomainsList), expectedBaseEpoch,
    )

    /**
     * Under the lock the steps run in order: check the guard, claim the epoch, stop the old core,
     * then honour the stop latch. Even a blocked or failed attempt has therefore torn down the
     * previous route and owns the new epoch. Example: with epoch 5 and a caller passing 5, epoch
     * becomes 6 and the result is RouteStartOutcome(true, 6, true, 6); a second caller still
     * passing 5 is refused with baseAccepted false. The launch, including its wait of up to
     * START_WAIT_MS, runs while the lock is held.
     */
    private fun startRoute(ctx: Context, route: Route, expected: Int?, quiet: Boolean = false): RouteStartOutcome {
        // Stored before taking the lock so that later restores and silent restarts have a context.
        appCtx = ctx.applicationContext
        routeLock.withLock {
            // A stale guard leaves everything untouched: no epoch is claimed and no core is
            // stopped.
            if (expected != null && expected != epoch) {
                trace("start ${route.kind} refused: epoch $expected ≠ $epoch")
                return RouteStartOutcome(false, null, false, null)
            }
            // Claimed before anything else, so every outcome after this point reports it as
            // attemptOwnedEpoch.
            val attempt = ++epoch
            stopLiveLocked()
            // Set by stop. It is checked after the old core is down, so a start queued behind stop
            // cannot bring a route back.
            if (launchBlocked) {
                statusText = "запуск отменён: защита выключена"
                trace("start ${route.kind} #$attempt blocked")
                notifyState()
                return RouteStartOutcome(false, null, true, attempt)
            }
            // buildConfig throws IllegalArgumentException for a link that does not parse. The
            // exception reaches the caller after the epoch was claimed and the old core stopped.
            val core = launch(ctx, buildConfig(ctx, route, listOf(LIVE_SOCKS_PORT)), File(ctx.filesDir, "xray_config.json"), LIVE_SOCKS_PORT, quiet)
            // launch has already put the reason into statusText.
            if (core == null) {
                trace("start ${route.kind} #$attempt failed: $statusText")
                notifyState()
                return RouteStartOutcome(false, null, true, attempt)
            }
            // live and liveCore are set only on success, and the route is saved for
            // restoreLastRuntimeConfig.
            live = route
            liveCore = core
            statusText = "работает (${route.kind.name.lowercase(Locale.ROOT)}: ${labelOf(route.exitUri.ifBlank { route.carrierUri })})"
            trace("start ${route.kind} #$attempt ok")
            rememberLastRoute(ctx, route)
            notifyState()
            return RouteStartOutcome(true, attempt, true, attempt)
        }
    }

    /** Stops the live core when [epoch] still owns it; returns the stopped epoch, null otherwise. */
    fun stopIfCurrentRoute(epoch: Int): Int? = routeLock.withLock {
        // Example: with the live route at epoch 6, a call with 6 stops it and returns 7, and the
        // caller then starts its next route guarded by 7. A stale epoch returns null and leaves
        // the core running.
        if (epoch != this.epoch) return null
        stopLiveLocked()
        val stopped = ++this.epoch
        statusText = "остановлен"
        trace("stop #$epoch → #$stopped")
        notifyState()
        stopped
    }

    /** Unconditional stop of the live core and the sidecars; blocks launches until [allowLaunch]. */
    fun stop() {
        // Latched before waiting for the lock, so a start already queued on routeLock sees it and
        // aborts once it gets in.
        launchBlocked = true
        routeLock.withLock {
            stopLiveLocked()
            // Iterates over a copy because each runSidecar removes its own core from the set in
            // its finally block.
            sidecars.toList().forEach { kill(it) }
            // The epoch moves on, so every holder of an older epoch loses its guard.
            epoch++
            statusText = "остановлен"
            trace("stop (user) → #$epoch")
        }
        // Listeners are notified after the lock is released.
        notifyState()
    }

    /**
     * Kills the live core and clears both fields. Callers hold routeLock; with no live core, it
     * only clears nulls.
     */
    private fun stopLiveLocked() {
        liveCore?.let { kill(it) }
        liveCore = null
        live = null
    }

    fun captureLiveRouteSnapshot(ctx: Context): LiveRouteSnapshot? = routeLock.withLock {
        appCtx = ctx.applicationContext
        val route = live ?: return null
        // A route whose process has died gives null, so nothing is restored from a dead core.
        // chainMode is true for WHITE_DIRECT as well as CHAIN.
        if (!isRunning()) return null
        LiveRouteSnapshot(epoch, route.kind == Kind.CHAIN || route.kind == Kind.WHITE_DIRECT, route)
    }

    /** Starts the snapshot's route again when [expectedEpoch] is current; returns its new epoch. */
    fun restoreLiveRouteSnapshot(snapshot: LiveRouteSnapshot, expectedEpoch: Int): Int? {
        // Needs the context stored by an earlier start or snapshot. It returns null without one,
        // or when startRoute refuses or fails.
        val ctx = appCtx ?: return null
        return startRoute(ctx, snapshot.route, expectedEpoch).takeIf { it.started }?.routeEpoch
    }

    /** Relaunches the live route as it is, under [epoch], without status noise. */
    fun restartSilentOwned(epoch: Int): RouteStartOutcome {
        val ctx = appCtx
        val route = live
        // With nothing to relaunch, no epoch is claimed, and baseAccepted still reports whether
        // the given epoch was current.
        if (ctx == null || route == null) return RouteStartOutcome(false, null, isCurrentRoute(epoch), null)
        // The guard is the same as for any start, so a stale epoch is refused; quiet is stored on
        // the new CoreProcess.
        return startRoute(ctx, route, epoch, quiet = true)
    }

    /** CHAIN → VLESS_VPS under [returnBaseEpoch]; when DIRECT fails the chain comes back if asked. */
    fun switchChainToDirectWithRollback(
        ctx: Context,
        exitUri: String,
        bypassRussia: Boolean,
        customDomains: List<String>,
        ruDomainsList: List<String>,
        rollbackToChain: Boolean = true,
        returnBaseEpoch: Int,
    ): DirectSwitchOutcome {
        // Captured before the direct start, because that start stops the chain and clears live.
        val snapshot = captureLiveRouteSnapshot(ctx)
        // Guarded by returnBaseEpoch. If another change has happened since, nothing is stopped and
        // the result is FAILED.
        val direct = startOwned(ctx, exitUri, bypassRussia, customDomains, ruDomainsList, returnBaseEpoch)
        if (direct.started) return DirectSwitchOutcome(DirectSwitchResult.DIRECT, direct.routeEpoch)
        val owned = direct.attemptOwnedEpoch
        // Rolls back only when asked, when this attempt got past the guard and owns an epoch, and
        // when the captured route went through a carrier. Example: with the chain at 4, the direct
        // start claims 5 and fails; the restore, guarded by 5, runs at 6 and gives CHAIN_RESTORED
        // with 6.
        if (rollbackToChain && direct.baseAccepted && owned != null && snapshot != null && snapshot.chainMode) {
            restoreLiveRouteSnapshot(snapshot, owned)?.let {
                return DirectSwitchOutcome(DirectSwitchResult.CHAIN_RESTORED, it)
            }
        }
        return DirectSwitchOutcome(DirectSwitchResult.FAILED, null)
    }

    /** Offline fallback: starts the last route that ran, under a new epoch. */
    fun restoreLastRuntimeConfig(ctx: Context): Boolean {
        // Returns false when no route has been saved yet.
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_ROUTE, null) ?: return false
        // A malformed record or an unknown kind name returns false. Missing arrays become empty
        // lists.
        val route = try {
            val j = JSONObject(json)
            Route(
                Kind.valueOf(j.getString("kind")), j.optString("exit"), j.optString("carrier"),
                j.optBoolean("bypassRussia"), j.optJSONArray("custom").strings(), j.optJSONArray("ru").strings(),
            )
        } catch (_: Exception) {
            return false
        }
        // An unguarded start under a fresh epoch. It still stops whatever is running and still
        // respects the stop latch.
        return startRoute(ctx, route, null).started
    }

    /**
     * Reads the optional arrays of the saved route and accepts null.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Called only after a successful start. apply() writes the preference in the background.
     */
    private fun rememberLastRoute(ctx: Context, route: Route) {
        val j = JSONObject().put("kind", route.kind.name).put("exit", route.exitUri).put("carrier", route.carrierUri)
            .put("bypassRussia", route.bypassRussia)
            .put("custom", JSONArray(route.customDomains)).put("ru", JSONArray(route.ruDomains))
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_ROUTE, j.toString()).apply()
    }

    /** Runs [block] under the route lock only while [epoch] is a bypass route through [carrierUri]. */
    fun <T> runIfCurrentBypassRoute(epoch: Int, carrierUri: String, block: () -> T): T? = routeLock.withLock {
        // The checks and the block all run while routeLock is held, so no route change can slip in
        // between them, and a long block delays every start and stop. Carriers are compared by
        // carrierFingerprint, so a different label or parameter order still matches.
        val route = live ?: return null
        if (epoch != this.epoch || !isBypassMode()) return null
        if (carrierFingerprint(route.carrierUri) != carrierFingerprint(carrierUri)) return null
        block()
    }

    // ---------------------------------------------------------------- sidecar tests

    /**
     * A separate core on [socksPort] with carrier → exit (a blank exit: the carrier alone),
     * probed end to end. Returns the latency in ms, or a negative value.
     */
    fun testChain(
        ctx: Context,
        carrierUri: String,
        exitUri: String,
        socksPort: Int,
        timeoutMs: Int,
        attempts: Int = 1,
        gating: Boolean = false,
    ): Long {
        // Returns the result of a one-carrier wave, or -1 when the core did not start or the probe
        // failed.
        val kind = if (exitUri.isBlank()) Kind.WHITE_DIRECT else Kind.CHAIN
        return testChainWave(ctx, listOf(carrierUri), exitUri, socksPort, timeoutMs, attempts, gating, kind = kind)
            ?.firstOrNull() ?: -1L
    }

    /** A sidecar test of the plain exit; the sidecar lives at most [maxLiveSec] beyond the probe. */
    fun testDirect(ctx: Context, exitUri: String, socksPort: Int, timeoutMs: Int, maxLiveSec: Int): Long {
        // The route inputs are empty because sidecars carry no bypass or domain rules.
        val route = Route(Kind.VLESS_VPS, exitUri, "", false, emptyList(), emptyList())
        // The watchdog lifetime is the probe timeout plus maxLiveSec; 5000 ms and 10 s give 15000
        // ms, and a negative maxLiveSec counts as 0. It makes one attempt without gating.
        return runSidecar(ctx, listOf(route), socksPort, timeoutMs + maxLiveSec.coerceAtLeast(0) * 1000L) { ports ->
            listOf(probeLatency(ports[0], timeoutMs, 1, false))
        }?.firstOrNull() ?: -1L
    }

    /**
     * One core with a SOCKS inbound per carrier on basePort, basePort+1, …, each routed to its own
     * chain; the carriers are probed in parallel. One latency per input, in order; null when the
     * core did not start.
     */
    fun testChainWave(
        ctx: Context,
        carrierUris: List<String>,
        exitUri: String,
        basePort: Int,
        timeoutMs: Int,
        attempts: Int = 1,
        gating: Boolean = false,
        shouldCancel: () -> Boolean = { false },
    ): List<Long>? = testChainWave(ctx, carrierUris, exitUri, basePort, timeoutMs, attempts, gating, shouldCancel,
        if (exitUri.isBlank()) Kind.WHITE_DIRECT else Kind.CHAIN)

    private fun testChainWave(
        ctx: Context,
        carrierUris: List<String>,
        exitUri: String,
        basePort: Int,
        timeoutMs: Int,
        attempts: Int,
        gating: Boolean,
        shouldCancel: () -> Boolean = { false },
        kind: Kind,
    ): List<Long>? {
        // With no carriers, it returns an empty list without starting a core, since runSidecar
        // needs at least one port.
        if (carrierUris.isEmpty()) return emptyList()
        val routes = carrierUris.map { Route(kind, exitUri, it, false, emptyList(), emptyList()) }
        // The lifetime covers every attempt plus 2 s: 3000 ms with 2 attempts gives 8000 ms.
        return runSidecar(ctx, routes, basePort, timeoutMs.toLong() * attempts.coerceAtLeast(1) + 2_000L) { ports ->
            val results = LongArray(ports.size) { -1L }
            // Starts one daemon thread per port. shouldCancel is checked once, before that port's
            // probe, and a cancelled or failed slot stays -1.
            val threads = ports.mapIndexed { i, port ->
                Thread({ if (!shouldCancel()) results[i] = probeLatency(port, timeoutMs, attempts, gating) }, "sidecar-probe-$port")
                    .apply { isDaemon = true; start() }
            }
            try {
                // join makes each thread's write to results visible here.
                threads.forEach { it.join() }
            } catch (e: InterruptedException) {
                // On interrupt, the probe threads are interrupted too and the exception is
                // rethrown; runSidecar's finally block still kills the core.
                threads.forEach { it.interrupt() }
                throw e
            }
            results.toList()
        }
    }

    private fun probeLatency(port: Int, timeoutMs: Int, attempts: Int, gating: Boolean): Long {
        // Timed from before the first attempt, so retries count. A first attempt failing after
        // 3000 ms and a second succeeding after 200 ms report about 3200.
        val t0 = System.currentTimeMillis()
        // Gating hands all attempts to socksProbeCarrierCandidate. Otherwise socksProbe is retried
        // until one attempt succeeds, with at least one try.
        val ok = if (gating) {
            WhitelistTester.socksProbeCarrierCandidate(timeoutMs, attempts, port)
        } else {
            (1..attempts.coerceAtLeast(1)).any { WhitelistTester.socksProbe(timeoutMs, port) }
        }
        // Only failures update lastTestDiag.
        if (!ok) lastTestDiag = WhitelistTester.currentProbeDetail().orEmpty()
        return if (ok) System.currentTimeMillis() - t0 else -1L
    }

    private fun <T> runSidecar(ctx: Context, routes: List<Route>, basePort: Int, lifetimeMs: Long, probe: (List<Int>) -> T): T? {
        appCtx = ctx.applicationContext
        // Ports run consecutively from basePort, one per route: basePort 20000 with three routes
        // gives 20000, 20001 and 20002. Only the first port is polled for readiness, so routes
        // must not be empty.
        val ports = routes.indices.map { basePort + it }
        val config = buildSidecarConfig(ctx, routes, ports)
        // The file is named by basePort, so sidecars on different base ports do not overwrite each
        // other's config.
        val file = File(ctx.cacheDir, "xray_sidecar_$basePort.json")
        val core = launch(ctx, config, file, ports.first(), quiet = true, sidecar = true)
        if (core == null) {
            lastTestDiag = "ядро sidecar не поднялось: $lastCoreTail"
            return null
        }
        // Registered so that stop can kill it while the probe runs.
        sidecars += core
        // Kills the core after lifetimeMs (at least 1 s) if the probe is still running, which
        // makes hanging probes fail. An interrupt means that the probe finished first.
        val watchdog = Thread({
            try { Thread.sleep(lifetimeMs.coerceAtLeast(1_000L)) } catch (_: InterruptedException) { return@Thread }
            kill(core)
        }, "sidecar-watchdog-$basePort").apply { isDaemon = true; start() }
        return try {
            probe(ports)
        } finally {
            // Whether the probe returned or threw, the watchdog is stopped first; then the core is
            // killed and unregistered and its config file deleted.
            watchdog.interrupt()
            kill(core)
            sidecars -= core
            file.delete()
        }
    }

    // ---------------------------------------------------------------- the process

    private fun launch(
        ctx: Context,
        config: JSONObject,
        file: File,
        readyPort: Int,
        quiet: Boolean,
        sidecar: Boolean = false,
    ): CoreProcess? {
        // On every failure it returns null with the reason in statusText and lastCoreTail.
        val bin = coreFile(ctx)
        if (!isInstalled(ctx)) {
            statusText = "Xray не найден в APK"
            lastCoreTail = statusText
            return null
        }
        // Indented JSON; only the live copy is kept for getLastConfigDump.
        val text = config.toString(2)
        if (!sidecar) lastConfig = text
        file.parentFile?.mkdirs()
        file.writeText(text)
        val process = try {
            // Stderr is merged into stdout, so one reader thread sees all core output.
            // XRAY_LOCATION_ASSET points the core at filesDir for its asset files.
            ProcessBuilder(bin.absolutePath, "run", "-c", file.absolutePath)
                .redirectErrorStream(true)
                .apply { environment()["XRAY_LOCATION_ASSET"] = ctx.filesDir.absolutePath }
                .start()
        } catch (e: Exception) {
            statusText = "ядро не запустилось: ${e.javaClass.simpleName}"
            lastCoreTail = statusText
            return null
        }
        val core = CoreProcess(process, file, System.currentTimeMillis(), quiet)
        // Live and sidecar cores share this one error log in filesDir.
        val errorLog = File(ctx.filesDir, "xray_error.log")
        // Drains the core's output until the process closes it, which keeps the core from blocking
        // on a full pipe.
        Thread({
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(core.tail) {
                        core.tail.addLast(line)
                        // Keeps only the last 8 lines for the failure message.
                        while (core.tail.size > 8) core.tail.removeFirst()
                    }
                    // Only live core output goes to runtimeRing.
                    if (!sidecar) ring(runtimeRing, line)
                    appendErrorLog(errorLog, line)
                }
            } catch (_: Exception) {
            }
        }, if (sidecar) "xray-sidecar-log" else "xray-log").apply { isDaemon = true; start() }
        // The core is up once its first SOCKS inbound accepts a connection.
        val deadline = System.currentTimeMillis() + START_WAIT_MS
        // Polls every 50 ms until START_WAIT_MS runs out or the process exits. The first accepted
        // connection on readyPort returns the core as started.
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) break
            if (portOpen(readyPort)) return core
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                // If interrupted while waiting, the half-started core is killed, the interrupt
                // flag is restored and null is returned.
                kill(core)
                Thread.currentThread().interrupt()
                return null
            }
        }
        // Reaching here means the core either died or never opened the port. Its last lines,
        // capped at 300 characters, become the reason, and the process is killed.
        lastCoreTail = synchronized(core.tail) { core.tail.joinToString(" | ") }.take(300)
        statusText = if (process.isAlive) "ядро не открыло порт $readyPort" else "ядро завершилось: $lastCoreTail"
        kill(core)
        return null
    }

    private fun portOpen(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 150) }
        true
    } catch (_: Exception) {
        false
    }

    private fun kill(core: CoreProcess) {
        // Sends a normal destroy first, then forces it if the process has not ended within 1.5 s.
        // On interrupt it forces at once and restores the flag. For a process that already ended,
        // it returns at once, so calling it twice is harmless.
        core.process.destroy()
        try {
            if (!core.process.waitFor(1_500, TimeUnit.MILLISECONDS)) core.process.destroyForcibly()
        } catch (_: InterruptedException) {
            core.process.destroyForcibly()
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Synchronized on VlessEngine, so the reader threads of live and sidecar cores append whole
     * lines in turn.
     */
    @Synchronized
    private fun appendErrorLog(file: File, line: String) {
        try {
            // Above 96 KiB, the file is rewritten with its last 49152 characters and then the line
            // is appended, so a log just over the cap drops to about half and grows again. I/O
            // errors are dropped.
            if (file.length() > ERROR_LOG_MAX_BYTES) {
                file.writeText(file.readText().takeLast((ERROR_LOG_MAX_BYTES / 2).toInt()))
            }
            file.appendText(line + "\n")
        } catch (_: Exception) {
        }
    }

    /**
     * The single place that tells VpnStateRegistry listeners that the route state changed.
     */
    private fun notifyState() {
        VpnStateRegistry.notifyChanged()
    }

    // ---------------------------------------------------------------- the core's config

    private fun buildConfig(ctx: Context, route: Route, @Suppress("UNUSED_PARAMETER") ports: List<Int>): JSONObject {
        val outbounds = JSONArray()
        // The proxy outbounds come first, so the core sends traffic that no rule matches to the
        // route's proxy.
        proxyOutbounds(ctx, route, "proxy").forEach { outbounds.put(it) }
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        // The fragment outbound serves only as a dialer for the others, through linkOutbound's
        // dialerProxy; no rule routes to it.
        if (VpnDialFlags.fragmentEnabled(ctx)) outbounds.put(fragmentOutbound())
        // WARP lanes get the wireguard outbound only when some app uses them.
        val warp = if (runCatching { VpnAppRoutePolicy.warpPackages(ctx).isNotEmpty() }.getOrDefault(false)) {
            // The WARP outbound itself dials through proxy. A null account leaves it out.
            WarpAccount.xrayOutboundOrNull(ctx)?.let { WarpAccount.attachDialerProxy(it, "proxy") }
        } else null
        warp?.let { outbounds.put(it) }

        val inbounds = JSONArray()
        // Every lane listens on loopback, with socks-in on LIVE_SOCKS_PORT first.
        for ((tag, port) in LANES) inbounds.put(socksInbound(tag, "127.0.0.1", port))
        inbounds.put(socksInbound("telegram-socks-in", "127.0.0.1", TELEGRAM_SOCKS_PORT))
        // Unlike the others, the LAN Telegram inbound listens on all interfaces.
        inbounds.put(socksInbound("telegram-socks-lan-in", "0.0.0.0", TELEGRAM_LAN_PORT))

        val rules = JSONArray()
        // Rules are tried in order, so the direct and WARP lanes are decided by their inbound
        // before any address or domain rule.
        rules.put(rule("inboundTag", JSONArray(listOf("lane-direct", "lane-dns-direct")), "direct"))
        // Without a WARP outbound, the WARP lanes fall back to proxy.
        rules.put(rule("inboundTag", JSONArray(listOf("lane-warp", "lane-warp-dns")), if (warp != null) "warp" else "proxy"))
        // Loopback and private ranges always go direct.
        rules.put(rule("ip", JSONArray(listOf("127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16")), "direct"))
        // Custom domains are passed on as stored, unlike the RU list below.
        if (route.customDomains.isNotEmpty()) rules.put(rule("domain", JSONArray(route.customDomains), "direct"))
        // Each RU entry matches as a domain suffix: the editor keeps bare hosts, and a bare "ru" would match any name containing it.
        if (route.bypassRussia && route.ruDomains.isNotEmpty()) rules.put(rule("domain", JSONArray(route.ruDomains.map { "domain:" + domainToHost(it) }), "direct"))
        val dns = JSONObject().put("servers", JSONArray(
            if (VpnDialFlags.doh3Enabled(ctx)) listOf("https://1.1.1.1/dns-query", "8.8.8.8") else listOf("1.1.1.1", "8.8.8.8"),
        )).put("queryStrategy", "UseIPv4")
        // With IPIfNonMatch, when no domain rule matches, the core resolves the name and tries the
        // IP rules again, so names that resolve to private ranges go direct too.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", dns)
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
    }

    /**
     * Builds one inbound, one outbound set and one rule per route: route i listens on ports[i] as
     * test-in-i and is routed to test-out-i. There is no DNS block and no direct or block
     * outbound.
     */
    private fun buildSidecarConfig(ctx: Context, routes: List<Route>, ports: List<Int>): JSONObject {
        val inbounds = JSONArray()
        val outbounds = JSONArray()
        val rules = JSONArray()
        routes.forEachIndexed { i, route ->
            val inTag = "test-in-$i"
            inbounds.put(socksInbound(inTag, "127.0.0.1", ports[i]))
            proxyOutbounds(ctx, route, "test-out-$i").forEach { outbounds.put(it) }
            rules.put(rule("inboundTag", JSONArray(listOf(inTag)), "test-out-$i"))
        }
        // Appended after the test outbounds, so the first route's outbound stays the default.
        if (VpnDialFlags.fragmentEnabled(ctx)) outbounds.put(fragmentOutbound())
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("rules", rules))
    }

    /**
     * A SOCKS inbound with no auth and with UDP. Sniffing HTTP and TLS gives the routing rules a
     * domain even when the client connects by IP.
     */
    private fun socksInbound(tag: String, listen: String, port: Int): JSONObject = JSONObject()
        .put("tag", tag).put("listen", listen).put("port", port).put("protocol", "socks")
        .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls"))))

    /**
     * One field rule that sends whatever matches values in field to outbound.
     */
    private fun rule(field: String, values: JSONArray, outbound: String): JSONObject =
        JSONObject().put("type", "field").put(field, values).put("outboundTag", outbound)

    /** TLS ClientHello fragmenting (VpnDialFlags): the other outbounds dial through it. */
    private fun fragmentOutbound(): JSONObject = JSONObject().put("tag", "fragment").put("protocol", "freedom")
        .put("settings", JSONObject().put("fragment", JSONObject()
            .put("packets", "tlshello").put("length", "100-200").put("interval", "10-20")))

    /** The outbound [tag] of [route]; a CHAIN exit dials through its own carrier outbound. */
    private fun proxyOutbounds(ctx: Context, route: Route, tag: String): List<JSONObject> = when (route.kind) {
        // DIRECT_SOCKS is built exactly like VLESS_VPS, from the exit link.
        Kind.VLESS_VPS, Kind.DIRECT_SOCKS -> listOf(linkOutbound(ctx, route.exitUri, tag, null))
        Kind.WHITE_DIRECT -> listOf(linkOutbound(ctx, route.carrierUri, tag, null))
        // CHAIN yields two outbounds: the exit, tagged with tag, dials through "<tag>-carrier",
        // which holds the carrier link. Example: tag "proxy" gives "proxy" dialled via
        // "proxy-carrier".
        Kind.CHAIN -> listOf(
            linkOutbound(ctx, route.exitUri, tag, "$tag-carrier"),
            linkOutbound(ctx, route.carrierUri, "$tag-carrier", null),
        )
    }

    private fun linkOutbound(ctx: Context, uri: String, tag: String, dialer: String?): JSONObject {
        // A link that does not parse throws IllegalArgumentException. The message is built by
        // describeUri, so it carries no uuid or key.
        val c = parseVlessUri(uri) ?: throw IllegalArgumentException("не VLESS: ${describeUri(uri)}")
        // Dial flags are read once per outbound, and the link's fp is combined with the uTLS
        // setting by effectiveFingerprint.
        val dial = VpnDialFlags.snapshot(ctx)
        val fp = VpnDialFlags.effectiveFingerprint(c.fp, dial.utlsFingerprint)
        // The server address may be replaced by a resolved IPv4 address, while the TLS server name
        // below still falls back to the original host.
        val address = dialAddress(c.host)
        val out = JSONObject().put("tag", tag)
        // For hysteria2, the uuid field carries the password.
        if (c.type == "hysteria2") {
            out.put("protocol", "hysteria2").put("settings", JSONObject().put("servers", JSONArray().put(
                JSONObject().put("address", address).put("port", c.port).put("password", c.uuid),
            )))
        } else {
            // A blank encryption becomes "none", and flow is written only when the link has one.
            val user = JSONObject().put("id", c.uuid).put("encryption", c.encryption.ifBlank { "none" })
            if (c.flow.isNotBlank()) user.put("flow", c.flow)
            out.put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray().put(
                JSONObject().put("address", address).put("port", c.port).put("users", JSONArray().put(user)),
            )))
        }
        // The stream network is the link's type, except that hysteria2 maps to "hysteria".
        val stream = JSONObject().put("network", if (c.type == "hysteria2") "hysteria" else c.type)
        // reality takes sni, fp, pbk, sid and spx as given. tls falls back to the host for the
        // server name and splits alpn on commas, so "h2,http/1.1" gives two entries. Any other
        // value, including blank, means no security.
        when (c.security) {
            "reality" -> stream.put("security", "reality").put("realitySettings", JSONObject()
                .put("serverName", c.sni).put("fingerprint", fp).put("publicKey", c.pbk)
                .put("shortId", c.sid).put("spiderX", c.spx))
            "tls" -> stream.put("security", "tls").put("tlsSettings", JSONObject()
                .put("serverName", c.sni.ifBlank { c.host }).put("fingerprint", fp)
                .apply { if (c.alpn.isNotBlank()) put("alpn", JSONArray(c.alpn.split(','))) }
                .apply { if (dial.echEnabled) put("echConfigList", "cloudflare-ech.com+https://1.1.1.1/dns-query") })
            else -> stream.put("security", "none")
        }
        // Only ws, grpc and xhttp get transport settings. ws and xhttp default the path to "/",
        // xhttp defaults the mode to "auto", and tcp and other types get none.
        when (c.type) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", c.path.ifBlank { "/" }).put("host", c.wsHost))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", c.serviceName))
            "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", c.path.ifBlank { "/" })
                .put("host", c.wsHost).put("mode", c.mode.ifBlank { "auto" }))
        }
        // A chain's carrier tag takes precedence over fragmenting. An exit therefore dials through
        // its carrier, and the carrier itself goes through fragment when that is on.
        val via = dialer ?: if (dial.fragmentEnabled) "fragment" else null
        if (via != null) stream.put("sockopt", JSONObject().put("dialerProxy", via))
        return out.put("streamSettings", stream)
    }

    /**
     * The core resolves names differently from Android, so a carrier host is resolved here once
     * and dialled by address [APK-DIAL-DNS-FALLBACK-V1]; a failed lookup keeps the name.
     */
    private fun dialAddress(host: String): String {
        // IPv4 literals (digits and dots) and anything containing ':' (IPv6) are dialled as given.
        if (host.all { it.isDigit() || it == '.' } || ':' in host) return host
        // Resolved once per host and cached, using the first IPv4 answer only. A host with no IPv4
        // answer, or whose lookup fails, is cached as the name and is not looked up again until
        // dnsCacheClear.
        return dialDnsCache.getOrPut(host) {
            try {
                java.net.InetAddress.getAllByName(host).firstOrNull { it is java.net.Inet4Address }?.hostAddress ?: host
            } catch (_: Exception) {
                host
            }
        }
    }

    /**
     * Drops every cached answer, so the next config built resolves its hosts again.
     */
    fun dnsCacheClear() {
        dialDnsCache.clear()
    }

    // ---------------------------------------------------------------- Telegram LAN alias

    /** The LAN address the live core answers Telegram on (through the TUN alias), or null. */
    fun telegramOwnedLanIpv4(): String? =
        TELEGRAM_LAN_HOST.takeIf { isRunning() && AntiblockVpnService.getTelegramLanAliasOnTun() == true }

    /**
     * 192.168.1.1 goes on the TUN only where no real router answers at it: on cellular, or to
     * keep an alias already owned [APK-TG-LAN-ALIAS-CELL-V2].
     */
    fun shouldAliasTelegramLanHost(transport: String, physicalGw: String, wifiOrEthGw: String, hijackNow: Boolean): Boolean {
        // Never aliases when a real gateway already sits at TELEGRAM_LAN_HOST. Examples: "wifi"
        // with that gateway gives false, "cell" with another gateway gives true, and "wifi" with
        // another gateway and hijackNow false gives false.
        if (physicalGw == TELEGRAM_LAN_HOST || wifiOrEthGw == TELEGRAM_LAN_HOST) return false
        return transport == "cell" || hijackNow
    }

    // ---------------------------------------------------------------- logs

    private fun stamp(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    /**
     * Appends, then drops from the front until at most RING_MAX lines remain. Locking on the deque
     * matches the dump methods.
     */
    private fun ring(ring: ArrayDeque<String>, line: String) {
        synchronized(ring) {
            ring.addLast(line)
            while (ring.size > RING_MAX) ring.removeFirst()
        }
    }

    /**
     * Route changes go both to the trace ring, with a time stamp, and to logcat. stamp builds a
     * new SimpleDateFormat on each call because that class is not thread-safe.
     */
    private fun trace(msg: String) {
        ring(traceRing, "${stamp()} $msg")
        Log.i(TAG, msg)
    }

    /** A line of the entry test log (the live tests of white carriers). */
    fun noteLive(line: String) = ring(testRing, "${stamp()} $line")

    fun testLogClear() = synchronized(testRing) { testRing.clear() }

    /**
     * Shows a placeholder line when no entry test has been logged.
     */
    fun testLogDump(): String = synchronized(testRing) { if (testRing.isEmpty()) "(проверок входов не было)" else testRing.joinToString("\n") }

    fun traceDump(): String = synchronized(traceRing) { if (traceRing.isEmpty()) "(пусто)" else traceRing.joinToString("\n") }

    /**
     * Copies the ring under its lock and keeps the newest maxLines lines.
     */
    fun runtimeLogDump(maxLines: Int): String = synchronized(runtimeRing) { runtimeRing.toList().takeLast(maxLines).joinToString("\n") }

    /** The core's last words when the last start or sidecar failed; blank otherwise. */
    fun xrayErrTail(ctx: Context): String {
        // lastCoreTail wins when set. Otherwise it returns the last three lines of the shared
        // error log capped at 300 characters, or blank when there is no log file.
        if (lastCoreTail.isNotBlank()) return lastCoreTail
        val log = File(ctx.filesDir, "xray_error.log")
        return if (log.isFile) log.readLines().takeLast(3).joinToString(" | ").take(300) else ""
    }

    /** The last live config, with user ids and passwords masked. */
    fun getLastConfigDump(): String {
        if (lastConfig.isBlank()) return ""
        // Masks the string values of the id, password, secretKey and publicKey keys, so "id":
        // "abc" becomes "id": "***". Other fields, such as shortId or serverName, stay visible.
        val masked = lastConfig.replace(Regex("(\"(?:id|password|secretKey|publicKey)\"\\s*:\\s*\")[^\"]*\""), "$1***\"")
        return "// uuid скрыты\n$masked"
    }
}
