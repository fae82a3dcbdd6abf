package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

object AutoFailoverMonitor {
    enum class Mode { DIRECT, BYPASS }
    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    @Volatile private var enabled = false
    @Volatile private var appCtxRef: Context? = null
    @Volatile private var mode: Mode = Mode.DIRECT
    @Volatile private var lastEvent: String = ""
    @Volatile private var tickCount: Long = 0L
    @Volatile private var lastTickMs: Long = 0L
    @Volatile private var huntUiVisible: Boolean = false
    private var transportRecoveryAttempts: Int = 0
    @Volatile private var allowReturnDirect: Boolean = true
    @Volatile private var directReturnProofStreak: Int = 0
    @Volatile private var directReturnQuietUntilMs: Long = 0L
    @Volatile private var deterministicNegativeQuarantines: Int = 0
    @Volatile private var massDetNegStormSkips: Int = 0
    /**
     * -1 means no candidate assembly has been timed yet. It is printed as is.
     */
    @Volatile private var lastAssemblyMs: Long = -1L
    @Volatile private var fastRejectMemoSkips: Int = 0
    @Volatile private var publishedBypassUi: Boolean = false
    private var directOkStreak: Int = 0
    private var directFailureSinceMs: Long = 0L
    @Volatile private var reachableWhitePool: ReachableWhitePool? = null
    private var failStreak = 0
    @Volatile private var lastSilentPrewarmMs = 0L
    @Volatile private var lastDirectVerifyMs: Long = 0L
    @Volatile private var jamProvenUntilMs: Long = 0L
    @Volatile private var trustedWifiQuietUntilMs = 0L
    @Volatile private var pauseUntilMs: Long = 0L
    @Volatile private var pauseReason: String = ""
    @Volatile private var logf: (String) -> Unit = {}
    @Volatile private var whiteSearchActive: Boolean = false
    @Volatile private var scannerRunning: Boolean = false
    @Volatile private var scannerKind: String = "none"
    @Volatile private var scannerStartedAtMs: Long = 0L
    @Volatile private var scannerGeneration: Int = 0
    @Volatile private var priorityChainCount: Int = 0
    @Volatile private var priorityDirectCount: Int = 0
    /**
     * -1 means no fast failover has happened yet.
     */
    @Volatile private var lastFastFailoverMs: Long = -1L
    private val silentPrewarmRunning = AtomicBoolean(false)
    private val recentSidecarProof = java.util.concurrent.atomic.AtomicReference<ProvenWhite?>(null)
    private val reachablePoolLock = Any()
    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    /**
     * Compares against the wall clock, so a clock change shifts when the trusted Wi-Fi quiet
     * window ends.
     */
    fun inTrustedWifiFastPath(): Boolean = System.currentTimeMillis() < trustedWifiQuietUntilMs

    fun diagnosticState(): String {
        val now = System.currentTimeMillis()
        // Reported as 0 once the pause has expired, never as a negative value.
        val pauseLeft = (pauseUntilMs - now).coerceAtLeast(0L)
        // -1 means no tick has been recorded yet. Clamping to 0 hides a wall clock that stepped
        // backwards.
        val tickAge = if (lastTickMs == 0L) -1L else (now - lastTickMs).coerceAtLeast(0L)
        val proof = recentSidecarProof.get()
        // -1 marks that there is no recent sidecar proof, as opposed to an age of 0.
        val recentProofAge = proof?.let { (now - it.provenAtMs).coerceAtLeast(0L) } ?: -1L
        val recentProofKind = proof?.routeKind?.name ?: "none"
        val trust = liveCarrierTrust.get()
        // A carrier trust stays valid for 10 minutes after it was recorded.
        val trustedLeft = trust?.let { (600_000L - (now - it.trustedAtMs).coerceAtLeast(0L)).coerceAtLeast(0L) } ?: 0L
        val trustedKind = trust?.routeKind?.name ?: "none"
        // Reserve counts fall back to 0 to 0 before a context is set or when the lookup throws, so
        // the diagnostics line is still built.
        val reserve = try {
            appCtxRef?.let(WhitelistSubscription::fastReserveCounts) ?: (0 to 0)
        } catch (e: Exception) {
            0 to 0
        }
        // -1 unless a scanner is running and its start time was recorded.
        val scannerAge = if (scannerRunning && scannerStartedAtMs > 0L) (now - scannerStartedAtMs).coerceAtLeast(0L) else -1L
        // The pool is read under the same lock that guards its replacement, so the age comes from
        // one consistent pool.
        val reachableAge = synchronized(reachablePoolLock) { reachableWhitePool?.createdAtMs?.let { (now - it).coerceAtLeast(0L) } ?: -1L }
        val verifyAge = if (lastDirectVerifyMs == 0L) -1L else (now - lastDirectVerifyMs).coerceAtLeast(0L)
        // One single-line report. Every age field uses -1 for never happened, and every
        // remaining-time field is clamped to 0.
        return "build=20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1 enabled=$enabled mode=$mode live=${VlessEngine.diagnosticRouteKind()} fail=$failStreak directOk=$directOkStreak returnDirect=$allowReturnDirect returnProof=$directReturnProofStreak returnProbeAgeMs=$verifyAge recoveryStage=$transportRecoveryAttempts jamHoldMs=${(jamProvenUntilMs-now).coerceAtLeast(0L)} ticks=$tickCount lastTickAgeMs=$tickAge pauseMs=$pauseLeft whiteSearch=$whiteSearchActive huntUi=$huntUiVisible scannerRunning=$scannerRunning scannerKind=$scannerKind scannerAgeMs=$scannerAge scannerGeneration=$scannerGeneration reachableCacheAgeMs=$reachableAge priorityChain=$priorityChainCount priorityDirect=$priorityDirectCount reserveChain=${reserve.first} reserveDirect=${reserve.second} lastFastFailoverMs=$lastFastFailoverMs recentProofAgeMs=$recentProofAge recentKind=$recentProofKind trustedMsLeft=$trustedLeft trustedKind=$trustedKind quarantine=${activeWhiteQuarantineCount(now)} fastRejectMemo=${activeFastRejectMemoCount(now)} memoSkips=$fastRejectMemoSkips detNegQuarantine=$deterministicNegativeQuarantines quietMs=${(directReturnQuietUntilMs-now).coerceAtLeast(0L)} trustedWifiQuietMs=${(trustedWifiQuietUntilMs-now).coerceAtLeast(0L)} silentPrewarm=${if(silentPrewarmRunning.get()) "run" else "idle"} lastSilentPrewarmAgeMs=${if(lastSilentPrewarmMs==0L)-1 else (now-lastSilentPrewarmMs).coerceAtLeast(0L)} progress=${whiteSearchUiProgress(now).ifBlank { "—" }} boost=APK-TESSERACT-BYPASS-BOOST-V1 bypassUi=$publishedBypassUi switchPolicy=direct-sidecar+white-sidecar returnPolicy=verified-sidecar last=${lastEvent.ifBlank { "—" }}"
    }


    // Compact counters for the whitelist hunt: quarantine sizes, priorities and fast-reject memo stats.
    fun whiteHuntCounters(): String =
        "карантин=${activeWhiteQuarantineCount()} priority[CHAIN=$priorityChainCount " +
            "DIRECT=$priorityDirectCount] lastFastFailoverMs=$lastFastFailoverMs " +
            "сборкаКандидатовMs=$lastAssemblyMs memoFast=${activeFastRejectMemoCount()} " +
            "пропущеноBG=$fastRejectMemoSkips детКарантин=$deterministicNegativeQuarantines " +
            "stormSkip=$massDetNegStormSkips"

    /** Pause the monitor for [ms] and reset its streak counters; a non-blank [reason] is logged. */
    fun pauseFor(ms: Long, reason: String = "") {
        // The pause deadline only moves later, so a shorter pause never cuts an earlier longer one
        // short. A negative ms counts as 0. Example: with 10 s already left, pauseFor(2000) keeps
        // the 10 s deadline.
        pauseUntilMs = max(pauseUntilMs, System.currentTimeMillis() + ms.coerceAtLeast(0))
        // The reason is replaced on every call, even when the deadline above did not move.
        pauseReason = reason
        // Fail and healthy streaks restart from zero after a pause, so counts from before the
        // pause cannot trigger a switch after it.
        failStreak = 0
        directOkStreak = 0; directFailureSinceMs = 0L; resetHealthyPollBackoff()
        if (reason.isNotBlank()) logf("Auto: пауза ${ms}мс — $reason")
    }

}
