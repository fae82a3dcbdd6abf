package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {
    private const val LIVE_CARRIER_TRUST_TTL_MS = 10 * 60 * 1000L
    private const val TAG = "369"

    private val gen = AtomicInteger(0)

    @Volatile private var fastFailoverStartedAtMs: Long = 0L

    @Volatile private var scannerRunning: Boolean = false

    @Volatile private var huntUiVisible: Boolean = false

    @Volatile private var whiteSearchActive: Boolean = false

    @Volatile private var scannerKind: String = "none"

    @Volatile private var observedNetworkKey: String = ""

    @Volatile
    private var lastSilentPrewarmMs: Long = 0L
    private const val SILENT_PREWARM_DEBOUNCE_MS = 45 * 60 * 1000L

    private val silentPrewarmRunning = AtomicBoolean(false)
    private val silentPrewarmThread = AtomicReference<Thread?>(null)

    private fun silentPrewarmLog(msg: String) {
        Log.i(TAG, msg)
        try { logf(msg) } catch (_: Exception) {}
    }

    /**
     * Read failure yields 0, which callers treat as never run.
     */
    private fun persistedSilentPrewarmAt(ctx: Context): Long = try {
        ctx.getSharedPreferences("whitelist_meta", Context.MODE_PRIVATE)
            .getLong("wl_silent_prewarm_at", 0L)
    } catch (_: Exception) { 0L }

    /**
     * Memory is updated first; the preferences write is asynchronous and its failure is ignored.
     */
    private fun stampSilentPrewarm(ctx: Context, atMs: Long) {
        lastSilentPrewarmMs = atMs
        try {
            ctx.getSharedPreferences("whitelist_meta", Context.MODE_PRIVATE)
                .edit().putLong("wl_silent_prewarm_at", atMs).apply()
        } catch (_: Exception) {}
    }

    /**
     * False when there is no network, no capabilities or the lookup throws.
     */
    private fun currentNetworkUnmetered(ctx: Context, snap: NetworkState.Snapshot): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = snap.network?.let { cm.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false
    } catch (_: Exception) { false }

    @Volatile private var logf: (String) -> Unit = { }

    private enum class NetGoneClass { BLOCKED, NET_GONE }

    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    @Volatile
    private var netGoneParked: Boolean = false

    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    private fun liveCarrierTrustRemainingMs(
        ctx: Context,
        carrierUri: String?,
        routeKind: WhiteRouteKind,
        nowMs: Long,
    ): Long {
        // Trust counts only if carrier, route kind, exit, observed network key and current
        // physical network all still match the stored entry; any mismatch returns 0.
        if (carrierUri.isNullOrBlank()) return 0L
        val trust = liveCarrierTrust.get() ?: return 0L
        if (trust.carrierFingerprint != VlessEngine.carrierFingerprint(carrierUri)) return 0L
        if (trust.routeKind != routeKind) return 0L
        if (trust.exitFingerprint != VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind))) return 0L
        if (trust.networkKey != observedNetworkKey) return 0L
        if (physicalNetworkKey(NetworkState.snapshot(ctx)) != trust.networkKey) return 0L
        // A clock set backwards gives a negative age, which is clamped to 0 so the full TTL
        // remains. Example: trusted 4 minutes ago gives 600000 - 240000 = 360000 ms left.
        val age = (nowMs - trust.trustedAtMs).coerceAtLeast(0L)
        return (LIVE_CARRIER_TRUST_TTL_MS - age).coerceAtLeast(0L)
    }

    private fun clearLiveCarrierTrustIfMatches(carrierUri: String) {
        val fp = VlessEngine.carrierFingerprint(carrierUri)
        // Compare-and-set loop, so a trust entry swapped in concurrently for a different carrier
        // is left in place rather than cleared.
        while (true) {
            val current = liveCarrierTrust.get() ?: return
            if (current.carrierFingerprint != fp) return
            if (liveCarrierTrust.compareAndSet(current, null)) return
        }
    }

    /**
     * Recently trusted carriers get 5 failures before bypass instead of 3.
     */
    internal fun bypassFailureThreshold(recentlyTrusted: Boolean): Int =
        if (recentlyTrusted) 5 else 3

    private fun physicalInternetProof(ctx: Context): PhysicalProof {
        val snap = NetworkState.snapshot(ctx)
        val network = snap.network
            ?: return PhysicalProof(false, "\u043d\u0435\u0442 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u0435\u0442\u0438")
        // Cellular gets about twice the timeout of other transports.
        val timeoutMs = if (snap.transport == "cell") 4500 else 2200
        val targets = listOf(
            "369" to "${AuthHelper.apiBaseUrl()}/api/public/stats",
            "yandex" to "https://yandex.ru/",
            "ubuntu" to "http://connectivity-check.ubuntu.com/",
        )
        val results = ArrayList<String>()
        var ok = 0
        // Targets are tried in order and the loop stops at the first answer, so the summary may
        // list fewer than three results.
        for ((name, url) in targets) {
            var conn: HttpURLConnection? = null
            try {
                conn = (network.openConnection(URL(url)) as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    requestMethod = "GET"
                    setRequestProperty("Connection", "close")
                }
                val code = conn.responseCode
                // Redirects are not followed and any HTTP status counts, because any reply proves
                // the physical path carries traffic.
                val good = code in 100..599
                if (good) ok++
                results += "$name=$code"
            } catch (e: Exception) {
                results += "$name=${e.javaClass.simpleName}"
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            // One answering target is enough proof.
            if (ok > 0) break
        }
        return PhysicalProof(
            ok > 0,
            "$ok/${results.size} t=${timeoutMs}ms APK-SMART-BYPASS-FIX-V2 (${results.joinToString(", ")})"
        )
    }

    /**
     * Order matters: a dead radio or missing physical network is NET_GONE before any probe runs. A
     * reachable RU host means BLOCKED even when the system has not validated the network.
     */
    private fun classifyNetGoneVsBlocked(ctx: Context): Pair<NetGoneClass, String> {
        val snap = NetworkState.snapshot(ctx)
        if (snap.userKilledRadios || !snap.hasPhysicalNetwork) {
            return NetGoneClass.NET_GONE to "radios/physical gone"
        }
        val inetCap = snap.hasInternetCapability
        val validated = snap.validated
        val ru = cheapRuDirectProof(ctx, snap)
        if (ru.ok) {
            return NetGoneClass.BLOCKED to
                "RU-direct OK (${ru.detail}); INTERNET=$inetCap VALIDATED=$validated"
        }
        val usableInet = NetworkState.hasUsableInternet(snap)
        return if (!usableInet) {
            NetGoneClass.NET_GONE to
                "all RU silent + no usable internet (${ru.detail}); INTERNET=$inetCap VALIDATED=$validated"
        } else {
            NetGoneClass.BLOCKED to
                "RU silent but usable internet (${ru.detail}); INTERNET=$inetCap VALIDATED=$validated"
        }
    }

    private fun cheapRuDirectProof(ctx: Context, snap: NetworkState.Snapshot): PhysicalProof {
        val network = snap.network
            ?: return PhysicalProof(false, "\u043d\u0435\u0442 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u0435\u0442\u0438")
        // A 1 s budget per step keeps this check cheap; it can cost up to about 2 s per host
        // across HTTP and TCP.
        val timeoutMs = 1_000
        val domains = try {
            val list = RuDirectDomains.load(ctx)
            if (list.isEmpty()) VlessEngine.DEFAULT_RU_DOMAINS else list
        } catch (_: Exception) { VlessEngine.DEFAULT_RU_DOMAINS }
        // At most three distinct usable hosts. If loading fails, if the list is empty or if no
        // entry yields a usable host, fixed defaults are used.
        val probeHosts = domains.asSequence()
            .map { VlessEngine.domainToHost(it) }
            .filter { VlessEngine.isUsableHost(it) }
            .distinct()
            .take(3)
            .toList()
            .ifEmpty { listOf("yandex.ru", "vk.com", "mail.ru") }

        var ok = 0
        val results = ArrayList<String>(probeHosts.size)
        for (host in probeHosts) {
            var good = false
            var viaHttp = false
            var conn: HttpURLConnection? = null
            try {
                conn = (network.openConnection(URL("https://$host/")) as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    useCaches = false
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    requestMethod = "GET"
                    setRequestProperty("Connection", "close")
                }
                val code = conn.responseCode
                good = code in 100..599
                viaHttp = good
            } catch (_: Exception) {
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            // Fall back to a bare TCP connect on 443 when HTTP gave no answer.
            if (!good) {
                try {
                    Socket().use { s ->
                        try { network.bindSocket(s) } catch (_: Exception) {}
                        s.connect(InetSocketAddress(host, 443), timeoutMs)
                        good = true
                        viaHttp = false
                    }
                } catch (_: Exception) {}
            }
            if (good) ok++
            results += "$host=${if (viaHttp) "http" else if (good) "tcp" else "fail"}"
            // One reachable host is enough proof.
            if (ok > 0) break
        }
        return PhysicalProof(
            ok > 0,
            "$ok/${results.size} t=${timeoutMs}ms " +
                "[APK-NET-GONE-V1] (${results.joinToString(", ")})"
        )
    }

    private fun enterNetGonePark(why: String) {
        // The event is logged once per parked period, but the scanner cancel and the UI clear run
        // on every call.
        if (!netGoneParked) {
            netGoneParked = true
            event("NET-GONE: \u0441\u0435\u0442\u0438 \u043d\u0435\u0442 \u2014 \u043e\u0445\u043e\u0442\u0430 \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f, \u0436\u0434\u0443 NetworkCallback")
        }
        if (scannerRunning) {
            cancelBackgroundWhiteScanner("NET-GONE")
        }
        if (whiteSearchActive || huntUiVisible) {
            clearWhiteSearchUi("\u041d\u0435\u0442 \u0441\u0435\u0442\u0438 \u00b7 \u0436\u0434\u0443 NetworkCallback")
        }
    }

    /**
     * Returns true when the hunt must not start. A BLOCKED verdict lifts the park.
     */
    private fun gateHuntForNetGone(ctx: Context): Boolean {
        val (klass, detail) = classifyNetGoneVsBlocked(ctx)
        return when (klass) {
            NetGoneClass.NET_GONE -> {
                enterNetGonePark(detail)
                true
            }
            NetGoneClass.BLOCKED -> {
                if (netGoneParked) netGoneParked = false
                false
            }
        }
    }

    fun onPoolUpdated(
        ctx: Context,
        contentChanged: Boolean,
        reason: String = "pool",
        waitMs: Long = 0L,
        bootstrapVerifiedZero: Boolean = false,
    ) {
        // Nothing to do unless the pool changed or bootstrap verified zero; killed radios and no
        // usable internet also skip.
        if (!contentChanged && !bootstrapVerifiedZero) return
        if (NetworkState.userKilledRadios(ctx)) return
        if (!NetworkState.hasUsableInternet(ctx)) return

        if (huntUiVisible || isFastHuntBusy() || scannerRunning) {
            silentPrewarmLog("V57: silent prewarm skip \u2014 FAST/hunt ($reason)")
            return
        }

        val appCtx = ctx.applicationContext
        val networkSnap = NetworkState.snapshot(appCtx)
        val unmetered = currentNetworkUnmetered(appCtx, networkSnap)
        val cheapAllowed = isCheapNetworkForSilentPrewarm(networkSnap, unmetered)
        val idle = !VlessEngine.isRunning()
        val alreadyChain = VlessEngine.isBypassMode()
        // The live direct SOCKS probe runs only while the engine is running outside chain mode;
        // otherwise directOk is false.
        val directOk = if (idle || alreadyChain) false else liveDirectSocksOk()
        val now = System.currentTimeMillis()
        // The in-memory stamp is preferred and preferences are read only when it is unset. A
        // missing stamp gives Long.MAX_VALUE, so the debounce never blocks a first run.
        val last = if (lastSilentPrewarmMs > 0L) lastSilentPrewarmMs else persistedSilentPrewarmAt(appCtx)
        val sinceLast = if (last <= 0L) Long.MAX_VALUE else (now - last)
        val cooldownOk = shouldAllowSilentPrewarm(
            contentChanged,
            cheapAllowed,
            idle,
            directOk,
            alreadyChain,
            huntUiVisible,
            isFastHuntBusy(),
            scannerRunning,
            WhitelistBypass.prewarming,
            sinceLast,
            SILENT_PREWARM_DEBOUNCE_MS,
            last <= 0L,
            bootstrapVerifiedZero,
            true,
        )
        if (!cooldownOk) {
            silentPrewarmLog(
                "V57: silent prewarm skip ($reason) cheap=$cheapAllowed idle=$idle directOk=$directOk chain=$alreadyChain hunt=$huntUiVisible fast=${isFastHuntBusy()} scanner=$scannerRunning bypassPrewarm=${WhitelistBypass.prewarming} debounceMs=$sinceLast")
            return
        }
        // Only one silent prewarm runs at a time. A caller that loses the race may still wait on
        // the running one.
        if (!silentPrewarmRunning.compareAndSet(false, true)) {
            silentPrewarmLog("V57: silent prewarm skip \u2014 already running ($reason)")
            if (waitMs > 0L) awaitSilentPrewarm(waitMs)
            return
        }

        // Generation and network key are captured before the thread starts and passed to it.
        val myGen = gen.get()
        val netKey = physicalNetworkKey(networkSnap)
        val t = Thread({
            try {
                runSilentPrewarm(appCtx, myGen, netKey, reason)
            } finally {
                silentPrewarmRunning.set(false)
                silentPrewarmThread.compareAndSet(Thread.currentThread(), null)
            }
        }, "wl-silent-prewarm")
        // Daemon, so this thread never keeps the process alive.
        t.isDaemon = true
        silentPrewarmThread.set(t)
        t.start()
        // A bounded wait: the caller returns after waitMs even if the prewarm is still running,
        // and an interrupt is swallowed.
        if (waitMs > 0L) {
            try { t.join(waitMs) } catch (_: InterruptedException) {}
        }
    }

    /**
     * No-op when no prewarm thread is recorded or waitMs is not positive.
     */
    fun awaitSilentPrewarm(waitMs: Long) {
        val t = silentPrewarmThread.get() ?: return
        if (waitMs <= 0L) return
        try { t.join(waitMs) } catch (_: InterruptedException) {}
    }

    /**
     * Busy if the scanner kind is FAST or a fast failover start time is set.
     */
    private fun isFastHuntBusy(): Boolean =
        scannerKind.equals("FAST", ignoreCase = true) || fastFailoverStartedAtMs > 0L

}
