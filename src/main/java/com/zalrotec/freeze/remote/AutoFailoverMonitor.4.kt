package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {

    enum class Mode {
        DIRECT,
        BYPASS,
    }

    @Volatile private var enabled = false
    @Volatile private var thread: Thread? = null
    private val gen = AtomicInteger(0)
    private val tickLock = Any()

    @Volatile private var appCtxRef: Context? = null
    @Volatile private var exitUri = ""
    @Volatile private var bypassRussia = false
    @Volatile private var customDomains: List<String> = emptyList()
    @Volatile private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS
    @Volatile private var logf: (String) -> Unit = {}
    @Volatile private var allowReturnDirect = true

    @Volatile private var mode = Mode.DIRECT
    private var failStreak = 0
    private var directOkStreak = 0
    @Volatile private var directReturnProofStreak = 0
    @Volatile private var acceleratedDirectReturnPending = false
    @Volatile private var loggedManualNoReturn = false
    @Volatile private var bypassHealthySinceMs = 0L
    @Volatile private var pauseUntilMs = 0L
    @Volatile private var pauseReason = ""
    private var lastSwitchMs = 0L
    private var directFailureSinceMs = 0L
    private var lastDirectWarningMs = 0L
    private var lastRecoveryRequestMs = 0L
    private var transportRecoveryAttempts = 0
    @Volatile private var whiteSearchActive = false
    @Volatile private var huntUiVisible = false
    @Volatile private var lastHeartbeatLoggedMs = 0L
    @Volatile private var lastTickMs = 0L
    @Volatile private var tickCount = 0L
    private var healthyPollStep = 0
    private var healthyPollStableTicks = 0
    @Volatile private var healthyChannelSinceMs = 0L

    @Volatile private var whiteSearchProgress = ""

    @Volatile private var observedNetworkKey = ""
    private val poolMaintenanceRunning = AtomicBoolean(false)
    @Volatile private var lastPoolRefresh = 0L
    @Volatile private var lastReserveWarmMs = 0L
    @Volatile private var lastNetworkGuardLogMs = 0L
    @Volatile private var networkStableSinceMs = 0L
    @Volatile private var trustedWifiQuietUntilMs = 0L

    @Volatile private var lastDirectVerifyMs = 0L

    @Volatile internal var netGoneParked = false
    @Volatile internal var netGoneAwaitRouteProbe = false

    @Volatile private var parallelFastBgActive = false
    @Volatile private var pollCollapseUntilMs = 0L
    @Volatile private var pollCollapseTargetMs = 450L
    @Volatile private var pollFlapHoldUntilMs = 0L
    private var lastPollSleepLoggedMs = -1L

    @Volatile private var publishedBypassUi = false

    /** Generation for which the shared reserve was already done; -1 = none. */
    @Volatile private var sharedReserveDoneGen = -1

    /** IDs already tried from the shared reserve. */
    internal val sharedReserveTriedIds = ConcurrentHashMap.newKeySet<String>()

    /** Single-claimer flag for the hunt race. */
    private val huntRaceClaimed = AtomicBoolean(false)

    private val fastFailoverFutureRef = AtomicReference<Future<*>?>(null)

    private val recentSidecarProof = AtomicReference<ProvenWhite?>(null)

    /** Token is incremented on disarm. */
    private val carrierProbationToken = AtomicInteger(0)

    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)
    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)

    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    /**
     * Arms (or re-arms) the monitor and starts its polling thread.
     * Recovery state is kept only when re-arming DIRECT mode for the same exit.
     */
    fun arm(
        appCtx: Context,
        exit: String,
        bypassRu: Boolean,
        custom: List<String>,
        ruDomains: List<String>,
        startMode: Mode,
        allowReturnDirect: Boolean,
        preserveRecoveryState: Boolean,
        fromTrustedWifi: Boolean,
        log: (String) -> Unit,
    ) {
        // These values are read before they are overwritten further down, because the decisions
        // made after disarm() depend on what the previous arm left behind.
        val previousExit = this.exitUri
        val previousRecoveryAttempts = transportRecoveryAttempts
        val previousRecoveryAt = lastRecoveryRequestMs
        val previousSwitchMs = lastSwitchMs
        val previousNetworkKey = observedNetworkKey
        // Recovery carries over only when all of these hold: preservation was requested, the start
        // mode is DIRECT, the exit is the same non-blank URI, and at least one recovery attempt
        // was already made. In every other case the counters restart at zero.
        val resumeRecovery = preserveRecoveryState &&
            startMode == Mode.DIRECT &&
            previousExit.isNotBlank() &&
            previousExit == exit &&
            previousRecoveryAttempts > 0
        // Keep the published bypass state and hunt UI across the re-arm.
        val preservePublishedBypass = publishedBypassUi
        val preserveHuntUi = shouldPreserveHuntUiAcrossArm(allowReturnDirect) || huntUiVisible || whiteSearchActive
        val preservedHuntProgress = whiteSearchProgress
        // disarm() bumps gen, so any earlier polling thread leaves its loop at its next check. It
        // also clears the search UI and re-syncs the bypass UI, which is why the published and
        // hunt UI state is captured above and restored below.
        disarm()
        publishedBypassUi = preservePublishedBypass
        val ctx = appCtx.applicationContext
        appCtxRef = ctx
        this.exitUri = exit
        this.bypassRussia = bypassRu
        this.customDomains = custom
        this.ruDomainsList = ruDomains
        logf = log
        this.allowReturnDirect = allowReturnDirect
        mode = startMode
        if (preserveHuntUi) {
            // If the saved progress formats to blank, a fixed placeholder text is shown instead.
            val progressText = formatWhiteHuntProgress(preservedHuntProgress).ifBlank {
                "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434…"
            }
            armVisibleWhiteHunt(progressText)
        }
        // Every arm restarts the streaks, pauses, poll backoff and reserve bookkeeping, except for
        // the recovery values that carry over.
        failStreak = 0
        directOkStreak = 0
        directFailureSinceMs = 0L
        lastDirectWarningMs = 0L
        lastRecoveryRequestMs = if (resumeRecovery) previousRecoveryAt else 0L
        transportRecoveryAttempts = if (resumeRecovery) previousRecoveryAttempts else 0
        pauseUntilMs = 0L
        pauseReason = ""
        tickCount = 0L
        lastTickMs = 0L
        directReturnProofStreak = 0
        loggedManualNoReturn = false
        acceleratedDirectReturnPending = false
        bypassHealthySinceMs = 0L
        healthyPollStep = 0
        healthyPollStableTicks = 0
        lastPollSleepLoggedMs = -1L
        healthyChannelSinceMs = 0L
        pollCollapseUntilMs = 0L
        pollCollapseTargetMs = 450L
        pollFlapHoldUntilMs = 0L
        clearDpiSigMisses()
        sharedReserveDoneGen = -1
        sharedReserveTriedIds.clear()
        netGoneParked = false
        netGoneAwaitRouteProbe = false
        lastReserveWarmMs = 0L
        parallelFastBgActive = false
        huntRaceClaimed.set(false)
        fastFailoverFutureRef.set(null)
        val initialNetwork = NetworkState.snapshot(ctx)
        // In BYPASS the last-verify stamp is back-dated, so the time since it equals the sidecar
        // interval minus 30 s. For example, a 120 000 ms interval stores now − 90 000.
        lastDirectVerifyMs = if (startMode == Mode.BYPASS)
            System.currentTimeMillis() - directReturnSidecarIntervalMs(initialNetwork.transport) +
                30_000L
        else 0L
        val initialNetworkKey = physicalNetworkKey(initialNetwork)
        observedNetworkKey = initialNetworkKey
        networkStableSinceMs = System.currentTimeMillis()
        lastNetworkGuardLogMs = 0L
        ensureWhiteQuarantineLoaded(ctx)
        registerMonitorNetworkCallback(ctx)
        // Returning to an unchanged exit on the same physical network may reuse
        // a proof; anything else starts a new proof plan.
        if (previousExit.isBlank() || previousExit != exit ||
            previousNetworkKey.isBlank() || previousNetworkKey != initialNetworkKey) {
            resetWhiteProofPlan()
            recentSidecarProof.set(null)
            liveCarrierTrust.set(null)
        }
        // Makes the first background pool refresh due about 10 s after arm.
        if (lastPoolRefresh == 0L) {
            // 8 h is 28 800 000 ms. With the stamp at now − 28 790 000, the elapsed time passes 8
            // h about 10 s later.
            lastPoolRefresh = System.currentTimeMillis() - 8 * 60 * 60_000L + 10_000L
        }
        // When recovery is not resumed, the last switch is dated 28 s in the past rather than now.
        lastSwitchMs = if (resumeRecovery) previousSwitchMs else System.currentTimeMillis() - 28_000L
        enabled = true
        lastPollSleepLoggedMs = -1L
        event("=== SOAK START 1.5.0827.1732 ===")
        publishBypassUi(true)

        if (fromTrustedWifi) {
            markTrustedWifiFastPath()
            event("TrustedWifi fast-path: skip settle/sidecar/CHAIN 30000ms")
        }

        // Each thread keeps its own generation. Once arm or disarm bumps gen, an older thread
        // stops ticking even if it is still sleeping.
        val myGen = gen.incrementAndGet()
        val t = Thread({
            event(
                "мониторинг включён " +
                    (if (startMode == Mode.BYPASS) "(обход, лёгкий health-check)"
                    else "(DIRECT, лёгкий health-check)") +
                    " [20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1" +
                    ", recoveryStage=" + transportRecoveryAttempts +
                    ", preserved=" + resumeRecovery + "]"
            )
            var first = true
            while (enabled && gen.get() == myGen) {
                val sleepMs = when {
                    // The first wait is 600 ms when returning to DIRECT is not allowed, and 2.2 s
                    // otherwise. Later waits come from the adaptive poll.
                    first && !allowReturnDirect -> 600L
                    first -> 2_200L
                    else -> nextHealthyPollSleepMs(ctx)
                }
                sleepForPoll(sleepMs, myGen)
                // disarm() may have run during the sleep, so the flags are checked again before
                // any work.
                if (!enabled || gen.get() != myGen) break
                // Background pool maintenance every 8 h while on validated
                // Wi-Fi or Ethernet.
                run {
                    val poolNow = System.currentTimeMillis()
                    val activeNetwork = NetworkState.snapshot(ctx)
                    val activeUsableNetwork =
                        (activeNetwork.transport == "wifi" || activeNetwork.transport == "eth") &&
                            activeNetwork.hasInternetCapability && activeNetwork.validated
                    // compareAndSet allows at most one maintenance thread at a time. The stamp is
                    // set before the thread starts, so a failed run still waits another eight
                    // hours.
                    if (poolNow - lastPoolRefresh > 8 * 60 * 60_000L && activeUsableNetwork &&
                        poolMaintenanceRunning.compareAndSet(false, true)
                    ) {
                        lastPoolRefresh = poolNow
                        try {
                            ctx.getSharedPreferences("antiblock", android.content.Context.MODE_PRIVATE)
                                .edit().putLong("whitelist_prefetch_at", poolNow).apply()
                        } catch (_: Exception) {}
                        Thread({
                            try {
                                val r = WhitelistSubscription.backgroundMaintain(ctx, 480, 900, true)
                                logf(
                                    "Auto: Wi-Fi white-пул обновлён из всех источников: пул=${r.first}, " +
                                        "TCP-живых=${r.second} contentChanged=${WhitelistSubscription.lastContentChanged}"
                                )
                            } catch (_: Exception) {} finally {
                                // The flag is cleared even when maintenance throws, so a later
                                // window can start again.
                                poolMaintenanceRunning.set(false)
                            }
                        }, "wl-maintain-wifi").apply { isDaemon = true; start() }
                    }
                }
                // A failing tick is logged by exception class only, and the loop keeps polling.
                try {
                    tickCount++
                    val tickAt = System.currentTimeMillis()
                    val prevTickAt = lastTickMs
                    lastTickMs = tickAt
                    val waitStart = System.currentTimeMillis()
                    synchronized(tickLock) {
                        val locked = System.currentTimeMillis()
                        val waited = locked - waitStart
                        // A wait of 5 s or more means another holder kept tickLock for a long
                        // operation.
                        if (waited >= 5_000L) {
                            event(
                                "WATCH: тик ждал tickLock ${waited / 1000}с " +
                                    "— шла длинная операция (ручной перевыбор / охота)"
                            )
                        }
                        // The heartbeat is logged at most once per 60 s.
                        if (tickAt - lastHeartbeatLoggedMs >= 60_000L) {
                            lastHeartbeatLoggedMs = tickAt
                            // This is 0 on the first tick after arm, because lastTickMs is reset
                            // there.
                            val pausedSec = if (prevTickAt > 0L) (tickAt - prevTickAt) / 1000 else 0L
                            val engineUp = if (VlessEngine.isRunning()) "up" else "down"
                            val vpnUp = if (AntiblockVpnService.isRunning()) "up" else "down"
                            event(
                                "WATCH: тик #$tickCount mode=$mode fail=$failStreak " +
                                    "poll=${lastPollSleepLoggedMs}мс пауза=${pausedSec}с " +
                                    "engine=$engineUp vpn=$vpnUp"
                            )
                        }
                        // tick runs under tickLock, so it never overlaps other code holding the
                        // same lock.
                        tick(ctx, myGen)
                    }
                } catch (e: Exception) {
                    event("ошибка тика: ${e.javaClass.simpleName}")
                }
                first = false
            }
            logf("Auto: мониторинг остановлен")
        }, "auto-failover")
        t.isDaemon = true
        t.start()
        thread = t

        // A pending carrier probation is rescheduled only when all three match: BYPASS mode, the
        // same physical network, and a live route that is still current. Otherwise it is cleared
        // by compare-and-set, so a newer pending entry stored concurrently is kept.
        pendingCarrierProbation.get()?.let { pending ->
            if (startMode == Mode.BYPASS && pending.networkKey == initialNetworkKey &&
                VlessEngine.isCurrentRoute(pending.liveEpoch)) {
                scheduleCarrierProbation(
                    ctx,
                    pending.carrierUri,
                    pending.liveEpoch,
                    pending.networkKey,
                    pending.routeKind,
                    pending.quarantineScopeId,
                )
            } else {
                pendingCarrierProbation.compareAndSet(pending, null)
            }
        }
    }

    fun disarm() {
        enabled = false
        gen.incrementAndGet()
        // Bumping the token invalidates every carrier probation scheduled before this point.
        // pendingCarrierProbation itself is left for the next arm to reuse or drop.
        carrierProbationToken.incrementAndGet()
        cancelBackgroundWhiteScanner("disarm")
        unregisterMonitorNetworkCallback()
        netGoneParked = false
        netGoneAwaitRouteProbe = false
        pollCollapseUntilMs = 0L
        // Interrupting the thread wakes it from its poll sleep so it can see the new generation
        // promptly.
        thread?.interrupt()
        thread = null
        clearWhiteSearchUi()
        pendingBackgroundWinner.set(null)
        invalidateReachableWhitePool()
        clearFastRejectMemo()
        syncBypassUi()
    }

    /**
     * Extends the trusted Wi-Fi quiet window to at least now + [quietMs];
     * never shortens it.
     */
    fun markTrustedWifiFastPath(quietMs: Long = 30_000L) {
        // A negative quietMs counts as zero, so the window never moves backwards.
        val until = System.currentTimeMillis() + quietMs.coerceAtLeast(0L)
        if (until > trustedWifiQuietUntilMs) trustedWifiQuietUntilMs = until
    }

}
