package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {

    @Volatile private var enabled = false
    private var failStreak = 0
    @Volatile private var huntUiVisible = false
    @Volatile private var lastReserveWarmMs = 0L
    @Volatile private var lastSilentPrewarmMs = 0L
    @Volatile internal var netGoneParked = false
    @Volatile private var scannerRunning = false
    @Volatile private var whiteSearchActive = false
    @Volatile private var exitUri = ""

    private val silentPrewarmRunning = AtomicBoolean(false)
    private val silentPrewarmThread = AtomicReference<Thread?>(null)

    private enum class WhiteRouteKind {
        CHAIN,
        WHITE_DIRECT
    }

    internal fun isCheapNetworkForSilentPrewarm(
        snapshot: NetworkState.Snapshot,
        unmetered: Boolean
    ): Boolean =
        snapshot.hasInternetCapability &&
            snapshot.validated &&
            (snapshot.transport == "wifi" || snapshot.transport == "eth" || unmetered || snapshot.transport == "cell")

    /**
     * Background silent prewarm is allowed only on a cheap network, when the content changed
     * (or in the bootstrap case), while no hunt, scan or bypass prewarm is running, once the
     * debounce has elapsed (the bootstrap case skips it), and only while the link is idle,
     * healthy direct or already on a chain.
     */
    internal fun shouldAllowSilentPrewarm(
        contentChanged: Boolean,
        cheapNetwork: Boolean,
        vpnIdle: Boolean,
        directHealthy: Boolean,
        alreadyChain: Boolean,
        visibleHunt: Boolean,
        fastScanner: Boolean,
        scannerRunning: Boolean,
        bypassPrewarming: Boolean,
        debounceElapsedMs: Long,
        debounceNeedMs: Long = 45 * 60_000L,
        neverPrewarmed: Boolean = false,
        verifiedZero: Boolean = false,
        successfulRefresh: Boolean = false
    ): Boolean {
        // All three flags must hold for bootstrap. Bootstrap then skips the content-change and
        // debounce checks, but the cheap-network and busy checks still apply.
        val bootstrap = neverPrewarmed && verifiedZero && successfulRefresh
        if (!contentChanged && !bootstrap) return false
        if (!cheapNetwork) return false
        if (visibleHunt || fastScanner || scannerRunning || bypassPrewarming) return false
        // The default debounce is 45 * 60_000 = 2,700,000 ms, so a prewarm 40 minutes after the
        // last one is refused unless it is the bootstrap case.
        if (!bootstrap && debounceElapsedMs < debounceNeedMs) return false
        return vpnIdle || directHealthy || alreadyChain
    }

    private fun runSilentPrewarm(ctx: Context, expectedGen: Int, networkKey: String, reason: String) {
        // The whole run has a 28 s wall budget. The same deadline feeds the abort callback during
        // probing.
        val deadline = System.currentTimeMillis() + 28_000L
        if (silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey)) {
            silentPrewarmLog("V57: silent prewarm abort before probes ($reason)")
            return
        }
        // A blank exitUri falls back to the stored connection URI. Any failure there becomes an
        // empty string, which skips the run.
        val exit = exitUri.ifBlank {
            try { AuthHelper.getConnectionVlessUri(ctx, false).trim() } catch (_: Exception) { "" }
        }.trim()
        if (exit.isBlank()) {
            silentPrewarmLog("V57: silent prewarm skip — нет exit ($reason)")
            return
        }
        // Each carrier fingerprint keeps its first candidate, so insertion order decides which one
        // survives. Recent TCP-reachable entries win over cached ones, and exit seeds only fill
        // fingerprints not yet taken.
        val pool = linkedMapOf<String, WhitelistSubscription.Candidate>()
        // A set, so a URI that is verified, known-working and in the fast reserve is parsed only
        // once.
        val exitSeedUris = mutableSetOf<String>()
        try { exitSeedUris += WhitelistSubscription.verifiedUris(ctx).take(24) } catch (_: Exception) {}
        try { exitSeedUris += WhitelistSubscription.knownWorking(ctx, 8).map { it.uri } } catch (_: Exception) {}
        try { exitSeedUris += WhitelistSubscription.fastReserve(ctx, "CHAIN", 8).map { it.uri } } catch (_: Exception) {}
        try {
            WhitelistSubscription.recentTcpReachable(ctx, 32).forEach { addSilentPrewarmCandidate(pool, it) }
        } catch (_: Exception) {}
        try { WhitelistSubscription.cached(ctx).take(48).forEach { addSilentPrewarmCandidate(pool, it) } } catch (_: Exception) {}
        exitSeedUris.forEach { uri ->
            try { addSilentPrewarmCandidate(pool, WhitelistSubscription.parseOne(uri)) } catch (_: Exception) {}
        }
        if (pool.isEmpty()) { silentPrewarmLog("V57: silent prewarm skip — пустой пул ($reason)"); return }
        val exactExitUris = exitSeedUris
        // A host counts as exact only if the kept candidate's URI is itself a seed. A seed whose
        // fingerprint was already taken by another URI adds nothing here.
        val exactHosts = pool.values
            .filter { it.uri in exactExitUris }
            .map { it.host }
            .toSet()
        // Wi-Fi and Ethernet get a wider candidate set and a higher target than other networks.
        val snapNow = NetworkState.snapshot(ctx)
        val cheapFast = snapNow.transport == "wifi" || snapNow.transport == "eth"
        val chainScan = if (cheapFast) 10 else 6
        val chainWant = if (cheapFast) 6 else 4
        val picked = WhitelistTester.pickForTest(pool.values.toList(), chainScan, exactHosts, exactExitUris)
        if (picked.isEmpty()) {
            silentPrewarmLog("V57: silent prewarm skip — нет кандидатов ($reason)")
            return
        }
        // The timestamp is written before probing, so an attempt that finds nothing still restarts
        // the debounce.
        stampSilentPrewarm(ctx, System.currentTimeMillis())
        silentPrewarmLog(
            "V57: silent prewarm start reason=$reason n=${picked.size} want=$chainWant"
                + " wall=28000ms net=${snapNow.transport} [APK-RESERVE-DEPTH-V1]"
        )
        val wallStart = System.currentTimeMillis()
        val chainResults = WhitelistTester.findWorkingCarriers(
            ctx, picked, exit, chainWant,
            minOf(8, picked.size), 14140, picked.size,
            strictSidecarTimeoutMs(WhiteRouteKind.CHAIN, 4000),
            1,
            exactHosts,
            exactExitUris,
            abortRequested = { silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey) }
        )
        // A run that was cancelled but still produced results falls through, so those carriers are
        // kept rather than discarded.
        if (silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey) && chainResults.isEmpty()) {
            silentPrewarmLog("V57: silent prewarm cancelled ($reason)")
            return
        }
        chainResults.forEach {
            WhitelistSubscription.markWorking(ctx, it.candidate.uri)
            WhitelistSubscription.rememberFastReserve(ctx, "CHAIN", it.candidate.uri, it.tcpMs)
        }
        val elapsed = (System.currentTimeMillis() - wallStart).coerceAtLeast(0L)
        // If the reserve counts cannot be read, the log reports this run's result count instead.
        val silentChainCounts = try {
            WhitelistSubscription.fastReserveCounts(ctx).first
        } catch (_: Exception) { chainResults.size }
        silentPrewarmLog(
            "V57: silent prewarm done CHAIN=${chainResults.size}/${picked.size}" +
                " wall=${elapsed}ms" +
                " fileReserveChain=$silentChainCounts" +
                " ($reason)"
        )
        // Events and lastReserveWarmMs are updated only while monitoring is enabled and at least
        // one carrier was proven.
        if (chainResults.isNotEmpty() && enabled) {
            event("V57: silent prewarm CHAIN=${chainResults.size} → fileReserve")
            event(
                "RESERVE-WARM: CHAIN=${chainResults.size} proven net=$networkKey" +
                    " [APK-RESERVE-WARM-V1]"
            )
            // A successful silent prewarm also spaces out the next reserve warm-up in
            // maybeWarmReserve.
            lastReserveWarmMs = System.currentTimeMillis()
        }
    }

    // Stops the prewarm when the wall deadline passes, a hunt or scan takes over,
    // the generation changes or the physical network is no longer the same.
    private fun silentPrewarmCancelled(
        deadline: Long,
        expectedGen: Int,
        ctx: Context,
        networkKey: String
    ): Boolean = System.currentTimeMillis() >= deadline ||
        huntUiVisible || isFastHuntBusy() || scannerRunning ||
        (enabled && !isCurrentGeneration(expectedGen)) ||
        physicalNetworkKey(NetworkState.snapshot(ctx)) != networkKey

    // Keeps the first candidate seen for each carrier fingerprint.
    private fun addSilentPrewarmCandidate(
        pool: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        candidate: WhitelistSubscription.Candidate?
    ) {
        if (candidate == null) return
        pool.putIfAbsent(VlessEngine.carrierFingerprint(candidate.uri), candidate)
    }

    // Starts a background reserve warm-up when nothing else is probing, the network is usable
    // and enough time has passed since the last warm-up or silent prewarm.
    private fun maybeWarmReserve(ctx: Context, expectedGen: Int) {
        if (!isCurrentGeneration(expectedGen)) return
        if (failStreak > 0 || whiteSearchActive || huntUiVisible || scannerRunning || isFastHuntBusy()) return
        if (netGoneParked || silentPrewarmRunning.get()) return
        if (jamProvenActive()) return
        try {
            if (WhitelistBypass.isBusy() || WhitelistBypass.prewarming) return
        } catch (_: Exception) {}
        val screenOff = !deviceInteractive(ctx)
        val charging = deviceCharging(ctx)
        // While the device is in active use, warm-ups are spaced further apart.
        val activeUse = !screenOff && !charging
        val warmMinGapMs = if (activeUse) 840_000L else 600_000L
        val warmIntervalMs = if (activeUse) 900_000L else 720_000L
        val now = System.currentTimeMillis()
        // Only the first positive stamp is used, in this order. An in-memory reserve-warm time
        // hides an older or newer silent-prewarm time.
        val lastAt = when {
            lastReserveWarmMs > 0L -> lastReserveWarmMs
            lastSilentPrewarmMs > 0L -> lastSilentPrewarmMs
            else -> persistedSilentPrewarmAt(ctx)
        }
        // Active use needs 840 s / 900 s since the last warm-up. Screen-off or charging needs 600
        // s / 720 s. For example, 13 minutes after the last warm-up in active use is refused.
        if (lastAt > 0L && now - lastAt < warmMinGapMs) return
        if (lastAt > 0L && now - lastAt < warmIntervalMs) return
        val appCtx = ctx.applicationContext
        val snap = NetworkState.snapshot(appCtx)
        // This returns only when both are false, so a network with capability but not yet
        // validated still passes.
        if (!snap.hasInternetCapability && !snap.validated) return
        val netKey = physicalNetworkKey(snap)
        // The compare-and-set closes the gap between the earlier running check and here, so only
        // one warm-up thread runs at a time.
        if (!silentPrewarmRunning.compareAndSet(false, true)) return
        // This is set before the thread starts, so calls arriving meanwhile already see the new
        // gap.
        lastReserveWarmMs = now
        val myGen = expectedGen
        val t = Thread({
            try {
                runReserveWarm(appCtx, myGen, netKey, screenOff, charging)
            } finally {
                silentPrewarmRunning.set(false)
                // The slot is cleared only if it still holds this thread, so a newer registered
                // thread is not cleared.
                silentPrewarmThread.compareAndSet(Thread.currentThread(), null)
            }
        }, "wl-reserve-warm")
        // As a daemon, the thread does not keep the process alive on shutdown.
        t.isDaemon = true
        silentPrewarmThread.set(t)
        t.start()
    }

    private fun runReserveWarm(
        ctx: Context,
        expectedGen: Int,
        networkKey: String,
        screenOff: Boolean,
        charging: Boolean
    ) {
        val deadline = System.currentTimeMillis() + 28_000L
        if (reserveWarmCancelled(deadline, expectedGen, ctx, networkKey)) return
        val exit = exitUri.ifBlank {
            try { AuthHelper.getConnectionVlessUri(ctx, false).trim() } catch (_: Exception) { "" }
        }.trim()
        if (exit.isBlank()) return
        val pool = linkedMapOf<String, WhitelistSubscription.Candidate>()
        try {
            WhitelistSubscription.verifiedUris(ctx).take(16).forEach { uri ->
                try { addReserveWarmCandidate(pool, WhitelistSubscription.parseOne(uri)) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        try {
            WhitelistSubscription.knownWorking(ctx, 8).forEach { addReserveWarmCandidate(pool, it) }
        } catch (_: Exception) {}
        try {
            WhitelistSubscription.fastReserve(ctx, "CHAIN", 8).forEach { addReserveWarmCandidate(pool, it) }
        } catch (_: Exception) {}
        try {
            WhitelistSubscription.recentTcpReachable(ctx, 24).forEach { addReserveWarmCandidate(pool, it) }
        } catch (_: Exception) {}
        if (pool.isEmpty()) return
        val transport = NetworkState.snapshot(ctx).transport
        val wifiLike = transport == "wifi" || transport == "eth"
        val warmCandidates = if (wifiLike) 10 else 6
        val warmWant = if (wifiLike) 6 else 4
        // No exact hosts or URIs are passed, so a warm-up gives seeded exit carriers no special
        // treatment.
        val picked = WhitelistTester.pickForTest(pool.values.toList(), warmCandidates, emptySet(), emptySet())
        if (picked.isEmpty()) return
        stampSilentPrewarm(ctx, System.currentTimeMillis())
        val chainResults = WhitelistTester.findWorkingCarriers(
            ctx, picked, exit, warmWant,
            minOf(warmCandidates, picked.size), 14140, picked.size,
            strictSidecarTimeoutMs(WhiteRouteKind.CHAIN, 4000),
            1,
            emptySet(),
            emptySet(),
            abortRequested = { reserveWarmCancelled(deadline, expectedGen, ctx, networkKey) }
        )
        // Unlike the silent prewarm, results are saved even after a cancel, since there is no
        // early return here.
        chainResults.forEach {
            WhitelistSubscription.markWorking(ctx, it.candidate.uri)
            WhitelistSubscription.rememberFastReserve(ctx, "CHAIN", it.candidate.uri, it.tcpMs)
        }
        // This is stamped whether or not any carrier was found, so a failed warm-up still delays
        // the next one.
        lastReserveWarmMs = System.currentTimeMillis()
        if (chainResults.isNotEmpty() && enabled) {
            event(
                "RESERVE-WARM: CHAIN=${chainResults.size}/${picked.size} want=$warmWant net=$transport" +
                    " screenOff=$screenOff charging=$charging ts=$lastReserveWarmMs" +
                    " [APK-RESERVE-WARM-V1|APK-RESERVE-DEPTH-V1]"
            )
        }
    }

    private fun reserveWarmCancelled(
        deadline: Long,
        expectedGen: Int,
        ctx: Context,
        networkKey: String
    ): Boolean = System.currentTimeMillis() >= deadline ||
        huntUiVisible || isFastHuntBusy() || scannerRunning ||
        (enabled && !isCurrentGeneration(expectedGen)) ||
        physicalNetworkKey(NetworkState.snapshot(ctx)) != networkKey

    /**
     * Same rule as addSilentPrewarmCandidate: the first candidate per carrier fingerprint wins,
     * and null is ignored.
     */
    private fun addReserveWarmCandidate(
        pool: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        candidate: WhitelistSubscription.Candidate?
    ) {
        if (candidate == null) return
        pool.putIfAbsent(VlessEngine.carrierFingerprint(candidate.uri), candidate)
    }
}
