package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {

    @Volatile
    private var appCtxRef: Context? = null

    private var monitorNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var lastPollSleepLoggedMs: Long = -1L
    // ================= STATE =================

    enum class Mode {
        DIRECT,
        BYPASS
    }

    @Volatile var mode: Mode = Mode.DIRECT
    @Volatile private var healthyChannelSinceMs: Long = 0L
    private var healthyPollStep: Int = 0
    private var healthyPollStableTicks: Int = 0

    // While set, the healthy poll stays at the first ladder step.
    @Volatile private var pollFlapHoldUntilMs: Long = 0L

    // While set, polling stays short (450..800 ms).
    @Volatile private var pollCollapseUntilMs: Long = 0L
    @Volatile private var pollCollapseTargetMs: Long = 450L

    @Volatile private var networkStableSinceMs: Long = 0L

    @Volatile private var lastNetworkGuardLogMs: Long = 0L
    private val HEALTHY_DIRECT_POLL_LADDER_MS = longArrayOf(3_200L, 6_000L, 12_000L, 20_000L)
    private const val HEALTHY_TICKS_PER_POLL_BACKOFF_STEP = 3

    private const val HEALTHY_BYPASS_POLL_MIN_MS = 12_000L
    private const val HEALTHY_BYPASS_POLL_MAX_MS = 20_000L

    private const val SCREEN_OFF_POLL_MULTIPLIER = 4

    @Volatile private var lastDirectSidecarOkElapsedMs: Long = 0L
    @Volatile private var lastDirectSidecarOkNetworkKey: String = ""
    @Volatile private var observedNetworkKey: String = ""

    private var directOkStreak: Int = 0

    @Volatile private var directReturnProofStreak: Int = 0

    @Volatile private var exitUri: String = ""

    @Volatile private var allowReturnDirect: Boolean = true

    @Volatile private var acceleratedDirectReturnPending: Boolean = false

    private var failStreak: Int = 0

    @Volatile private var lastPoolRefresh: Long = 0L

    private var transportRecoveryAttempts: Int = 0

    private var lastRecoveryRequestMs: Long = 0L

    private val recentSidecarProof = AtomicReference<ProvenWhite?>(null)

    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    internal enum class WhiteRouteKind {
        CHAIN,
        WHITE_DIRECT
    }

    private val historyLock = Object()

    private fun nextHealthyPollSleepMs(ctx: Context): Long {
        val prev = lastPollSleepLoggedMs
        val scr = !deviceInteractive(ctx)
        val now = System.currentTimeMillis()
        // When backoff is not allowed, the ladder is reset and a fixed short interval is returned.
        // The healthy-channel clock is not started on this path.
        if (!healthyPollBackoffAllowed()) {
            resetHealthyPollBackoff()
            val ms = when {
                // Any failure forces 450 ms. An active collapse uses its target, kept within
                // 450..800 ms even if the target was set outside it.
                failStreak > 0 || now < pollCollapseUntilMs ->
                    (if (failStreak > 0) 450L else pollCollapseTargetMs).coerceIn(450L, 800L)
                mode == Mode.BYPASS -> HEALTHY_BYPASS_POLL_MIN_MS
                else -> HEALTHY_DIRECT_POLL_LADDER_MS[0]
            }
            logPollIntervalChange(prev, ms, 0, scr, 1)
            lastPollSleepLoggedMs = ms
            return ms
        }
        if (healthyChannelSinceMs <= 0L) {
            healthyChannelSinceMs = now
        }
        // 300_000 ms is 5 minutes of continuous healthy channel with the screen off. Only then is
        // the BYPASS cap raised from 20 000 to 25 000 ms.
        val longStableScreenOff = scr && now - healthyChannelSinceMs >= 300_000L
        val inFlapHold = now < pollFlapHoldUntilMs
        if (inFlapHold) {
            healthyPollStep = 0
            healthyPollStableTicks = 0
        }
        val idx = healthyPollStep.coerceIn(0, HEALTHY_DIRECT_POLL_LADDER_MS.lastIndex)
        val directLadder = HEALTHY_DIRECT_POLL_LADDER_MS[idx]
        val maxBackoff = if (longStableScreenOff) 25_000L else HEALTHY_BYPASS_POLL_MAX_MS
        val directMaxBackoff = HEALTHY_BYPASS_POLL_MAX_MS
        // The screen-off multiplier applies only on the first ladder step and never during a flap
        // hold. With it, direct gives 3 200 × 4 = 12 800 ms and BYPASS gives 12 000 × 4 = 48 000
        // ms, capped to 20 000 or 25 000.
        val scrMul = if (scr && idx <= 0 && !inFlapHold) SCREEN_OFF_POLL_MULTIPLIER else 1
        val ms = when (mode) {
            Mode.BYPASS -> {
                // BYPASS stretches the direct ladder by 12 000 / 3 200 = 3.75. Step 0 gives 12 000
                // ms. Step 1 gives 22 500 ms, capped to 20 000 (or 22 500 when the 25 000 cap
                // applies). Higher steps always land on the cap.
                val scaled = (directLadder.toDouble() * HEALTHY_BYPASS_POLL_MIN_MS.toDouble() / HEALTHY_DIRECT_POLL_LADDER_MS[0].toDouble())
                    .toLong().coerceAtLeast(HEALTHY_BYPASS_POLL_MIN_MS)
                if (idx <= 0 && scrMul > 1) (HEALTHY_BYPASS_POLL_MIN_MS * scrMul).coerceAtMost(maxBackoff) else scaled.coerceAtMost(maxBackoff)
            }
            else -> {
                if (idx <= 0 && scrMul > 1) (HEALTHY_DIRECT_POLL_LADDER_MS[0] * scrMul).coerceAtMost(directMaxBackoff) else directLadder.coerceAtMost(directMaxBackoff)
            }
        }.coerceAtMost(if (mode == Mode.BYPASS) maxBackoff else directMaxBackoff)
        // The step advances after the sleep for this tick is chosen. So the third stable tick
        // still returns 3 200 ms, and the next call returns 6 000 ms. The step stops at the last
        // ladder entry.
        if (!inFlapHold) {
            healthyPollStableTicks++
            if (healthyPollStableTicks >= HEALTHY_TICKS_PER_POLL_BACKOFF_STEP && healthyPollStep < HEALTHY_DIRECT_POLL_LADDER_MS.lastIndex) {
                healthyPollStep++
                healthyPollStableTicks = 0
            }
        }
        logPollIntervalChange(prev, ms, healthyPollStableTicks, scr, scrMul)
        lastPollSleepLoggedMs = ms
        return ms
    }

    private fun logPollIntervalChange(
        prevMs: Long,
        nextMs: Long,
        stableTicks: Int,
        screenOff: Boolean,
        screenMult: Int
    ) {
        // Logs only when the interval changes. A negative previous value means nothing was logged
        // yet, so the first call always logs.
        if (prevMs >= 0L && prevMs == nextMs) {
            return
        }
        val screen = if (screenOff) "off" else "on"
        if (prevMs < 0L) {
            event("POLL: $nextMs ms (stable $stableTicks ticks, screen=$screen x$screenMult)")
        } else {
            event("POLL: $prevMs -> $nextMs ms (stable $stableTicks ticks, screen=$screen x$screenMult)")
        }
    }

    // ================= NETWORK CALLBACK =================

    private fun registerMonitorNetworkCallback(ctx: Context) {
        // Any previous callback is removed first, so at most one stays registered.
        unregisterMonitorNetworkCallback()
        val cm = try {
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (_: Exception) {
            null
        } ?: return

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities
            ) {
            }

            override fun onAvailable(network: Network) {
            }

            override fun onLost(network: Network) {
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                lp: LinkProperties
            ) {
            }
        }
        // The field is set before registering, and cleared again if registration throws.
        monitorNetworkCallback = cb
        try {
            cm.registerDefaultNetworkCallback(cb)
        } catch (_: Exception) {
            monitorNetworkCallback = null
        }
    }

    private fun unregisterMonitorNetworkCallback() {
        val cb = monitorNetworkCallback ?: return
        // The field is cleared before unregistering. It stays cleared even when there is no
        // context or the unregister call fails.
        monitorNetworkCallback = null
        val ctx = appCtxRef ?: return
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
    }

    // ================= PHYSICAL NETWORK TRACKING =================

    private fun physicalNetworkKey(snapshot: NetworkState.Snapshot): String {
        // With no network the key is "none". The key uses the network handle when available, and
        // otherwise the network's string form.
        val network = snapshot.network ?: return "none"
        return try {
            network.networkHandle.toString()
        } catch (_: Exception) {
            network.toString()
        }
    }

    private fun physicalNetworkStable(
        ctx: Context,
        requiredSettleMs: Long = 4_000L
    ): Boolean {
        val snap = NetworkState.snapshot(ctx)
        val now = System.currentTimeMillis()
        val currentKey = physicalNetworkKey(snap)

        // A changed network key always makes this call return false. All proofs, trust, streaks
        // and poll backoff tied to the old network are dropped. The settle time then counts from
        // this moment.
        if (currentKey != observedNetworkKey) {
            val old = if (observedNetworkKey.isBlank()) "none" else observedNetworkKey

            observedNetworkKey = currentKey
            networkStableSinceMs = now

            cancelBackgroundWhiteScanner("network/generation changed")
            invalidateReachableWhitePool()
            resetWhiteProofPlan()
            recentSidecarProof.set(null)
            liveCarrierTrust.set(null)
            pendingBackgroundWinner.set(null)
            lastDirectSidecarOkElapsedMs = 0L
            lastDirectSidecarOkNetworkKey = ""

            failStreak = 0
            directOkStreak = 0
            directReturnProofStreak = 0
            transportRecoveryAttempts = 0
            lastRecoveryRequestMs = 0L
            resetHealthyPollBackoff()

            // Wi-Fi and Ethernet qualify for a faster DIRECT return even before validation.
            // Cellular qualifies only once validated.
            acceleratedDirectReturnPending =
                allowReturnDirect &&
                    (
                        snap.transport == "wifi" ||
                            snap.transport == "eth" ||
                            (
                                snap.transport == "cell" &&
                                    snap.validated
                            )
                    )

            // On validated Wi-Fi/Ethernet, backdate the last pool refresh (8 h) so it is due about 5 s from now.
            if (
                (snap.transport == "wifi" || snap.transport == "eth") &&
                snap.validated
            ) {
                lastPoolRefresh = now - 28_800_000L + 5_000L
            }

            if (isWifiOrEthTransport(snap)) {
                clearWhiteSearchUi()
                pendingBackgroundWinner.set(null)
            }

            event(
                "физическая сеть изменилась $old→$currentKey " +
                    "(${snap.transport}, validated=${snap.validated})" +
                    if (acceleratedDirectReturnPending) {
                        " — после стабилизации ускорю проверку возврата на DIRECT"
                    } else {
                        " — жду стабилизацию"
                    }
            )

            return false
        }

        // A network without internet capability still counts as ready if it is validated. The "not
        // ready" log is limited to one per 15 s.
        if (!snap.hasPhysicalNetwork || (!snap.hasInternetCapability && !snap.validated)) {
            failStreak = 0
            directOkStreak = 0

            if (now - lastNetworkGuardLogMs >= 15_000L) {
                lastNetworkGuardLogMs = now
                event(
                    "физическая сеть ещё не готова " +
                        "(${snap.transport}, validated=${snap.validated}) — обход не переключаю"
                )
            }

            return false
        }

        val stableForMs = now - networkStableSinceMs
        // A negative settle time is treated as 0. The default settle time is 4 s.
        val stableEnough = stableForMs >= requiredSettleMs.coerceAtLeast(0L)

        // Streaks are cleared while the network settles, so results from that window never build
        // toward a switch.
        if (!stableEnough) {
            failStreak = 0
            directOkStreak = 0
        }

        return stableEnough
    }

    // ================= HISTORY =================

    fun historyDump(ctx: Context): String {
        return try {
            val sp = ctx.getSharedPreferences(
                "auto_failover_history_v9",
                Context.MODE_PRIVATE
            )

            // A missing or blank history shows a placeholder, and a read failure shows another
            // placeholder.
            sp.getString("events", "")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "(событий пока нет)"
        } catch (_: Exception) {
            "(история недоступна)"
        }
    }

    // Appends a timestamped line and keeps only the last 80 lines.
    private fun persistEvent(msg: String) {
        val ctx = appCtxRef ?: return
        try {
            // The read-modify-write of the event list is serialized so concurrent events are not
            // lost. apply() writes to disk asynchronously.
            synchronized(historyLock) {
                val sp: SharedPreferences = ctx.getSharedPreferences(
                    "auto_failover_history_v9",
                    Context.MODE_PRIVATE
                )
                val old = (sp.getString("events", "") ?: "")
                    .lineSequence()
                    .filter { it.isNotBlank() }
                    .toMutableList()
                // SimpleDateFormat is not thread-safe, so a new one is made per event. Locale.US
                // keeps the digits ASCII.
                val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
                old.add("$stamp $msg")
                val compact = old.takeLast(80).joinToString("\n")
                sp.edit().putString("events", compact).apply()
            }
        } catch (_: Exception) {
        }
    }

    // ================= RECOVERY / WHITELIST =================

    private fun whiteTargetExitUri(routeKind: WhiteRouteKind): String {
        return when (routeKind) {
            // WHITE_DIRECT has no exit, so its target URI is always empty.
            WhiteRouteKind.CHAIN -> exitUri
            WhiteRouteKind.WHITE_DIRECT -> ""
        }
    }

    private fun activeWhiteRouteKind(): WhiteRouteKind {
        return if (VlessEngine.isWhiteDirectMode()) WhiteRouteKind.WHITE_DIRECT else WhiteRouteKind.CHAIN
    }

    /**
     * The plan is keyed by network, route kind and exit fingerprint. A change in any of them gives
     * a different key.
     */
    private fun whitePlanKey(routeKind: WhiteRouteKind): String {
        return observedNetworkKey + "|" + routeKind.name + "|" +
            VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind))
    }

    private fun rememberSidecarProof(uri: String, ms: Long, routeKind: WhiteRouteKind): ProvenWhite {
        val proof = ProvenWhite(
            uri,
            ms,
            observedNetworkKey,
            VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind)),
            routeKind,
            System.currentTimeMillis()
        )
        recentSidecarProof.set(proof)
        return proof
    }

    private fun persistLastGoodWhite(ctx: Context, uri: String, routeKind: WhiteRouteKind) {
        try {
            WhitelistBypass.saveLastGood(ctx, uri, routeKind.name, observedNetworkKey)
        } catch (_: Exception) {
        }
    }

    // Known-working carriers come first, in their known order.
    private fun rankSoftStaleForFastMix(
        ctx: Context,
        softStale: List<WhitelistSubscription.Candidate>,
        limit: Int
    ): List<WhitelistSubscription.Candidate> {
        // An empty input or a non-positive limit yields an empty list without reading preferences.
        if (softStale.isEmpty() || limit <= 0) {
            return emptyList()
        }
        val workingRank = HashMap<String, Int>()
        try {
            // putIfAbsent keeps the first, best-ranked index for each fingerprint. Carriers not in
            // the list sort after all known ones, and the URI breaks ties so the order is stable.
            WhitelistSubscription.knownWorking(ctx, 64).forEachIndexed { i, c ->
                workingRank.putIfAbsent(VlessEngine.carrierFingerprint(c.uri), i)
            }
        } catch (_: Exception) {
        }
        return softStale.sortedWith(
            compareBy<WhitelistSubscription.Candidate>(
                { workingRank[VlessEngine.carrierFingerprint(it.uri)] ?: Int.MAX_VALUE },
                { it.uri }
            )
        ).take(limit)
    }

    // A proof holds for up to 120 s on the same network, generation and exit.
    private fun proofStillValid(
        ctx: Context,
        proof: ProvenWhite,
        expectedGen: Int,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
            return false
        }
        val age = nowMs - proof.provenAtMs
        // A negative age, for example after the wall clock moves back, also invalidates the proof.
        if (age !in 0L..120_000L) {
            return false
        }
        if (proof.exitFingerprint != VlessEngine.carrierFingerprint(whiteTargetExitUri(proof.routeKind))) {
            return false
        }
        if (proof.networkKey != observedNetworkKey) {
            return false
        }
        // The proof must match both the remembered network key and the live snapshot. The
        // remembered key alone can lag behind an actual network change.
        if (physicalNetworkKey(NetworkState.snapshot(ctx)) != proof.networkKey) {
            return false
        }
        return !isWhiteQuarantined(ctx, proof.uri, nowMs, whiteTargetExitUri(proof.routeKind))
    }

    private fun clearRecentSidecarProofIfMatches(carrierUri: String) {
        val fingerprint = VlessEngine.carrierFingerprint(carrierUri)
        // Clears only if the stored proof is still for this carrier. If another thread swaps in a
        // new proof between the read and the clear, the loop rereads instead of discarding that
        // newer proof.
        while (true) {
            val current = recentSidecarProof.get() ?: return
            if (VlessEngine.carrierFingerprint(current.uri) != fingerprint) {
                return
            }
            if (recentSidecarProof.compareAndSet(current, null)) {
                return
            }
        }
    }

    /**
     * Trust and proof share one timestamp, so marking a carrier trusted also starts a fresh
     * validity window for its proof.
     */
    private fun markLiveCarrierTrusted(
        carrierUri: String,
        networkKey: String,
        measuredMs: Long = 0L,
        routeKind: WhiteRouteKind = activeWhiteRouteKind()
    ) {
        val now = System.currentTimeMillis()
        val exitFingerprint = VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind))
        liveCarrierTrust.set(
            LiveCarrierTrust(
                VlessEngine.carrierFingerprint(carrierUri),
                networkKey,
                exitFingerprint,
                routeKind,
                now
            )
        )
        recentSidecarProof.set(ProvenWhite(carrierUri, measuredMs, networkKey, exitFingerprint, routeKind, now))
    }
}
