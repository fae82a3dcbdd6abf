package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {
    private const val FAST_FAILOVER_HARD_BUDGET_MS = 40_000L
    private const val DIRECT_SIDECAR_OK_TTL_MS = 75_000L
    private const val DIRECT_REPEAT_DPI_RESTART_PAUSE_MS = 30_000L

    private var directFailureSinceMs: Long = 0L
    private var failStreak: Int = 0

    @Volatile
    private var fastFailoverStartedAtMs: Long = 0L

    @Volatile private var lastDirectSidecarOkElapsedMs: Long = 0L
    @Volatile private var reachableWhitePool: ReachableWhitePool? = null
    @Volatile private var scannerGeneration: Int = 0
    @Volatile private var scannerPurposeForcesBypass: Boolean = false
    @Volatile private var scannerRunning: Boolean = false
    @Volatile private var scannerStartedAtMs: Long = 0L

    private var transportRecoveryAttempts: Int = 0

    @Volatile var allowReturnDirect: Boolean = true
    @Volatile private var lastDirectSidecarOkNetworkKey: String = ""
    @Volatile private var observedNetworkKey: String = ""

    private val dpiSigMissLock = Any()
    private val dpiSigMisses = ArrayDeque<DpiSigMissSample>()

    private val reachablePoolLock = Any()

    private val scannerToken = AtomicInteger(0)
    private val scannerThread = AtomicReference<Thread?>(null)

    // Winner found by a background wave; committed or dropped by consumePendingBackgroundWinner().
    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    @Volatile private var scannerKind: String = "none"
    @Volatile private var scannerNetworkKey: String = ""

    private enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    // DPI signature: the last 3 misses are all RST-like, each took 2000..2500 ms, hit 3 different
    // hosts, and their latencies differ by less than 300 ms.
    internal fun dpiSigShouldSkipControlProbes(samples: List<DpiSigMissSample>): Boolean {
        // Example: latencies 2100, 2250 and 2380 ms spread 280 ms and match; 2000, 2100 and 2350
        // ms spread 350 ms and do not.
        if (samples.size < 3) return false
        val last = samples.takeLast(3)
        if (last.any { !it.rstLike }) return false
        if (last.any { it.latencyMs !in 2000L..2500L }) return false
        // A repeated host among the last three fails the check, even if the timings fit.
        if (last.map { it.host }.toSet().size < 3) return false
        val lo = last.minOf { it.latencyMs }
        val hi = last.maxOf { it.latencyMs }
        return hi - lo < 300L
    }

    private fun clearDpiSigMisses() {
        synchronized(dpiSigMissLock) {
            dpiSigMisses.clear()
        }
    }

    // Keeps at most the 4 newest parsed misses.
    private fun rememberDpiSigMiss(detail: String) {
        val sample = parseDpiSigMiss(detail) ?: return
        synchronized(dpiSigMissLock) {
            dpiSigMisses.addLast(sample)
            while (dpiSigMisses.size > 4) {
                dpiSigMisses.removeFirst()
            }
        }
    }

    private fun dpiSigSnapshot(): List<DpiSigMissSample> =
        synchronized(dpiSigMissLock) { dpiSigMisses.toList() }

    // A non-negative sidecar time means alive; Long.MIN_VALUE means "not measured now", in which
    // case a recent OK within the grace window counts as alive.
    internal fun shouldTreatDirectSidecarAsAlive(
        sidecarMs: Long,
        lastOkAgeMs: Long,
        graceMs: Long = DIRECT_SIDECAR_OK_TTL_MS,
    ): Boolean {
        // Any negative value other than Long.MIN_VALUE is a measured failure and is never rescued
        // by the grace window.
        if (sidecarMs >= 0L) return true
        if (sidecarMs != Long.MIN_VALUE) return false
        // An age of Long.MAX_VALUE, meaning no stamp or another network, never falls inside the
        // grace window.
        return lastOkAgeMs in 0L until graceMs
    }

    internal fun shouldHonorSidecarOkGrace(
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean,
    ): Boolean {
        if (purposeForcesBypass) return false
        return !directSidecarFailedNow
    }

    internal fun shouldStartAutoWhiteHunt(
        purposeForcesBypass: Boolean,
        directSidecarAlive: Boolean,
        physicalInternetOk: Boolean,
    ): Boolean {
        // Forced bypass hunts even when DIRECT is alive or physical internet is down, so this
        // check must stay first.
        if (purposeForcesBypass) return true
        if (directSidecarAlive) return false
        if (!physicalInternetOk) return false
        return true
    }

    internal fun shouldCommitWhiteRoute(purposeForcesBypass: Boolean, directSidecarAlive: Boolean): Boolean {
        if (purposeForcesBypass) return true
        return !directSidecarAlive
    }

    private fun rememberDirectSidecarOk(networkKey: String = observedNetworkKey) {
        lastDirectSidecarOkElapsedMs = SystemClock.elapsedRealtime()
        lastDirectSidecarOkNetworkKey = networkKey
    }

    // Long.MAX_VALUE when there is no OK stamp or it belongs to another network.
    private fun directSidecarOkAgeMs(): Long {
        val stamped = lastDirectSidecarOkElapsedMs
        // A stamp of 0 is the field's initial value, meaning no OK has been recorded yet.
        if (stamped <= 0L) return Long.MAX_VALUE
        // A blank network key on the stamp matches whatever network is observed now.
        if (lastDirectSidecarOkNetworkKey.isNotBlank() && lastDirectSidecarOkNetworkKey != observedNetworkKey) {
            return Long.MAX_VALUE
        }
        return (SystemClock.elapsedRealtime() - stamped).coerceAtLeast(0L)
    }

    private fun recentDirectSidecarAlive(): Boolean =
        shouldTreatDirectSidecarAsAlive(Long.MIN_VALUE, directSidecarOkAgeMs())

    // First local failure restarts the transport once; a repeat only pauses and stays on DIRECT.
    private fun recoverDirectTransportWithoutHunt(ctx: Context) {
        failStreak = 0
        directFailureSinceMs = 0L
        if (scannerRunning) {
            cancelBackgroundWhiteScanner("APK-NO-IDLE-WHITE-V1: DIRECT sidecar alive")
        }
        clearWhiteSearchUi()
        pendingBackgroundWinner.set(null)
        // Only a call made while the counter is 0 requests a transport restart; later calls only
        // pause for 30 s.
        if (transportRecoveryAttempts == 0) {
            transportRecoveryAttempts = 1
            pauseFor(3500L, "локальное восстановление DIRECT")
            AntiblockVpnService.requestTransportRestart(
                ctx,
                "DIRECT sidecar OK, восстановить TUN без обхода",
            )
        } else {
            pauseFor(DIRECT_REPEAT_DPI_RESTART_PAUSE_MS, "DIRECT уже пересобирался; жду без повторного рестарта")
            event("повторный локальный сбой после пересборки → остаюсь DIRECT, новый chain не запускаю")
        }
    }

    internal fun shouldWaitOnBackgroundWhiteScanner(
        scannerRunning: Boolean,
        scannerKind: String,
        liveDirectHealthy: Boolean,
        purposeForcesBypass: Boolean = false,
    ): Boolean {
        if (!scannerRunning) return false
        // Healthy DIRECT without forced bypass never waits; a WHITE_DIRECT scan is waited on only
        // under forced bypass.
        if (liveDirectHealthy && !purposeForcesBypass) return false
        return !scannerKind.contains("WHITE_DIRECT", ignoreCase = true) || purposeForcesBypass
    }

    internal fun shouldSkipWhiteHunt(
        hasUsableInternet: Boolean,
        physicalInternetOk: Boolean? = null,
        radiosKilled: Boolean = false,
    ): Boolean {
        if (radiosKilled) return true
        if (!hasUsableInternet) return true
        // A null physical check counts as unknown and does not skip the hunt.
        if (physicalInternetOk == false) return true
        return false
    }

    internal fun shouldStopVpnForKilledRadios(vpnRunning: Boolean, radiosKilled: Boolean): Boolean =
        vpnRunning && radiosKilled

    internal fun shouldSuppressWhiteHuntAfterDirectReturn(
        liveDirectHealthy: Boolean,
        inQuietPeriod: Boolean,
        stickyForcedNoReturn: Boolean,
        manualForcedBypass: Boolean = false,
    ): Boolean {
        // Sticky or manual forced bypass never suppresses the hunt, whatever DIRECT's health.
        if (!stickyForcedNoReturn && !manualForcedBypass) {
            if (liveDirectHealthy) return true
            return inQuietPeriod
        }
        return false
    }

    internal fun allowDirectReturnForPrefs(
        autoFailover: Boolean,
        modeWhitelistBypass: Boolean,
        sticky: Boolean,
    ): Boolean = autoFailover && !modeWhitelistBypass && !sticky

    internal fun shouldStartForcedBypassFastWhileDirectHealthy(
        liveDirectHealthy: Boolean,
        stickyForcedNoReturn: Boolean = false,
        manualForcedBypass: Boolean = false,
    ): Boolean {
        if (!stickyForcedNoReturn && !manualForcedBypass) {
            return !liveDirectHealthy
        }
        return true
    }

    internal fun shouldKeepSoftStaleCandidateInFastLane(
        candidateFingerprint: String,
        protectedLastGoodIds: Set<String>,
        priorityFastIds: Set<String>,
        fastOnly: Boolean,
    ): Boolean {
        // Protected last-good candidates stay in the fast lane even when fastOnly is false.
        if (protectedLastGoodIds.contains(candidateFingerprint)) return true
        return fastOnly && priorityFastIds.contains(candidateFingerprint)
    }

    // A running scanner blocks a new launch only for the same generation and network.
    internal fun canLaunchWideScanner(
        running: Boolean,
        runningGeneration: Int,
        runningNetworkKey: String,
        generation: Int,
        networkKey: String,
    ): Boolean {
        if (!running) return true
        // Example: a running scan of generation 3 on network A blocks only another generation 3
        // launch on A.
        return !(runningGeneration == generation && runningNetworkKey == networkKey)
    }

    /**
     * Always false, so background discovery never holds up a monitor tick.
     */
    internal fun backgroundDiscoveryBlocksMonitorTick(): Boolean = false

    private fun invalidateReachableWhitePool() {
        synchronized(reachablePoolLock) {
            reachableWhitePool = null
        }
    }

    private fun cancelBackgroundWhiteScanner(reason: String) {
        // The token is bumped before the state is cleared, so any token taken earlier no longer
        // matches the current one.
        scannerToken.incrementAndGet()
        // getAndSet hands the thread to a single caller, so it is interrupted at most once per
        // scan.
        val th = scannerThread.getAndSet(null)
        if (scannerRunning || th != null) {
            event("background white scan cancelled: $reason")
        }
        scannerRunning = false
        scannerKind = "none"
        scannerStartedAtMs = 0L
        scannerGeneration = 0
        scannerNetworkKey = ""
        scannerPurposeForcesBypass = false
        th?.interrupt()
        clearWhiteSearchUi()
        clearFastRejectMemo()
    }

    private fun consumePendingBackgroundWinner(ctx: Context, gen: Int): ProvenWhite? {
        val w = pendingBackgroundWinner.get() ?: return null
        if (!proofStillValid(ctx, w, gen)) {
            // compareAndSet leaves in place any newer winner stored after this one was read.
            pendingBackgroundWinner.compareAndSet(w, null)
            return null
        }
        // The probe runs only when the engine is running outside bypass mode; any exception counts
        // as not live.
        val liveDirect = if (!VlessEngine.isBypassMode() && VlessEngine.isRunning()) {
            try {
                WhitelistTester.socksProbeLight(700, 10818)
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
        val canCommitToDirect = shouldCommitBackgroundWhiteWinner(
            gen,
            gen,
            w.networkKey,
            observedNetworkKey,
            liveDirect,
            scannerPurposeForcesBypass || !allowReturnDirect,
            stickyForcedNoReturn(ctx),
            manualForcedBypass(ctx),
        )
        if (!canCommitToDirect) {
            // Healthy DIRECT stays; the proven route is kept as the fast reserve.
            pendingBackgroundWinner.compareAndSet(w, null)
            WhitelistSubscription.rememberFastReserve(
                ctx,
                if (w.routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN",
                w.uri,
                w.ms,
            )
            event("background winner ignored: healthy DIRECT remains (reserve updated)")
            return null
        }
        // compareAndSet makes sure only one consumer gets a given winner; a racing caller receives
        // null.
        return if (pendingBackgroundWinner.compareAndSet(w, null)) w else null
    }

    private fun remainingFastHardBudgetMs(): Long {
        val started = fastFailoverStartedAtMs
        // A start of 0 means no fast failover is under way, so the budget is unlimited.
        if (started <= 0L) return Long.MAX_VALUE
        // Example: started 30 s ago leaves 10_000 ms; after 40 s or more the result is 0, never
        // negative.
        return (FAST_FAILOVER_HARD_BUDGET_MS - (System.currentTimeMillis() - started)).coerceAtLeast(0L)
    }

    // Up to 1.5 s of extra wave wait, capped by the fast budget left minus a 500 ms margin.
    private fun waveExtraWaitBudgetMs(): Long {
        val extra = 1500L
        val remaining = remainingFastHardBudgetMs()
        if (remaining == Long.MAX_VALUE) return extra
        // Example: 10_000 ms left gives 1500; 1200 left gives 700; 300 left gives 0.
        return extra.coerceAtMost((remaining - 500L).coerceAtLeast(0L))
    }

    // Wave carrier log/handoff key is host:port.
    fun waveCarrierLabel(c: WhitelistSubscription.Candidate): String = "${c.host}:${c.port}"

    // Keeps only ok results with a TCP time, one per carrier fingerprint (the fastest), sorted by TCP time.
    private fun mergeWaveProven(
        harvested: List<WhitelistTester.Result>?,
        callback: Map<String, WhitelistTester.Result>,
    ): List<WhitelistTester.Result> {
        val merged = LinkedHashMap<String, WhitelistTester.Result>()

        fun add(r: WhitelistTester.Result) {
            // Failed results and results without a TCP time are dropped.
            if (!r.ok || r.tcpMs < 0L) return
            val id = VlessEngine.carrierFingerprint(r.candidate.uri)
            val prev = merged[id]
            // On equal TCP times the first result seen wins, and harvested results are added
            // before callback ones.
            if (prev == null || r.tcpMs < prev.tcpMs) merged[id] = r
        }

        harvested?.forEach { add(it) }
        callback.values.forEach { add(it) }
        // sortedBy is stable, so equal TCP times keep their insertion order.
        return merged.values.sortedBy { it.tcpMs }
    }
}
