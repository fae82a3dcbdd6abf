package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {
    enum class Mode { DIRECT, BYPASS }

    @Volatile private var appCtxRef: Context? = null

    @Volatile var mode: Mode = Mode.DIRECT
        private set

    @Volatile
    private var publishedBypassUi: Boolean = false

    private val bypassUiPublishInFlight = AtomicBoolean(false)

    @Volatile var enabled: Boolean = false
        private set

    @Volatile var lastEvent: String = ""
        private set

    @Volatile private var lastDirectVerifyMs: Long = 0L

    @Volatile private var directReturnProofStreak: Int = 0

    private val HEALTHY_DIRECT_POLL_LADDER_MS: LongArray = longArrayOf(3200L, 6000L, 12000L, 20000L)

    @Volatile private var allowReturnDirect: Boolean = true

    @Volatile private var exitUri: String = ""

    private val gen = AtomicInteger(0)

    @Volatile private var customDomains: List<String> = emptyList()
    @Volatile private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS
    @Volatile private var logf: (String) -> Unit = { }
    private val tickLock = Any()

    @Volatile private var incidentEtaMs: Long = 45_000L
    @Volatile private var pauseReason: String = ""

    private val poolMaintenanceRunning = AtomicBoolean(false)
    private val silentPrewarmRunning = AtomicBoolean(false)
    private val silentPrewarmThread = AtomicReference<Thread?>(null)

    @Volatile var whiteSearchActive: Boolean = false
        private set

    @Volatile private var huntUiVisible: Boolean = false

    @Volatile private var whiteSearchStartedAtMs: Long = 0L

    @Volatile var whiteSearchProgress: String = ""
        private set

    @Volatile private var whiteSearchStageKey: String = ""

    private enum class WhiteSearchTimingMode { NONE, REMAINING, USUAL }

    @Volatile private var whiteSearchTimingMode: WhiteSearchTimingMode = WhiteSearchTimingMode.NONE

    @Volatile private var whiteSearchTimingBudgetMs: Long = 0L

    private var lastPollSleepLoggedMs: Long = -1L
    @Volatile private var pollCollapseTargetMs: Long = 450L

    private val dpiSigMissLock = Any()
    private val dpiSigMisses = ArrayDeque<DpiSigMissSample>()

    @Volatile private var sharedReserveDoneGen: Int = -1
    internal val sharedReserveTriedIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    @Volatile internal var lastCallbackHadInternet: Boolean = true
    @Volatile internal var lastCallbackValidated: Boolean = true

    private val huntRaceClaimed = AtomicBoolean(false)
    private val fastFailoverFutureRef = AtomicReference<Future<*>?>(null)

    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    private val whiteProofPlanLock = Any()
    internal val attemptedWhiteIds = LinkedHashSet<String>()
    private val whiteDeadlineStrikes = LinkedHashMap<String, Int>()
    private val hostStrictFailCounts = LinkedHashMap<String, Int>()
    private val fastRejectMemoLock = Any()
    private val fastRejectMemo = LinkedHashMap<String, Long>()
    private val deterministicNegativeRunning = AtomicBoolean(false)
    private val recentDetNegAtMsLock = Any()
    private val recentDetNegAtMs = ArrayDeque<Long>()
    private val probeLatencyLock = Any()
    private val probeLatencyWifiMs = ArrayDeque<Long>()
    private val probeLatencyCellMs = ArrayDeque<Long>()
    private var whiteProofPlanKey: String = ""
    private var whiteProofPoolFingerprint: String = ""
    private val recentSidecarProof = AtomicReference<ProvenWhite?>(null)
    private val carrierProbationToken = AtomicInteger(0)
    private val reachablePoolLock = Any()
    private val scannerToken = AtomicInteger(0)
    private val scannerThread = AtomicReference<Thread?>(null)
    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)
    @Volatile private var scannerKind: String = "none"
    @Volatile private var scannerNetworkKey: String = ""
    @Volatile private var lastFastFailoverMs: Long = -1L
    @Volatile private var lastAssemblyMs: Long = -1L

    private val whiteQuarantineLock = Any()
    private val whiteQuarantine = LinkedHashMap<String, QuarantineRecord>()
    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)
    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)
    private val historyLock = Any()
    private val liveMismatchHistory = ConcurrentHashMap<String, LongArray>()

    private fun publishBypassUi(smartCommit: Boolean) {
        // Only one publish runs at a time; a call that arrives while another is in flight is
        // dropped, not queued, so its state is only shown if a later call republishes it.
        if (!bypassUiPublishInFlight.compareAndSet(false, true)) return
        try {
            appCtxRef?.let { VpnUiPulse.rememberContext(it) }
        } catch (_: Throwable) {
            bypassUiPublishInFlight.set(false)
            return
        }
        try {
            val active = try {
                // Shows as bypass only when the engine reports bypass and the monitor is either
                // disabled or itself in BYPASS; an exception from the engine counts as not active.
                VlessEngine.isBypassMode() && (!enabled || mode == Mode.BYPASS)
            } catch (_: Throwable) {
                false
            }
            // Compare before overwriting, so that the smart boost fires only on a real transition
            // and not on every republish.
            val changed = publishedBypassUi != active
            publishedBypassUi = active
            VpnUiPulse.notifyBypassActive(active)
            if (smartCommit && changed) {
                val now = SystemClock.elapsedRealtime()
                // Measured on the monotonic clock and limited to one boost per 2 s, so a mode that
                // flips back and forth does not repeat the signal.
                if (now - lastSmartBoostElapsedMs >= 2_000L) {
                    lastSmartBoostElapsedMs = now
                    VpnUiPulse.notifySmartBoost()
                }
            }
        } catch (_: Throwable) {
        } finally {
            bypassUiPublishInFlight.set(false)
        }
    }

    private fun syncBypassUi() {
        publishBypassUi(smartCommit = false)
    }

    private fun setMode(next: Mode, smartCommit: Boolean = true) {
        val prev = mode
        // The mode is written first because publishBypassUi reads it to decide what to show.
        mode = next
        // The return probe is scheduled only when entering BYPASS from another mode, and only
        // while returning to DIRECT is allowed.
        if (next == Mode.BYPASS && prev != Mode.BYPASS && allowReturnDirect) scheduleSmartReturnProbe()
        // Leaving BYPASS ends the healthy stretch, so stability is counted again from zero on the
        // next entry.
        if (next != Mode.BYPASS) bypassHealthySinceMs = 0L
        publishBypassUi(smartCommit)
    }

    private fun scheduleSmartReturnProbe(now: Long = System.currentTimeMillis()) {
        val ctx = appCtxRef
        // With no context or no snapshot, the transport is treated as "cell", which gives the
        // shorter interval.
        val tr = if (ctx != null) NetworkState.snapshot(ctx)?.transport else null
        val pause = directReturnSidecarIntervalMs(tr ?: "cell")
        // Backdates the last verify so that a full interval has passed 30 s from now. On cell: 45
        // 000 - 30 000 puts it 15 000 ms in the past; otherwise it goes 90 000 ms back.
        lastDirectVerifyMs = now - pause + 30_000
        directReturnProofStreak = 0
    }

    /**
     * Only the exact value "cell" gets 45 s; any other transport, including unknown ones, gets 120
     * s.
     */
    private fun directReturnSidecarIntervalMs(transport: String): Long = when {
        transport == "cell" -> 45_000L
        else -> 120_000L
    }

    /** How long the current BYPASS state has been continuously healthy. */
    private fun bypassStableMs(now: Long = System.currentTimeMillis()): Long {
        // Clamped at 0 because the wall clock can step backwards.
        return if (bypassHealthySinceMs > 0L) (now - bypassHealthySinceMs).coerceAtLeast(0L) else 0L
    }

    private fun noteBypassHealthy(now: Long = System.currentTimeMillis()) {
        // Only the first healthy note sets the start; later notes keep it, so the stretch measures
        // continuous health.
        if (bypassHealthySinceMs <= 0L) bypassHealthySinceMs = now
    }

    private fun clearBypassHealthy() {
        bypassHealthySinceMs = 0L
    }

    /** Start of the current healthy BYPASS stretch, 0 when not healthy. */
    @Volatile private var bypassHealthySinceMs: Long = 0L

    @Volatile private var lastSmartBoostElapsedMs: Long = 0L
    @Volatile private var lastDirectSidecarOkNetworkKey: String = ""
    @Volatile private var observedNetworkKey: String = ""

    /** Hunt progress line for the UI, with a timing hint or the incident ETA appended. */
    fun whiteSearchUiProgress(nowMs: Long = System.currentTimeMillis()): String {
        val raw = whiteSearchProgress.trim()
        val hunting = whiteSearchActive || huntUiVisible
        // An empty formatted line falls back to the default hunt label while hunting, otherwise to
        // the incident ETA.
        val base = formatWhiteHuntProgress(raw).ifBlank {
            if (hunting) {
                "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026"
            } else {
                incidentEtaLine(nowMs)
            }
        }
        if (raw.isBlank() && !hunting) return incidentEtaLine(nowMs)
        if (!whiteSearchActive && !huntUiVisible) return base
        val startedAt = whiteSearchStartedAtMs
        if (startedAt > 0L && whiteSearchTimingBudgetMs > 0L) {
            val hint = when (whiteSearchTimingMode) {
                WhiteSearchTimingMode.NONE -> ""
                WhiteSearchTimingMode.USUAL ->
                    "\u043e\u0431\u044b\u0447\u043d\u043e \u0434\u043e " + formatApproxWait(whiteSearchTimingBudgetMs)
                WhiteSearchTimingMode.REMAINING -> {
                    // Elapsed time is clamped at 0 so that a clock step back cannot raise
                    // remaining above the budget. Example: a 30 000 ms budget started 12 000 ms
                    // ago leaves 18 000 ms.
                    val remainingMs = whiteSearchTimingBudgetMs - (nowMs - startedAt).coerceAtLeast(0L)
                    if (remainingMs <= 0L) {
                        "\u0435\u0449\u0451 \u0441\u0435\u043a\u0443\u043d\u0434\u044b\u2026"
                    } else {
                        "\u0436\u0434\u0430\u0442\u044c \u0435\u0449\u0451 " + formatApproxWait(remainingMs)
                    }
                }
            }
            // In NONE mode the hint is blank and the base is returned without the ETA; the ETA is
            // only appended when no timing budget is set.
            return if (hint.isBlank()) base else "$base \u00b7 $hint"
        }
        val eta = incidentEtaLine(nowMs)
        return if (eta.isBlank()) base else "$base \u00b7 $eta"
    }

    fun isWhiteHuntVisible(): Boolean = huntUiVisible || whiteSearchActive

    fun armVisibleWhiteHunt(
        progress: String = "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026",
    ) {
        huntUiVisible = true
        // A blank argument falls back to the default hunt label, so the UI never shows an empty
        // stage.
        val next = progress.trim().ifBlank {
            "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026"
        }
        // Arming sets a 30 s timing budget for the hint in whiteSearchUiProgress.
        setWhiteSearchStage(next, "hunt-arm", timingBudgetMs = 30_000L, searching = true)
    }

    internal fun shouldClearHuntUiOnSidecarWinner(applied: Boolean, failed: Boolean): Boolean = applied || failed

    internal fun shouldPreserveHuntUiAcrossArm(allowReturnDirect: Boolean): Boolean = !allowReturnDirect

    /** Maps internal stage labels onto the user-facing prefixes; terminal failures get the error prefix. */
    internal fun formatWhiteHuntProgress(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        // Lines that already carry a user-facing prefix pass through unchanged, so formatting
        // twice gives the same result.
        if (t.startsWith("\u041f\u043e\u0438\u0441\u043a:") ||
            t.startsWith("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430:") ||
            t.startsWith("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435:") ||
            t.startsWith("\u041e\u0448\u0438\u0431\u043a\u0430:") ||
            t.startsWith("\u0413\u043e\u0442\u043e\u0432\u043e")
        ) {
            return t
        }
        // Order matters: the longer "FAST · urgent" and "BG · TCP" prefixes must be tested before
        // the shorter "FAST ·" and "BG ·" ones, or the general branch would take them.
        return when {
            t.startsWith("Reserve") ->
                t.replaceFirst("Reserve \u00b7", "\u041f\u043e\u0438\u0441\u043a: \u0440\u0435\u0437\u0435\u0440\u0432")
            t.startsWith("FAST \u00b7 urgent") ->
                t.replaceFirst(
                    "FAST \u00b7 urgent",
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430: \u0441\u0440\u043e\u0447\u043d\u044b\u0439 \u043d\u0430\u0431\u043e\u0440",
                )
            t.startsWith("FAST \u00b7") ->
                t.replaceFirst("FAST \u00b7", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430:")
            t.startsWith("Priority \u00b7") ->
                t.replaceFirst("Priority \u00b7", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430:")
            t.startsWith("BG \u00b7 TCP") ->
                t.replaceFirst("BG \u00b7 TCP \u00b7", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430: TCP")
            t.startsWith("BG \u00b7") ->
                t.replaceFirst("BG \u00b7", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430:")
            t.startsWith("\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u044e \u0441\u043f\u0438\u0441\u043e\u043a") ->
                "\u041f\u043e\u0438\u0441\u043a: \u0441\u043f\u0438\u0441\u043e\u043a \u0432\u0445\u043e\u0434\u043e\u0432"
            t.startsWith("\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430") ->
                t.replaceFirst(
                    "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430",
                    "\u041f\u043e\u0438\u0441\u043a: \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430",
                )
            t.startsWith("\u0424\u0438\u043d\u0430\u043b") ->
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435: \u0432\u043a\u043b\u044e\u0447\u0430\u044e \u0432\u0445\u043e\u0434"
            // These messages are terminal outcomes and get the error prefix; anything unrecognised
            // is returned as is.
            t.startsWith("\u041e\u0431\u0445\u043e\u0434 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d") ||
                t.startsWith("\u041f\u0443\u043b \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d") ||
                t.startsWith("\u041d\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430") ||
                t.startsWith("\u041d\u0435\u0442 \u0441\u0435\u0442\u0438") ||
                t.startsWith("\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u0445\u043e\u0434\u0430 \u043e\u0442\u043c\u0435\u043d\u0451\u043d") ->
                "\u041e\u0448\u0438\u0431\u043a\u0430: $t"
            else -> t
        }
    }

    private fun clearWhiteSearchUi(terminalProgress: String = "") {
        huntUiVisible = false
        whiteSearchActive = false
        // A blank terminal message formats to blank, which leaves whiteSearchUiProgress showing
        // only the incident ETA.
        whiteSearchProgress = formatWhiteHuntProgress(terminalProgress)
        whiteSearchStartedAtMs = 0L
        whiteSearchStageKey = ""
        whiteSearchTimingMode = WhiteSearchTimingMode.NONE
        whiteSearchTimingBudgetMs = 0L
    }

    private fun huntRouteLabel(kind: WhiteRouteKind): String {
        return if (kind == WhiteRouteKind.WHITE_DIRECT) {
            "\u0431\u0435\u043b\u044b\u0439 \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e"
        } else {
            "\u0446\u0435\u043f\u043e\u0447\u043a\u0430"
        }
    }
}
