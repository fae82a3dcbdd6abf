/*
 * Watches the live VPN route from one polling thread and decides when to leave the DIRECT exit for
 * a proven white carrier, when only to rebuild the local transport, and when to go back to DIRECT.
 * arm() starts a loop that sleeps for an adaptive interval and runs tick() under tickLock. tick()
 * probes the local SOCKS port and, after enough misses, tests DIRECT on a sidecar port before
 * hunting. The hunt tries a one-shot reserve, then races a FAST executor against a background
 * scanner, and switchToProvenBypass commits the winner. A generation counter, bumped by arm() and
 * disarm(), makes stale workers give up.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.text.Charsets
import kotlin.text.startsWith

object AutoFailoverMonitor {
    /**
     * Marker texts like this one also appear inside BUILD_MARKER and in event lines, so a log line
     * can be tied to the behaviour it tags. arm() and diagnosticState() do not read BUILD_MARKER:
     * each repeats the whole marker list as literal text. An edit to a marker here therefore does
     * not reach those two outputs unless the literals are edited too.
     */
    const val ADAPTIVE_BUDGET_MARKER = "APK-ADAPTIVE-BUDGET-V2"

    /**
     * The floor/ceiling pairs below go to adaptiveProbeBudgetMs through tunLightTimeoutMs,
     * tunConfirmTimeoutMs, bypassLightTimeoutMs, bypassConfirmTimeoutMs, carrierProbationTimeoutMs
     * and waveTimeoutMsForKind. The cell pair is used only when the transport string equals
     * "cell". Every other transport value uses the Wi-Fi pair, and so does a snapshot that could
     * not be read in waveTimeoutMsForKind, because that case is mapped to "wifi".
     */
    private const val ADAPTIVE_BYPASS_CONFIRM_CEIL_MS = 8_000

    private const val ADAPTIVE_BYPASS_CONFIRM_FLOOR_MS = 4_000

    private const val ADAPTIVE_CONFIRM_CELL_CEIL_MS = 7_500

    private const val ADAPTIVE_CONFIRM_CELL_FLOOR_MS = 4_000

    private const val ADAPTIVE_CONFIRM_WIFI_CEIL_MS = 4_500

    private const val ADAPTIVE_CONFIRM_WIFI_FLOOR_MS = 1_600

    private const val ADAPTIVE_LIGHT_CELL_CEIL_MS = 5_000

    private const val ADAPTIVE_LIGHT_CELL_FLOOR_MS = 2_800

    private const val ADAPTIVE_LIGHT_WIFI_CEIL_MS = 3_000

    private const val ADAPTIVE_LIGHT_WIFI_FLOOR_MS = 1_000

    private const val ADAPTIVE_P95_MULT = 2.5

    private const val ADAPTIVE_PROBE_SAMPLE_MAX = 24

    /**
     * Diagnostic text only: nothing in this object makes a decision from it. Its content is
     * repeated as a literal in the start event of arm() and at the head of diagnosticState().
     */
    const val BUILD_MARKER = "20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1"

    const val BYPASS_BOOST_MARKER = "APK-TESSERACT-BYPASS-BOOST-V1"

    private const val BYPASS_CONFIRM_PROBE_TIMEOUT_MS = 4_000

    /**
     * Number of bypass misses tick() needs before it acts. bypassFailureThreshold returns this 3,
     * or TRUSTED_BYPASS_FAIL_THRESHOLD (5) while liveCarrierTrustRemainingMs still reports time
     * left for the current entry carrier and route kind. The DPI signature check and the 45 s wall
     * can act before either count is reached.
     */
    private const val BYPASS_FAIL_THRESHOLD = 3

    /**
     * Wall-clock limit for a failing bypass. tick() measures it from bypassFailSinceMs, which the
     * first bypass miss sets and any healthy probe or successful commit clears. After 45 s of
     * misses with no healthy probe in between, tick() acts even when the streak is still below 3
     * or 5, for example when slow probes make each tick take many seconds.
     */
    private const val BYPASS_FAIL_WALL_MS = 45_000L

    private const val BYPASS_LIGHT_PROBE_TIMEOUT_MS = 2_200

    private const val BYPASS_POLL_MS = 12_000L

    private const val BYPASS_REPAIR_COOLDOWN_MS = 10_000L

    /**
     * Speed-up for the return to DIRECT. When bypassStableMs reports 90 s or more of continuous
     * healthy bypass, one passing DIRECT sidecar plus a physical proof is enough. Below that,
     * maybeOpportunisticDirectReturn needs DIRECT_RETURN_PROOF_NEED consecutive passes, spaced by
     * the sidecar interval. An accelerated check triggered by a network change also needs only
     * one.
     */
    private const val BYPASS_STABLE_FAST_RETURN_MS = 90_000L

    private const val BYPASS_TRUST_DROP_MS = 30_000L

    private const val CARRIER_PROBATION_BETWEEN_WAVES_MS = 6_000L

    /**
     * runCarrierProbation first sleeps 8 s, then runs CARRIER_PROBATION_WAVES probes with the 6 s
     * gap between them. With two waves, a committed carrier becomes trusted about 14 s plus two
     * probe times after the commit. This holds only if the route epoch, probation token, entry
     * carrier and network have not changed by then.
     */
    private const val CARRIER_PROBATION_FIRST_DELAY_MS = 8_000L

    private const val CARRIER_PROBATION_TIMEOUT_MS = 2_200

    private const val CARRIER_PROBATION_WAVES = 2

    /**
     * Fallback strict timeout for ordinary, non-urgent background waves. For CHAIN,
     * waveTimeoutMsForKind passes max(this, 6200) = 6200 ms on to adaptiveProbeBudgetMs. For
     * WHITE_DIRECT, strictSidecarTimeoutMs returns this value unchanged. Urgent scans replace it
     * with WHITE_URGENT_TIMEOUT_MS.
     */
    private const val CLASSIFY_TEST_TIMEOUT_MS = 6_200

    private const val CURRENT_CHAIN_CLASSIFY_TEST_PORT = 10985

    /**
     * uiDetectHint estimates the wait as (FAIL_THRESHOLD − streak) × 5 s + 20 s. At streak 1 that
     * is 2 × 5000 + 20000 = 30000 ms, and formatApproxWait shows it as thirty seconds. The
     * estimate from the remembered incident duration minus the elapsed time replaces it when that
     * one is larger.
     */
    private const val DETECT_PROBE_STEP_MS = 5_000L

    private const val DETECT_TO_BYPASS_ETA_MS = 20_000L

    /**
     * Limits of the deterministic-negative recheck in classifyDeterministicNegativesWorker: 8 s in
     * total per batch, at most 10 distinct URIs per wave, an 800 ms TCP connect per carrier, and
     * at most 10 minutes of quarantine for a confirmed carrier. The storm guard below can skip the
     * quarantine entirely.
     */
    private const val DETERMINISTIC_NEGATIVE_BUDGET_MS = 8_000L

    private const val DETERMINISTIC_NEGATIVE_MAX_PER_WAVE = 10

    private const val DETERMINISTIC_NEGATIVE_QUARANTINE_MS = 600_000L

    private const val DETERMINISTIC_NEGATIVE_TCP_TIMEOUT_MS = 800

    const val DIAG_TRACE_MARKER = "APK-DIAG-TRACE-V1"

    /**
     * Sidecar port and timeout for the DIRECT classification in tick() and for the Wi-Fi pre-check
     * in shouldSkipFastChainOnWifi. switchToProvenBypass reuses the same port with the 3500 ms
     * pre-commit timeout. Those calls are not expected to overlap because tick() and the commit
     * both run under tickLock.
     */
    private const val DIRECT_CLASSIFY_TEST_PORT = 10986

    private const val DIRECT_CLASSIFY_TIMEOUT_MS = 4_500

    private const val DIRECT_POLL_MS = 3_200L

    private const val DIRECT_PRECOMMIT_RECHECK_TIMEOUT_MS = 3_500

    private const val DIRECT_RETURN_FIRST_CHECK_DELAY_MS = 30_000L

    /**
     * Consecutive passing return checks needed while the bypass has been stable for less than
     * BYPASS_STABLE_FAST_RETURN_MS. Any failing sidecar or physical proof resets the streak to
     * zero. So does setMode, through scheduleSmartReturnProbe, each time the monitor enters
     * BYPASS.
     */
    private const val DIRECT_RETURN_PROOF_NEED = 2

    /**
     * Length of the window that markDirectReturnQuiet opens after a return to DIRECT. Inside it,
     * tick() skips the automatic hunt unless a sticky or manual bypass is set.
     * provePreferredWhiteRoute also lets the hunt through when the DIRECT sidecar failed just now.
     */
    private const val DIRECT_RETURN_QUIET_MS = 90_000L

    /**
     * Gap between periodic return checks while in bypass: 45 s on cellular, 120 s on any other
     * transport. scheduleSmartReturnProbe and arm() set lastDirectVerifyMs to now − gap + 30 s.
     * The first check therefore falls 30 s after entering bypass on either network: on Wi-Fi, now
     * − 90 s reaches the 120 s gap 30 s later.
     */
    private const val DIRECT_RETURN_SIDECAR_INTERVAL_CELL_MS = 45_000L

    private const val DIRECT_RETURN_SIDECAR_INTERVAL_MS = 120_000L

    private const val DIRECT_RETURN_TEST_PORT = 10990

    private const val DIRECT_RETURN_TEST_TIMEOUT_MS = 4_000

    private const val DIRECT_SIDECAR_OK_GRACE_MS = 75_000L

    // Sentinel: no direct sidecar sample has been taken.
    const val DIRECT_SIDECAR_UNSAMPLED_MS = Long.MIN_VALUE

    /**
     * Connect timeout of the plain TCP test in directReachStatus. A connect that takes longer than
     * 900 ms is reported as TIMEOUT, not OPEN. The result only changes logging and the exit status
     * passed into the hunt.
     */
    private const val DIRECT_TCP_TIMEOUT = 900

    private const val DIRECT_WARNING_COOLDOWN_MS = 60_000L

    /**
     * Bounds for the DPI signature tested in dpiSigShouldSkipControlProbes. The samples come from
     * rememberDpiSigMiss, which keeps only the newest four parsed misses, so the signature always
     * looks at the last three of at most four.
     */
    private const val DPI_SIG_LATENCY_HI_MS = 2_500L

    private const val DPI_SIG_LATENCY_LO_MS = 2_000L

    const val DPI_SIG_MARKER = "APK-DPI-SIG-V1"

    private const val DPI_SIG_NEED = 3

    private const val DPI_SIG_SPREAD_MAX_MS = 300L

    private const val FAIL_RETRY_MS = 450L

    /**
     * DIRECT misses needed before tick() acts on a failing DIRECT route. uiDetectHint shows the
     * current streak against this same value, so the hint and the real threshold stay aligned only
     * while tick() keeps using this constant for DIRECT.
     */
    private const val FAIL_THRESHOLD = 3

    const val FAST_BG_PARALLEL_MARKER = "APK-FAST-BG-PARALLEL-V1"

    const val FAST_DETECT_MARKER = "APK-FAST-DETECT-V1"

    private const val FAST_INLINE_REFRESH_BUDGET_MS = 18_000L

    private const val FAST_REJECT_MEMO_MAX = 256

    private const val FAST_REJECT_MEMO_TTL_MS = 90_000L

    /**
     * The FAST urgent pool wave starts only while at least 3.5 s of the 40 s FAST hard budget
     * remain, as reported by remainingFastHardBudgetMs. With less budget left, the wave is skipped
     * and the search moves straight to the background scanner.
     */
    private const val FAST_URGENT_WAVE_MIN_BUDGET_MS = 3_500L

    private const val FINAL_CONFIRM_DELAY_MS = 180L

    /**
     * Delay before the first probe after arm(): 2.2 s normally, or FORCED_FIRST_PROBE_DELAY_MS
     * (600 ms) when the arm disallows returning to DIRECT. Every later sleep of the loop comes
     * from nextHealthyPollSleepMs.
     */
    private const val FIRST_PROBE_DELAY_MS = 2_200L

    private const val FORCED_BYPASS_EXHAUSTED_BACKOFF_MS = 45_000L

    private const val FORCED_BYPASS_RETRY_DELAY_MS = 2_500L

    private const val FORCED_BYPASS_SCANNER_PATIENCE_MS = 210_000L

    private const val FORCED_FIRST_PROBE_DELAY_MS = 600L

    private const val FORCED_NETWORK_SETTLE_MS = 500L

    private const val HEALTHY_BYPASS_POLL_CAP_MS = 20_000L

    private const val HEALTHY_BYPASS_POLL_LONG_CAP_MS = 25_000L

    private const val HEALTHY_POLL_CAP_MS = 20_000L

    private const val HEALTHY_POLL_STABLE_TICKS_BEFORE_STEP = 3

    /**
     * After 5 minutes of a continuously healthy channel with the screen off,
     * nextHealthyPollSleepMs raises the bypass poll cap from 20 s to the 25 s long cap. DIRECT
     * keeps its 20 s cap in every case.
     */
    private const val HEALTHY_STABLE_LONG_MS = 300_000L

    /**
     * historyDump reads through HISTORY_PREFS and HISTORY_KEY. persistEvent writes the same
     * preference file, key and 80-line limit as literals. The two sides agree only while these
     * constants and those literals are kept equal.
     */
    private const val HISTORY_KEY = "events"

    private const val HISTORY_MAX_LINES = 80

    private const val HISTORY_PREFS = "auto_failover_history_v9"

    private const val HUNT_REFRESH_DEDUPE_MS = 20_000L

    private const val HUNT_STALE_AGE_MS = 6L * 60L * 60L * 1000L

    /**
     * The incident estimate is persisted in the shared "antiblock" preferences. loadIncidentEta
     * clamps the stored value into 12..120 s, and rememberIncidentDuration keeps every update
     * inside the same range.
     */
    private const val INCIDENT_ETA_KEY = "incident_eta_ms_v1"

    private const val INCIDENT_ETA_MAX_MS = 120_000L

    private const val INCIDENT_ETA_MIN_MS = 12_000L

    private const val INCIDENT_ETA_PREFS = "antiblock"

    /**
     * arm() sets lastPoolRefresh to now − 8 h + 10 s the first time it finds it at zero. The first
     * background pool refresh of the loop is then due about 10 s later, on the next loop pass with
     * a validated Wi-Fi or Ethernet network.
     */
    private const val INITIAL_POOL_MAINTENANCE_DELAY_MS = 10_000L

    private const val JAM_PROVEN_HOLD_MS = 180_000L

    const val LASTGOOD_PERSIST_MARKER = "APK-LASTGOOD-PERSIST-V1"

    /**
     * Light SOCKS probe timeout used by liveDirectSocksOk and by the DIRECT check in
     * maybeApplyPendingBackgroundWinnerLambda. It is fixed, unlike the transport-adaptive budgets
     * that tick() uses for its own probes.
     */
    private const val LIGHT_PROBE_TIMEOUT = 1000

    private const val LIVE_CARRIER_TRUST_MS = 600_000L

    private const val LIVE_COMMIT_HUNT_DEPTH_MAX = 2

    const val LIVE_COMMIT_MARKER = "APK-LIVE-COMMIT-V1"

    /**
     * The first live path mismatch of a carrier quarantines it for 75 s. liveMismatchQuarantineMs
     * raises repeats within LIVE_REPEAT_WINDOW_MS (30 minutes) to 5 minutes, and from the third on
     * to 30 minutes.
     */
    private const val LIVE_PATH_MISMATCH_SOFT_QUARANTINE_MS = 75_000L

    const val LIVE_PATH_SOFT_MARKER = "APK-LIVE-PATH-SOFT-V1"

    private const val LIVE_REPEAT_WINDOW_MS = 1_800_000L

    /**
     * Storm guard for deterministic negatives. The ratio test fires when confirmed × 2 ≥ batch ×
     * 1, that is half or more of a wave. The absolute test fires at 3 confirmed in the wave, or 3
     * within the 2 s window. Example: a batch of 4 with 2 confirmed gives 4 ≥ 4, a storm, so the
     * monitor pauses 2.5 s instead of quarantining.
     */
    private const val MASS_DET_NEG_RATIO_DEN = 2

    private const val MASS_DET_NEG_RATIO_NUM = 1

    private const val MASS_DET_NEG_SETTLE_MS = 2_500L

    private const val MASS_DET_NEG_THRESHOLD = 3

    private const val MASS_DET_NEG_WINDOW_MS = 2_000L

    const val MASS_QUAR_GUARD_MARKER = "APK-MASS-QUAR-GUARD-V1"

    private const val MIN_DIRECT_FAILURE_WINDOW_MS = 2_400L

    /**
     * Minimum time between route switches, checked by gapOk(). Without resumed recovery, arm()
     * sets lastSwitchMs to exactly now − this gap. gapOk needs strictly more than the gap, so a
     * switch is possible from the next millisecond on. Every commit or return then restarts the 28
     * s gap.
     */
    private const val MIN_SWITCH_GAP_MS = 28_000L

    const val MULTI_XRAY_BG_MARKER = "APK-MULTI-XRAY-BG-V1"

    const val MULTI_XRAY_PROBE_MARKER = "APK-MULTI-XRAY-PROBE-V1"

    /**
     * Physical network stability that tick() requires before it acts, measured from the last
     * change of the network handle key. The markTrustedWifiFastPath window passes 0 instead, so a
     * tick may act on the first pass after a change has been noticed.
     */
    private const val NETWORK_SETTLE_MS = 4_000L

    const val NET_GONE_MARKER = "APK-NET-GONE-V1"

    private const val NET_GONE_RU_PROBE_TIMEOUT_MS = 1_000

    const val NO_IDLE_WHITE_MARKER = "APK-NO-IDLE-WHITE-V1"

    const val NO_NET_NO_VPN_MARKER = "APK-RADIO-OFF-STOP-V2"

    private const val PHYSICAL_PROOF_TIMEOUT_CELL_MS = 4_500

    private const val PHYSICAL_PROOF_TIMEOUT_DEFAULT_MS = 2_200

    private const val PHYSICAL_PROOF_WAIT_CELL_MS = 12_000L

    private const val PHYSICAL_PROOF_WAIT_DEFAULT_MS = 7_000L

    const val POLL_BACKOFF_MARKER = "APK-POLL-BACKOFF-V1"

    /**
     * Poll collapse: requestPollCollapse clamps its target into 450..800 ms and holds it for 45 s.
     * While a fail streak runs, nextHealthyPollSleepMs always uses the 450 ms floor, whatever
     * target was requested.
     */
    private const val POLL_COLLAPSE_MAX_MS = 800L

    private const val POLL_COLLAPSE_MS = 450L

    /**
     * Flap hold: for 60 s after a collapse, the healthy poll ladder is pinned to its first step
     * and its healthy-tick counter stays at zero.
     */
    private const val POLL_FLAP_HOLD_MS = 60_000L

    /**
     * sleepForPoll sleeps in slices of at most 400 ms, so a new collapse, a disarm or a generation
     * change ends the sleep within that time.
     */
    private const val POLL_SLEEP_SLICE_MS = 400L

    const val POLL_SMOOTH_MARKER = "APK-POLL-SMOOTH-V2"

    /**
     * Background pool maintenance interval (8 h). It is checked on each loop pass and runs only on
     * validated Wi-Fi or Ethernet with internet capability. POOL_REFRESH_BLOCKING_AGE_MS (7 days)
     * decides when a hunt must wait for a refresh in its own thread instead of running it in the
     * background.
     */
    private const val POOL_MAINTENANCE_INTERVAL_MS = 28_800_000L

    const val POOL_REFRESH_ASYNC_MARKER = "APK-POOL-REFRESH-ASYNC-V1"

    private const val POOL_REFRESH_BLOCKING_AGE_MS = 604_800_000L

    private const val PROBE_TIMEOUT = 1_600

    const val PROMOTE_SIDECAR_MARKER = "APK-PROMOTE-SIDECAR-V1"

    const val QUAR_RATIO_MARKER = "APK-QUAR-RATIO-V1"

    const val RADIO_OFF_STOP_MARKER = "APK-RADIO-OFF-STOP-V2"

    /**
     * Lifetime of the reachable-pool snapshot. reachablePoolUsable accepts a cached TCP result
     * only while its age is within 0..180 s and its network key, generation and source fingerprint
     * all match.
     */
    private const val REACHABLE_POOL_TTL_MS = 180_000L

    /**
     * When the user has not allowed bypass, tick() requests a transport restart at most once per
     * 4.5 s. Every such restart raises transportRecoveryAttempts by one.
     */
    private const val RECOVERY_COOLDOWN_MS = 4_500L

    const val RESERVE_DEPTH_MARKER = "APK-RESERVE-DEPTH-V1"

    const val RESERVE_ONCE_MARKER = "APK-RESERVE-ONCE-V1"

    /**
     * Spacing of the reserve warm-up. During active use (screen on and not charging),
     * maybeWarmReserve waits 15 minutes since the last warm or prewarm, otherwise 12 minutes. Each
     * MIN_GAP value is smaller than its interval, so the interval is the check that actually
     * decides.
     */
    private const val RESERVE_WARM_ACTIVE_INTERVAL_MS = 900_000L

    private const val RESERVE_WARM_ACTIVE_MIN_GAP_MS = 840_000L

    /**
     * On Wi-Fi or Ethernet the reserve warm-up tests up to 10 candidates and stops after 6 proven.
     * On any other transport it tests up to 6 and stops after 4.
     */
    private const val RESERVE_WARM_CANDIDATES = 10

    private const val RESERVE_WARM_CANDIDATES_CELL = 6

    private const val RESERVE_WARM_INTERVAL_MS = 720_000L

    const val RESERVE_WARM_MARKER = "APK-RESERVE-WARM-V1"

    private const val RESERVE_WARM_MIN_GAP_MS = 600_000L

    private const val RESERVE_WARM_WANT = 6

    private const val RESERVE_WARM_WANT_CELL = 4

    /**
     * Wall-clock budget of one silent prewarm run. runReserveWarm uses the same 28 s as a literal,
     * so changing one does not change the other.
     */
    const val SILENT_PREWARM_WALL_MS = 28_000L

    /**
     * publishBypassUi fires the smart-boost notification at most once per 2 s. It fires only on a
     * smart commit that actually changed the published bypass state, so an unchanged state never
     * boosts.
     */
    private const val SMART_BOOST_MIN_GAP_MS = 2_000L

    const val SMART_BYPASS_FIX_MARKER = "APK-SMART-BYPASS-FIX-V2"

    const val SMART_BYPASS_JAM_MARKER = "APK-SMART-BYPASS-JAM-V1"

    const val SMART_RETURN_MARKER = "APK-SMART-RETURN-V1"

    /**
     * Pause taken by switchToProvenBypass before its live commit. Through pauseFor it also zeroes
     * the streaks, so the first tick after the switch starts counting from a clean state.
     */
    private const val SWITCH_GRACE_MS = 3_500L

    /**
     * The loop logs a WATCH line when acquiring tickLock took 5 s or more. That happens while a
     * blocking repick, a hunt or a background winner application holds the lock.
     */
    private const val TICK_LOCK_WARN_MS = 5_000L

    private const val TRUSTED_BYPASS_FAIL_THRESHOLD = 5

    private const val TRUSTED_CHAIN_RECHECK_DELAY_MS = 1_500L

    private const val TRUSTED_CHAIN_RECHECK_TEST_PORT = 10984

    private const val TRUSTED_CHAIN_RECHECK_TIMEOUT_MS = 7_000

    /**
     * markTrustedWifiFastPath extends the window to now + 30 s by default. While the window lasts,
     * tick() ignores the settle time, does not start the forced hunt on a healthy DIRECT, and
     * returns before the sidecar and hunt branch.
     */
    private const val TRUSTED_WIFI_QUIET_MS = 30_000L

    /**
     * Spacing of the heartbeat WATCH line. The line reports the tick count, mode, streak, last
     * poll interval, the gap since the previous tick and whether the engine and VPN service run.
     */
    private const val WATCH_HEARTBEAT_MS = 60_000L

    /**
     * Candidate assembly that takes longer than 2 s is logged as slow, because strict probing
     * starts only after assembly and its stage budgets do not include that time.
     */
    private const val WHITE_ASSEMBLY_SLOW_MS = 2_000L

    /**
     * Base sidecar ports per stage and route kind. The background strict loop adds the running
     * total of tested candidates to its base for each new wave, so one background pass keeps
     * moving to ports it has not used yet.
     */
    private const val WHITE_BG_DIRECT_BASE_PORT = 13040

    private const val WHITE_CLASSIFY_BASE_PORT = 10987

    private const val WHITE_FAST_FAILOVER_BASE_PORT = 12040

    /**
     * Budget shown for the FAST priority stage in the UI. The FAST executor is stopped separately,
     * after WHITE_FAST_FAILOVER_HARD_TIMEOUT_MS (40 s).
     */
    private const val WHITE_FAST_FAILOVER_BUDGET_MS = 14_000L

    private const val WHITE_FAST_FAILOVER_DIRECT_BASE_PORT = 12080

    private const val WHITE_FAST_FAILOVER_HARD_TIMEOUT_MS = 40_000L

    /**
     * FAST priority wave: up to 16 sidecars in parallel with a 2300 ms fallback timeout. CHAIN
     * waves get 6200 ms through strictSidecarTimeoutMs. A full 24-candidate CHAIN priority set is
     * therefore budgeted as (24 + 15) / 16 = 2 batches × 6200 = 12400 ms.
     */
    private const val WHITE_FAST_FAILOVER_PARALLELISM = 16

    private const val WHITE_FAST_FAILOVER_TIMEOUT_MS = 2_300

    /**
     * FAST candidate mix: the first 18 non-stale candidates plus up to 6 soft-stale ones, ranked
     * by known-working history. Soft-stale entries already in the fresh part are not added twice.
     */
    private const val WHITE_FAST_FRESH_MIX = 18

    /**
     * Number of file reserve entries read per route label when assembling candidates. Every one of
     * them also joins the RESERVE_FIRST lane.
     */
    private const val WHITE_FAST_RESERVE_LIMIT = 8

    private const val WHITE_FAST_SOFT_STALE_MIX = 6

    /**
     * A host that fails strict checks twice in background waves has its remaining untested
     * variants marked as attempted for this cycle (host storm skip). Any success on that host
     * resets its count.
     */
    private const val WHITE_HOST_STRICT_FAIL_CAP = 2

    /**
     * RESERVE_FIRST lane: up to 5 last-good and reserve candidates, all tested at once. CHAIN uses
     * base 10968 and WHITE_DIRECT base 10970. The 2400 ms fallback timeout applies to
     * WHITE_DIRECT, while CHAIN uses 6200 ms.
     */
    private const val WHITE_LASTGOOD_FIRST_BASE_PORT = 10968

    private const val WHITE_LASTGOOD_FIRST_COUNT = 5

    private const val WHITE_LASTGOOD_FIRST_DIRECT_BASE_PORT = 10970

    private const val WHITE_LASTGOOD_FIRST_TIMEOUT_MS = 2_400

    private const val WHITE_PREWARM_CANDIDATES = 10

    private const val WHITE_PREWARM_CHAIN_BASE_PORT = 14140

    private const val WHITE_PREWARM_DEBOUNCE_MS = 2_700_000L

    /**
     * The silent prewarm runs at most 8 chain tests in parallel, fewer when fewer candidates were
     * picked. Each test gets the CHAIN strict timeout.
     */
    private const val WHITE_PREWARM_PARALLELISM = 8

    private const val WHITE_PREWARM_TIMEOUT_MS = 4_000

    private const val WHITE_PREWARM_WANT = 6

    /**
     * The priority count reported in diagnostics is capped at 24, and the FAST priority lane also
     * takes at most 24 candidates.
     */
    private const val WHITE_PRIORITY_DIAG_LIMIT = 24

    private const val WHITE_PRIORITY_FAST_COUNT = 24

    private const val WHITE_PRIORITY_RECHECK_BASE_PORT = 10973

    /**
     * Ordinary background strict waves test 12 candidates, 12 in parallel. A scanner started for a
     * forced bypass switches to urgent waves of 24 × 24 with a 4200 ms fallback timeout.
     */
    private const val WHITE_PROOF_PARALLELISM = 12

    private const val WHITE_PROOF_WAVE_SIZE = 12

    private const val WHITE_QUARANTINE_HISTORY_MS = 86_400_000L

    /**
     * Quarantine records persist under this file and key as lines of the form
     * id|untilMs|failures|lastFailureAtMs, at most 96 of them, newest kept.
     */
    private const val WHITE_QUARANTINE_KEY = "records"

    private const val WHITE_QUARANTINE_MAX_RECORDS = 96

    private const val WHITE_QUARANTINE_PREFS = "auto_failover_white_quarantine_v1"

    private const val WHITE_RECENT_PROOF_TTL_MS = 120_000L

    /**
     * Recheck port for a recent proof; WHITE_DIRECT adds 1. Last-good alternates use this port
     * plus the attempt number (1 or 2), plus 2 more for WHITE_DIRECT.
     */
    private const val WHITE_RECENT_RECHECK_PORT = 10972

    private const val WHITE_RESERVE_SLOW_MS = 2_500L

    /**
     * Background TCP pass: 64 connects in parallel, 900 ms each. A pool of 200 is leased in the UI
     * as (200 + 63) / 64 = 4 batches × 900 = 3600 ms.
     */
    private const val WHITE_TCP_SCAN_PARALLELISM = 64

    private const val WHITE_TCP_SCAN_TIMEOUT_MS = 900

    private const val WHITE_URGENT_PARALLELISM = 24

    private const val WHITE_URGENT_TIMEOUT_MS = 4_200

    private const val WHITE_URGENT_WAVE_SIZE = 24

    /**
     * After the first proof in a wave, the wave waits up to 1.5 s more for further proofs.
     * waveExtraWaitBudgetMs reduces this to the FAST hard budget left minus 500 ms, and a wave
     * stops as soon as 3 carriers are proven.
     */
    private const val WHITE_WAVE_APPLY_SLACK_MS = 500L

    private const val WHITE_WAVE_EXTRA_WAIT_MS = 1_500L

    /**
     * A candidate whose wave missed the deadline twice is treated as attempted for the rest of
     * this cycle, and its strike count is removed.
     */
    private const val WHITE_WAVE_MAX_DEADLINE_STRIKES = 2

    private const val WHITE_WAVE_PROVEN_WANT = 3

    const val WL_HUNT_FRESH_MARKER = "APK-WL-HUNT-FRESH-V1"

    /**
     * Set by physicalNetworkStable on a change to Wi-Fi, Ethernet or validated cellular while
     * return is allowed. The next maybeOpportunisticDirectReturn consumes it, runs the return
     * check at once instead of waiting for the interval, and needs only one proof.
     */
    @Volatile private var acceleratedDirectReturnPending = false

    @Volatile private var appCtxRef: Context? = null

    @Volatile private var bypassFailSinceMs = 0L

    /**
     * Start of the current continuous healthy bypass period, 0 when there is none.
     * noteBypassHealthy sets it only once, and any bypass miss, a mode change away from BYPASS or
     * a return to DIRECT clears it.
     */
    @Volatile private var bypassHealthySinceMs = 0L

    @Volatile private var bypassRussia = false

    @Volatile private var deterministicNegativeQuarantines = 0

    private var directFailureSinceMs = 0L

    private var directOkStreak = 0

    @Volatile private var directReturnProofStreak = 0

    @Volatile private var directReturnQuietUntilMs = 0L

    /**
     * True from the end of arm() until disarm(). Together with gen it forms isCurrentGeneration,
     * the check every worker repeats before it changes a route or the shared state.
     */
    @Volatile var enabled: Boolean = false
        private set

    /**
     * Consecutive missed probes of the live route. Healthy probes, network changes, pauses and
     * successful switches reset it. tick() compares it with 3, or 5 for a carrier in
     * liveCarrierTrust.
     */
    private var failStreak = 0

    /**
     * Non-zero only while provePreferredWhiteRoute runs its FAST executor. isFastHuntBusy and
     * remainingFastHardBudgetMs read it; zero makes the remaining budget unlimited, so waves
     * outside FAST get the full extra wait.
     */
    @Volatile private var fastFailoverStartedAtMs = 0L

    @Volatile private var fastRejectMemoSkips = 0

    /**
     * Start of the healthy channel, used for the 5-minute screen-off long cap.
     * resetHealthyPollBackoff clears it, and so does a poll collapse whose reason does not mention
     * onAvailable.
     */
    @Volatile private var healthyChannelSinceMs = 0L

    /**
     * Backoff position on HEALTHY_DIRECT_POLL_LADDER_MS, and the healthy ticks counted toward the
     * next step. Three ticks advance one step, up to the last index.
     */
    private var healthyPollStableTicks = 0

    private var healthyPollStep = 0

    /**
     * Whether the hunt UI has been armed. While allowReturnDirect is true, active stage and text
     * updates are dropped unless this flag is already true, so background work alone cannot make
     * the hunt visible.
     */
    @Volatile private var huntUiVisible = false

    @Volatile private var incidentEtaLoaded = false

    /**
     * End of the jam hold set by markJamProven after a live probe failure. While it lasts,
     * background search is allowed, reserve warm-up and poll backoff stay off, and the pre-commit
     * DIRECT veto in switchToProvenBypass is skipped.
     */
    @Volatile private var jamProvenUntilMs = 0L

    private var lastBypassRepairMs = 0L

    /**
     * Elapsed-realtime stamp of the last passing DIRECT sidecar, paired with
     * lastDirectSidecarOkNetworkKey. On any other network, directSidecarOkAgeMs reports
     * Long.MAX_VALUE, so an old network's pass never counts.
     */
    @Volatile private var lastDirectSidecarOkElapsedMs = 0L

    /**
     * Wall-clock time of the last return check. It is set in the past on entering bypass, so that
     * the first check follows 30 s later instead of a full interval later.
     */
    @Volatile private var lastDirectVerifyMs = 0L

    private var lastDirectWarningMs = 0L

    /**
     * Generation and time of the last hunt pool refresh. Within 20 s and for the same generation,
     * maybeRefreshWhitePoolBeforeFast does not start another refresh.
     */
    @Volatile private var lastForcedHuntRefreshGen = 0

    @Volatile private var lastForcedHuntRefreshMs = 0L

    @Volatile private var lastHeartbeatLoggedMs = 0L

    @Volatile private var lastNetworkGuardLogMs = 0L

    @Volatile private var lastPollCollapseLogMs = 0L

    /**
     * Start time of the last background maintenance. It is set in the past so that maintenance
     * becomes due 10 s after the first arm, or 5 s after a move to validated Wi-Fi or Ethernet.
     */
    @Volatile private var lastPoolRefresh = 0L

    private var lastRecoveryRequestMs = 0L

    @Volatile private var lastReserveWarmMs = 0L

    @Volatile private var lastSilentPrewarmMs = 0L

    @Volatile private var lastSmartBoostElapsedMs = 0L

    @Volatile private var lastStickyLogMs = 0L

    private var lastSwitchMs = 0L

    @Volatile private var lastTickMs = 0L

    /**
     * Limits the sticky no-return message to one line until return is allowed again, or until
     * arm() resets it.
     */
    @Volatile private var loggedManualNoReturn = false

    @Volatile private var massDetNegStormSkips = 0

    /**
     * Default-network callback registered by arm(). It can only be unregistered through appCtxRef,
     * so it relies on the context stored by the same arm.
     */
    private var monitorNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * netGoneParked is set by enterNetGonePark when classifyNetGoneVsBlocked finds no usable
     * network. While it is set, poll backoff and reserve warm-up stay off. gateHuntForNetGone
     * clears it when the network proves usable, and arm() and disarm() clear both flags.
     */
    @Volatile internal var netGoneAwaitRouteProbe = false

    @Volatile internal var netGoneParked = false

    /**
     * Time at which the current physical network key was first seen. physicalNetworkStable
     * measures the settle time from here.
     */
    @Volatile private var networkStableSinceMs = 0L

    /**
     * True while a FAST executor and a background scanner race each other. The first of the two to
     * compareAndSet huntRaceClaimed wins, and the other's result is dropped or cancelled.
     */
    @Volatile private var parallelFastBgActive = false

    @Volatile private var pauseUntilMs = 0L

    /**
     * End of the current poll collapse. A change of this value during sleepForPoll wakes the loop
     * early.
     */
    @Volatile private var pollCollapseUntilMs = 0L

    @Volatile private var pollFlapHoldUntilMs = 0L

    @Volatile private var priorityChainCount = 0

    @Volatile private var priorityDirectCount = 0

    /**
     * Last bypass state sent to the UI. arm() keeps it across its own disarm, so publishBypassUi
     * compares with the state before the re-arm and does not count a re-arm as a change.
     */
    @Volatile private var publishedBypassUi = false

    /**
     * Cached TCP-reachable snapshot, read and written only under reachablePoolLock. It is cleared
     * on disarm, on network changes and after pool refreshes.
     */
    @Volatile private var reachableWhitePool: ReachableWhitePool? = null

    /**
     * Identity of the running background scanner. Its generation and network key decide whether a
     * new launch replaces it, and cancelBackgroundWhiteScanner resets all of these fields
     * together.
     */
    @Volatile private var scannerGeneration = 0

    @Volatile private var scannerPurposeForcesBypass = false

    @Volatile private var scannerRunning = false

    @Volatile private var scannerStartedAtMs = 0L

    @Volatile private var thread: Thread? = null

    @Volatile private var tickCount: Long = 0L

    /**
     * Recovery stage. At 0, recoverDirectTransportWithoutHunt restarts the transport once; at any
     * other value a repeated failure only pauses for 30 s. A re-arm of DIRECT for the same exit
     * with preserveRecoveryState keeps this value.
     */
    private var transportRecoveryAttempts = 0

    /**
     * Start of the current incident, set on the first miss. It drives the ETA lines and, after a
     * successful commit, the update of the incident estimate, and it is cleared on recovery.
     */
    @Volatile private var troubleSinceMs = 0L

    /**
     * End of the trusted Wi-Fi fast path set by markTrustedWifiFastPath. It only ever moves
     * forward.
     */
    @Volatile private var trustedWifiQuietUntilMs = 0L

    /**
     * Time and count of full-pool exhaustions for the current proof plan. The count (at most 4)
     * chooses the retry delay: 30 s, 2, 5 or 15 minutes.
     */
    private var whiteProofExhaustedAtMs = 0L

    private var whiteProofExhaustionCount = 0

    @Volatile private var whiteQuarantineLoaded = false

    @Volatile var whiteSearchActive: Boolean = false
        private set

    @Volatile private var whiteSearchStartedAtMs = 0L

    @Volatile private var whiteSearchTimingBudgetMs = 0L

    /**
     * Mode as the monitor sees it. After each healthy probe, BYPASS mirrors
     * VlessEngine.isBypassMode(); commits and returns set it through setMode.
     */
    enum class Mode { DIRECT, BYPASS }

    @Volatile var mode: Mode = Mode.DIRECT
        private set

    /**
     * Guards publishBypassUi against reentry: a second call made while one is in progress returns
     * without publishing.
     */
    private val bypassUiPublishInFlight = AtomicBoolean(false)

    @Volatile var lastEvent: String = ""
        private set

    /**
     * Healthy poll ladder for DIRECT: 3.2, 6, 12 and 20 s. For bypass, each step is scaled by
     * 12000/3200 = 3.75 and capped at 20 s, which gives steps of 12, 20, 20 and 20 s.
     */
    private val HEALTHY_DIRECT_POLL_LADDER_MS: LongArray = longArrayOf(3200L, 6000L, 12000L, 20000L)

    @Volatile private var allowReturnDirect: Boolean = true

    @Volatile private var exitUri: String = ""

    /**
     * Session generation. It is incremented once in disarm() and again in arm() for the new loop.
     * Every thread captures its value and stops acting once the value differs.
     */
    private val gen = AtomicInteger(0)

    @Volatile private var customDomains: List<String> = emptyList()

    @Volatile private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS

    @Volatile private var logf: (String) -> Unit = { }

    /**
     * Serialises tick(), the blocking repick and the background winner application, so only one of
     * them changes the live route at a time.
     */
    private val tickLock = Any()

    /**
     * Smoothed duration of past incidents. It defaults to 45 s until loadIncidentEta reads the
     * stored value.
     */
    @Volatile private var incidentEtaMs: Long = 45_000L

    @Volatile private var pauseReason: String = ""

    /**
     * silentPrewarmRunning is shared by the silent prewarm and the reserve warm-up, so at most one
     * of the two runs. silentPrewarmThread lets awaitSilentPrewarm join whichever one is running.
     */
    private val poolMaintenanceRunning = AtomicBoolean(false)

    private val silentPrewarmRunning = AtomicBoolean(false)

    private val silentPrewarmThread = AtomicReference<Thread?>(null)

    @Volatile var whiteSearchProgress: String = ""
        private set

    @Volatile private var whiteSearchStageKey: String = ""

    private enum class WhiteSearchTimingMode { NONE, REMAINING, USUAL }

    @Volatile private var whiteSearchTimingMode: WhiteSearchTimingMode = WhiteSearchTimingMode.NONE

    /**
     * A value of -1 means no interval has been logged yet, so the next interval is logged
     * unconditionally.
     */
    private var lastPollSleepLoggedMs: Long = -1L

    @Volatile private var pollCollapseTargetMs: Long = POLL_COLLAPSE_MS

    private val dpiSigMissLock = Any()

    private val dpiSigMisses = ArrayDeque<DpiSigMissSample>()

    /**
     * Generation for which the shared RESERVE_FIRST stage already ran; -1 means it has not run.
     * Later proveWhiteRouteInner calls in the same generation skip the reserve lane and take
     * sharedReserveTriedIds as already tried.
     */
    @Volatile private var sharedReserveDoneGen: Int = -1

    internal val sharedReserveTriedIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @Volatile internal var lastCallbackHadInternet: Boolean = true

    @Volatile internal var lastCallbackValidated: Boolean = true

    /**
     * Claimed with compareAndSet by whichever of FAST and background wins the race. The loser's
     * result is dropped.
     */
    private val huntRaceClaimed = AtomicBoolean(false)

    /**
     * The current FAST future, published so that a background winner can cancel it after claiming
     * the race.
     */
    private val fastFailoverFutureRef = AtomicReference<Future<*>?>(null)

    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    private val whiteProofPlanLock = Any()

    /**
     * Per-plan progress, guarded by whiteProofPlanLock: the carriers already tried in this cycle,
     * the deadline strike counts, and the strict failures per host.
     */
    internal val attemptedWhiteIds = LinkedHashSet<String>()

    private val whiteDeadlineStrikes = LinkedHashMap<String, Int>()

    private val hostStrictFailCounts = LinkedHashMap<String, Int>()

    private val fastRejectMemoLock = Any()

    /**
     * Insertion-ordered map from route kind plus carrier fingerprint to rejection time. Eviction
     * drops the oldest entries beyond 256, and entries older than 90 s read as absent.
     */
    private val fastRejectMemo = LinkedHashMap<String, Long>()

    private val deterministicNegativeRunning = AtomicBoolean(false)

    private val recentDetNegAtMsLock = Any()

    private val recentDetNegAtMs = ArrayDeque<Long>()

    private val probeLatencyLock = Any()

    /**
     * Per-transport latency samples read by slidingProbeP95Ms. The cell bucket is chosen only for
     * the transport "cell".
     */
    private val probeLatencyWifiMs = ArrayDeque<Long>()

    private val probeLatencyCellMs = ArrayDeque<Long>()

    /**
     * Identity of the plan: network|route kind|exit fingerprint, plus a SHA-256 of the sorted
     * candidate ids. A changed key resets all plan state; a changed fingerprint only trims it to
     * the carriers still present.
     */
    private var whiteProofPlanKey: String = ""

    private var whiteProofPoolFingerprint: String = ""

    /**
     * The latest proof, from a sidecar test or a passed probation. The next hunt rechecks it
     * first, while proofStillValid accepts it.
     */
    private val recentSidecarProof = AtomicReference<ProvenWhite?>(null)

    /**
     * Incremented to retire a running probation: by disarm, by every handoff, by quarantines that
     * cancel probation, and by each new schedule.
     */
    private val carrierProbationToken = AtomicInteger(0)

    private val reachablePoolLock = Any()

    private val scannerToken = AtomicInteger(0)

    private val scannerThread = AtomicReference<Thread?>(null)

    /**
     * Proof found by the background scanner and not consumed yet. consumePendingBackgroundWinner
     * takes it with compareAndSet, so it is used only once.
     */
    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    /**
     * "FAST" marks the FAST stage while no scanner runs. Background stages set BG_* names, and
     * "none" means idle.
     */
    @Volatile private var scannerKind: String = "none"

    @Volatile private var scannerNetworkKey: String = ""

    /**
     * A value of -1 means not measured since the process started.
     */
    @Volatile private var lastFastFailoverMs: Long = -1L

    @Volatile private var lastAssemblyMs: Long = -1L

    private val whiteQuarantineLock = Any()

    /**
     * Scope id → quarantine record, guarded by whiteQuarantineLock and loaded lazily from
     * preferences.
     */
    private val whiteQuarantine = LinkedHashMap<String, QuarantineRecord>()

    /**
     * A probation that should survive a re-arm. arm() reschedules it when the bypass epoch and the
     * network still match, and drops it otherwise.
     */
    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)

    /**
     * Carrier recorded after passing probation. It counts for 10 minutes on the same network, exit
     * and route kind, and raises the bypass miss threshold to 5.
     */
    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    private val historyLock = Any()

    /**
     * Fingerprint → [last time, count] of live mismatches. Slots outside the 30-minute window are
     * pruned once the map grows past 128 entries.
     */
    private val liveMismatchHistory = ConcurrentHashMap<String, LongArray>()

    /**
     * Tells the UI whether a bypass route is active. Active means the engine is in bypass mode
     * and, while the monitor is enabled, the monitor's mode is BYPASS as well. If remembering the
     * context fails, the publish is aborted; any other failure is swallowed, and the in-flight
     * flag is released in every case.
     */
    private fun publishBypassUi(smartCommit: Boolean) {
        if (!bypassUiPublishInFlight.compareAndSet(false, true)) return
        try {
            appCtxRef?.let { VpnUiPulse.rememberContext(it) }
        } catch (_: Throwable) {
            bypassUiPublishInFlight.set(false)
            return
        }
        try {
            val active = try {
                // While the monitor is enabled its mode must agree with the engine, so the UI
                // shows bypass only after setMode(BYPASS). When disabled, the engine alone
                // decides.
                VlessEngine.isBypassMode() && (!enabled || mode == Mode.BYPASS)
            } catch (_: Throwable) {
                false
            }
            val changed = publishedBypassUi != active
            publishedBypassUi = active
            VpnUiPulse.notifyBypassActive(active)
            // The boost fires on a change of the published state, including a change from bypass
            // to off, and only for smart commits spaced at least 2 s apart.
            if (smartCommit && changed) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastSmartBoostElapsedMs >= SMART_BOOST_MIN_GAP_MS) {
                    lastSmartBoostElapsedMs = now
                    VpnUiPulse.notifySmartBoost()
                }
            }
        } catch (_: Throwable) {
        } finally {
            bypassUiPublishInFlight.set(false)
        }
    }

    /**
     * Republishes without the smart boost. disarm uses it, so stopping the monitor never triggers
     * the boost notification.
     */
    private fun syncBypassUi() {
        publishBypassUi(smartCommit = false)
    }

    /**
     * Updates the mode and republishes the UI. Entering BYPASS from another mode with return
     * allowed schedules the first return check 30 s later. Leaving BYPASS clears the healthy-since
     * stamp that the fast return relies on.
     */
    private fun setMode(next: Mode, smartCommit: Boolean = true) {
        val prev = mode
        mode = next
        if (next == Mode.BYPASS && prev != Mode.BYPASS && allowReturnDirect) scheduleSmartReturnProbe()
        if (next != Mode.BYPASS) bypassHealthySinceMs = 0L
        publishBypassUi(smartCommit)
    }

    /**
     * Sets lastDirectVerifyMs so that the next periodic return check is due 30 s from now: now −
     * 15 s on cellular (45 s interval), now − 90 s elsewhere. A missing context or transport
     * counts as cellular. The proof streak is reset too, so proofs always start from zero in a new
     * bypass period.
     */
    private fun scheduleSmartReturnProbe(now: Long = System.currentTimeMillis()) {
        val ctx = appCtxRef
        val tr = if (ctx != null) NetworkState.snapshot(ctx)?.transport else null
        val pause = directReturnSidecarIntervalMs(tr ?: "cell")
        lastDirectVerifyMs = now - pause + 30_000
        directReturnProofStreak = 0
    }

    private fun directReturnSidecarIntervalMs(transport: String): Long = when {
        transport == "cell" -> DIRECT_RETURN_SIDECAR_INTERVAL_CELL_MS
        else -> DIRECT_RETURN_SIDECAR_INTERVAL_MS
    }

    /** How long the current BYPASS state has been continuously healthy. */
    private fun bypassStableMs(now: Long = System.currentTimeMillis()): Long {
        // A clock that moved backwards gives 0 instead of a negative duration.
        return if (bypassHealthySinceMs > 0L) (now - bypassHealthySinceMs).coerceAtLeast(0L) else 0L
    }

    /**
     * Stamps only the first healthy tick, so later healthy ticks do not restart the stability
     * period.
     */
    private fun noteBypassHealthy(now: Long = System.currentTimeMillis()) {
        if (bypassHealthySinceMs <= 0L) bypassHealthySinceMs = now
    }

    private fun clearBypassHealthy() {
        bypassHealthySinceMs = 0L
    }

    @Volatile private var lastDirectSidecarOkNetworkKey: String = ""

    @Volatile private var observedNetworkKey: String = ""

    /** Hunt progress line for the UI, with a timing hint or the incident ETA appended. */
    fun whiteSearchUiProgress(nowMs: Long = System.currentTimeMillis()): String {
        val raw = whiteSearchProgress.trim()
        // The hunt counts as on screen when a search is running or the UI has been armed.
        val hunting = whiteSearchActive || huntUiVisible
        // An empty formatted text falls back to a default searching text while hunting, and to the
        // incident ETA line otherwise.
        val base = formatWhiteHuntProgress(raw).ifBlank {
            if (hunting) {
                "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026"
            } else {
                incidentEtaLine(nowMs)
            }
        }
        // With nothing about a hunt to show, only the ETA line remains; it is blank when no
        // incident is open.
        if (raw.isBlank() && !hunting) return incidentEtaLine(nowMs)
        if (!whiteSearchActive && !huntUiVisible) return base
        val startedAt = whiteSearchStartedAtMs
        // With a stage budget, REMAINING counts down from the stage start and USUAL shows the
        // typical total; without one, the incident ETA is appended. Example: a 30 s REMAINING
        // stage 12 s in leaves 18000 ms, which formatApproxWait rounds up to 20 s.
        if (startedAt > 0L && whiteSearchTimingBudgetMs > 0L) {
            val hint = when (whiteSearchTimingMode) {
                WhiteSearchTimingMode.NONE -> ""
                WhiteSearchTimingMode.USUAL ->
                    "\u043e\u0431\u044b\u0447\u043d\u043e \u0434\u043e " + formatApproxWait(whiteSearchTimingBudgetMs)
                WhiteSearchTimingMode.REMAINING -> {
                    val remainingMs = whiteSearchTimingBudgetMs - (nowMs - startedAt).coerceAtLeast(0L)
                    if (remainingMs <= 0L) {
                        "\u0435\u0449\u0451 \u0441\u0435\u043a\u0443\u043d\u0434\u044b\u2026"
                    } else {
                        "\u0436\u0434\u0430\u0442\u044c \u0435\u0449\u0451 " + formatApproxWait(remainingMs)
                    }
                }
            }
            return if (hint.isBlank()) base else "$base \u00b7 $hint"
        }
        val eta = incidentEtaLine(nowMs)
        return if (eta.isBlank()) base else "$base \u00b7 $eta"
    }

    fun isWhiteHuntVisible(): Boolean = huntUiVisible || whiteSearchActive

    /**
     * Makes the hunt visible before writing the stage, so that setWhiteSearchStage does not drop
     * it while return to DIRECT is allowed. The stage gets a 30 s countdown under the key
     * hunt-arm, and progress text keeps that countdown while the key is unchanged.
     */
    fun armVisibleWhiteHunt(
        progress: String = "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026",
    ) {
        huntUiVisible = true
        val next = progress.trim().ifBlank {
            "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026"
        }
        setWhiteSearchStage(next, "hunt-arm", budgetMs = 30_000L, active = true)
    }

    /**
     * A sidecar winner clears the hunt UI whether it was applied or failed; only an undecided
     * winner keeps it.
     */
    internal fun shouldClearHuntUiOnSidecarWinner(applied: Boolean, failed: Boolean): Boolean = applied || failed

    /**
     * The hunt UI survives a re-arm whenever the new arm disallows return to DIRECT, whatever the
     * previous visibility was.
     */
    internal fun shouldPreserveHuntUiAcrossArm(allowReturnDirect: Boolean): Boolean = !allowReturnDirect

    /** Maps internal stage labels onto the user-facing prefixes; terminal failures get the error prefix. */
    internal fun formatWhiteHuntProgress(raw: String): String {
        val t = raw.trim()
        // Blank stays blank, which callers treat as nothing to show.
        if (t.isEmpty()) return t
        // Text that already carries one of the user-facing prefixes is returned unchanged, so
        // formatting the same text twice gives the same result.
        if (t.startsWith("\u041f\u043e\u0438\u0441\u043a:") ||
            t.startsWith("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430:") ||
            t.startsWith("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435:") ||
            t.startsWith("\u041e\u0448\u0438\u0431\u043a\u0430:") ||
            t.startsWith("\u0413\u043e\u0442\u043e\u0432\u043e")
        ) {
            return t
        }
        // Only the first occurrence of an internal label is replaced. A few labels are replaced by
        // fixed text, terminal outcomes get the error prefix, and any other text passes through.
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
            t.startsWith("\u041e\u0431\u0445\u043e\u0434 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d") ||
                t.startsWith("\u041f\u0443\u043b \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d") ||
                t.startsWith("\u041d\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430") ||
                t.startsWith("\u041d\u0435\u0442 \u0441\u0435\u0442\u0438") ||
                t.startsWith("\u041f\u043e\u0438\u0441\u043a \u043e\u0431\u0445\u043e\u0434\u0430 \u043e\u0442\u043c\u0435\u043d\u0451\u043d") ->
                "\u041e\u0448\u0438\u0431\u043a\u0430: $t"
            else -> t
        }
    }

    /**
     * Resets every hunt UI field at once. The optional terminal text is stored formatted, so
     * uiDetectHint can still show a terminal failure after the hunt ends.
     */
    private fun clearWhiteSearchUi(terminalProgress: String = "") {
        huntUiVisible = false
        whiteSearchActive = false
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

    /**
     * Keeps the UI on a connecting stage for the proven route, showing its ping when known (ms ≥
     * 0) with a usual budget of 30 s. The stage key commit-<kind> also stops the orphan cleanup in
     * provePreferredWhiteRoute from clearing this stage.
     */
    private fun keepHuntConnecting(proven: ProvenWhite?, ctx: Context?) {
        huntUiVisible = true
        val kind = proven?.routeKind ?: WhiteRouteKind.CHAIN
        val ping = proven?.ms?.takeIf { it >= 0L }?.let { " · ${it}ms" } ?: ""
        setWhiteSearchStage(
            "Подключение: ${huntRouteLabel(kind)}$ping",
            "commit-${kind.name}",
            usualBudgetMs = 30_000L,
            active = true,
        )
        ctx?.let { AntiblockVpnService.requestStatusRefresh(it) }
    }

    /** Итог поиска для UI, либо оценка времени до обхода, пока идут пробы. */
    fun uiDetectHint(): String {
        // Nothing while disabled, or while the hunt text itself is showing.
        if (!enabled) return ""
        if (whiteSearchActive) return ""
        val terminal = formatWhiteHuntProgress(whiteSearchProgress)
        // Terminal failure texts left by clearWhiteSearchUi take precedence over the detection
        // estimate.
        if (terminal.startsWith("Ошибка:") ||
            terminal.startsWith("Обход не найден") ||
            terminal.startsWith("Пул проверен") ||
            terminal.startsWith("Нет интернета")
        ) return terminal
        val streak = failStreak
        if (streak <= 0) return ""
        val threshold = FAIL_THRESHOLD
        val since = troubleSinceMs
        val rawElapsed = if (since > 0L) (System.currentTimeMillis() - since).coerceAtLeast(0L) else 0L
        // An incident older than 10 minutes no longer counts as elapsed time, so the estimate
        // falls back to the probe-based part.
        val elapsedMs = if (rawElapsed > 600_000L) 0L else rawElapsed
        val probesLeft = (threshold - streak).coerceAtLeast(0)
        // The ETA is the larger of the probe-based estimate and the remembered incident length
        // minus the elapsed time. Example: streak 2 of 3, 10 s elapsed and a 45 s estimate give
        // 25000 ms from probes and 35000 ms from history, so 35 s is shown.
        val byProbes = probesLeft * DETECT_PROBE_STEP_MS + DETECT_TO_BYPASS_ETA_MS
        val byHistory = (incidentEtaMs - elapsedMs).coerceAtLeast(0L)
        val etaMs = maxOf(byProbes, byHistory)
        val elapsedPart = if (elapsedMs >= 3_000L) " · ${formatSearchDuration(elapsedMs)}" else ""
        return "Сеть-/туннель плохо · проверяю… ($streak/$threshold)$elapsedPart · обход через ${formatApproxWait(etaMs)}"
    }

    /**
     * Rounds up to whole seconds: 1 ms gives 1 s, and 61000 ms gives 1 minute 1 second. Negative
     * input counts as zero.
     */
    private fun formatSearchDuration(durationMs: Long): String {
        val seconds = (durationMs.coerceAtLeast(0L) + 999L) / 1000L
        return if (seconds >= 60L) "${seconds / 60L}м ${seconds % 60L}с" else "${seconds}с"
    }

    private fun formatApproxWait(durationMs: Long): String {
        // Rounded up to 5 s steps, at least 5 s.
        val roundedSeconds = ((durationMs.coerceAtLeast(0L) + 4_999L) / 5_000L * 5L).coerceAtLeast(5L)
        // Example: 93000 ms rounds up to 95 s, which is above 90 s, so minutes are shown as (30 +
        // 95) / 60 = 2. 44000 ms rounds to 45 s and stays in seconds.
        return if (roundedSeconds > 90L) "~${((30L + roundedSeconds) / 60L).coerceAtLeast(1L)} мин"
        else "~$roundedSeconds с"
    }

    /**
     * Loads once per process. The flag is set before reading, so a failed read leaves the 45 s
     * default and is not retried.
     */
    private fun loadIncidentEta(ctx: Context) {
        if (incidentEtaLoaded) return
        incidentEtaLoaded = true
        try {
            val p = ctx.getSharedPreferences(INCIDENT_ETA_PREFS, Context.MODE_PRIVATE)
            incidentEtaMs = p.getLong(INCIDENT_ETA_KEY, 45_000L).coerceIn(INCIDENT_ETA_MIN_MS, INCIDENT_ETA_MAX_MS)
        } catch (e: Exception) {
        }
    }

    /**
     * Folds a finished incident into the estimate as 3/5 of the old value plus 2/5 of the new one,
     * ignoring durations under 3 s or over 5 minutes. Example: an estimate of 45 s and a 20 s
     * incident give (135000 + 40000) / 5 = 35000 ms.
     */
    private fun rememberIncidentDuration(ctx: Context, durationMs: Long) {
        if (durationMs < 3_000L || durationMs > 300_000L) return
        val next = ((incidentEtaMs * 3L + durationMs * 2L) / 5L).coerceIn(INCIDENT_ETA_MIN_MS, INCIDENT_ETA_MAX_MS)
        incidentEtaMs = next
        incidentEtaLoaded = true
        try {
            ctx.getSharedPreferences(INCIDENT_ETA_PREFS, Context.MODE_PRIVATE).edit().putLong(INCIDENT_ETA_KEY, next).apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Blank when no incident is open or it started more than 10 minutes ago. Once the estimate is
     * passed, the line says the search takes longer than usual instead of showing a target.
     */
    fun incidentEtaLine(nowMs: Long = System.currentTimeMillis()): String {
        val start = troubleSinceMs
        if (start <= 0L) return ""
        val elapsed = (nowMs - start).coerceAtLeast(0L)
        if (elapsed > 600_000L) return ""
        val eta = incidentEtaMs
        return if (elapsed >= eta) "Ищу обход… ${formatSearchDuration(elapsed)} · дольше обычного, продолжаю"
        else "Ищу обход… ${formatSearchDuration(elapsed)} из ${formatApproxWait(eta)}"
    }

    /** Меняет ТЕКСТ фазы и сбрасывает тайминг этапа. */
    private fun setWhiteSearchText(progress: String, active: Boolean = whiteSearchActive) {
        // While returning to direct is allowed, active updates do not bring the hunt UI back.
        if (active && !huntUiVisible && allowReturnDirect) return
        // Reached only when return to DIRECT is disallowed, so a forced hunt makes the UI visible
        // by itself.
        if (active && !huntUiVisible) huntUiVisible = true
        whiteSearchActive = active
        whiteSearchProgress = formatWhiteHuntProgress(progress)
        whiteSearchStartedAtMs = 0L
        whiteSearchStageKey = ""
        whiteSearchTimingMode = WhiteSearchTimingMode.NONE
        whiteSearchTimingBudgetMs = 0L
    }

    /**
     * Sets the stage text and timing. The stage start is kept while the same key is published
     * again, so progress updates within a stage do not restart its countdown; a new key restarts
     * it. budgetMs takes precedence over usualBudgetMs. Inactive calls and blank keys clear all
     * timing.
     */
    private fun setWhiteSearchStage(
        progress: String,
        stageKey: String,
        budgetMs: Long? = null,
        usualBudgetMs: Long? = null,
        active: Boolean = true,
    ) {
        // Same visibility rule as setWhiteSearchText: while return is allowed, an active stage
        // cannot reveal a hidden hunt UI.
        if (active && !huntUiVisible && allowReturnDirect) return
        if (active && !huntUiVisible) huntUiVisible = true
        whiteSearchActive = active
        whiteSearchProgress = formatWhiteHuntProgress(progress)
        val key = stageKey.trim()
        if (!active || key.isBlank()) {
            whiteSearchStartedAtMs = 0L
            whiteSearchStageKey = ""
            whiteSearchTimingMode = WhiteSearchTimingMode.NONE
            whiteSearchTimingBudgetMs = 0L
            return
        }
        val now = System.currentTimeMillis()
        if (whiteSearchStageKey != key || whiteSearchStartedAtMs <= 0L) {
            whiteSearchStartedAtMs = now
            whiteSearchStageKey = key
        }
        when {
            budgetMs != null && budgetMs > 0L -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.REMAINING
                whiteSearchTimingBudgetMs = budgetMs
            }
            usualBudgetMs != null && usualBudgetMs > 0L -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.USUAL
                whiteSearchTimingBudgetMs = usualBudgetMs
            }
            else -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.NONE
                whiteSearchTimingBudgetMs = 0L
            }
        }
    }

    /**
     * Единый паттерн «ушли в ход батчами по parallelism, по timeoutMs на батч».
     * Бюджет делится на батчи, а не считается за один конкурентный раунд.
     */
    private fun parallelStageBudgetMs(total: Int, parallelism: Int, timeoutMs: Int): Long {
        if (total <= 0 || parallelism <= 0 || timeoutMs <= 0) return 0L
        // Ceiling division: 25 candidates at parallelism 12 make 3 batches, so a 6200 ms timeout
        // gives 18600 ms.
        val batches = (total + parallelism - 1) / parallelism
        return batches.toLong() * timeoutMs.toLong()
    }

    private fun strictSidecarTimeoutMs(routeKind: WhiteRouteKind, fallbackMs: Int): Int =
        // CHAIN uses a fixed 6.2s probe timeout; other kinds keep the fallback.
        if (routeKind == WhiteRouteKind.CHAIN) 6_200
        else fallbackMs

    /**
     * CHAIN waves take their timeout from the adaptive confirm budget of the current transport; a
     * missing context or a failed snapshot counts as Wi-Fi. WHITE_DIRECT keeps the given fallback.
     */
    private fun waveTimeoutMsForKind(routeKind: WhiteRouteKind, fallbackMs: Int): Int {
        return if (routeKind == WhiteRouteKind.CHAIN) {
            val transport = try {
                appCtxRef?.let { NetworkState.snapshot(it).transport }
            } catch (e: Exception) {
                null
            } ?: "wifi"
            val floor = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_FLOOR_MS else ADAPTIVE_CONFIRM_WIFI_FLOOR_MS
            val ceiling = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_CEIL_MS else ADAPTIVE_CONFIRM_WIFI_CEIL_MS
            val cap = fallbackMs.coerceAtLeast(6_200)
            adaptiveProbeBudgetMs(transport, floor, ceiling, cap)
        }
        else strictSidecarTimeoutMs(routeKind, fallbackMs)
    }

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
        // The previous session's values are captured before disarm() wipes them, because they
        // decide what carries over to the new session.
        val previousExit = this.exitUri
        val previousRecoveryAttempts = transportRecoveryAttempts
        val previousRecoveryAt = lastRecoveryRequestMs
        val previousSwitchMs = lastSwitchMs
        val previousNetworkKey = observedNetworkKey
        // The recovery stage, its time and the last switch time carry over only when DIRECT is
        // re-armed for the same non-blank exit after at least one recovery attempt. Any other arm
        // starts at stage 0 with the switch gap already elapsed.
        val resumeRecovery = preserveRecoveryState &&
            startMode == Mode.DIRECT &&
            previousExit.isNotBlank() &&
            previousExit == exit &&
            previousRecoveryAttempts > 0
        // Keep the published bypass state and hunt UI across the re-arm.
        val preservePublishedBypass = publishedBypassUi
        val preserveHuntUi = shouldPreserveHuntUiAcrossArm(allowReturnDirect) || huntUiVisible || whiteSearchActive
        val preservedHuntProgress = whiteSearchProgress
        // disarm() bumps the generation, which retires the old loop, scanner and probation, and
        // clears the hunt UI. The preserved published state and hunt text are restored right
        // after.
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
        // The mode is assigned directly, without setMode, so no return scheduling or boost happens
        // here. For a BYPASS start, the lastDirectVerifyMs assignment below does the scheduling
        // instead.
        mode = startMode
        if (preserveHuntUi) {
            val progressText = formatWhiteHuntProgress(preservedHuntProgress).ifBlank {
                "\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434…"
            }
            armVisibleWhiteHunt(progressText)
        }
        // Counters, poll state, DPI samples, the shared reserve and the net-gone flags all start
        // clean for the new session.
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
        pollCollapseTargetMs = POLL_COLLAPSE_MS
        pollFlapHoldUntilMs = 0L
        clearDpiSigMisses()
        sharedReserveDoneGen = -1
        sharedReserveTriedIds.clear()
        netGoneParked = false
        netGoneAwaitRouteProbe = false
        lastReserveWarmMs = 0L
        parallelFastBgActive = false
        // The race flag and the FAST future are cleared, so a claim left from the old session
        // cannot cancel the next hunt.
        huntRaceClaimed.set(false)
        fastFailoverFutureRef.set(null)
        val initialNetwork = NetworkState.snapshot(ctx)
        // A BYPASS start schedules the first return check 30 s ahead, in the same way as
        // scheduleSmartReturnProbe. A DIRECT start leaves the value at 0.
        lastDirectVerifyMs = if (startMode == Mode.BYPASS)
            System.currentTimeMillis() - directReturnSidecarIntervalMs(initialNetwork.transport) +
                30_000L
        else 0L
        // The network handle key becomes the reference for physicalNetworkStable, which counts the
        // settle time from now.
        val initialNetworkKey = physicalNetworkKey(initialNetwork)
        observedNetworkKey = initialNetworkKey
        networkStableSinceMs = System.currentTimeMillis()
        lastNetworkGuardLogMs = 0L
        // The quarantine is loaded before the first tick can test carriers, and the network
        // callback is registered again with this context.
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
            lastPoolRefresh = System.currentTimeMillis() - POOL_MAINTENANCE_INTERVAL_MS + INITIAL_POOL_MAINTENANCE_DELAY_MS
        }
        // Without resumed recovery, the switch gap counts as already elapsed.
        lastSwitchMs = if (resumeRecovery) previousSwitchMs else System.currentTimeMillis() - MIN_SWITCH_GAP_MS
        // enabled is set only after all state is in place, because every worker checks it first.
        enabled = true
        lastPollSleepLoggedMs = -1L
        event("=== SOAK START 1.5.0827.1732 ===")
        // Publishes as a smart commit, so an arm that changes the visible bypass state may fire
        // the boost.
        publishBypassUi(true)

        if (fromTrustedWifi) {
            markTrustedWifiFastPath()
            event("TrustedWifi fast-path: skip settle/sidecar/CHAIN 30000ms")
        }

        // The loop thread captures this generation and exits when disarm or a later arm changes
        // it.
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
            // The first pass sleeps a fixed delay; later passes sleep the adaptive interval.
            while (enabled && gen.get() == myGen) {
                val sleepMs = when {
                    first && !allowReturnDirect -> FORCED_FIRST_PROBE_DELAY_MS
                    first -> FIRST_PROBE_DELAY_MS
                    else -> nextHealthyPollSleepMs(ctx)
                }
                // The sleep can end early on disarm or a new poll collapse, so the check below has
                // to run before any work.
                sleepForPoll(sleepMs, myGen)
                if (!enabled || gen.get() != myGen) break
                // Background pool maintenance every 8 h while on validated
                // Wi-Fi or Ethernet.
                run {
                    val poolNow = System.currentTimeMillis()
                    val activeNetwork = NetworkState.snapshot(ctx)
                    val activeUsableNetwork =
                        (activeNetwork.transport == "wifi" || activeNetwork.transport == "eth") &&
                            activeNetwork.hasInternetCapability && activeNetwork.validated
                    // compareAndSet lets at most one maintenance thread run. The time is stored
                    // before the thread starts, so a slow or failing refresh still waits 8 h for
                    // the next one.
                    if (poolNow - lastPoolRefresh > POOL_MAINTENANCE_INTERVAL_MS && activeUsableNetwork &&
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
                                poolMaintenanceRunning.set(false)
                            }
                        }, "wl-maintain-wifi").apply { isDaemon = true; start() }
                    }
                }
                try {
                    // tickCount and lastTickMs are updated before waiting for the lock, so the
                    // heartbeat's pause value measures loop passes, not completed ticks.
                    tickCount++
                    val tickAt = System.currentTimeMillis()
                    val prevTickAt = lastTickMs
                    lastTickMs = tickAt
                    val waitStart = System.currentTimeMillis()
                    // The wait for tickLock is measured to expose long repicks or hunts that hold
                    // it.
                    synchronized(tickLock) {
                        val locked = System.currentTimeMillis()
                        val waited = locked - waitStart
                        if (waited >= TICK_LOCK_WARN_MS) {
                            event(
                                "WATCH: тик ждал tickLock ${waited / 1000}с " +
                                    "— шла длинная операция (ручной перевыбор / охота)"
                            )
                        }
                        if (tickAt - lastHeartbeatLoggedMs >= WATCH_HEARTBEAT_MS) {
                            lastHeartbeatLoggedMs = tickAt
                            val pausedSec = if (prevTickAt > 0L) (tickAt - prevTickAt) / 1000 else 0L
                            val engineUp = if (VlessEngine.isRunning()) "up" else "down"
                            val vpnUp = if (AntiblockVpnService.isRunning()) "up" else "down"
                            event(
                                "WATCH: тик #$tickCount mode=$mode fail=$failStreak " +
                                    "poll=${lastPollSleepLoggedMs}мс пауза=${pausedSec}с " +
                                    "engine=$engineUp vpn=$vpnUp"
                            )
                        }
                        // tick() runs inside the lock. An exception is logged by class name, and
                        // the loop goes on with the next sleep.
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

        // A probation left pending by the previous session resumes only for a BYPASS start on the
        // same network while its route epoch is still current. Otherwise it is dropped with
        // compareAndSet, so a newer pending probation is never overwritten.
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

    /**
     * One poll of the monitor thread, run under tickLock. It probes the live route through the
     * SOCKS port and counts misses against the thresholds (DIRECT 3, bypass 3 or 5 for a recently
     * trusted carrier, or the 45 s bypass wall; a DPI signature skips the rest). Past a threshold
     * a sidecar DIRECT test decides: a live exit means the local transport broke (DIRECT is
     * rebuilt, a dead chain goes back to DIRECT); a dead one starts the white hunt, whose proven
     * route is committed. A healthy route resets the counters, lets a forced bypass hunt, warms
     * the reserve and tries the return to DIRECT.
     */
    private fun tick(ctx: Context, myGen: Int) {
        if (!isCurrentGeneration(myGen)) return
        loadIncidentEta(ctx)
        // Radios switched off by the user while the VPN runs stop the VPN; no hunt is started in
        // that case.
        if (shouldStopVpnForKilledRadios(AntiblockVpnService.isRunning(), NetworkState.userKilledRadios(ctx))) {
            event("радио выключены пользователем — VPN остановлен, обход не ищу [$RADIO_OFF_STOP_MARKER]")
            clearWhiteSearchUi()
            AntiblockVpnService.stop(ctx)
            return
        }
        val now = System.currentTimeMillis()
        // A pause set by pauseFor skips the whole tick, including its probes.
        if (now < pauseUntilMs) return
        // The trusted Wi-Fi fast path skips the settle wait, the sidecar and the CHAIN hunt.
        val fastPath = inTrustedWifiFastPath()
        // An unsettled or just-changed physical network skips the tick. physicalNetworkStable also
        // zeroes the streaks in that case, so misses seen during a change are never counted.
        if (!physicalNetworkStable(ctx, if (fastPath) 0L else NETWORK_SETTLE_MS)) return
        // backgroundDiscoveryBlocksMonitorTick returns false, so only a stopped engine skips here.
        if (!VlessEngine.isRunning() || backgroundDiscoveryBlocksMonitorTick()) return
        val transport = NetworkState.snapshot(ctx).transport
        val bypass = VlessEngine.isBypassMode()
        val sticky = stickyForcedNoReturn(ctx)
        val manual = manualForcedBypass(ctx)
        // A light probe first; only its miss pays for the longer confirm probe.
        val healthy = if (bypass) {
            // Example on Wi-Fi in bypass: the light probe gets the confirm budget bounded by
            // 1600..4500 ms. Only when it fails does the bypass confirm probe, bounded by
            // 4000..8000 ms, run. Successful probes feed their time back into the adaptive budget.
            timedSocksProbeLight(transport, bypassLightTimeoutMs(transport)) ||
                timedSocksProbe(transport, bypassConfirmTimeoutMs(transport))
        } else {
            timedSocksProbeLight(transport, tunLightTimeoutMs(transport)) ||
                timedSocksProbe(transport, tunConfirmTimeoutMs(transport))
        }
        // Probes can take seconds, and a disarm or re-arm during them voids the result.
        if (!isCurrentGeneration(myGen)) return
        // A healthy route resets the counters, the failure stamps and the incident clock.
        if (healthy) {
            if (failStreak > 0) event("маршрут снова отвечает после $failStreak промахов")
            failStreak = 0
            directFailureSinceMs = 0L
            bypassFailSinceMs = 0L
            troubleSinceMs = 0L
            directOkStreak++
            if (shouldClearRecoveredWhiteSearchUi(whiteSearchActive, scannerRunning, !bypass, sticky || manual)) {
                // The hunt UI is cleared only once DIRECT is healthy again and no sticky or manual
                // bypass keeps it.
                clearWhiteSearchUi()
            }
            if (bypass) {
                noteBypassHealthy()
                if (mode != Mode.BYPASS) setMode(Mode.BYPASS)
                // A healthy bypass may try the periodic return to DIRECT.
                maybeOpportunisticDirectReturn(ctx, myGen)
            } else {
                if (mode != Mode.DIRECT) setMode(Mode.DIRECT)
                // A healthy DIRECT with sticky or manual bypass still hunts, because the user
                // asked for bypass. shouldStartForcedBypassFastWhileDirectHealthy(true, …) is true
                // only in that case, and the switch gap and the fast path still apply.
                if (!fastPath && gapOk() && shouldStartForcedBypassFastWhileDirectHealthy(true, sticky, manual)) {
                    event("обход включён пользователем — ищу белый вход при живом DIRECT")
                    huntAndCommit(ctx, myGen, "обход включён пользователем", purposeForcesBypass = true, directSidecarFailedNow = false)
                    return
                }
            }
            // Only healthy ticks reach the reserve warm-up.
            maybeWarmReserve(ctx, myGen)
            return
        }

        val detail = WhitelistTester.currentProbeDetail().orEmpty()
        // The probe detail feeds the DPI signature samples before the streak grows.
        rememberDpiSigMiss(detail)
        failStreak++
        directOkStreak = 0
        // The first miss opens the incident clock and collapses polling to 450 ms, so the next
        // probes follow quickly.
        if (failStreak == 1) {
            if (troubleSinceMs <= 0L) troubleSinceMs = now
            requestPollCollapse("first-miss ${if (bypass) "bypass" else "direct"}")
        }
        if (bypass) {
            clearBypassHealthy()
            if (bypassFailSinceMs <= 0L) bypassFailSinceMs = now
        } else if (directFailureSinceMs <= 0L) {
            directFailureSinceMs = now
        }
        // A carrier in liveCarrierTrust, recorded within the last 10 minutes, gets 5 misses
        // instead of 3.
        val recentlyTrusted = bypass &&
            liveCarrierTrustRemainingMs(ctx, VlessEngine.currentBypassEntryUri(), activeWhiteRouteKind()) > 0L
        val threshold = if (bypass) bypassFailureThreshold(recentlyTrusted) else FAIL_THRESHOLD
        // Three matching RST-like misses act at once, and so does the 45 s bypass wall.
        val dpiSignature = dpiSigShouldSkipControlProbes(dpiSigSnapshot())
        val pastWall = bypass && now - bypassFailSinceMs >= BYPASS_FAIL_WALL_MS
        event(
            "${if (bypass) "обход" else "DIRECT"} не ответил ($failStreak/$threshold" +
                (if (dpiSignature) ", DPI-сигнатура" else "") +
                (if (tunDeadlineMissLooksSlow(detail)) ", медленно" else "") + "): ${detail.take(160)}"
        )
        AntiblockVpnService.requestStatusRefresh(ctx)
        // Below the threshold, only the miss is recorded.
        if (failStreak < threshold && !dpiSignature && !pastWall) return
        // Both the trusted Wi-Fi fast path and the 28 s switch gap hold back any action; the
        // streak keeps growing meanwhile.
        if (fastPath || !gapOk()) return

        // Sidecar DIRECT on its own port: a live exit means the local transport broke, not the
        // network path.
        val directMs = if (exitUri.isBlank()) -1L
        else VlessEngine.testDirect(ctx, exitUri, DIRECT_CLASSIFY_TEST_PORT, DIRECT_CLASSIFY_TIMEOUT_MS, 1)
        // A blank exit counts as a failed sidecar (-1). A negative result is a failure, and any
        // non-negative value is a passing time in ms.
        if (!isCurrentGeneration(myGen)) return
        val directAlive = directMs >= 0L
        if (directAlive) rememberDirectSidecarOk()
        // A bypass that stopped answering while DIRECT is alive goes back to DIRECT, unless sticky
        // bypass or a disallowed return forbids it.
        if (bypass && directAlive && allowReturnDirect && !sticky) {
            switchKnownBadChainToDirect(
                ctx, myGen, VlessEngine.currentRouteEpoch(),
                "обход перестал отвечать, DIRECT sidecar жив (${directMs}мс) — снова DIRECT",
            )
            return
        }
        // A failing DIRECT with a live sidecar points at the local transport, so the transport is
        // rebuilt without a hunt, unless sticky or manual bypass asks for the hunt.
        if (!bypass && directAlive && !sticky && !manual) {
            recoverDirectTransportWithoutHunt(ctx)
            return
        }
        if (!userAllowsBypass(ctx)) {
            // Without a permitted bypass only the transport is rebuilt, at most once per cooldown.
            failStreak = 0
            if (now - lastRecoveryRequestMs >= RECOVERY_COOLDOWN_MS) {
                lastRecoveryRequestMs = now
                transportRecoveryAttempts++
                AntiblockVpnService.requestTransportRestart(ctx, "маршрут не отвечает, обход выключен")
            }
            return
        }
        // The automatic hunt needs usable physical internet; sticky or manual bypass hunts
        // regardless.
        val physicalOk = NetworkState.hasUsableInternet(ctx)
        if (!shouldStartAutoWhiteHunt(sticky || manual, directAlive, physicalOk)) return
        // The 90 s quiet window after a return to DIRECT suppresses the automatic hunt.
        if (shouldSuppressWhiteHuntAfterDirectReturn(false, inDirectReturnQuiet(now), sticky, manual)) return
        // A dead sidecar marks the DIRECT failure as current, which later allows the commit.
        huntAndCommit(
            ctx, myGen, if (bypass) "обход перестал отвечать" else "DIRECT не отвечает",
            purposeForcesBypass = sticky || manual, directSidecarFailedNow = !directAlive,
        )
    }

    /** The white hunt of [tick]: proves the preferred route and commits it when it still holds. */
    private fun huntAndCommit(
        ctx: Context,
        myGen: Int,
        reason: String,
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean,
    ) {
        // The exit's TCP reachability is measured first and passed along, where it only changes
        // log text.
        val proven = provePreferredWhiteRoute(
            ctx, myGen, directReachStatus(exitUri), purposeForcesBypass, directSidecarFailedNow,
        )
        if (!isCurrentGeneration(myGen)) return
        if (proven == null) {
            // No proof yet. A running background scanner may still deliver one; when it is not
            // racing FAST, it applies its winner itself on a separate thread.
            if (shouldWaitOnBackgroundWhiteScanner(scannerRunning, scannerKind, false, purposeForcesBypass)) {
                event("доказанного входа пока нет — жду фоновый поиск ($scannerKind)")
            }
            return
        }
        // A proof is committed only when bypass is forced or the DIRECT sidecar failed in this
        // tick.
        if (!shouldCommitWhiteRoute(purposeForcesBypass, !directSidecarFailedNow)) return
        if (!proofStillValid(ctx, proven, myGen)) return
        // The previous route is DEGRADED when it is already a bypass or DIRECT has just failed.
        // That choice decides between rollback and containment in switchToProvenBypass.
        val previous = if (VlessEngine.isBypassMode() || directSidecarFailedNow) PreviousRouteHealth.DEGRADED
        else PreviousRouteHealth.HEALTHY
        switchToProvenBypass(ctx, proven, reason, myGen, previous, VlessEngine.currentRouteEpoch())
    }

    /** The white carrier's live connect under the snapshot epoch [baseEpoch] of [switchToProvenBypass]. */
    private fun switchToProvenBypassConnectAgainst(
        ctx: Context,
        carrierUri: String,
        targetExitUri: String,
        baseEpoch: Int,
    ): WhitelistBypass.ChainResult = WhitelistBypass.connectVia(
        ctx, carrierUri, targetExitUri, bypassRussia, customDomains, ruDomainsList,
        true, baseEpoch, false, logf,
    )

    /** Time since the commit of [switchToProvenBypass] began, as text. */
    private fun switchToProvenBypassSinceCommitStart(commitStartedMs: Long): String =
        formatSearchDuration(System.currentTimeMillis() - commitStartedMs)

    /**
     * Stops the session. The generation and probation token bumps retire the loop and every
     * worker, the scanner is cancelled, and caches and the hunt UI are cleared. Mode, exit and
     * preferences stay, and no call here stops the running engine.
     */
    fun disarm() {
        enabled = false
        gen.incrementAndGet()
        carrierProbationToken.incrementAndGet()
        cancelBackgroundWhiteScanner("disarm")
        unregisterMonitorNetworkCallback()
        netGoneParked = false
        netGoneAwaitRouteProbe = false
        pollCollapseUntilMs = 0L
        // The interrupt wakes the loop from sleepForPoll at once.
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
    fun markTrustedWifiFastPath(quietMs: Long = TRUSTED_WIFI_QUIET_MS) {
        val until = System.currentTimeMillis() + quietMs.coerceAtLeast(0L)
        if (until > trustedWifiQuietUntilMs) trustedWifiQuietUntilMs = until
    }

    fun inTrustedWifiFastPath(): Boolean = System.currentTimeMillis() < trustedWifiQuietUntilMs

    /**
     * Builds one line of diagnostics. Ages are -1 when their time is unset, remaining times are
     * clamped at 0, and the reserve counts fall back to 0/0 when the context is missing or reading
     * fails.
     */
    fun diagnosticState(): String {
        val now = System.currentTimeMillis()
        val pauseLeft = (pauseUntilMs - now).coerceAtLeast(0L)
        val tickAge = if (lastTickMs == 0L) -1L else (now - lastTickMs).coerceAtLeast(0L)
        val proof = recentSidecarProof.get()
        val recentProofAge = proof?.let { (now - it.provenAtMs).coerceAtLeast(0L) } ?: -1L
        val recentProofKind = proof?.routeKind?.name ?: "none"
        val trust = liveCarrierTrust.get()
        // A carrier trust stays valid for 10 minutes after it was recorded.
        val trustedLeft = trust?.let { (LIVE_CARRIER_TRUST_MS - (now - it.trustedAtMs).coerceAtLeast(0L)).coerceAtLeast(0L) } ?: 0L
        val trustedKind = trust?.routeKind?.name ?: "none"
        val reserve = try {
            appCtxRef?.let(WhitelistSubscription::fastReserveCounts) ?: (0 to 0)
        } catch (e: Exception) {
            0 to 0
        }
        val scannerAge = if (scannerRunning && scannerStartedAtMs > 0L) (now - scannerStartedAtMs).coerceAtLeast(0L) else -1L
        val reachableAge = synchronized(reachablePoolLock) { reachableWhitePool?.createdAtMs?.let { (now - it).coerceAtLeast(0L) } ?: -1L }
        val verifyAge = if (lastDirectVerifyMs == 0L) -1L else (now - lastDirectVerifyMs).coerceAtLeast(0L)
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
        // A shorter pause never cuts an existing longer one, but the reason is always replaced.
        pauseUntilMs = max(pauseUntilMs, System.currentTimeMillis() + ms.coerceAtLeast(0))
        pauseReason = reason
        failStreak = 0
        directOkStreak = 0; directFailureSinceMs = 0L; resetHealthyPollBackoff()
        if (reason.isNotBlank()) logf("Auto: пауза ${ms}мс — $reason")
    }

    // Общее состояние AutoFailoverMonitor, блокирующий перевыбор белого входа и помощники
    // для флагов bypass-сессии и jam-hold.

    private const val JAM_PROVEN_MS = 180_000L

    /**
     * Physical proof waits used by awaitPhysicalProof: 7 s, or 12 s on cellular.
     */
    private const val PHYSICAL_PROOF_WAIT_MS = 7_000L

    private const val PHYSICAL_PROOF_WAIT_MS_CELL = 12_000L

    /**
     * Outcome of directReachStatus: OPEN on connect, REFUSED only for a ConnectException whose
     * message mentions refused, TIMEOUT on a socket timeout, and ERROR for everything else,
     * including an unparsable URI.
     */
    enum class ExitReachability { OPEN, REFUSED, TIMEOUT, ERROR }

    /**
     * Blocking repick for manual or diagnostic use. With the monitor running, it proves a route
     * under tickLock and commits it if still valid, or else waits up to 45 s for a background
     * winner. With the monitor off, it runs a full connect and handles the result itself. Returns
     * true only when a new route was committed.
     */
    fun requestRepickBlocking(appCtx: Context): Boolean {
        val ctx = (appCtxRef ?: appCtx).applicationContext
        val monitorWasEnabled = enabled
        val monitorGeneration = gen.get()
        val allowNetwork = NetworkState.canUseControlPlane(ctx)
        // A missing exit is fetched from AuthHelper, which may use the network only when the
        // control plane is usable.
        val exit = exitUri.ifEmpty {
            AuthHelper.getConnectionVlessUri(ctx, allowNetwork, AuthHelper.isServerAuto(ctx))
        }
        if (exit.isEmpty()) return false

        // Монитор включён: сначала доказанный белый маршрут, затем ждём победителя фонового сканера.
        if (monitorWasEnabled && enabled && gen.get() == monitorGeneration) {
            // Proving holds tickLock so the polling tick cannot run meanwhile. The commit takes
            // the lock again after the validity check.
            val fastProof = synchronized(tickLock) {
                val exitStatus = directReachStatus(exit)
                event("проверка маршрута: сначала CHAIN (белый→VPS2→прокси), затем WHITE_DIRECT (exit=${exitStatus.name})")
                provePreferredWhiteRoute(ctx, monitorGeneration, exitStatus, true)
            }
            if (!isCurrentGeneration(monitorGeneration)) return false
            if (fastProof != null && proofStillValid(ctx, fastProof, monitorGeneration)) {
                synchronized(tickLock) {
                    if (isCurrentGeneration(monitorGeneration)) {
                        return switchToProvenBypass(
                            ctx,
                            fastProof,
                            "ручной/диагностический перевыбор входа",
                            monitorGeneration,
                            PreviousRouteHealth.HEALTHY, VlessEngine.currentRouteEpoch(),
                        )
                    }
                }
                return false
            }
            // Polls every 400 ms while a scanner runs or a winner waits, and stops early when
            // neither is left.
            val waitDeadline = System.currentTimeMillis() + 45_000L
            while (System.currentTimeMillis() < waitDeadline && enabled && gen.get() == monitorGeneration) {
                val pending = pendingBackgroundWinner.get()
                if (pending != null && proofStillValid(ctx, pending, monitorGeneration)) {
                    pendingBackgroundWinner.compareAndSet(pending, null)
                    synchronized(tickLock) {
                        if (isCurrentGeneration(monitorGeneration)) {
                            return switchToProvenBypass(
                                ctx,
                                pending,
                                "ручной/диагностический перевыбор входа (background)",
                                monitorGeneration,
                                PreviousRouteHealth.HEALTHY, VlessEngine.currentRouteEpoch(),
                            )
                        }
                    }
                    return false
                }
                if (!scannerRunning && pendingBackgroundWinner.get() == null) break
                try {
                    Thread.sleep(400L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            event("проверка маршрута: доказанный carrier-route не найден; текущий маршрут сохранён")
            return false
        }

        // Monitor off, or session changed meanwhile: a full connect runs under tickLock.
        synchronized(tickLock) {
            event("проверка маршрута: перевыбираю белый вход…")
            val r = WhitelistBypass.connect(
                ctx,
                exit,
                bypassRussia,
                customDomains,
                ruDomainsList,
                allowNetworkRefresh = allowNetwork,
                log = logf,
            )
            // The result is used when the monitor was off from the start or is still the same
            // session; otherwise the routes the connect started are stopped below.
            if (!monitorWasEnabled || enabled && gen.get() == monitorGeneration) {
                if (r.ok) {
                    // Success needs the new epoch to be accepted by the VPN service and still
                    // current before mode and probation are set.
                    val liveEpoch = r.routeEpoch ?: return false
                    if (!handoffRouteOrFailClosed(ctx, exit, liveEpoch, "ручной/диагностический перевыбор входа")) {
                        return false
                    }
                    if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
                    val liveCarrier = r.carrierUri ?: return false
                    scheduleCarrierProbation(
                        ctx,
                        liveCarrier,
                        liveEpoch,
                        physicalNetworkKey(NetworkState.snapshot(ctx)),
                    )
                    setMode(Mode.BYPASS)
                    failStreak = 0
                    lastSwitchMs = System.currentTimeMillis()
                    event("вход обновлён: ${r.carrierLabel}")
                    return true
                }
                // A failed connect that restored the previous route keeps that route when the
                // service accepts the handoff; the mode follows the engine.
                val restoredEpoch = r.restoredRouteEpoch
                if (restoredEpoch != null) {
                    if (VlessEngine.isCurrentRoute(restoredEpoch) &&
                        handoffRouteOrFailClosed(ctx, exit, restoredEpoch, "rollback after manual/diagnostic carrier repick")
                    ) {
                        mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
                        event("carrier repick failed; previous route restored and accepted by VPN service")
                    }
                    return false
                }
                event("не удалось перевыбрать вход: ${r.error}")
                // Containment is allowed only for start or live-probe failures while the VPN runs
                // and the session is unchanged.
                val containmentAllowed = r.failureKind in setOf(
                    WhitelistBypass.FailureKind.START_FAILED,
                    WhitelistBypass.FailureKind.LIVE_PROBE_FAILED,
                ) && AntiblockVpnService.isRunning() &&
                    (!monitorWasEnabled || enabled && gen.get() == monitorGeneration)
                // The failed epoch must still be the engine's current route, so a route owned by a
                // newer session is never replaced.
                val ownedFailureEpoch = r.routeEpoch?.takeIf { VlessEngine.isCurrentRoute(it) }
                // Неудачный перевыбор оставил наш маршрут без движка: поднимаем безопасный DIRECT.
                if (containmentAllowed && ownedFailureEpoch != null && !VlessEngine.isRunning()) {
                    val containment = VlessEngine.startOwned(
                        ctx,
                        exit,
                        bypassRussia,
                        customDomains,
                        ruDomainsList,
                        ownedFailureEpoch,
                    )
                    val directEpoch = containment.routeEpoch?.takeIf { containment.started }
                    if (directEpoch != null &&
                        handoffRouteOrFailClosed(ctx, exit, directEpoch, "fail-safe DIRECT после неудачного перевыбора")
                    ) {
                        if (!VlessEngine.isCurrentRoute(directEpoch)) return false
                        setMode(Mode.DIRECT, false)
                        event("перевыбор не удался; поднят безопасный DIRECT вместо старого CHAIN")
                    }
                }
                return false
            }
            // Поколение сменилось во время connect: гасим поднятые им маршруты.
            r.routeEpoch?.let { epoch ->
                try {
                    // Stopping only happens when the epoch is still current, and any error is
                    // ignored.
                    VlessEngine.stopIfCurrentRoute(epoch)
                } catch (_: Exception) {
                }
            }
            r.restoredRouteEpoch?.let { epoch ->
                try {
                    VlessEngine.stopIfCurrentRoute(epoch)
                } catch (_: Exception) {
                }
            }
        }
        return false
    }

    /**
     * Bypass is allowed by auto_failover, an active session, a manual force, mode value 13 or the
     * sticky flag. A preference read error counts as not allowed.
     */
    private fun userAllowsBypass(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        val smart = sp.getBoolean("auto_failover", false)
        val session = sp.getBoolean("bypass_session_active", false)
        val manualForced = sp.getBoolean("bypass_manual_forced", false)
        val modeForcedBypass = sp.getInt("mode", 11) == 13 || sp.getBoolean("bypass_mode_sticky", false)
        smart || session || manualForced || modeForcedBypass
    } catch (_: Exception) { false }

    // В отличие от userAllowsBypass не учитывает auto_failover: только явный запрос обхода.
    private fun userExplicitlyRequestsBypass(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        sp.getBoolean("bypass_session_active", false) ||
            sp.getBoolean("bypass_manual_forced", false) ||
            sp.getInt("mode", 11) == 13 ||
            sp.getBoolean("bypass_mode_sticky", false)
    } catch (_: Exception) { false }

    /**
     * Sticky means mode value 13 or the sticky flag. Both block the automatic return to DIRECT,
     * and nothing in this object clears them.
     */
    private fun stickyForcedNoReturn(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        sp.getInt("mode", 11) == 13 || sp.getBoolean("bypass_mode_sticky", false)
    } catch (_: Exception) { false }

    private fun sessionOverlayActive(ctx: Context): Boolean = try {
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            .getBoolean("bypass_session_active", false)
    } catch (_: Exception) { false }

    private fun manualForcedBypass(ctx: Context): Boolean = try {
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            .getBoolean("bypass_manual_forced", false)
    } catch (_: Exception) { false }

    // При включённом auto_failover снимает bypass_manual_forced после возврата на DIRECT;
    // mode=13 и bypass_mode_sticky не трогает.
    private fun clearManualForcedOnSmartReturn(ctx: Context) {
        if (stickyForcedNoReturn(ctx)) return
        try {
            val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            if (!sp.getBoolean("auto_failover", false)) return
            if (sp.getBoolean("bypass_manual_forced", false)) {
                sp.edit().putBoolean("bypass_manual_forced", false).apply()
                event("APK-SMART-RETURN-V1: manual flag снят после автовозврата на DIRECT")
            }
        } catch (_: Exception) {
        }
    }

    // Окно тишины после возврата на DIRECT.
    private fun markDirectReturnQuiet(now: Long = System.currentTimeMillis()) {
        directReturnQuietUntilMs = now + DIRECT_RETURN_QUIET_MS
    }

    private fun inDirectReturnQuiet(now: Long = System.currentTimeMillis()): Boolean =
        now < directReturnQuietUntilMs

    /**
     * Ends a non-sticky, non-manual bypass session after DIRECT has proved itself. It clears the
     * session flag, allows return again, opens the 90 s quiet window, stops the scanner and any
     * pending winner, and hides the hunt. It logs and refreshes the status only when something
     * actually changed.
     */
    private fun releaseSessionOverlayForDirect(ctx: Context, why: String) {
        if (stickyForcedNoReturn(ctx) || manualForcedBypass(ctx)) return
        var releasedOverlay = false
        var releasedManual = false
        var hadWhiteSearch = false
        try {
            val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            if (sp.getBoolean("bypass_session_active", false)) {
                sp.edit().putBoolean("bypass_session_active", false).apply()
                releasedOverlay = true
            }
        } catch (_: Exception) {
        }
        if (!allowReturnDirect) {
            allowReturnDirect = true
            releasedManual = true
        }
        loggedManualNoReturn = false
        markDirectReturnQuiet()
        if (scannerRunning) cancelBackgroundWhiteScanner(why)
        pendingBackgroundWinner.set(null)
        if (whiteSearchActive || whiteSearchProgress.isNotBlank()) {
            hadWhiteSearch = true
            clearWhiteSearchUi()
        }
        if (releasedOverlay || releasedManual || hadWhiteSearch) {
            event("V55: $why")
            AntiblockVpnService.requestStatusRefresh(ctx)
        }
    }

    // Фоновый поиск обхода разрешён только при явной причине; иначе маршрут не трогаем.
    private fun backgroundBypassSearchAllowed(
        ctx: Context,
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean = false,
    ): Boolean = when {
        purposeForcesBypass -> true
        VlessEngine.isBypassMode() -> true
        directSidecarFailedNow -> true
        // A jam hold, set after a recent live-probe failure, also allows background search.
        jamProvenActive() -> true
        else -> userExplicitlyRequestsBypass(ctx)
    }

    private fun jamProvenActive(): Boolean =
        System.currentTimeMillis() < jamProvenUntilMs

    /**
     * Starts a 180 s jam hold and raises the recovery stage to at least 1. A later local DIRECT
     * failure then only pauses instead of restarting the transport again.
     */
    private fun markJamProven(why: String) {
        jamProvenUntilMs = System.currentTimeMillis() + JAM_PROVEN_MS
        if (transportRecoveryAttempts < 1) transportRecoveryAttempts = 1
        event("APK-LIVE-COMMIT-V1: jam proven ($why) — hold ${JAM_PROVEN_MS / 1000}с, не замораживаю hunt на flappy DIRECT sidecar")
    }

    /**
     * Does nothing when no hold was ever set. An expired hold is still cleared and logged once.
     */
    private fun clearJamProven(why: String) {
        if (jamProvenUntilMs <= 0L) return
        jamProvenUntilMs = 0L
        event("APK-LIVE-COMMIT-V1: jam hold снят ($why)")
    }

    // На сотовой сети физической проверке даётся больше времени.
    private fun physicalProofWaitMs(ctx: Context): Long {
        val transport = try { NetworkState.snapshot(ctx).transport } catch (_: Exception) { "" }
        return if (transport == "cell") PHYSICAL_PROOF_WAIT_MS_CELL else PHYSICAL_PROOF_WAIT_MS
    }

    /**
     * Waits for a physical proof task up to 7 s, or 12 s on cellular. On timeout or error the task
     * is cancelled, and usable internet with the radios on still counts as proof.
     */
    private fun awaitPhysicalProof(ctx: Context, physicalTask: FutureTask<PhysicalProof>): PhysicalProof {
        val waitMs = physicalProofWaitMs(ctx)
        return try {
            physicalTask.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            physicalTask.cancel(true)
            if (NetworkState.hasUsableInternet(ctx) && !NetworkState.userKilledRadios(ctx)) {
                PhysicalProof(
                    true,
                    "physical wait>${waitMs}ms but usable internet [APK-LIVE-COMMIT-V1]",
                )
            } else {
                PhysicalProof(false, "физическая проверка не завершилась")
            }
        }
    }

    private fun isCurrentGeneration(expectedGen: Int): Boolean =
        enabled && gen.get() == expectedGen

    /**
     * Periodic or accelerated check whether a healthy bypass can go back to DIRECT. A DIRECT
     * sidecar passing on the return port while the route epoch and network are unchanged, plus a
     * physical internet proof, count as one proof. Once enough proofs are collected,
     * commitVerifiedDirectReturn switches.
     */
    private fun maybeOpportunisticDirectReturn(ctx: Context, expectedGen: Int) {
        // Sticky bypass blocks auto-return; a manual hunt blocks it only while bypass is not allowed.
        if (!allowReturnDirect) {
            val sticky = stickyForcedNoReturn(ctx)
            val manual = manualForcedBypass(ctx)
            // Return was disallowed but neither sticky nor manual is set, so the block is a
            // leftover and is lifted.
            if (!sticky && !manual) {
                allowReturnDirect = true
                loggedManualNoReturn = false
                event("V55: leftover session overlay не запрещает автовозврат на DIRECT")
            } else {
                if (sticky || !manual || !userAllowsBypass(ctx)) {
                    acceleratedDirectReturnPending = false
                    directReturnProofStreak = 0
                    if (!loggedManualNoReturn) {
                        loggedManualNoReturn = true
                        event("sticky обход: автовозврат на DIRECT выключен, пока не снимут «обход»")
                    }
                    return
                }
                allowReturnDirect = true
                loggedManualNoReturn = false
                event("APK-SMART-RETURN-V1: manual hunt не блокирует автовозврат на DIRECT")
            }
        }
        loggedManualNoReturn = false
        val now = System.currentTimeMillis()
        val transport = NetworkState.snapshot(ctx).transport
        val sidecarInterval = directReturnSidecarIntervalMs(transport)
        // An accelerated check, armed by a network change, runs at once and needs one proof; any
        // other check waits for the transport interval.
        val accelerated = acceleratedDirectReturnPending
        if (accelerated) {
            acceleratedDirectReturnPending = false
            event("чистая сеть ($transport) — ускоренная сквозная проверка возврата на обычный VPS [APK-SMART-RETURN-V1]")
        } else if (now - lastDirectVerifyMs < sidecarInterval) {
            return
        } else {
            event("V54: периодическая DIRECT sidecar-проверка возврата, живой CHAIN не трогаю")
        }
        lastDirectVerifyMs = now

        // Epoch and network are captured before the slow sidecar test and compared after it.
        val returnBaseEpoch = VlessEngine.currentRouteEpoch()
        val returnNetworkKey = observedNetworkKey
        // A route that already changed, or is no longer a bypass, is not touched.
        if (!VlessEngine.isCurrentRoute(returnBaseEpoch) || !VlessEngine.isBypassMode()) return
        val directMs = VlessEngine.testDirect(ctx, exitUri, DIRECT_RETURN_TEST_PORT, DIRECT_RETURN_TEST_TIMEOUT_MS, 1)
        if (directMs < 0L) {
            directReturnProofStreak = 0
            event("DIRECT sidecar не прошёл — остаюсь на рабочем CHAIN")
            return
        }
        rememberDirectSidecarOk()
        // A result from a test that outlived a route or network change is discarded without
        // changing the streak.
        if (!isCurrentGeneration(expectedGen) ||
            !VlessEngine.isCurrentRoute(returnBaseEpoch) ||
            physicalNetworkKey(NetworkState.snapshot(ctx)) != returnNetworkKey
        ) {
            event("DIRECT sidecar завершился после смены маршрута/сети — результат отброшен")
            return
        }
        val physical = physicalInternetProof(ctx)
        if (!physical.ok) {
            directReturnProofStreak = 0
            event("APK-SMART-RETURN-V1: DIRECT sidecar OK (${directMs}мс), physical FAIL (${physical.detail}) — CHAIN держу")
            return
        }
        directReturnProofStreak++
        val stableMs = bypassStableMs(now)
        // Example: a bypass healthy for 40 s needs 2 proofs, and on Wi-Fi the second comes one 120
        // s interval later. A bypass healthy for 100 s needs only 1.
        val requiredProofs = if (!accelerated && stableMs < BYPASS_STABLE_FAST_RETURN_MS) DIRECT_RETURN_PROOF_NEED else 1
        if (directReturnProofStreak < requiredProofs) {
            event("V54: DIRECT sidecar OK (${directMs}мс), physical OK — подтверждение $directReturnProofStreak/$requiredProofs (stable=${stableMs / 1000}с), CHAIN пока держу")
            return
        }
        commitVerifiedDirectReturn(ctx, expectedGen, returnBaseEpoch, directMs, physical.detail)
    }

    /**
     * Switches the chain to DIRECT with rollback, after dropping live trust and pending winners. A
     * DIRECT accepted by the VPN service resets counters, clears the manual flag and the session
     * overlay, and opens the quiet window. A restored chain keeps the bypass, and a total failure
     * asks the service for a transport restart.
     */
    private fun commitVerifiedDirectReturn(ctx: Context, expectedGen: Int, returnBaseEpoch: Int, directMs: Long, physicalDetail: String = "") {
        event("APK-SMART-RETURN-V1: DIRECT sidecar OK — возвращаюсь на обычный VPS (${directMs}мс)" + if (physicalDetail.isBlank()) "" else " · $physicalDetail")
        liveCarrierTrust.set(null)
        pendingBackgroundWinner.set(null)
        // The base epoch must still be current and in bypass here, because the switch replaces
        // exactly that route.
        if (!VlessEngine.isCurrentRoute(returnBaseEpoch) || !VlessEngine.isBypassMode()) return
        val switchOutcome = VlessEngine.switchChainToDirectWithRollback(
            ctx,
            exitUri,
            bypassRussia,
            customDomains,
            ruDomainsList,
            returnBaseEpoch = returnBaseEpoch,
        )
        // The generation changed meanwhile: drop the route that was just brought up.
        if (!isCurrentGeneration(expectedGen)) {
            switchOutcome.routeEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            return
        }
        when (switchOutcome.result) {
            VlessEngine.DirectSwitchResult.DIRECT -> {
                val liveEpoch = switchOutcome.routeEpoch ?: return
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "автовозврат после сквозной проверки")) return
                if (!VlessEngine.isCurrentRoute(liveEpoch)) return
                setMode(Mode.DIRECT)
                directOkStreak = 0
                directReturnProofStreak = 0
                transportRecoveryAttempts = 0
                clearBypassHealthy()
                clearManualForcedOnSmartReturn(ctx)
                lastSwitchMs = System.currentTimeMillis()
                cancelBackgroundWhiteScanner("V54 return to DIRECT")
                clearWhiteSearchUi()
                releaseSessionOverlayForDirect(ctx, "V54 возврат на DIRECT — session overlay снят, quiet 90с")
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("снова DIRECT")
            }
            VlessEngine.DirectSwitchResult.CHAIN_RESTORED -> {
                val liveEpoch = switchOutcome.routeEpoch ?: return
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "rollback на CHAIN после отказа DIRECT")) return
                if (!VlessEngine.isCurrentRoute(liveEpoch)) return
                directOkStreak = 0
                directReturnProofStreak = 0
                event("DIRECT не запустился — рабочая цепочка восстановлена")
            }
            VlessEngine.DirectSwitchResult.FAILED -> {
                directOkStreak = 0
                directReturnProofStreak = 0
                event("DIRECT не запустился и CHAIN не восстановлен — запускаю recovery")
                AntiblockVpnService.requestTransportRestart(ctx, "неудачный переход CHAIN→DIRECT")
            }
        }
    }

    private fun gapOk(): Boolean =
        System.currentTimeMillis() - lastSwitchMs > MIN_SWITCH_GAP_MS

    /** Сброс healthy-poll backoff вместе с отметкой здорового канала. */
    private fun resetHealthyPollBackoff() {
        healthyPollStep = 0
        healthyPollStableTicks = 0
        healthyChannelSinceMs = 0L
    }

    /** Ставит flap-hold на 60с и сбрасывает шаг healthy-poll backoff. */
    private fun markPollFlapHold(reason: String = "") {
        pollFlapHoldUntilMs = System.currentTimeMillis() + POLL_FLAP_HOLD_MS
        healthyPollStep = 0
        healthyPollStableTicks = 0
        if (reason.isNotBlank()) {
            // the reason is not logged
        }
    }

    /**
     * Backoff is allowed only on a quiet healthy channel: no miss, pause, collapse, net-gone park,
     * search, scanner, FAST, jam hold or busy bypass module. An error from WhitelistBypass.isBusy
     * counts as not busy.
     */
    private fun healthyPollBackoffAllowed(): Boolean {
        if (failStreak > 0) return false
        if (System.currentTimeMillis() < pauseUntilMs) return false
        if (System.currentTimeMillis() < pollCollapseUntilMs) return false
        if (netGoneParked) return false
        // No backoff while a white search or hunt is running or a jam is proven.
        if (whiteSearchActive || huntUiVisible || scannerRunning || isFastHuntBusy()) return false
        if (jamProvenActive()) return false
        return try {
            !WhitelistBypass.isBusy()
        } catch (e: Exception) {
            true
        }
    }

    /**
     * A missing PowerManager or an error counts as interactive, which keeps the shorter screen-on
     * intervals.
     */
    private fun deviceInteractive(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm == null || pm.isInteractive
    } catch (e: Exception) {
        true
    }

    /** true, если устройство сейчас заряжается. */
    private fun deviceCharging(ctx: Context): Boolean = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        bm?.isCharging == true
    } catch (e: Exception) {
        false
    }

    /**
     * Сжимает интервал poll до targetMs (в пределах 450..800мс) на 45с.
     * Не дёргает WhiteListScanner напрямую.
     */
    fun requestPollCollapse(reason: String, targetMs: Long = POLL_COLLAPSE_MS) {
        val target = targetMs.coerceIn(POLL_COLLAPSE_MS, POLL_COLLAPSE_MAX_MS)
        pollCollapseTargetMs = target
        pollCollapseUntilMs = System.currentTimeMillis() + 45_000L
        markPollFlapHold()
        // A reason containing onAvailable keeps healthyChannelSinceMs. Any other reason, including
        // first-miss, restarts the healthy channel clock.
        val looksLikeRealNetworkChange = !reason.contains("onAvailable", ignoreCase = true)
        if (looksLikeRealNetworkChange) {
            healthyChannelSinceMs = 0L
        } else {
            // onAvailable: hold и шаг backoff сбрасываются, healthyChannelSinceMs сохраняется.
            pollFlapHoldUntilMs = System.currentTimeMillis() + POLL_FLAP_HOLD_MS
            healthyPollStep = 0
            healthyPollStableTicks = 0
        }
        val now = System.currentTimeMillis()
        // Log lines are throttled to one per 800 ms, but the collapse itself always applies.
        if (now - lastPollCollapseLogMs < 800L) return
        lastPollCollapseLogMs = now
        when {
            reason.startsWith("first-miss") ->
                event("POLL: collapse on first-miss → ${target}ms")
            reason.startsWith("NetworkCallback") ->
                event("POLL: collapse on NetworkCallback ${reason.removePrefix("NetworkCallback").trim()} → ${target}ms")
            else ->
                event("POLL: collapse on $reason → ${target}ms")
        }
    }

    // Sleeps in slices of up to 400ms; wakes early on a new poll collapse, shutdown or generation change.
    private fun sleepForPoll(sleepMs: Long, expectedGen: Int) {
        val total = sleepMs.coerceAtLeast(0L)
        val deadline = System.currentTimeMillis() + total
        // Collapse detection compares with the value seen at the start, so only a collapse
        // requested during this sleep ends it early.
        val collapseEpochAtStart = pollCollapseUntilMs
        while (enabled && gen.get() == expectedGen) {
            val now = System.currentTimeMillis()
            if (now >= deadline) break
            if (pollCollapseUntilMs != collapseEpochAtStart && pollCollapseUntilMs > now) {
                break
            }
            val slice = (deadline - now).coerceAtMost(POLL_SLEEP_SLICE_MS)
            if (slice <= 0L) break
            try {
                Thread.sleep(slice)
            } catch (e: InterruptedException) {
                // An interrupt (from disarm) restores the flag and ends the sleep.
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    private const val HEALTHY_TICKS_PER_POLL_BACKOFF_STEP = 3

    private const val HEALTHY_BYPASS_POLL_MIN_MS = 12_000L

    private const val HEALTHY_BYPASS_POLL_MAX_MS = 20_000L

    /**
     * The screen-off multiplier applies only on the first ladder step outside a flap hold. DIRECT
     * gets 3200 × 4 = 12800 ms; bypass gets 12000 × 4 = 48000 ms, capped to 20 s, or to 25 s after
     * 5 minutes of healthy channel.
     */
    private const val SCREEN_OFF_POLL_MULTIPLIER = 4

    /**
     * Chooses the next loop sleep. When backoff is not allowed, it resets the ladder and returns
     * 450..800 ms during trouble or collapse, and the first step otherwise (12 s bypass, 3.2 s
     * DIRECT). Otherwise it reads the ladder step, scales it for bypass, applies the screen-off
     * multiplier and caps, and counts a healthy tick.
     */
    private fun nextHealthyPollSleepMs(ctx: Context): Long {
        val prev = lastPollSleepLoggedMs
        val scr = !deviceInteractive(ctx)
        val now = System.currentTimeMillis()
        if (!healthyPollBackoffAllowed()) {
            resetHealthyPollBackoff()
            val ms = when {
                // A fail streak always uses the 450 ms floor; a pure collapse uses its requested
                // target.
                failStreak > 0 || now < pollCollapseUntilMs ->
                    (if (failStreak > 0) POLL_COLLAPSE_MS else pollCollapseTargetMs).coerceIn(POLL_COLLAPSE_MS, POLL_COLLAPSE_MAX_MS)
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
        val longStableScreenOff = scr && now - healthyChannelSinceMs >= HEALTHY_STABLE_LONG_MS
        val inFlapHold = now < pollFlapHoldUntilMs
        if (inFlapHold) {
            healthyPollStep = 0
            healthyPollStableTicks = 0
        }
        val idx = healthyPollStep.coerceIn(0, HEALTHY_DIRECT_POLL_LADDER_MS.lastIndex)
        val directLadder = HEALTHY_DIRECT_POLL_LADDER_MS[idx]
        val maxBackoff = if (longStableScreenOff) HEALTHY_BYPASS_POLL_LONG_CAP_MS else HEALTHY_BYPASS_POLL_MAX_MS
        val directMaxBackoff = HEALTHY_BYPASS_POLL_MAX_MS
        val scrMul = if (scr && idx <= 0 && !inFlapHold) SCREEN_OFF_POLL_MULTIPLIER else 1
        val ms = when (mode) {
            Mode.BYPASS -> {
                // Bypass steps are the DIRECT ladder scaled by 12000/3200. For step 1 that is 6000
                // × 3.75 = 22500, capped to 20000.
                val scaled = (directLadder.toDouble() * HEALTHY_BYPASS_POLL_MIN_MS.toDouble() / HEALTHY_DIRECT_POLL_LADDER_MS[0].toDouble())
                    .toLong().coerceAtLeast(HEALTHY_BYPASS_POLL_MIN_MS)
                if (idx <= 0 && scrMul > 1) (HEALTHY_BYPASS_POLL_MIN_MS * scrMul).coerceAtMost(maxBackoff) else scaled.coerceAtMost(maxBackoff)
            }
            else -> {
                if (idx <= 0 && scrMul > 1) (HEALTHY_DIRECT_POLL_LADDER_MS[0] * scrMul).coerceAtMost(directMaxBackoff) else directLadder.coerceAtMost(directMaxBackoff)
            }
        }.coerceAtMost(if (mode == Mode.BYPASS) maxBackoff else directMaxBackoff)
        // The step advances after the sleep is computed, so a new step takes effect on the next
        // call. From step 0 on DIRECT with the screen on: three sleeps of 3.2 s, three of 6 s,
        // three of 12 s, then 20 s from the tenth call on.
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

    /**
     * Logs only changes. The first interval after an arm (previous value −1) is always logged.
     */
    private fun logPollIntervalChange(
        prevMs: Long,
        nextMs: Long,
        stableTicks: Int,
        screenOff: Boolean,
        screenMult: Int
    ) {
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
        // Replaces any earlier callback with one on the default network. If registration fails the
        // field is cleared, so unregistering later does nothing. Without a ConnectivityManager
        // nothing is registered.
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
        monitorNetworkCallback = cb
        try {
            cm.registerDefaultNetworkCallback(cb)
        } catch (_: Exception) {
            monitorNetworkCallback = null
        }
    }

    /**
     * The field is cleared before unregistering, so a second call returns at once. Without a
     * context the callback cannot be unregistered.
     */
    private fun unregisterMonitorNetworkCallback() {
        val cb = monitorNetworkCallback ?: return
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
        // Identity of the physical network: the network handle as text, "none" without a network,
        // or toString() when the handle cannot be read.
        val network = snapshot.network ?: return "none"
        return try {
            network.networkHandle.toString()
        } catch (_: Exception) {
            network.toString()
        }
    }

    /**
     * Decides whether the physical network has settled enough to act. A changed key resets every
     * network-bound cache, counter and proof, may arm an accelerated return and a due pool
     * refresh, and returns false. A network with neither internet capability nor validation zeroes
     * the streaks. Otherwise the network must have been stable for requiredSettleMs.
     */
    private fun physicalNetworkStable(
        ctx: Context,
        requiredSettleMs: Long = 4_000L
    ): Boolean {
        val snap = NetworkState.snapshot(ctx)
        val now = System.currentTimeMillis()
        val currentKey = physicalNetworkKey(snap)

        if (currentKey != observedNetworkKey) {
            val old = if (observedNetworkKey.isBlank()) "none" else observedNetworkKey

            observedNetworkKey = currentKey
            networkStableSinceMs = now

            // The scanner, reachable snapshot, proof plan, recent proof, trust and pending winner
            // all belong to the old network and are dropped.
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

            // The return to DIRECT is accelerated on Wi-Fi, Ethernet or validated cellular, when
            // return is allowed.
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
                lastPoolRefresh = now - POOL_MAINTENANCE_INTERVAL_MS + 5_000L
            }

            // Joining Wi-Fi or Ethernet also hides the hunt UI and drops any pending winner.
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

        // A network is not ready when there is no physical network, or when it has neither
        // internet capability nor validation; either one is enough. The log line is limited to one
        // per 15 s.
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
        val stableEnough = stableForMs >= requiredSettleMs.coerceAtLeast(0L)

        // Misses during the settle window are discarded, so a miss on a new network never counts
        // toward a threshold.
        if (!stableEnough) {
            failStreak = 0
            directOkStreak = 0
        }

        return stableEnough
    }

    // ================= HISTORY =================

    fun historyDump(ctx: Context): String {
        // Returns the stored history, or a fixed placeholder text when it is empty or unreadable.
        return try {
            val sp = ctx.getSharedPreferences(
                HISTORY_PREFS,
                Context.MODE_PRIVATE
            )

            sp.getString(HISTORY_KEY, "")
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
            // historyLock serialises the read-modify-write of the preference string. The whole
            // history is rewritten on every event.
            synchronized(historyLock) {
                val sp: SharedPreferences = ctx.getSharedPreferences(
                    "auto_failover_history_v9",
                    Context.MODE_PRIVATE
                )
                val old = (sp.getString("events", "") ?: "")
                    .lineSequence()
                    .filter { it.isNotBlank() }
                    .toMutableList()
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
        // Target exit of a route kind: the session exit for CHAIN, empty for WHITE_DIRECT. Proofs,
        // trust and quarantine store its fingerprint, so a changed exit voids them for CHAIN only.
        return when (routeKind) {
            WhiteRouteKind.CHAIN -> exitUri
            WhiteRouteKind.WHITE_DIRECT -> ""
        }
    }

    /**
     * WHITE_DIRECT only when the engine reports white-direct mode; any other live route counts as
     * CHAIN.
     */
    private fun activeWhiteRouteKind(): WhiteRouteKind {
        return if (VlessEngine.isWhiteDirectMode()) WhiteRouteKind.WHITE_DIRECT else WhiteRouteKind.CHAIN
    }

    /**
     * Plan key from network, kind and exit fingerprint. A different key makes proveWhiteRouteInner
     * restart its cycle state.
     */
    private fun whitePlanKey(routeKind: WhiteRouteKind): String {
        return observedNetworkKey + "|" + routeKind.name + "|" +
            VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind))
    }

    /**
     * Records a proof stamped with the current network, exit fingerprint and time; proofStillValid
     * accepts it for 120 s.
     */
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
        if (softStale.isEmpty() || limit <= 0) {
            return emptyList()
        }
        // The rank is the position among the first 64 known-working entries. Others sort last and
        // then by URI, so the order is deterministic.
        val workingRank = HashMap<String, Int>()
        try {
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
        // Also fails when the preferences no longer allow bypass.
        if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
            return false
        }
        val age = nowMs - proof.provenAtMs
        // A proof stamped in the future, after a clock change, is rejected like an expired one.
        if (age !in 0L..120_000L) {
            return false
        }
        if (proof.exitFingerprint != VlessEngine.carrierFingerprint(whiteTargetExitUri(proof.routeKind))) {
            return false
        }
        if (proof.networkKey != observedNetworkKey) {
            return false
        }
        // The network is checked against both the observed key and the live snapshot; they can
        // differ until the next tick notices a change.
        if (physicalNetworkKey(NetworkState.snapshot(ctx)) != proof.networkKey) {
            return false
        }
        // A carrier quarantined after its proof is not committed.
        return !isWhiteQuarantined(ctx, proof.uri, nowMs, whiteTargetExitUri(proof.routeKind))
    }

    /**
     * Drops the recent proof only when it belongs to this carrier. The compareAndSet loop retries
     * when another thread replaced the proof in between.
     */
    private fun clearRecentSidecarProofIfMatches(carrierUri: String) {
        val fingerprint = VlessEngine.carrierFingerprint(carrierUri)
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
     * Records live trust for the carrier and also makes it the recent proof with the same time, so
     * the next hunt rechecks it first.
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

    /**
     * Same 10 minutes as LIVE_CARRIER_TRUST_MS. liveCarrierTrustRemainingMs uses this one,
     * diagnosticState the other.
     */
    private const val LIVE_CARRIER_TRUST_TTL_MS = 10 * 60 * 1000L

    private const val TAG = "369"

    /**
     * Silent prewarm debounce: 45 minutes between runs, unless the bootstrap case applies.
     */
    private const val SILENT_PREWARM_DEBOUNCE_MS = 45 * 60 * 1000L

    private fun silentPrewarmLog(msg: String) {
        Log.i(TAG, msg)
        try { logf(msg) } catch (_: Exception) {}
    }

    /**
     * Reads the last prewarm time, which survives process restarts; 0 means never, or unreadable.
     */
    private fun persistedSilentPrewarmAt(ctx: Context): Long = try {
        ctx.getSharedPreferences("whitelist_meta", Context.MODE_PRIVATE)
            .getLong("wl_silent_prewarm_at", 0L)
    } catch (_: Exception) { 0L }

    /**
     * Memory is updated first, so a failed write still debounces within this process.
     */
    private fun stampSilentPrewarm(ctx: Context, atMs: Long) {
        lastSilentPrewarmMs = atMs
        try {
            ctx.getSharedPreferences("whitelist_meta", Context.MODE_PRIVATE)
                .edit().putLong("wl_silent_prewarm_at", atMs).apply()
        } catch (_: Exception) {}
    }

    /**
     * Checks NOT_METERED on the snapshot's network. No network, no capabilities or any error
     * counts as metered.
     */
    private fun currentNetworkUnmetered(ctx: Context, snap: NetworkState.Snapshot): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = snap.network?.let { cm.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false
    } catch (_: Exception) { false }

    /**
     * BLOCKED means some network path answers; NET_GONE means nothing usable is there.
     */
    private enum class NetGoneClass { BLOCKED, NET_GONE }

    /**
     * Milliseconds of trust left for this carrier; 0 unless fingerprint, route kind, exit,
     * observed network and live network all match. Example: trust recorded 7 minutes ago leaves
     * 600000 − 420000 = 180000 ms.
     */
    private fun liveCarrierTrustRemainingMs(
        ctx: Context,
        carrierUri: String?,
        routeKind: WhiteRouteKind,
        nowMs: Long = System.currentTimeMillis(),
    ): Long {
        if (carrierUri.isNullOrBlank()) return 0L
        val trust = liveCarrierTrust.get() ?: return 0L
        if (trust.carrierFingerprint != VlessEngine.carrierFingerprint(carrierUri)) return 0L
        if (trust.routeKind != routeKind) return 0L
        if (trust.exitFingerprint != VlessEngine.carrierFingerprint(whiteTargetExitUri(routeKind))) return 0L
        if (trust.networkKey != observedNetworkKey) return 0L
        if (physicalNetworkKey(NetworkState.snapshot(ctx)) != trust.networkKey) return 0L
        val age = (nowMs - trust.trustedAtMs).coerceAtLeast(0L)
        return (LIVE_CARRIER_TRUST_TTL_MS - age).coerceAtLeast(0L)
    }

    private fun clearLiveCarrierTrustIfMatches(carrierUri: String) {
        val fp = VlessEngine.carrierFingerprint(carrierUri)
        while (true) {
            val current = liveCarrierTrust.get() ?: return
            if (current.carrierFingerprint != fp) return
            if (liveCarrierTrust.compareAndSet(current, null)) return
        }
    }

    internal fun bypassFailureThreshold(recentlyTrusted: Boolean): Int =
        if (recentlyTrusted) TRUSTED_BYPASS_FAIL_THRESHOLD else BYPASS_FAIL_THRESHOLD

    /**
     * Proves internet through the snapshot's network with up to three HTTP GETs, redirects off,
     * using 2.2 s timeouts or 4.5 s on cellular. Any status from 100 to 599 counts, and the first
     * answer ends the loop; with no network the proof fails at once.
     */
    private fun physicalInternetProof(ctx: Context): PhysicalProof {
        val snap = NetworkState.snapshot(ctx)
        val network = snap.network
            ?: return PhysicalProof(false, "\u043d\u0435\u0442 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u0435\u0442\u0438")
        val timeoutMs = if (snap.transport == "cell") PHYSICAL_PROOF_TIMEOUT_CELL_MS else PHYSICAL_PROOF_TIMEOUT_DEFAULT_MS
        val targets = listOf(
            "369" to "${AuthHelper.apiBaseUrl()}/api/public/stats",
            "yandex" to "https://yandex.ru/",
            "ubuntu" to "http://connectivity-check.ubuntu.com/",
        )
        val results = ArrayList<String>()
        var ok = 0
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
     * Killed radios or no physical network mean NET_GONE at once. Otherwise any reachable
     * RU-domain host means BLOCKED; when all are silent, usable internet decides.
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

    /**
     * Tries up to three distinct usable hosts from the RU domain list, using the defaults when the
     * list is empty or unreadable and fixed hosts if none are usable. Each gets an HTTPS GET with
     * 1 s timeouts, then a bare TCP connect to 443 bound to the same network; one success is
     * enough.
     */
    private fun cheapRuDirectProof(ctx: Context, snap: NetworkState.Snapshot): PhysicalProof {
        val network = snap.network
            ?: return PhysicalProof(false, "\u043d\u0435\u0442 \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0441\u0435\u0442\u0438")
        val timeoutMs = 1_000
        val domains = try {
            val list = RuDirectDomains.load(ctx)
            if (list.isEmpty()) VlessEngine.DEFAULT_RU_DOMAINS else list
        } catch (_: Exception) { VlessEngine.DEFAULT_RU_DOMAINS }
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

    /**
     * Parks the hunt. It logs once per park, stops a running scanner and leaves a terminal UI
     * text; repeated calls only repeat the cleanup.
     */
    private fun enterNetGonePark(why: String) {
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
     * Returns true when the hunt must not run. A BLOCKED result lifts an earlier park.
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

    /**
     * Entry point after a pool update. It starts a silent prewarm thread when the content changed
     * or a bootstrap with zero verified entries is reported, the radios are on, internet is
     * usable, nothing is hunting and shouldAllowSilentPrewarm agrees. With waitMs > 0 the caller
     * blocks up to that long on the prewarm thread.
     */
    fun onPoolUpdated(
        ctx: Context,
        contentChanged: Boolean,
        reason: String = "pool",
        waitMs: Long = 0L,
        bootstrapVerifiedZero: Boolean = false,
    ) {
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
        // Direct health is probed only when the engine runs in DIRECT mode; idle and chain states
        // skip the probe.
        val directOk = if (idle || alreadyChain) false else liveDirectSocksOk()
        val now = System.currentTimeMillis()
        // The in-memory time is preferred; after a restart the persisted one provides the
        // debounce.
        val last = if (lastSilentPrewarmMs > 0L) lastSilentPrewarmMs else persistedSilentPrewarmAt(appCtx)
        val sinceLast = if (last <= 0L) Long.MAX_VALUE else (now - last)
        // successfulRefresh is passed as true, so the bootstrap case depends only on never having
        // prewarmed plus verifiedZero.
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
        // Only one prewarm or reserve warm-up runs at a time, but a second request can still wait
        // on the running one.
        if (!silentPrewarmRunning.compareAndSet(false, true)) {
            silentPrewarmLog("V57: silent prewarm skip \u2014 already running ($reason)")
            if (waitMs > 0L) awaitSilentPrewarm(waitMs)
            return
        }

        // The generation and network key at start let the worker cancel itself on a change.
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
        t.isDaemon = true
        silentPrewarmThread.set(t)
        t.start()
        if (waitMs > 0L) {
            try { t.join(waitMs) } catch (_: InterruptedException) {}
        }
    }

    /**
     * Joins the current prewarm or warm-up thread for up to waitMs. Does nothing without a running
     * thread or with a non-positive wait.
     */
    fun awaitSilentPrewarm(waitMs: Long) {
        val t = silentPrewarmThread.get() ?: return
        if (waitMs <= 0L) return
        try { t.join(waitMs) } catch (_: InterruptedException) {}
    }

    /**
     * FAST counts as busy while its start time is set or the scanner kind is FAST.
     */
    private fun isFastHuntBusy(): Boolean =
        scannerKind.equals("FAST", ignoreCase = true) || fastFailoverStartedAtMs > 0L

    /**
     * Needs internet capability and validation, on Wi-Fi, Ethernet, cellular or any unmetered
     * network.
     */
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
        debounceNeedMs: Long = SILENT_PREWARM_DEBOUNCE_MS,
        neverPrewarmed: Boolean = false,
        verifiedZero: Boolean = false,
        successfulRefresh: Boolean = false
    ): Boolean {
        // Example: content changed, a cheap network, nothing busy, and 30 minutes since the last
        // run gives false, because 1800000 < 2700000 ms and only the bootstrap case skips the
        // debounce.
        val bootstrap = neverPrewarmed && verifiedZero && successfulRefresh
        if (!contentChanged && !bootstrap) return false
        if (!cheapNetwork) return false
        if (visibleHunt || fastScanner || scannerRunning || bypassPrewarming) return false
        if (!bootstrap && debounceElapsedMs < debounceNeedMs) return false
        return vpnIdle || directHealthy || alreadyChain
    }

    /**
     * Silent prewarm. It gathers verified, known-working, reserve, recently reachable and cached
     * carriers into one pool keyed by fingerprint, tests up to 10 chains on Wi-Fi or Ethernet (6
     * elsewhere) against the exit within 28 s, and stores every success in the CHAIN file reserve.
     */
    private fun runSilentPrewarm(ctx: Context, expectedGen: Int, networkKey: String, reason: String) {
        val deadline = System.currentTimeMillis() + SILENT_PREWARM_WALL_MS
        if (silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey)) {
            silentPrewarmLog("V57: silent prewarm abort before probes ($reason)")
            return
        }
        val exit = exitUri.ifBlank {
            try { AuthHelper.getConnectionVlessUri(ctx, false).trim() } catch (_: Exception) { "" }
        }.trim()
        if (exit.isBlank()) {
            silentPrewarmLog("V57: silent prewarm skip — нет exit ($reason)")
            return
        }
        val pool = linkedMapOf<String, WhitelistSubscription.Candidate>()
        // The exit seed URIs are passed to pickForTest and findWorkingCarriers as the exact hosts
        // and URIs, and are also added to the pool after the reachable and cached sets.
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
        // The time is written before testing, so an aborted run still counts for the 45-minute
        // debounce.
        stampSilentPrewarm(ctx, System.currentTimeMillis())
        silentPrewarmLog(
            "V57: silent prewarm start reason=$reason n=${picked.size} want=$chainWant"
                + " wall=28000ms net=${snapNow.transport} [APK-RESERVE-DEPTH-V1]"
        )
        val wallStart = System.currentTimeMillis()
        val chainResults = WhitelistTester.findWorkingCarriers(
            ctx, picked, exit, chainWant,
            minOf(WHITE_PREWARM_PARALLELISM, picked.size), WHITE_PREWARM_CHAIN_BASE_PORT, picked.size,
            strictSidecarTimeoutMs(WhiteRouteKind.CHAIN, WHITE_PREWARM_TIMEOUT_MS),
            1,
            exactHosts,
            exactExitUris,
            shouldCancel = { silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey) }
        )
        // Results found before a cancel are still stored.
        if (silentPrewarmCancelled(deadline, expectedGen, ctx, networkKey) && chainResults.isEmpty()) {
            silentPrewarmLog("V57: silent prewarm cancelled ($reason)")
            return
        }
        chainResults.forEach {
            WhitelistSubscription.markWorking(ctx, it.candidate.uri)
            WhitelistSubscription.rememberFastReserve(ctx, "CHAIN", it.candidate.uri, it.tcpMs)
        }
        val elapsed = (System.currentTimeMillis() - wallStart).coerceAtLeast(0L)
        val silentChainCounts = try {
            WhitelistSubscription.fastReserveCounts(ctx).first
        } catch (_: Exception) { chainResults.size }
        silentPrewarmLog(
            "V57: silent prewarm done CHAIN=${chainResults.size}/${picked.size}" +
                " wall=${elapsed}ms" +
                " fileReserveChain=$silentChainCounts" +
                " ($reason)"
        )
        // Events go to the history only while the monitor is enabled; the log lines above are
        // written regardless.
        if (chainResults.isNotEmpty() && enabled) {
            event("V57: silent prewarm CHAIN=${chainResults.size} → fileReserve")
            event(
                "RESERVE-WARM: CHAIN=${chainResults.size} proven net=$networkKey" +
                    " [APK-RESERVE-WARM-V1]"
            )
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
        val warmMinGapMs = if (activeUse) RESERVE_WARM_ACTIVE_MIN_GAP_MS else RESERVE_WARM_MIN_GAP_MS
        val warmIntervalMs = if (activeUse) RESERVE_WARM_ACTIVE_INTERVAL_MS else RESERVE_WARM_INTERVAL_MS
        val now = System.currentTimeMillis()
        // The last warm time prefers this session's warm-up, then the last prewarm, then the
        // persisted prewarm time, so prewarm and warm-up space each other out.
        val lastAt = when {
            lastReserveWarmMs > 0L -> lastReserveWarmMs
            lastSilentPrewarmMs > 0L -> lastSilentPrewarmMs
            else -> persistedSilentPrewarmAt(ctx)
        }
        if (lastAt > 0L && now - lastAt < warmMinGapMs) return
        if (lastAt > 0L && now - lastAt < warmIntervalMs) return
        val appCtx = ctx.applicationContext
        val snap = NetworkState.snapshot(appCtx)
        // Either internet capability or validation is enough.
        if (!snap.hasInternetCapability && !snap.validated) return
        val netKey = physicalNetworkKey(snap)
        if (!silentPrewarmRunning.compareAndSet(false, true)) return
        // The time is stored before the thread starts, so a quick re-entry waits a full gap.
        lastReserveWarmMs = now
        val myGen = expectedGen
        val t = Thread({
            try {
                runReserveWarm(appCtx, myGen, netKey, screenOff, charging)
            } finally {
                silentPrewarmRunning.set(false)
                silentPrewarmThread.compareAndSet(Thread.currentThread(), null)
            }
        }, "wl-reserve-warm")
        t.isDaemon = true
        silentPrewarmThread.set(t)
        t.start()
    }

    /**
     * Reserve warm-up: like the silent prewarm, but sourced only from verified, known-working,
     * reserve and recently reachable carriers, without exact-exit preferences. Proven chains go
     * into the CHAIN reserve, and the time is updated even when nothing passed.
     */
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
        val warmCandidates = if (wifiLike) RESERVE_WARM_CANDIDATES else RESERVE_WARM_CANDIDATES_CELL
        val warmWant = if (wifiLike) RESERVE_WARM_WANT else RESERVE_WARM_WANT_CELL
        val picked = WhitelistTester.pickForTest(pool.values.toList(), warmCandidates, emptySet(), emptySet())
        if (picked.isEmpty()) return
        stampSilentPrewarm(ctx, System.currentTimeMillis())
        val chainResults = WhitelistTester.findWorkingCarriers(
            ctx, picked, exit, warmWant,
            minOf(warmCandidates, picked.size), WHITE_PREWARM_CHAIN_BASE_PORT, picked.size,
            strictSidecarTimeoutMs(WhiteRouteKind.CHAIN, WHITE_PREWARM_TIMEOUT_MS),
            1,
            emptySet(),
            emptySet(),
            shouldCancel = { reserveWarmCancelled(deadline, expectedGen, ctx, networkKey) }
        )
        chainResults.forEach {
            WhitelistSubscription.markWorking(ctx, it.candidate.uri)
            WhitelistSubscription.rememberFastReserve(ctx, "CHAIN", it.candidate.uri, it.tcpMs)
        }
        lastReserveWarmMs = System.currentTimeMillis()
        if (chainResults.isNotEmpty() && enabled) {
            event(
                "RESERVE-WARM: CHAIN=${chainResults.size}/${picked.size} want=$warmWant net=$transport" +
                    " screenOff=$screenOff charging=$charging ts=$lastReserveWarmMs" +
                    " [APK-RESERVE-WARM-V1|APK-RESERVE-DEPTH-V1]"
            )
        }
    }

    /**
     * Same cancel rules as the silent prewarm: the deadline, any hunt, a generation change while
     * enabled, or another physical network.
     */
    private fun reserveWarmCancelled(
        deadline: Long,
        expectedGen: Int,
        ctx: Context,
        networkKey: String
    ): Boolean = System.currentTimeMillis() >= deadline ||
        huntUiVisible || isFastHuntBusy() || scannerRunning ||
        (enabled && !isCurrentGeneration(expectedGen)) ||
        physicalNetworkKey(NetworkState.snapshot(ctx)) != networkKey

    private fun addReserveWarmCandidate(
        pool: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        candidate: WhitelistSubscription.Candidate?
    ) {
        if (candidate == null) return
        pool.putIfAbsent(VlessEngine.carrierFingerprint(candidate.uri), candidate)
    }

    /**
     * Hunt refresh dedupe: 20 s between refreshes, and pools fetched within the last 6 h count as
     * fresh.
     */
    private const val HUNT_REFRESH_MIN_INTERVAL_MS = 20_000L

    private const val HUNT_REFRESH_POOL_MAX_AGE_MS = 6 * 60 * 60_000L

    /**
     * Every exit status maps to CHAIN; WHITE_DIRECT is only tried after CHAIN finds no winner.
     */
    private fun preferredWhiteRouteKind(status: ExitReachability): WhiteRouteKind = WhiteRouteKind.CHAIN

    /**
     * Resets the shared reserve memory at the start of each hunt. provePreferredWhiteRoute then
     * runs RESERVE_FIRST once and marks it done for this generation.
     */
    private fun beginSharedReserveOnce(expectedGen: Int) {
        sharedReserveTriedIds.clear()
        sharedReserveDoneGen = -1
        event("APK-RESERVE-ONCE-V1: RESERVE_FIRST один раз до FAST∥BG fork")
    }

    private fun markSharedReserveDone(expectedGen: Int) { sharedReserveDoneGen = expectedGen }

    private fun sharedReserveAlreadyDone(expectedGen: Int): Boolean = sharedReserveDoneGen == expectedGen

    /**
     * Forces a refresh when bypass is manual or forced, nothing is verified, the primary source
     * failed, the fetch age is unknown (negative or Long.MAX_VALUE) or the fetch is older than 6
     * h. Example: a 7 h old pool with verified entries and no forcing still gives true.
     */
    internal fun shouldForceHuntRefresh(
        manualOrForced: Boolean,
        verifiedCount: Int,
        primaryFailed: Boolean,
        fetchAgeMs: Long,
        maxFreshAgeMs: Long = HUNT_REFRESH_POOL_MAX_AGE_MS
    ): Boolean {
        if (manualOrForced) return true
        if (verifiedCount <= 0) return true
        if (primaryFailed) return true
        if (fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE) return true
        return fetchAgeMs > maxFreshAgeMs
    }

    /**
     * The urgent FAST wave needs FAST mode, a forced purpose and untested candidates left.
     */
    internal fun shouldAllowFastUrgentPoolWave(
        fastOnly: Boolean,
        manualOrForced: Boolean,
        remainingCandidates: Int
    ): Boolean = fastOnly && manualOrForced && remainingCandidates > 0

    private fun proveWhiteChain(
        ctx: Context,
        expectedGen: Int,
        fastOnly: Boolean,
        allowFastPoolWave: Boolean = false,
        reserveOnly: Boolean = false
    ): ProvenWhite? = proveWhiteRoute(ctx, expectedGen, WhiteRouteKind.CHAIN, fastOnly, allowFastPoolWave, reserveOnly)

    private fun proveWhiteDirect(
        ctx: Context,
        expectedGen: Int,
        fastOnly: Boolean = false,
        allowFastPoolWave: Boolean = false
    ): ProvenWhite? = proveWhiteRoute(ctx, expectedGen, WhiteRouteKind.WHITE_DIRECT, fastOnly, allowFastPoolWave)

    private fun huntRefreshStillFresh(): Boolean {
        val last = lastForcedHuntRefreshMs
        return last > 0 && System.currentTimeMillis() - last < HUNT_REFRESH_MIN_INTERVAL_MS
    }

    /** Блокирующий refresh нужен, если пул пуст, дата fetch неизвестна или старше 7 дней. */
    internal fun poolNeedsBlockingRefresh(ctx: Context): Boolean {
        val poolSize = try { WhitelistSubscription.cached(ctx).size } catch (_: Exception) { 0 }
        if (poolSize <= 0) return true
        val fetchAgeMs = try { WhitelistSubscription.lastFetchAgeMs(ctx) } catch (_: Exception) { Long.MAX_VALUE }
        if (fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE || fetchAgeMs > POOL_REFRESH_BLOCKING_AGE_MS) return true
        return false
    }

    /**
     * Runs one pool refresh (no minimum interval when forced, 15 minutes otherwise, 18 s in total)
     * and stores the dedupe values. A forced blocking refresh resets the proof plan and the
     * reachable snapshot; a background one only drops the snapshot, and only when something was
     * fetched or changed.
     */
    private fun runWhitePoolRefresh(
        ctx: Context,
        expectedGen: Int,
        forceNow: Boolean,
        blocking: Boolean
    ) {
        val beforeVerified = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { 0 }
        val result = WhitelistSubscription.refreshPoolIfStale(
            ctx = ctx,
            minIntervalMin = if (forceNow) 0 else 15,
            maxTotalMs = 18000L,
            ignoreInterval = forceNow
        )
        lastForcedHuntRefreshMs = System.currentTimeMillis()
        lastForcedHuntRefreshGen = expectedGen
        val afterVerified = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { 0 }
        if (forceNow && blocking) {
            resetWhiteProofPlan()
            invalidateReachableWhitePool()
            event("APK-WL-HUNT-FRESH-V1: принудительный refresh перед hunt verified=$afterVerified fetched=${result.fetched} contentChanged=${result.contentChanged} freshN=${result.freshCount}")
        } else if (forceNow) {
            event("APK-WL-HUNT-FRESH-V1: фоновый refresh verified=$afterVerified fetched=${result.fetched} contentChanged=${result.contentChanged} freshN=${result.freshCount}")
        } else if (result.fetched) {
            event("V55: white refresh перед FAST: пул ${result.poolSize}")
        }
        if (afterVerified > 0 && afterVerified != beforeVerified) {
            event("V58: refresh дал новые verified ${beforeVerified}→${afterVerified}")
        }
        if (!blocking && (result.contentChanged || result.fetched)) {
            invalidateReachableWhitePool()
            event("APK-POOL-REFRESH-ASYNC-V1: свежий пул готов (fetched=${result.fetched} changed=${result.contentChanged}) — BG подхватит")
        }
    }

    /**
     * Decides whether and how to refresh the pool before FAST. Without a forcing reason, only a
     * fetch older than 15 minutes plus a needed bypass or a dead local tunnel goes ahead. An
     * empty, undated or 7-day-old pool is refreshed in the calling thread; anything else is
     * refreshed in a daemon thread.
     */
    private fun maybeRefreshWhitePoolBeforeFast(
        ctx: Context,
        expectedGen: Int,
        purposeForcesBypass: Boolean
    ) {
        val verifiedCount = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { 0 }
        val primaryFailed = try { WhitelistSubscription.lastPrimaryFailed() } catch (_: Exception) { false }
        val fetchAgeMs = try { WhitelistSubscription.lastFetchAgeMs(ctx) } catch (_: Exception) { Long.MAX_VALUE }
        val manualOrForced =
            stickyForcedNoReturn(ctx) || manualForcedBypass(ctx) || purposeForcesBypass
        val forceNow = shouldForceHuntRefresh(manualOrForced, verifiedCount, primaryFailed, fetchAgeMs)
        if (!forceNow) {
            // Без force обновляем пул, только если fetch старше 15 минут и нужен обход
            // либо локальный SOCKS-канал уже не отвечает.
            if (fetchAgeMs > 15 * 60_000L) {
                val tunnelDead = try { !WhitelistTester.socksProbeLight(700, 10818) } catch (_: Exception) { true }
                if (purposeForcesBypass || tunnelDead) {
                    // канал мёртв или нужен обход — идём к обновлению
                } else return
            } else return
        }
        // A refresh within 20 s in the same generation is skipped.
        if (huntRefreshStillFresh() && lastForcedHuntRefreshGen == expectedGen) {
            return
        }
        val blocking = poolNeedsBlockingRefresh(ctx)
        val reason = when {
            try { WhitelistSubscription.cached(ctx).isEmpty() } catch (_: Exception) { true } -> "пул пуст"
            fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE -> "нет даты fetch"
            fetchAgeMs > POOL_REFRESH_BLOCKING_AGE_MS -> "age>7d"
            else -> ""
        }
        if (blocking) {
            event("POOL-REFRESH: блокирующее ($reason) [APK-POOL-REFRESH-ASYNC-V1]")
            try {
                if (!scannerRunning) {
                    setWhiteSearchStage(
                        "Поиск: список входов",
                        "refresh-whites",
                        usualBudgetMs = 18000L
                    )
                    AntiblockVpnService.requestStatusRefresh(ctx)
                }
                runWhitePoolRefresh(ctx, expectedGen, forceNow = true, blocking = true)
            } catch (_: Exception) {}
            return
        }
        event("POOL-REFRESH: фоном [APK-POOL-REFRESH-ASYNC-V1]")
        // Метки ставим сразу, чтобы повторные вызовы не запускали ещё один refresh.
        lastForcedHuntRefreshMs = System.currentTimeMillis()
        lastForcedHuntRefreshGen = expectedGen
        val appCtx = ctx.applicationContext
        Thread({
            try {
                runWhitePoolRefresh(appCtx, expectedGen, forceNow = forceNow, blocking = false)
            } catch (_: Exception) {}
        }, "wl-pool-refresh-async").apply { isDaemon = true }.start()
    }

    // Fast-failover route search: proves the preferred white route, races a background discovery
    // against the fast chain, and clears the hunting UI when nothing wins.

    private fun provePreferredWhiteRoute(
        ctx: Context,
        expectedGen: Int,
        exitStatus: ExitReachability,
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean = false
    ): ProvenWhite? {
        // Returns a proof ready to commit, or null. Order: skip on no internet or net-gone, take a
        // pending background winner, skip when DIRECT is healthy, quiet or recently OK, run
        // RESERVE_FIRST once, then race FAST against a background scanner. With no FAST winner, it
        // hands over to the scanner and returns whatever valid winner is pending by then.
        var winner: ProvenWhite? = null
        var launchedBackground = false
        var fastTimedOut = false

        val net = NetworkState.hasUsableInternet(ctx)
        if (shouldSkipWhiteHunt(net, radiosKilled = NetworkState.userKilledRadios(ctx))) {
            event("нет usable internet (INTERNET/validated) — white-hunt не запускаю [APK-RADIO-OFF-STOP-V2]")
            if (scannerRunning) {
                cancelBackgroundWhiteScanner(reason = "no usable internet")
            }
            clearWhiteSearchUi("Нет интернета · жду сеть")
            return null
        }

        if (gateHuntForNetGone(ctx)) {
            return null
        }

        // Фоновый поиск уже нашёл победителя — берём его.
        consumePendingBackgroundWinner(ctx, expectedGen)?.let { return it }

        try {
            // A purpose bypass combines sticky, manual and the caller's forcing flag.
            val purposeBypass = stickyForcedNoReturn(ctx) || manualForcedBypass(ctx) || purposeForcesBypass
            if (liveDirectSocksOk() && !purposeBypass) {
                event("V55: FAST не запускаю — live DIRECT здоров (silent prep only)")
                if (scannerRunning) cancelBackgroundWhiteScanner(reason = "V55 FAST skip: DIRECT healthy")
                clearWhiteSearchUi()
                releaseSessionOverlayForDirect(ctx, "FAST skip: DIRECT жив")
                return null
            }
            // quiet-окно после возврата на DIRECT — без FAST
            if (inDirectReturnQuiet() && !purposeBypass && !directSidecarFailedNow) {
                event("V55: quiet после возврата на DIRECT — FAST не запускаю")
                return null
            }
            // A sidecar that passed within 75 s keeps a DIRECT timeout from being read as DPI,
            // unless the hunt is forced or the sidecar failed just now.
            if (shouldHonorSidecarOkGrace(purposeForcesBypass, directSidecarFailedNow)) {
                if (allowReturnDirect && recentDirectSidecarAlive()) {
                    event("APK-NO-IDLE-WHITE-V1: FAST не запускаю — DIRECT sidecar недавно OK (${directSidecarOkAgeMs()}мс назад), TUN timeout ≠ DPI")
                    if (scannerRunning) cancelBackgroundWhiteScanner(reason = "APK-NO-IDLE-WHITE-V1 FAST skip")
                    clearWhiteSearchUi()
                    return null
                }
            }

            if (!purposeForcesBypass && allowReturnDirect && shouldSkipFastChainOnWifi(ctx, expectedGen)) {
                return null
            }

            // A background scan that is not racing FAST owns the hunt, so FAST does not start
            // beside it.
            if (scannerRunning && !parallelFastBgActive) {
                event("FAST skipped: background discovery still running ($scannerKind)")
                return null
            }

            // Visibility is decided once here: hidden while DIRECT is healthy and nothing forces
            // bypass.
            huntUiVisible = shouldShowWhiteHuntUi(
                liveDirectHealthy = liveDirectSocksOk() && !purposeBypass,
                purposeForcesBypass = purposeForcesBypass || purposeBypass,
                crisisFailover = directSidecarFailedNow || purposeForcesBypass || purposeBypass
            )
            maybeRefreshWhitePoolBeforeFast(ctx, expectedGen, purposeForcesBypass)
            val allowBackgroundHunt = backgroundBypassSearchAllowed(ctx, purposeForcesBypass, directSidecarFailedNow)

            // общий RESERVE_FIRST до fork FAST∥BG
            beginSharedReserveOnce(expectedGen)
            // The shared reserve lane runs as FAST CHAIN with reserveOnly. It returns after
            // RESERVE_FIRST and marks the lane done for the FAST and background calls that follow.
            val sharedReserveWinner = proveWhiteChain(
                ctx, expectedGen, fastOnly = true,
                reserveOnly = true
            )
            markSharedReserveDone(expectedGen)
            if (sharedReserveWinner != null) {
                event(
                    "APK-RESERVE-ONCE-V1: RESERVE_FIRST winner до fork (${sharedReserveWinner.ms}мс) — FAST∥BG не нужен",
                )
                winner = sharedReserveWinner
                keepHuntConnecting(winner, ctx)
                return winner
            }

            // background discovery с первой секунды, параллельно FAST
            val startParallelBg = allowBackgroundHunt && !scannerRunning
            // Background starts together with FAST only when it is allowed and no scanner is
            // running.
            if (startParallelBg) {
                huntRaceClaimed.set(false)
                parallelFastBgActive = true
                launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
                if (launchedBackground) {
                    event(
                        "APK-FAST-BG-PARALLEL-V1: FAST∥BG с первой секунды (force=$purposeBypass jam=${jamProvenActive()})"
                    )
                } else {
                    parallelFastBgActive = false
                }
            }

            event("FAST_FAILOVER started")

            if (exitStatus != ExitReachability.OPEN) {
                event(
                    "собственный exit с телефона ${exitStatus.name} — всё равно сначала CHAIN (белый→VPS2→прокси), WHITE_DIRECT только запасной"
                )
            }

            val fastStartedAtMs = System.currentTimeMillis()
            fastFailoverStartedAtMs = fastStartedAtMs
            if (!scannerRunning) scannerKind = "FAST"

            var fastWinner: ProvenWhite? = null
            try {
                // FAST runs on its own daemon executor, so this thread can poll it every 250 ms
                // and react to a background claim or the 40 s hard stop.
                val ex = java.util.concurrent.Executors.newSingleThreadExecutor(
                    ThreadFactory { r -> Thread(r, "white-fast-failover").apply { isDaemon = true } }
                )
                try {
                    val future: java.util.concurrent.Future<ProvenWhite?> = ex.submit<ProvenWhite?> {
                        // BG уже выиграл race — FAST не нужен
                        if (parallelFastBgActive && huntRaceClaimed.get()) return@submit null
                        proveFastChainAndDirectParallel(ctx, expectedGen, purposeBypass, directSidecarFailedNow)
                    }
                    fastFailoverFutureRef.set(future)

                    try {
                        val deadline = System.currentTimeMillis() + WHITE_FAST_FAILOVER_HARD_TIMEOUT_MS
                        // ждём FAST короткими слайсами; BG-успех отменяет FAST
                        while (System.currentTimeMillis() < deadline) {
                            if (parallelFastBgActive && huntRaceClaimed.get()) {
                                future.cancel(true)
                                fastWinner = null
                                break
                            }
                            try {
                                fastWinner = future.get(250, java.util.concurrent.TimeUnit.MILLISECONDS)
                                break
                            } catch (e: java.util.concurrent.TimeoutException) {
                                continue
                            } catch (e: java.util.concurrent.CancellationException) {
                                fastWinner = null
                                break
                            }
                        }
                        // Still running at the deadline means FAST timed out; it is cancelled and
                        // the handoff below decides what happens next.
                        if (!future.isDone && !future.isCancelled) {
                            fastTimedOut = true
                            future.cancel(true)
                            fastWinner = null
                        }
                    } catch (e: InterruptedException) {
                        future.cancel(true)
                        Thread.currentThread().interrupt()
                        fastWinner = null
                    } catch (e: java.util.concurrent.ExecutionException) {
                        future.cancel(true)
                        fastWinner = null
                    } catch (e: java.util.concurrent.CancellationException) {
                        fastWinner = null
                    } finally {
                        fastFailoverFutureRef.compareAndSet(future, null)
                    }
                } finally {
                    ex.shutdownNow()
                }
            } finally {
                // The FAST duration is recorded and the FAST markers are cleared in every case,
                // which ends isFastHuntBusy.
                lastFastFailoverMs = (System.currentTimeMillis() - fastStartedAtMs).coerceAtLeast(0L)
                fastFailoverStartedAtMs = 0L
                if (!scannerRunning) scannerKind = "none"
            }
            winner = fastWinner

            // BG победил race
            if (parallelFastBgActive && huntRaceClaimed.get()) {
                event("APK-FAST-BG-PARALLEL-V1: BG выиграл race — FAST отменён")
                parallelFastBgActive = false
                // The background winner is validated again on the way out and may still be turned
                // into a reserve entry if DIRECT is healthy.
                val bgWinner = consumePendingBackgroundWinner(ctx, expectedGen)
                keepHuntConnecting(bgWinner, ctx)
                return bgWinner
            }

            if (winner != null) {
                // оба успеха в одно окно — FAST winner атомарно vs BG
                if (parallelFastBgActive && !huntRaceClaimed.compareAndSet(false, true)) {
                    parallelFastBgActive = false
                    event("APK-FAST-BG-PARALLEL-V1: FAST winner discarded — BG уже claim")
                    return consumePendingBackgroundWinner(ctx, expectedGen)
                }
                if (launchedBackground || scannerRunning) {
                    cancelBackgroundWhiteScanner(reason = "APK-FAST-BG-PARALLEL-V1: FAST winner")
                    pendingBackgroundWinner.set(null)
                }
                parallelFastBgActive = false
                event("FAST_FAILOVER winner ${winner.routeKind.name} (${winner.ms}мс)")
                keepHuntConnecting(winner, ctx)
                return winner
            }

            // A timed-out FAST hands over to a background scanner, or stops entirely when
            // background search is not allowed.
            if (fastTimedOut) {
                event(
                    "V49: FAST_FAILOVER превысил 40000мс — " +
                        if (allowBackgroundHunt) "снимаю быстрый этап и передаю поиск в background scanner" else "останавливаю white-hunt: обычный DIRECT-старт не должен зависать на BG scanner",
                )
                if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
                    parallelFastBgActive = false
                    clearWhiteSearchUi("Поиск обхода отменён")
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    return null
                }
                if (!allowBackgroundHunt) {
                    parallelFastBgActive = false
                    clearWhiteSearchUi()
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    event("V49: BG handoff suppressed for plain DIRECT auto-start")
                    return null
                }
                // A background scan started together with FAST is reused; a new scanner starts
                // only if none is running.
                if (!launchedBackground && !scannerRunning) {
                    setWhiteSearchStage(
                        "Проверка: широкий поиск",
                        "bg-chain-timeout-handoff",
                        budgetMs = 60_000L,
                    )
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
                }
                parallelFastBgActive = false
                if (!launchedBackground && !scannerRunning) {
                    clearWhiteSearchUi("Обход не найден · BG-поиск не стартовал")
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    event("V48: FAST timeout without winner and BG launch failed")
                    return winner
                }
                // While the scanner still runs, this returns null unless it already left a valid
                // winner; later winners are applied by the scanner itself.
                return consumePendingBackgroundWinner(ctx, expectedGen)
            }

            if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
                parallelFastBgActive = false
                clearWhiteSearchUi("Поиск обхода отменён")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return null
            }

            // DIRECT ожил, пока шёл FAST — широкий BG-поиск не запускаем
            if (liveDirectSocksOk() && !purposeBypass) {
                if (launchedBackground || scannerRunning) {
                    cancelBackgroundWhiteScanner("V55: DIRECT recovered after FAST")
                    pendingBackgroundWinner.set(null)
                }
                parallelFastBgActive = false
                clearWhiteSearchUi()
                event("V55: после FAST DIRECT уже жив — широкий CHAIN-поиск не запускаю")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return null
            }

            if (!allowBackgroundHunt) {
                parallelFastBgActive = false
                clearWhiteSearchUi()
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V49: FAST без победителя на обычном DIRECT — BG-поиск не продолжаю")
                return null
            }

            event("FAST_FAILOVER no winner; background discovery continues")
            if (!launchedBackground && !scannerRunning) {
                setWhiteSearchStage(
                    "Проверка: широкий поиск",
                    "bg-chain-handoff",
                    budgetMs = 60_000L,
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
            }
            parallelFastBgActive = false
            if (!launchedBackground && !scannerRunning) {
                clearWhiteSearchUi("Обход не найден · белые входы недоступны")
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V42: BG discovery не стартовал после FAST — снимаю hunting UX")
                return winner
            }
            return consumePendingBackgroundWinner(ctx, expectedGen)
        } finally {
            // Cleanup for every exit path. The race flag and future are cleared, and a FAST stage
            // left on screen with no winner, no scanner and no commit stage is removed, except
            // when the hunt UI must stay because return is disallowed.
            parallelFastBgActive = false
            fastFailoverFutureRef.set(null)
            // Снимаем осиротевший прогресс FAST, если живого white-scanner нет.
            if (winner == null && !launchedBackground && !scannerRunning && whiteSearchActive &&
                !whiteSearchStageKey.startsWith("commit-") &&
                !shouldPreserveHuntUiAcrossArm(allowReturnDirect)
            ) {
                clearWhiteSearchUi()
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V44: orphan FAST progress снят без живого white-scanner")
            }
        }
    }

    private fun isWifiOrEthTransport(snap: NetworkState.Snapshot): Boolean =
        snap.transport == "wifi" || snap.transport == "eth"

    // Wi‑Fi/eth, на котором DIRECT чист: сеть validated или exit доступен напрямую.
    private fun wifiOrEthCleanForDirect(ctx: Context): Boolean {
        val snap = NetworkState.snapshot(ctx)
        if (!isWifiOrEthTransport(snap)) return false
        if (snap.validated) return true
        return exitUri.isNotBlank() && directReach(exitUri)
    }

    // Живой DIRECT: движок запущен не в bypass и локальный socks отвечает.
    private fun liveDirectSocksOk(): Boolean {
        if (VlessEngine.isBypassMode() || !VlessEngine.isRunning()) return false
        // Port 10818 is the local SOCKS port that the probes throughout this object use.
        return try { WhitelistTester.socksProbeLight(LIGHT_PROBE_TIMEOUT, 10818) } catch (_: Exception) { false }
    }

    /**
     * V42 WIFI-NO-HUNT-V1:
     * если на Wi‑Fi/eth уже живой DIRECT (socksProbe OK), фоновый CHAIN hunt
     * отменяется. Возвращает true, если поиск был отменён.
     */
    private fun maybeCancelWifiChainHunt(ctx: Context, reason: String): Boolean {
        if (!allowReturnDirect) return false
        // если purpose явно требует bypass, вмешиваться нельзя.
        if (scannerPurposeForcesBypass) return false
        if (!isWifiOrEthTransport(NetworkState.snapshot(ctx))) return false
        if (!liveDirectSocksOk()) return false
        // Проверяем, что фон действительно что-то сканирует; в противном
        // случае нечего отменять.
        if (!scannerRunning && !whiteSearchActive) return false

        cancelBackgroundWhiteScanner("V42 wifi cancel: $reason")
        clearWhiteSearchUi()
        pendingBackgroundWinner.set(null)
        event("V42: отменил CHAIN-поиск на Wi‑Fi/eth — DIRECT жив ($reason)")
        AntiblockVpnService.requestStatusRefresh(ctx)
        return true
    }

    /**
     * V40 WIFI-HUNT-GUARD-V1:
     * возвращает true, если на Wi‑Fi/eth DIRECT уже рабочий и FAST CHAIN
     * запускать не нужно (или поколение уже сменилось).
     */
    private fun shouldSkipFastChainOnWifi(ctx: Context, expectedGen: Int): Boolean {
        val snap = NetworkState.snapshot(ctx)
        if (!isWifiOrEthTransport(snap)) return false

        // V42: если поверх живого direct уже идёт фоновый CHAIN hunt — отменяем его.
        maybeCancelWifiChainHunt(ctx, "перед FAST на Wi‑Fi")

        if (mode == Mode.DIRECT && liveDirectSocksOk()) {
            event("V40: Wi‑Fi + mode=DIRECT + socksProbe OK — FAST_FAILOVER CHAIN не запускаю")
            clearWhiteSearchUi()
            return true
        }
        // An exit that is reachable or a validated network allows a second probe of 700 ms, then a
        // DIRECT sidecar test, before FAST is judged necessary.
        val exitOpen = exitUri.isNotBlank() && directReach(exitUri)
        if (mode == Mode.DIRECT && (snap.validated || exitOpen)) {
            val alive = try { WhitelistTester.socksProbeLight(700, 10818) } catch (_: Exception) { false }
            if (alive) {
                event("V40: Wi‑Fi + exit/TCP/validated + socksProbe — FAST CHAIN не нужен")
                clearWhiteSearchUi()
                return true
            }
            // LAZY-EXIT-BUDGET-V2: без exit проверить DIRECT sidecar нечем;
            // если exit есть, сначала проверяем его.
            if (exitUri.isBlank()) return false
            event("V40: Wi‑Fi — сначала DIRECT sidecar до FAST CHAIN")
            val directMs = VlessEngine.testDirect(
                ctx, exitUri, DIRECT_CLASSIFY_TEST_PORT, timeoutMs = DIRECT_CLASSIFY_TIMEOUT_MS, maxLiveSec = 1)
            // A session change during the sidecar also returns true, which makes the caller skip
            // FAST.
            if (!isCurrentGeneration(expectedGen)) return true
            if (directMs >= 0) {
                rememberDirectSidecarOk()
                cancelBackgroundWhiteScanner("V40 wifi DIRECT sidecar OK")
                clearWhiteSearchUi()
                pendingBackgroundWinner.set(null)
                event("V40: Wi‑Fi DIRECT sidecar OK (${directMs}мс) — CHAIN hunt отменён")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return true
            }
        } else if (liveDirectSocksOk()) {
            // V42: режим не DIRECT или сеть не validated и exit не открыт,
            // но общий socks уже жив.
            event("V40: на Wi‑Fi DIRECT уже жив — FAST не стартую")
            clearWhiteSearchUi()
            return true
        }
        return false
    }

    /**
     * v40: сначала быстрая proxy-цепочка; если победителя нет —
     * WHITE_DIRECT как страховка.
     */
    private fun proveFastChainAndDirectParallel(
        ctx: Context, expectedGen: Int, allowFastPoolWave: Boolean,
        directSidecarFailedNow: Boolean = false
    ): ProvenWhite? {
        val w = proveWhiteChain(ctx, expectedGen, true, allowFastPoolWave)
        if (w == null && isCurrentGeneration(expectedGen)) {
            // APK-NO-IDLE-WHITE-V1: если DIRECT sidecar недавно был OK,
            // промах FAST CHAIN не должен запускать WHITE_DIRECT.
            if (!allowFastPoolWave &&
                shouldHonorSidecarOkGrace(false, directSidecarFailedNow) &&
                recentDirectSidecarAlive()) {
                event("APK-NO-IDLE-WHITE-V1: WHITE_DIRECT insurance отменён — DIRECT sidecar недавно OK")
                return null
            }
            event("FAST CHAIN без победителя → WHITE_DIRECT insurance")
            return proveWhiteDirect(ctx, expectedGen, true, allowFastPoolWave)
        }
        return w
    }

    // Общий вход одного прогона цепочка/direct: пока фоновый сканер не занят,
    // показывает стадию поиска и снимает её по завершении.
    private fun proveWhiteRoute(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        fastOnly: Boolean = false,
        allowFastPoolWave: Boolean = false,
        reserveOnly: Boolean = false
    ): ProvenWhite? {
        // FAST-only calls and calls without a scanner set the initial stage; reserve-only calls
        // show a 2.4 s stage.
        val ownManualSearch = !scannerRunning && !fastOnly
        if (ownManualSearch || (!scannerRunning && fastOnly)) {
            if (!scannerRunning) {
                val route = if (routeKind == WhiteRouteKind.WHITE_DIRECT)
                    "белый напрямую" else "цепочка"
                if (reserveOnly) {
                    // APK-RESERVE-ONCE-V1: одноразовый резерв.
                    setWhiteSearchStage("Поиск: резерв $route", "reserve-once-$route", budgetMs = 2400L)
                } else if (fastOnly) {
                    setWhiteSearchStage("Проверка: быстрый набор $route", "fast-$route", budgetMs = WHITE_FAST_FAILOVER_BUDGET_MS)
                } else {
                    setWhiteSearchStage("Поиск: подготовка $route", "prepare-$route", usualBudgetMs = 15000L)
                }
            }
            AntiblockVpnService.requestStatusRefresh(ctx)
        }
        try {
            return proveWhiteRouteInner(ctx, expectedGen, routeKind, fastOnly, allowFastPoolWave, reserveOnly)
        } finally {
            // Собственный ручной поиск снимаем, только если сканер не запущен
            // и поколение не сменилось.
            if (!scannerRunning && gen.get() == expectedGen && !fastOnly && ownManualSearch) {
                whiteSearchActive = false
            }
            if (!scannerRunning) AntiblockVpnService.requestStatusRefresh(ctx)
        }
    }

    /**
     * Core proof for one route kind. It assembles candidates (last-good, manual, file reserve,
     * known working, cached and verified pools), rechecks a recent proof, runs the RESERVE_FIRST
     * lane once, filters quarantine and soft-stale entries, then tests the priority lane. FAST may
     * add an urgent wave and stop there; background walks the whole pool through a TCP pass and
     * strict waves, tracking attempted carriers per plan.
     */
    private fun proveWhiteRouteInner(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        fastOnly: Boolean,
        allowFastPoolWave: Boolean,
        reserveOnly: Boolean = false,
    ): ProvenWhite? {
        val targetExitUri = whiteTargetExitUri(routeKind)
        val routeLabel = if (routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN"

        // Устаревшая подписка на здоровой Wi-Fi/Ethernet-сети обновляется коротким refresh,
        // только если текущий DIRECT жив и сеть не сменилась.
        val startNetSnap = NetworkState.snapshot(ctx)
        // Both refresh paths below run only for FAST calls, at most once per 20 s, and only when
        // the pool needs a blocking refresh.
        val skipDuplicateRefresh = huntRefreshStillFresh()
        val blockingPool = poolNeedsBlockingRefresh(ctx)
        val healthyRefreshNeeded =
            !skipDuplicateRefresh &&
                blockingPool &&
                (startNetSnap.transport == "wifi" || startNetSnap.transport == "eth") &&
                startNetSnap.validated &&
                WhitelistSubscription.lastFetchAgeMs(ctx) > 5 * 60_000L
        // Healthy Wi-Fi with a stale pool: a short refresh runs only while DIRECT answers and the
        // network is unchanged.
        if (healthyRefreshNeeded && isCurrentGeneration(expectedGen) && fastOnly) {
            val directAlive = try { WhitelistTester.socksProbeLight(900, 10818) }
                catch (_: Exception) { false }
            if (directAlive && physicalNetworkKey(NetworkState.snapshot(ctx)) == observedNetworkKey) {
                try {
                    val before = WhitelistSubscription.cached(ctx).size
                    val after = WhitelistSubscription.refreshInBackgroundIfStale(ctx, 3, true, 18_000L)
                    logf("Auto: fast-path refresh перед обходом: white-пул ${before}→${after}")
                } catch (_: Exception) {
                }
            }
        }

        // Физически мёртвый DIRECT (10818) при давно не обновлявшейся подписке: срочный refresh пула.
        if (!skipDuplicateRefresh && blockingPool && fastOnly && isCurrentGeneration(expectedGen) &&
            startNetSnap.hasPhysicalNetwork && WhitelistSubscription.lastFetchAgeMs(ctx) > 15 * 60_000L
        ) {
            // A local SOCKS probe that fails within 700 ms counts as a dead DIRECT.
            val directDead = try { !WhitelistTester.socksProbeLight(700, 10818) }
                catch (_: Exception) { true }
            if (directDead) {
                try {
                    if (!scannerRunning) {
                        setWhiteSearchStage(
                            "Обновляю список белых",
                            "refresh-whites",
                            budgetMs = 15_000L,
                        )
                        AntiblockVpnService.requestStatusRefresh(ctx)
                    }
                    val before = WhitelistSubscription.cached(ctx).size
                    val after = WhitelistSubscription.refreshInBackgroundIfStale(ctx, 60, true, 18_000L)
                    if (after != before) event("V42: emergency white refresh при мёртвом DIRECT: пул ${before}→${after}")
                } catch (_: Exception) {
                }
            }
        }

        val assemblyStartedMs = System.currentTimeMillis()
        val candidates = LinkedHashMap<String, WhitelistSubscription.Candidate>()
        val strongIds = LinkedHashSet<String>()
        val priorityUris = LinkedHashSet<String>()
        val finalLastGoodUris = LinkedHashSet<String>()

        // The last-good for this route and network goes first unless it is quarantined. Its log
        // lines are written only when the shared reserve has not already run in this generation.
        try {
            val prefsLastGood = WhitelistBypass.lastGoodForRoute(ctx, routeLabel, observedNetworkKey)
            val prefsLastUri = prefsLastGood?.uri?.trim()?.takeIf { it.isNotBlank() }
            if (prefsLastUri != null) {
                val nowStart = System.currentTimeMillis()
                val parsed = VlessEngine.parseVlessUri(prefsLastUri)
                val hostPort = parsed?.let { "${it.host}:${it.port}" } ?: "unknown"
                val ageMs = (nowStart - (prefsLastGood?.savedAtMs ?: nowStart)).coerceAtLeast(0L)
                val ageDescription = if (ageMs < 60_000L) "${ageMs / 1000}s" else "${ageMs / 60_000}m"
                val quarantined = isWhiteQuarantined(ctx, prefsLastUri, nowStart, targetExitUri)
                if (quarantined) {
                    if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: $hostPort из prefs (age $ageDescription) -> quarantine, обычная волна")
                } else {
                    proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, prefsLastUri, true)
                    if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: $hostPort из prefs (age $ageDescription) -> пробую вне волн")
                }
            } else {
                if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: empty -> обычная волна")
            }
        } catch (_: Exception) {
        }

        // A manually set chain URI joins the strong, priority and last-good lanes.
        try {
            SensitivePrefs.getManualChainUri(ctx)?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { manualUri ->
                    proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, manualUri, true)
                }
        } catch (_: Exception) {
        }

        val fileReserve = try {
            WhitelistSubscription.fastReserve(ctx, routeLabel, WHITE_FAST_RESERVE_LIMIT)
        } catch (_: Exception) {
            emptyList()
        }
        // File reserve entries always join the last-good lane; known-working entries join it only
        // while fewer than 5 are there.
        for (e in fileReserve) {
            proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, e.uri, true)
        }
        try {
            for (persisted in WhitelistSubscription.knownWorking(ctx, 3)) {
                proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, persisted.uri, finalLastGoodUris.size < WHITE_LASTGOOD_FIRST_COUNT)
            }
        } catch (_: Exception) {
        }

        // Cached pool entries are added without priority. putIfAbsent keeps the first candidate
        // per fingerprint, so priority entries added earlier win.
        try {
            for (c in WhitelistSubscription.cached(ctx)) {
                candidates.putIfAbsent(VlessEngine.carrierFingerprint(c.uri), c)
            }
        } catch (_: Exception) {
        }

        // Verified URIs, resolved to fresh candidates, become strong and priority candidates.
        try {
            val verifiedUris = WhitelistSubscription.verifiedUris(ctx)
            if (verifiedUris.isNotEmpty()) {
                for (c in WhitelistSubscription.resolveFreshCandidates(ctx, verifiedUris)) {
                    strongIds += c.uri
                    priorityUris += c.uri
                    candidates.putIfAbsent(VlessEngine.carrierFingerprint(c.uri), c)
                }
            }
        } catch (_: Exception) {
        }

        val knownWorkingHosts: Set<String> = try {
            (WhitelistSubscription.verifiedHosts(ctx) + WhitelistSubscription.knownWorking(ctx, 16)
                .map { it.host }).toHashSet()
        } catch (_: Exception) {
            emptySet()
        }

        lastAssemblyMs = (System.currentTimeMillis() - assemblyStartedMs).coerceAtLeast(0L)
        logf("Auto: сборка кандидатов $routeLabel ${lastAssemblyMs}мс (пул=${candidates.size}, priority=${priorityUris.size})")
        if (lastAssemblyMs > WHITE_ASSEMBLY_SLOW_MS) {
            event(
                "V51: сборка кандидатов $routeLabel заняла ${lastAssemblyMs}мс (пул=${candidates.size}, " +
                    "priority=${priorityUris.size}) — проверка входов стартует позже бюджета",
            )
        }

        if (candidates.isEmpty()) return null
        if (!isCurrentGeneration(expectedGen)) return null

        // Reserve fingerprints let the winner log tell whether the win refreshed the reserve.
        val reserveFingerprints = fileReserve.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        val triedLastGoodIds = HashSet<String>()
        val coldStartLastGoodUri: String? = try {
            WhitelistBypass.lastGoodForRoute(ctx, routeLabel, observedNetworkKey)
                ?.uri?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        // Недавно доказанный вход перепроверяется первым, до reserve и пула.
        val recentEarly = recentSidecarProof.get()
        if (recentEarly != null && recentEarly.routeKind == routeKind) {
            if (proofStillValid(ctx, recentEarly, expectedGen)) {
                if (!scannerRunning) {
                    setWhiteSearchStage("Reserve · $routeLabel", "recent-$routeLabel", 6_200L)
                }
                event("white sidecar: повторно проверяю недавно доказанный вход перед reserve/пулом")
                // A recent proof of the same kind is rechecked alone on the recent port (+1 for
                // WHITE_DIRECT) with 6200 ms. A pass returns it without touching the pool; a
                // failure drops it and, in FAST, memoizes the rejection.
                val ms = VlessEngine.testChain(
                    ctx,
                    recentEarly.uri,
                    targetExitUri,
                    (if (routeKind == WhiteRouteKind.WHITE_DIRECT) 1 else 0) + WHITE_RECENT_RECHECK_PORT,
                    6200,
                    1,
                    true,
                )
                if (proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx)) return null
                if (ms >= 0L) {
                    event("white sidecar: recent-кандидат снова доказан (${ms}мс) — полный пул не нужен")
                    WhitelistSubscription.rememberFastReserve(ctx, routeLabel, recentEarly.uri, ms)
                    return rememberSidecarProof(recentEarly.uri, ms, routeKind)
                }
                recentSidecarProof.compareAndSet(recentEarly, null)
                if (fastOnly) {
                    rememberFastStrictRejection(routeKind, recentEarly.uri)
                }
                event("white sidecar: recent-кандидат больше не проходит строгую проверку — RESERVE_FIRST")
            } else {
                recentSidecarProof.compareAndSet(recentEarly, null)
            }
        }

        // The exclusive lane is the last-good set resolved to fresh candidates, one per
        // fingerprint, at most 5.
        val exclusiveLaneAll = finalLastGoodUris
            .asSequence()
            .mapNotNull { uri -> WhitelistSubscription.resolveFreshCandidates(ctx, listOf(uri)).firstOrNull() }
            .distinctBy { VlessEngine.carrierFingerprint(it.uri) }
            .take(WHITE_LASTGOOD_FIRST_COUNT)
            .toList()

        // Later calls in the same generation skip RESERVE_FIRST and treat its carriers as tried,
        // so FAST and background do not test them twice.
        if (sharedReserveAlreadyDone(expectedGen) && !reserveOnly) {
            triedLastGoodIds.addAll(sharedReserveTriedIds)
            event("APK-RESERVE-ONCE-V1: RESERVE_FIRST уже выполнен (tried=${sharedReserveTriedIds.size}) — skip повтор [$routeLabel]")
        } else {
            // Background calls drop carriers that FAST rejected in the last 90 s from the lane.
            val exclusiveLane = if (!fastOnly && !reserveOnly) {
                pickBackgroundPrestageCandidates("RESERVE_FIRST", routeKind, exclusiveLaneAll.asSequence(), exclusiveLaneAll.size)
            } else {
                exclusiveLaneAll
            }
            if (routeKind == WhiteRouteKind.CHAIN) priorityChainCount = exclusiveLane.size else priorityDirectCount = exclusiveLane.size
            if (exclusiveLane.isNotEmpty()) {
                if (!scannerRunning) {
                    setWhiteSearchStage(
                        "Reserve · $routeLabel (${exclusiveLane.size})",
                        "reserve-$routeLabel",
                        strictSidecarTimeoutMs(routeKind, WHITE_LASTGOOD_FIRST_TIMEOUT_MS).toLong(),
                    )
                    AntiblockVpnService.requestStatusRefresh(ctx)
                }
                event(
                    "white sidecar $routeLabel: RESERVE_FIRST=${exclusiveLane.size} (fileReserve=${fileReserve.size}, " +
                        "quarantineBypass=1) → строгая параллельная проверка до priority/пула",
                )
                val lgBase = if (routeKind == WhiteRouteKind.WHITE_DIRECT) WHITE_LASTGOOD_FIRST_DIRECT_BASE_PORT else WHITE_LASTGOOD_FIRST_BASE_PORT
                val lgStrictFailures = ConcurrentHashMap.newKeySet<String>()
                // All lane candidates run at once (parallelism equals the lane size), and each
                // strict failure is memoized for the background.
                val lgWinner = findFastestProvenInWave(
                    ctx,
                    exclusiveLane,
                    targetExitUri,
                    exclusiveLane.size,
                    lgBase,
                    exclusiveLane.size,
                    strictSidecarTimeoutMs(routeKind, WHITE_LASTGOOD_FIRST_TIMEOUT_MS),
                    priorityUris = exclusiveLane.map { it.uri }.toSet(),
                    harvestRouteLabel = routeLabel,
                    onCandidateCompleted = { candidate, ms ->
                        if (ms < 0L) {
                            lgStrictFailures.add(candidate.uri)
                            rememberFastStrictRejection(routeKind, candidate.uri)
                        }
                    },
                    shouldCancel = { proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx) },
                )
                for (c in exclusiveLane) {
                    val fp = VlessEngine.carrierFingerprint(c.uri)
                    triedLastGoodIds.add(fp)
                    sharedReserveTriedIds.add(fp)
                }
                if (proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx)) return null
                if (lgWinner != null) {
                    WhitelistSubscription.markWorking(ctx, lgWinner.candidate.uri)
                    WhitelistSubscription.rememberFastReserve(ctx, routeLabel, lgWinner.candidate.uri, lgWinner.tcpMs)
                    persistLastGoodWhite(ctx, lgWinner.candidate.uri, routeKind)
                    event("RESERVE-HIT: $routeLabel ${lgWinner.tcpMs}ms without full hunt [APK-RESERVE-WARM-V1]")
                    event("white sidecar $routeLabel: RESERVE_FIRST доказан (${lgWinner.tcpMs}мс) — широкий TCP/пул не нужен")
                    return rememberSidecarProof(lgWinner.candidate.uri, lgWinner.tcpMs, routeKind)
                }
                // A cold-start last-good that failed strictly is forgotten and marked failed, so
                // it stops leading later hunts.
                if (coldStartLastGoodUri != null) {
                    val coldFp = VlessEngine.carrierFingerprint(coldStartLastGoodUri)
                    val coldStrictFail = lgStrictFailures.any { VlessEngine.carrierFingerprint(it) == coldFp }
                    if (coldStrictFail) {
                        try {
                            WhitelistBypass.clearLastGoodIfMatches(ctx, coldStartLastGoodUri)
                            WhitelistSubscription.markFailed(ctx, coldStartLastGoodUri)
                        } catch (_: Exception) {
                        }
                        event("APK-LASTGOOD-PERSIST-V1: cold-start last-good мёртв → cleared, продолжаю FAST")
                    }
                }
                // Failures are rechecked in the background for DNS or refused errors, which may
                // quarantine them.
                classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, lgStrictFailures.toList())
                event("white sidecar $routeLabel: RESERVE_FIRST не прошёл → priority/пул")
            } else if (exclusiveLaneAll.isEmpty() && fileReserve.isNotEmpty()) {
                event("white sidecar $routeLabel: fileReserve=${fileReserve.size} но resolve=0 (endpoint пропал из пула) — сразу priority/пул")
            }
        }
        // reserveOnly callers stop here.
        if (reserveOnly) return null

        val finalNowMs = System.currentTimeMillis()
        val notQuarantined = candidates.values.filterNot {
            isWhiteQuarantined(ctx, it.uri, finalNowMs, targetExitUri)
        }
        val quarantinedCount = candidates.size - notQuarantined.size
        if (quarantinedCount > 0) {
            event("white sidecar: $quarantinedCount входов пропущено по live-quarantine")
        }

        val lastGoodFpSet = finalLastGoodUris.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it) }
        val priorityFpSet = priorityUris.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it) }
        // Soft-stale candidates are those the subscription marks stale, except protected last-good
        // ones and, in FAST, priority ones.
        val freshKept = notQuarantined.filterNot {
            shouldKeepSoftStaleCandidateInFastLane(
                VlessEngine.carrierFingerprint(it.uri),
                lastGoodFpSet,
                priorityFpSet,
                fastOnly,
            )
        }
        val softStale = freshKept.filter {
            try {
                WhitelistSubscription.isDiscoveryStale(ctx, it.uri, finalNowMs)
            } catch (_: Exception) {
                false
            }
        }
        val softStaleIds = softStale.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        val nonStale = notQuarantined.filterNot { VlessEngine.carrierFingerprint(it.uri) in softStaleIds }

        val eligibleCandidates = if (fastOnly && nonStale.isNotEmpty()) {
            // FAST смешивает свежие входы с лучшими soft-stale по истории.
            val freshPart = nonStale.take(WHITE_FAST_FRESH_MIX)
            val softForFast = rankSoftStaleForFastMix(ctx, softStale, WHITE_FAST_SOFT_STALE_MIX)
            val freshFps = freshPart.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
            val softMixed = softForFast.filterNot { VlessEngine.carrierFingerprint(it.uri) in freshFps }
            if (softMixed.isNotEmpty()) {
                event("APK-FAST-BG-PARALLEL-V1: FAST mix fresh=${freshPart.size}+softStale=${softMixed.size} (из ${softStale.size})")
            } else if (softStale.isNotEmpty()) {
                event("white sidecar: FAST soft-skip ${softStale.size} (≥2д) — нет best-history для mix")
            }
            freshPart + softMixed
        } else if (nonStale.isNotEmpty() && softStale.isNotEmpty()) {
            event("white sidecar: ${softStale.size} soft-stale после ${nonStale.size} свежих (V42: не отбрасываем, а ставим в хвост BG)")
            nonStale + softStale
        } else {
            if (softStale.isNotEmpty() && nonStale.isEmpty()) {
                event("white sidecar: все кандидаты soft-stale — полный пул (fallback)")
            }
            notQuarantined
        }

        if (eligibleCandidates.isEmpty() || !isCurrentGeneration(expectedGen)) {
            setWhiteSearchText("Все известные входы временно исключены после live-отказов", true)
            return null
        }

        val orderedCandidates = eligibleCandidates.withIndex().sortedWith(
            compareBy<IndexedValue<WhitelistSubscription.Candidate>>(
                { it.value.uri !in strongIds },
                { it.value.host !in knownWorkingHosts },
                { it.value.fromGithub },
                { it.index },
            ),
        ).map { it.value }
        val orderedPlanKey = whitePlanKey(routeKind)
        val orderedIds = orderedCandidates.map { VlessEngine.carrierFingerprint(it.uri) }
        val orderedIdSet = orderedIds.toHashSet()
        val poolFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(orderedIds.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val cycleCandidates = if (fastOnly) {
            orderedCandidates
        } else synchronized(whiteProofPlanLock) {
            if (whiteProofPlanKey != orderedPlanKey) {
                whiteProofPlanKey = orderedPlanKey
                attemptedWhiteIds.clear()
                whiteDeadlineStrikes.clear()
                hostStrictFailCounts.clear()
                whiteProofExhaustedAtMs = 0L
                whiteProofExhaustionCount = 0
                whiteProofPoolFingerprint = poolFingerprint
            } else if (whiteProofPoolFingerprint != poolFingerprint) {
                // Отметки сохраняем только для входов, которые остались в новом пуле.
                attemptedWhiteIds.retainAll(orderedIdSet)
                whiteDeadlineStrikes.keys.retainAll(orderedIdSet)
                hostStrictFailCounts.keys.retainAll(orderedCandidates.mapTo(HashSet()) { it.host })
                whiteProofExhaustedAtMs = 0L
                whiteProofExhaustionCount = 0
                whiteProofPoolFingerprint = poolFingerprint
            }
            var unattempted = orderedCandidates.filterNot {
                VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds
            }
            if (unattempted.isEmpty() && attemptedWhiteIds.isNotEmpty()) {
                val elapsed = System.currentTimeMillis() - whiteProofExhaustedAtMs
                val retryDelay = whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount)
                if (whiteProofExhaustedAtMs == 0L || elapsed >= retryDelay) {
                    // Пул исчерпан и пауза прошла — новый проход с начала.
                    attemptedWhiteIds.clear()
                    whiteDeadlineStrikes.clear()
                    hostStrictFailCounts.clear()
                    whiteProofExhaustedAtMs = 0L
                    unattempted = orderedCandidates
                }
            }
            unattempted
        }
        if (!isCurrentGeneration(expectedGen)) return null

        val priorityCount = priorityUris
            .asSequence()
            .map { VlessEngine.carrierFingerprint(it) }
            .filter { it in orderedIdSet }
            .distinct()
            .take(WHITE_PRIORITY_DIAG_LIMIT)
            .count()
        val reportedPriority = maxOf(priorityCount, exclusiveLaneAll.size)
        if (routeKind == WhiteRouteKind.CHAIN) priorityChainCount = reportedPriority else priorityDirectCount = reportedPriority

        if (cycleCandidates.isEmpty() || proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null

        val cycleByFingerprint = cycleCandidates.associateBy { VlessEngine.carrierFingerprint(it.uri) }
        val fastLaneSource = priorityUris
            .asSequence()
            .mapNotNull { uri -> cycleByFingerprint[VlessEngine.carrierFingerprint(uri)] }
            .distinctBy { VlessEngine.carrierFingerprint(it.uri) }
            .filterNot { VlessEngine.carrierFingerprint(it.uri) in triedLastGoodIds }
        val priorityCandidates = if (fastOnly) {
            fastLaneSource.take(WHITE_PRIORITY_FAST_COUNT).toList()
        } else {
            pickBackgroundPrestageCandidates("priority", routeKind, fastLaneSource, 24)
        }
        if (priorityCandidates.isNotEmpty()) {
            publishWhiteProofProgress(
                expectedGen,
                fastOnly,
                orderedPlanKey,
                "Проверка: ${priorityCandidates.size} входов",
                "priority-$routeLabel",
                parallelStageBudgetMs(
                    priorityCandidates.size,
                    minOf(WHITE_FAST_FAILOVER_PARALLELISM, priorityCandidates.size),
                    strictSidecarTimeoutMs(routeKind, WHITE_FAST_FAILOVER_TIMEOUT_MS),
                ),
            )
            event(
                "white sidecar $routeLabel: priorityCandidates=${priorityCandidates.size} " +
                    "(provenReserve=${fileReserve.size}) → параллельная строгая проверка",
            )
            val fastBasePort = if (routeKind == WhiteRouteKind.WHITE_DIRECT) WHITE_FAST_FAILOVER_DIRECT_BASE_PORT else WHITE_FAST_FAILOVER_BASE_PORT
            val fastStrictFailures = ConcurrentHashMap.newKeySet<String>()
            val strictWinner = findFastestProvenInWave(
                ctx,
                priorityCandidates,
                targetExitUri,
                minOf(WHITE_FAST_FAILOVER_PARALLELISM, priorityCandidates.size),
                fastBasePort,
                priorityCandidates.size,
                strictSidecarTimeoutMs(routeKind, WHITE_FAST_FAILOVER_TIMEOUT_MS),
                knownWorkingHosts,
                priorityUris,
                routeLabel,
                onCandidateCompleted = { candidate, ms ->
                    if (ms < 0L) {
                        fastStrictFailures.add(candidate.uri)
                        if (fastOnly) rememberFastStrictRejection(routeKind, candidate.uri)
                    }
                },
                shouldCancel = { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
            )
            if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
            if (strictWinner != null) {
                WhitelistSubscription.markWorking(ctx, strictWinner.candidate.uri)
                WhitelistSubscription.rememberFastReserve(ctx, routeLabel, strictWinner.candidate.uri, strictWinner.tcpMs)
                persistLastGoodWhite(ctx, strictWinner.candidate.uri, routeKind)
                val winnerUri = strictWinner.candidate.uri
                event(
                    if (VlessEngine.carrierFingerprint(winnerUri) in reserveFingerprints) {
                        "reserve $routeLabel updated (${strictWinner.tcpMs}мс)"
                    } else {
                        "white sidecar $routeLabel: priority/proven кандидат доказан (${strictWinner.tcpMs}мс) — полный пул не нужен"
                    },
                )
                return rememberSidecarProof(strictWinner.candidate.uri, strictWinner.tcpMs, routeKind)
            }
            classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, fastStrictFailures.toList())
            event("white sidecar $routeLabel: быстрый приоритетный набор не прошёл")
        } else if (fastOnly) {
            event(
                "white sidecar $routeLabel: FAST priority пуст после RESERVE_FIRST (tried=${triedLastGoodIds.size}, " +
                    "priorityUris=${priorityUris.size}) — " +
                    if (allowFastPoolWave) "V58: ручной/forced — срочная волна из свежего пула" else "полный пул в FAST не трогаю",
            )
        }

        if (fastOnly) {
            if (allowFastPoolWave && !proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) {
                // Срочная волна пропускает уже проверенные reserve- и priority-входы.
                val skipIds = HashSet<String>().apply {
                    addAll(triedLastGoodIds)
                    for (c in priorityCandidates) {
                        add(VlessEngine.carrierFingerprint(c.uri))
                    }
                }
                val urgentPool = cycleCandidates.filterNot { VlessEngine.carrierFingerprint(it.uri) in skipIds }
                if (shouldAllowFastUrgentPoolWave(true, true, urgentPool.size) && remainingFastHardBudgetMs() >= FAST_URGENT_WAVE_MIN_BUDGET_MS) {
                    val wave = urgentPool.take(WHITE_URGENT_WAVE_SIZE)
                    publishWhiteProofProgress(
                        expectedGen,
                        fastOnly,
                        orderedPlanKey,
                        "Проверка: срочный набор ${wave.size}",
                        "fast-urgent-$routeLabel",
                        parallelStageBudgetMs(wave.size, minOf(WHITE_URGENT_PARALLELISM, wave.size), strictSidecarTimeoutMs(routeKind, WHITE_URGENT_TIMEOUT_MS)),
                    )
                    event("V58: FAST urgent wave n=${wave.size} remaining=${urgentPool.size} $routeLabel")
                    val urgentFailures = ConcurrentHashMap.newKeySet<String>()
                    val urgentWinner = findFastestProvenInWave(
                        ctx,
                        wave,
                        targetExitUri,
                        minOf(WHITE_URGENT_PARALLELISM, wave.size),
                        if (routeKind == WhiteRouteKind.WHITE_DIRECT) WHITE_FAST_FAILOVER_DIRECT_BASE_PORT else WHITE_FAST_FAILOVER_BASE_PORT,
                        wave.size,
                        strictSidecarTimeoutMs(routeKind, WHITE_URGENT_TIMEOUT_MS),
                        knownWorkingHosts,
                        priorityUris,
                        routeLabel,
                        onCandidateCompleted = { candidate, ms ->
                            if (ms < 0L) {
                                urgentFailures.add(candidate.uri)
                                rememberFastStrictRejection(routeKind, candidate.uri)
                            }
                        },
                        shouldCancel = { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
                    )
                    if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
                    if (urgentWinner != null) {
                        WhitelistSubscription.markWorking(ctx, urgentWinner.candidate.uri)
                        WhitelistSubscription.rememberFastReserve(ctx, routeLabel, urgentWinner.candidate.uri, urgentWinner.tcpMs)
                        persistLastGoodWhite(ctx, urgentWinner.candidate.uri, routeKind)
                        event("V58: FAST urgent wave доказал $routeLabel (${urgentWinner.tcpMs}мс)")
                        return rememberSidecarProof(urgentWinner.candidate.uri, urgentWinner.tcpMs, routeKind)
                    }
                    classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, urgentFailures.toList())
                    event("V58: FAST urgent wave без победителя → BG без 30с backoff")
                } else if (urgentPool.isNotEmpty()) {
                    event("V58: FAST urgent wave пропуск — мало бюджета, сразу BG")
                }
            }
            return null
        }

        val scanPool = synchronized(whiteProofPlanLock) {
            cycleCandidates.filterNot { VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds }
        }
        if (scanPool.isEmpty() || proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null

        val alive = obtainTcpReachableCandidates(
            ctx,
            expectedGen,
            scanPool,
            orderedCandidates,
            poolFingerprint,
            orderedPlanKey,
            { text, status, budgetMs, deadlineMs ->
                publishWhiteProofProgress(expectedGen, fastOnly, orderedPlanKey, text, status, budgetMs, deadlineMs)
            },
            { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
        ) ?: return null
        if (alive.isEmpty()) {
            event("white sidecar: TCP-достижимых нет после общего snapshot")
            return null
        }
        event(
            "white sidecar: TCP-достижимы ${alive.size}; теперь строгая проверка волнами без блокировки monitor loop" +
                if (scannerPurposeForcesBypass) " (urgent 24×4200ms)" else "",
        )
        val urgent = scannerPurposeForcesBypass
        val waveSize = if (urgent) WHITE_URGENT_WAVE_SIZE else WHITE_PROOF_WAVE_SIZE
        val waveParallelism = if (urgent) WHITE_URGENT_PARALLELISM else WHITE_PROOF_PARALLELISM
        val fallbackTimeoutMs = if (urgent) WHITE_URGENT_TIMEOUT_MS else CLASSIFY_TEST_TIMEOUT_MS
        publishWhiteProofProgress(
            expectedGen,
            fastOnly,
            orderedPlanKey,
            "Проверка: ${alive.size} живых входов",
            "bg-strict-$routeLabel",
            parallelStageBudgetMs(alive.size, waveSize, waveTimeoutMsForKind(routeKind, fallbackTimeoutMs)),
        )
        AntiblockVpnService.requestStatusRefresh(ctx)

        var strictChecked = 0
        var strictPortOffset = 0
        val classifyBase = if (routeKind == WhiteRouteKind.WHITE_DIRECT) WHITE_BG_DIRECT_BASE_PORT else WHITE_CLASSIFY_BASE_PORT
        while (!proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) {
            val waveTimeoutMs = waveTimeoutMsForKind(routeKind, fallbackTimeoutMs)
            val remainingAlive = synchronized(whiteProofPlanLock) {
                alive.filterNot { VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds }
            }
            if (remainingAlive.isEmpty()) break
            val wave = WhitelistTester.pickForTest(
                remainingAlive,
                minOf(waveSize, remainingAlive.size),
                knownWorkingHosts,
                strongIds,
            )
            if (wave.isEmpty()) break
            event("background $routeLabel wave ${wave.size} (осталось ${remainingAlive.size}) timeout=${waveTimeoutMs}ms")
            val tcpMsByUri = ConcurrentHashMap<String, Long>()
            val strict = findFastestProvenInWave(
                ctx,
                wave,
                targetExitUri,
                minOf(waveParallelism, wave.size),
                classifyBase + strictPortOffset,
                wave.size,
                waveTimeoutMs,
                knownWorkingHosts,
                strongIds,
                routeLabel,
                { event(it) },
                { candidate, ms -> tcpMsByUri[candidate.uri] = ms },
                { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
            )
            strictPortOffset += wave.size

            if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
            if (strict != null) {
                synchronized(whiteProofPlanLock) {
                    if (whiteProofPlanKey == orderedPlanKey) {
                        val strictId = VlessEngine.carrierFingerprint(strict.candidate.uri)
                        attemptedWhiteIds += strictId
                        whiteDeadlineStrikes.remove(strictId)
                    }
                }
                publishWhiteProofProgress(
                    expectedGen,
                    fastOnly,
                    orderedPlanKey,
                    "Подключение: live-проверка · ${strict.tcpMs}ms",
                    "final-$routeLabel",
                    usualBudgetMs = 15_000L,
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                WhitelistSubscription.markWorking(ctx, strict.candidate.uri)
                WhitelistSubscription.rememberFastReserve(ctx, routeLabel, strict.candidate.uri, strict.tcpMs)
                event("reserve $routeLabel updated · background winner (${strict.tcpMs}мс)")
                event("white sidecar: рабочий вход доказан отдельным ядром; выполняю финальную live-проверку")
                return rememberSidecarProof(strict.candidate.uri, strict.tcpMs, routeKind)
            }

            val completedWave = wave.filter { tcpMsByUri.containsKey(it.uri) }
            if (completedWave.isEmpty()) {
                // Волна не уложилась в дедлайн: вход ограничивается циклом только после второго раза.
                val strikeIds = synchronized(whiteProofPlanLock) {
                    if (whiteProofPlanKey != orderedPlanKey) {
                        emptyList()
                    } else {
                        val confirmed = wave.map { VlessEngine.carrierFingerprint(it.uri) }.mapNotNull { id ->
                            val strikes = (whiteDeadlineStrikes[id] ?: 0) + 1
                            whiteDeadlineStrikes[id] = strikes
                            id.takeIf { strikes >= WHITE_WAVE_MAX_DEADLINE_STRIKES }
                        }
                        attemptedWhiteIds += confirmed
                        confirmed.forEach { whiteDeadlineStrikes.remove(it) }
                        confirmed
                    }
                }
                publishWhiteProofProgress(
                    expectedGen,
                    fastOnly,
                    orderedPlanKey,
                    if (strikeIds.isEmpty()) "Проверка: контрольный повтор" else "Проверка: продолжаю",
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                if (strikeIds.isEmpty()) {
                    event("white sidecar: волна ${wave.size} входов не завершилась до общего дедлайна; даю один контрольный повтор без ложного отказа")
                    try {
                        Thread.sleep(250L)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return null
                    }
                    continue
                }
                strictChecked += strikeIds.size
                event("white sidecar: волна дважды не завершилась до дедлайна; ${strikeIds.size} входов ограничены текущим циклом, продолжаю со следующей волны")
                continue
            }

            strictChecked += completedWave.size
            val completed = synchronized(whiteProofPlanLock) {
                if (whiteProofPlanKey == orderedPlanKey) {
                    val handledIds = completedWave.map { VlessEngine.carrierFingerprint(it.uri) }
                    attemptedWhiteIds += handledIds
                    handledIds.forEach { whiteDeadlineStrikes.remove(it) }
                    for (candidate in completedWave) {
                        val ms = tcpMsByUri[candidate.uri] ?: -1L
                        if (ms >= 0L) {
                            hostStrictFailCounts.remove(candidate.host)
                            continue
                        }
                        val fails = (hostStrictFailCounts[candidate.host] ?: 0) + 1
                        hostStrictFailCounts[candidate.host] = fails
                        if (fails >= WHITE_HOST_STRICT_FAIL_CAP) {
                            // Хост дважды провалил строгую проверку — остальные его варианты пропускаем.
                            val storm = alive
                                .asSequence()
                                .filter { it.host == candidate.host }
                                .map { VlessEngine.carrierFingerprint(it.uri) }
                                .filterNot { it in attemptedWhiteIds }
                                .toList()
                            if (storm.isNotEmpty()) {
                                attemptedWhiteIds += storm
                                event("APK-RESERVE-DEPTH-V1: HOST-STORM skip ${storm.size} вариантов ${candidate.host} после fail×$fails")
                            }
                        }
                    }
                }
                val currentIds = orderedCandidates.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
                attemptedWhiteIds.count { it in currentIds }
            }
            publishWhiteProofProgress(
                expectedGen,
                fastOnly,
                orderedPlanKey,
                "Проверка: $strictChecked/${alive.size}",
                "bg-strict-$routeLabel",
                parallelStageBudgetMs(alive.size, waveSize, waveTimeoutMs),
            )
            AntiblockVpnService.requestStatusRefresh(ctx)
            event("white sidecar: строго проверено $strictChecked/${alive.size} TCP-достижимых (${completed}/${orderedCandidates.size} обработано всего); продолжаю")
        }

        if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
        event("white sidecar $routeLabel: текущий пул исчерпан — строго ${alive.size}, рабочего входа нет; монитор остаётся включён")
        val proofRetryDelayMs = synchronized(whiteProofPlanLock) {
            var delay = 30_000L
            if (whiteProofPlanKey == orderedPlanKey) {
                whiteProofExhaustionCount = (whiteProofExhaustionCount + 1).coerceAtMost(4)
                delay = whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount)
                whiteProofExhaustedAtMs = System.currentTimeMillis()
            }
            delay
        }
        val delayLabel = formatSearchDuration(proofRetryDelayMs)
        publishWhiteProofProgress(
            expectedGen,
            fastOnly,
            orderedPlanKey,
            "Пул проверен полностью · рабочего входа пока нет · повтор через ≈$delayLabel",
        )
        event("white sidecar $routeLabel: неизменившийся пул повторю через ≈$delayLabel (ступень $whiteProofExhaustionCount/4)")
        return null
    }

    private fun proveWhiteRouteInnerAdd(
        ctx: Context,
        candidates: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        uri: String?,
    ) {
        val u0 = uri?.trim()?.takeIf { it.isNotBlank() } ?: return
        val u = try { WhitelistSubscription.resolveFreshCandidate(ctx, u0)?.uri ?: u0 } catch (_: Exception) { u0 }
        val p = WhitelistSubscription.parseOne(u) ?: return
        candidates.putIfAbsent(VlessEngine.carrierFingerprint(u), p)
    }

    private fun proveWhiteRouteInnerPushPriority(
        ctx: Context,
        strongest: LinkedHashSet<String>,
        priorityFastUris: LinkedHashSet<String>,
        lastGoodFirstUris: LinkedHashSet<String>,
        candidates: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        uri: String?,
        intoLastGoodFirst: Boolean = false,
    ) {
        val u0 = uri?.trim()?.takeIf { it.isNotBlank() } ?: return
        val u = try { WhitelistSubscription.resolveFreshCandidate(ctx, u0)?.uri ?: u0 } catch (_: Exception) { u0 }
        strongest.add(u)
        priorityFastUris.add(u)
        if (intoLastGoodFirst) lastGoodFirstUris.add(u)
        proveWhiteRouteInnerAdd(ctx, candidates, u)
    }

    private fun proveWhiteRouteInnerEarlyCancelled(expectedGen: Int, ctx: Context): Boolean {
        if (Thread.currentThread().isInterrupted) return true
        if (!isCurrentGeneration(expectedGen)) return true
        if (!userAllowsBypass(ctx)) return true
        return physicalNetworkKey(NetworkState.snapshot(ctx)) != observedNetworkKey
    }

    private fun proveWhiteRouteInnerProofCancelled(expectedGen: Int, ctx: Context): Boolean {
        if (Thread.currentThread().isInterrupted) return true
        if (!isCurrentGeneration(expectedGen)) return true
        if (!userAllowsBypass(ctx)) return true
        return physicalNetworkKey(NetworkState.snapshot(ctx)) != observedNetworkKey
    }

    private fun publishWhiteProofProgress(
        expectedGen: Int,
        fastOnly: Boolean,
        planKey: String,
        value: String,
        stageKey: String = "",
        budgetMs: Long? = null,
        usualBudgetMs: Long? = null,
    ) {
        if (!whiteSearchActive && !scannerRunning && !huntUiVisible) return
        if (!isCurrentGeneration(expectedGen)) return
        if (fastOnly) {
            if (!scannerRunning) {
                if (stageKey.isBlank() && budgetMs == null && usualBudgetMs == null) {
                    setWhiteSearchText(value, true)
                } else {
                    setWhiteSearchStage(value, stageKey, budgetMs, usualBudgetMs, true)
                }
            }
            return
        }
        val samePlan = synchronized(whiteProofPlanLock) { whiteProofPlanKey == planKey }
        if (!samePlan) return
        if (stageKey.isBlank() && budgetMs == null && usualBudgetMs == null) {
            setWhiteSearchText(value, true)
        } else {
            setWhiteSearchStage(value, stageKey, budgetMs, usualBudgetMs, true)
        }
    }

    internal fun reachablePoolUsable(
        pool: ReachableWhitePool?,
        networkKey: String,
        generation: Int,
        sourceFingerprint: String,
        nowMs: Long,
        ttlMs: Long = REACHABLE_POOL_TTL_MS,
    ): Boolean {
        if (pool == null) return false
        if (pool.physicalNetworkKey != networkKey) return false
        if (pool.generation != generation) return false
        if (pool.sourceFingerprint != sourceFingerprint) return false
        return (nowMs - pool.createdAtMs) in 0L..ttlMs
    }

    internal fun shouldCommitBackgroundWhiteWinner(
        scannerGeneration: Int,
        currentGeneration: Int,
        scannerNetworkKey: String,
        currentNetworkKey: String,
        liveRouteHealthyDirect: Boolean,
        purposeForcesBypass: Boolean,
        stickyForcedNoReturn: Boolean = false,
        manualForcedBypass: Boolean = false,
    ): Boolean {
        if (scannerGeneration != currentGeneration) return false
        if (scannerNetworkKey.isBlank() || scannerNetworkKey != currentNetworkKey) return false
        if (liveRouteHealthyDirect && !stickyForcedNoReturn && !manualForcedBypass) return false
        return !liveRouteHealthyDirect || purposeForcesBypass
    }

    internal fun shouldShowWhiteHuntUi(
        liveDirectHealthy: Boolean,
        purposeForcesBypass: Boolean,
        crisisFailover: Boolean,
    ): Boolean {
        if (liveDirectHealthy && !purposeForcesBypass) return false
        if (purposeForcesBypass) return true
        return crisisFailover && !liveDirectHealthy
    }

    internal fun shouldClearRecoveredWhiteSearchUi(
        whiteSearchActive: Boolean,
        scannerRunning: Boolean,
        liveRouteHealthyDirect: Boolean,
        purposeForcesBypass: Boolean,
    ): Boolean {
        if (!whiteSearchActive) return false
        if (!liveRouteHealthyDirect) return false
        return !purposeForcesBypass
    }

    internal fun tunLightTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") ADAPTIVE_LIGHT_CELL_FLOOR_MS else ADAPTIVE_LIGHT_WIFI_FLOOR_MS,
            ceilingMs = if (transport == "cell") ADAPTIVE_LIGHT_CELL_CEIL_MS else ADAPTIVE_LIGHT_WIFI_CEIL_MS,
            fallbackMs = if (transport == "cell") 2_800 else 1000,
        )

    internal fun tunConfirmTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_FLOOR_MS else ADAPTIVE_CONFIRM_WIFI_FLOOR_MS,
            ceilingMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_CEIL_MS else ADAPTIVE_CONFIRM_WIFI_CEIL_MS,
            fallbackMs = if (transport == "cell") 4_000 else 1_600,
        )

    internal fun bypassLightTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_FLOOR_MS else ADAPTIVE_CONFIRM_WIFI_FLOOR_MS,
            ceilingMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_CEIL_MS else ADAPTIVE_CONFIRM_WIFI_CEIL_MS,
            fallbackMs = if (transport == "cell") 4_000 else 2_200,
        )

    internal fun bypassConfirmTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = ADAPTIVE_BYPASS_CONFIRM_FLOOR_MS,
            ceilingMs = ADAPTIVE_BYPASS_CONFIRM_CEIL_MS,
            fallbackMs = BYPASS_CONFIRM_PROBE_TIMEOUT_MS,
        )

    internal fun carrierProbationTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_FLOOR_MS else ADAPTIVE_CONFIRM_WIFI_FLOOR_MS,
            ceilingMs = if (transport == "cell") ADAPTIVE_CONFIRM_CELL_CEIL_MS else ADAPTIVE_CONFIRM_WIFI_CEIL_MS,
            fallbackMs = if (transport == "cell") 4_000 else 2_200,
        )

    internal fun adaptiveProbeBudgetMs(
        transport: String,
        floorMs: Int,
        ceilingMs: Int,
        fallbackMs: Int,
    ): Int {
        appCtxRef?.let { AdaptiveProbeBudget.bind(it) }
        return AdaptiveProbeBudget.budgetMs(transport, floorMs, ceilingMs) { slidingProbeP95Ms(it) }
    }

    internal fun noteSuccessfulProbeMs(transport: String, elapsedMs: Long) {
        appCtxRef?.let { AdaptiveProbeBudget.bind(it) }
        AdaptiveProbeBudget.recordSample(transport, elapsedMs, false)
    }

    private fun slidingProbeP95Ms(transport: String): Long? {
        val bucket = if (transport == "cell") probeLatencyCellMs else probeLatencyWifiMs
        synchronized(probeLatencyLock) {
            if (bucket.isEmpty()) return null
            val sorted = bucket.sorted()
            val idx = (((sorted.size - 1) * 0.95).toInt()).coerceIn(0, sorted.size - 1)
            return sorted[idx]
        }
    }

    private fun timedSocksProbeLight(transport: String, timeoutMs: Int, localPort: Int = 10_818): Boolean {
        val t0 = System.currentTimeMillis()
        val ok = WhitelistTester.socksProbeLight(timeoutMs, localPort)
        if (ok) noteSuccessfulProbeMs(transport, System.currentTimeMillis() - t0)
        return ok
    }

    private fun timedSocksProbe(transport: String, timeoutMs: Int, localPort: Int = 10_818): Boolean {
        val t0 = System.currentTimeMillis()
        val ok = WhitelistTester.socksProbe(timeoutMs, localPort)
        if (ok) noteSuccessfulProbeMs(transport, System.currentTimeMillis() - t0)
        return ok
    }

    /** «Медленная сеть» ли по тексту probe (таймаут / дедлайн), а не «сайт недоступен». */
    internal fun tunDeadlineMissLooksSlow(probeDetail: String): Boolean {
        val d = probeDetail.lowercase(Locale.ROOT)
        return "deadline" in d || "истёк" in d || "истек" in d || "timeout" in d
    }

    /**
     * Короткий RST / оборванный канал, а не таймаут и не «сеть / хост недоступны».
     * `ConnectException` здесь не считаем.
     */
    internal fun isDpiRstLikeDetail(detail: String): Boolean {
        val d = detail.lowercase(Locale.ROOT)
        if (d.contains("connectexception")) return false
        if ("timeout" in d || "deadline" in d || "истёк" in d || "истек" in d) return false
        if ("no route" in d || "networkunreachable" in d || "enetunreach" in d) return false
        if ("сеть недоступна" in d) return false
        if ("host unreachable" in d) return false
        if ("unknownhost" in d) return false
        return "connection reset" in d ||
            "connection closed" in d ||
            "reset by peer" in d ||
            "connection abort" in d ||
            "software caused connection abort" in d ||
            "broken pipe" in d ||
            ("sslexception" in d && ("closed" in d || "reset" in d))
    }

    internal fun parseDpiSigMiss(detail: String): DpiSigMissSample? {
        if (detail.isBlank()) return null
        val host = detail.substringBefore('=', "").trim().ifBlank { "?" }
        val latency = Regex("""\((\d+)\s*ms\)""", RegexOption.IGNORE_CASE)
            .find(detail)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
            ?: return null
        return DpiSigMissSample(host.lowercase(Locale.ROOT), latency, isDpiRstLikeDetail(detail))
    }

    private const val FAST_FAILOVER_HARD_BUDGET_MS = 40_000L

    private const val DIRECT_SIDECAR_OK_TTL_MS = 75_000L

    private const val DIRECT_REPEAT_DPI_RESTART_PAUSE_MS = 30_000L

    // DPI signature: the last 3 misses are all RST-like, each took 2000..2500 ms, hit 3 different
    // hosts, and their latencies differ by less than 300 ms.
    internal fun dpiSigShouldSkipControlProbes(samples: List<DpiSigMissSample>): Boolean {
        if (samples.size < DPI_SIG_NEED) return false
        val last = samples.takeLast(DPI_SIG_NEED)
        if (last.any { !it.rstLike }) return false
        if (last.any { it.latencyMs !in DPI_SIG_LATENCY_LO_MS..DPI_SIG_LATENCY_HI_MS }) return false
        if (last.map { it.host }.toSet().size < DPI_SIG_NEED) return false
        val lo = last.minOf { it.latencyMs }
        val hi = last.maxOf { it.latencyMs }
        return hi - lo < DPI_SIG_SPREAD_MAX_MS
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
        if (sidecarMs >= 0L) return true
        if (sidecarMs != Long.MIN_VALUE) return false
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
        if (stamped <= 0L) return Long.MAX_VALUE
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
        return !(runningGeneration == generation && runningNetworkKey == networkKey)
    }

    internal fun backgroundDiscoveryBlocksMonitorTick(): Boolean = false

    private fun invalidateReachableWhitePool() {
        synchronized(reachablePoolLock) {
            reachableWhitePool = null
        }
    }

    private fun cancelBackgroundWhiteScanner(reason: String) {
        scannerToken.incrementAndGet()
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
            pendingBackgroundWinner.compareAndSet(w, null)
            return null
        }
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
        return if (pendingBackgroundWinner.compareAndSet(w, null)) w else null
    }

    private fun remainingFastHardBudgetMs(): Long {
        val started = fastFailoverStartedAtMs
        if (started <= 0L) return Long.MAX_VALUE
        return (FAST_FAILOVER_HARD_BUDGET_MS - (System.currentTimeMillis() - started)).coerceAtLeast(0L)
    }

    // Up to 1.5 s of extra wave wait, capped by the fast budget left minus a 500 ms margin.
    private fun waveExtraWaitBudgetMs(): Long {
        val extra = WHITE_WAVE_EXTRA_WAIT_MS
        val remaining = remainingFastHardBudgetMs()
        if (remaining == Long.MAX_VALUE) return extra
        return extra.coerceAtMost((remaining - WHITE_WAVE_APPLY_SLACK_MS).coerceAtLeast(0L))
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
            if (!r.ok || r.tcpMs < 0L) return
            val id = VlessEngine.carrierFingerprint(r.candidate.uri)
            val prev = merged[id]
            if (prev == null || r.tcpMs < prev.tcpMs) merged[id] = r
        }

        harvested?.forEach { add(it) }
        callback.values.forEach { add(it) }
        return merged.values.sortedBy { it.tcpMs }
    }

    /*
     * This file shows part of the AutoFailoverMonitor object. This part logs which
     * carrier the wave picked, harvests the proven results into the reserve, and runs
     * the timed search for the fastest proven carrier in a background wave.
     *
     * Members used here and declared in other parts of the object:
     *   private fun remainingFastHardBudgetMs(): Long
     *   private fun waveExtraWaitBudgetMs(): Long
     *   fun waveCarrierLabel(candidate: WhitelistSubscription.Candidate): String
     *   fun event(msg: String)
     *   fun mergeWaveProven(harvested: List<WhitelistTester.Result>?, provenById: Map<String, WhitelistTester.Result>): List<WhitelistTester.Result>
     */

    private const val FAST_TIER_MAX_TCP_MS = 2_500L

    private const val WAVE_POLL_SLICE_MS = 80L

    private const val WAVE_POLL_MIN_SLICE_MS = 1L

    private const val WAVE_SHUTDOWN_GRACE_MS = 1_000L

    private const val WAVE_HARVEST_MAX = 8

    private fun logV53WaveChoice(
        proven: List<WhitelistTester.Result>,
        winner: WhitelistTester.Result,
    ) {
        val winnerId = VlessEngine.carrierFingerprint(winner.candidate.uri)
        val rest = proven
            .filter { VlessEngine.carrierFingerprint(it.candidate.uri) != winnerId }
            .joinToString(separator = ", ") { other ->
                "${waveCarrierLabel(other.candidate)} ${other.tcpMs}мс"
            }
        event(
            "V53: из ${proven.size} доказавших в волне выбран ${waveCarrierLabel(winner.candidate)} " +
                "(${winner.tcpMs}мс), остальные: ${rest.ifBlank { "нет" }}",
        )
    }

    private fun harvestProvenWaveToReserve(
        ctx: Context,
        routeLabel: String,
        proven: List<WhitelistTester.Result>,
    ) {
        val ranked = proven
            .filter { it.tcpMs > 0L && it.candidate.uri.isNotBlank() }
            .sortedBy { it.tcpMs }
        if (ranked.isEmpty()) return
        // Кладём в резерв все живые из быстрой полосы (≤ 2500мс), а не только первого;
        // если быстрых нет — два лучших.
        val fastTier = ranked.filter { it.tcpMs <= FAST_TIER_MAX_TCP_MS }
        val toHarvest = (if (fastTier.isNotEmpty()) fastTier else ranked.take(2))
            .take(WAVE_HARVEST_MAX)
        for (r in toHarvest) {
            try {
                WhitelistSubscription.markWorking(ctx, r.candidate.uri)
                WhitelistSubscription.rememberFastReserve(ctx, routeLabel, r.candidate.uri, r.tcpMs)
            } catch (e: Exception) {
            }
        }
        if (toHarvest.size > 1) {
            event("APK-RESERVE-DEPTH-V1: harvest ${toHarvest.size}/${ranked.size} proven → fileReserve " +
                "(best=${toHarvest.first().tcpMs}ms worst=${toHarvest.last().tcpMs}ms)")
        }
    }

    private fun findFastestProvenInWave(
        ctx: Context,
        candidates: List<WhitelistSubscription.Candidate>,
        exitUri: String,
        parallelism: Int,
        basePort: Int,
        maxCandidates: Int,
        perTestTimeoutMs: Int,
        priorityHosts: Set<String> = emptySet(),
        priorityUris: Set<String> = emptySet(),
        harvestRouteLabel: String? = null,
        onProgress: (String) -> Unit = {},
        onCandidateCompleted: (WhitelistSubscription.Candidate, Long) -> Unit = { _, _ -> },
        shouldCancel: () -> Boolean,
    ): WhitelistTester.Result? {
        if (candidates.isEmpty() || shouldCancel()) return null
        val extraWaitMs = waveExtraWaitBudgetMs()
        // V53: волна ждёт первого доказавшего и недолго (бюджет waveExtraWaitBudgetMs)
        // добирает ещё, до трёх доказавших.
        val provenById = ConcurrentHashMap<String, WhitelistTester.Result>()
        val firstProofAtMs = AtomicLong(0L)
        fun extraWaitExpired(): Boolean {
            val first = firstProofAtMs.get()
            if (first <= 0L) return false
            val capMs = waveExtraWaitBudgetMs()
            if (capMs <= 0L) return true
            return System.currentTimeMillis() - first >= capMs
        }
        fun cancelRequested(): Boolean = shouldCancel() || extraWaitExpired() || provenById.size >= WHITE_WAVE_PROVEN_WANT

        fun runScan(want: Int, cancel: () -> Boolean): List<WhitelistTester.Result> =
            WhitelistTester.findWorkingCarriers(
                ctx,
                candidates,
                exitUri,
                want,
                parallelism,
                basePort,
                maxCandidates,
                perTestTimeoutMs,
                probeAttempts = 1,
                priorityHosts = priorityHosts,
                priorityUris = priorityUris,
                onProgress = onProgress,
                onCandidateCompleted = { candidate, resultMs ->
                    onCandidateCompleted(candidate, resultMs)
                    if (resultMs < 0L) return@findWorkingCarriers
                    val id = VlessEngine.carrierFingerprint(candidate.uri)
                    provenById[id] = WhitelistTester.Result(candidate, resultMs, true)
                    firstProofAtMs.compareAndSet(0L, System.currentTimeMillis())
                },
                shouldCancel = cancel,
            )
        fun pickWinner(harvested: List<WhitelistTester.Result>?): WhitelistTester.Result? {
            if (shouldCancel()) return null
            val proven = mergeWaveProven(harvested, provenById)
            if (harvestRouteLabel != null) {
                harvestProvenWaveToReserve(ctx, harvestRouteLabel, proven)
            }
            val best = proven.minByOrNull { it.tcpMs } ?: return null
            logV53WaveChoice(proven, best)
            return best
        }
        if (extraWaitMs <= 0L || candidates.size <= 1) {
            return pickWinner(runScan(1, shouldCancel))
        }
        val exec = Executors.newSingleThreadExecutor { r ->
            Thread(r, "white-v53-wave").apply { isDaemon = true }
        }
        var harvested: List<WhitelistTester.Result>? = null
        var interrupted = false
        var failure: Throwable? = null
        try {
            val future = exec.submit(Callable<List<WhitelistTester.Result>> { runScan(WHITE_WAVE_PROVEN_WANT) { cancelRequested() } })
            while (!future.isDone) {
                if (shouldCancel()) {
                    future.cancel(true)
                    interrupted = true
                    break
                }
                val firstProofAt = firstProofAtMs.get()
                val sliceMs = if (firstProofAt > 0L) {
                    val capMs = waveExtraWaitBudgetMs()
                    val remainingMs = capMs - (System.currentTimeMillis() - firstProofAt)
                    if (capMs <= 0L || remainingMs <= 0L || provenById.size >= WHITE_WAVE_PROVEN_WANT) {
                        future.cancel(true)
                        break
                    }
                    remainingMs.coerceAtMost(WAVE_POLL_SLICE_MS).coerceAtLeast(WAVE_POLL_MIN_SLICE_MS)
                } else {
                    WAVE_POLL_SLICE_MS
                }
                try {
                    future.get(sliceMs, TimeUnit.MILLISECONDS)
                    break
                } catch (e: TimeoutException) {
                } catch (e: CancellationException) {
                    break
                } catch (e: ExecutionException) {
                    break
                } catch (e: InterruptedException) {
                    future.cancel(true)
                    Thread.currentThread().interrupt()
                    interrupted = true
                    break
                }
            }
            if (!future.isDone) future.cancel(true)
            if (!future.isCancelled) {
                harvested = try {
                    future.get(0, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    null
                }
            }
        } catch (t: Throwable) {
            failure = t
        } finally {
            exec.shutdownNow()
            val rem = remainingFastHardBudgetMs()
            val shutdownWaitMs = if (rem == Long.MAX_VALUE) WAVE_SHUTDOWN_GRACE_MS
                else rem.coerceAtMost(WAVE_SHUTDOWN_GRACE_MS)
            if (shutdownWaitMs > 0L) {
                try {
                    exec.awaitTermination(shutdownWaitMs, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    interrupted = true
                }
            }
        }
        failure?.let { throw it }
        if (interrupted) return null
        return pickWinner(harvested)
    }

    /**
     * TCP pass over [pool] only. Reuses the cached reachable snapshot when it is still usable;
     * otherwise probes the pool, records TCP-dead candidates as attempted for the current plan
     * and stores a new snapshot.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun obtainTcpReachableCandidates(
        ctx: Context,
        expectedGen: Int,
        pool: List<WhitelistSubscription.Candidate>,
        ordered: List<WhitelistSubscription.Candidate>,
        fingerprint: String,
        scopeKey: String,
        updateStage: (title: String, detail: String, totalMs: Long?, leaseForMs: Long?) -> Unit,
        isCancelled: () -> Boolean
    ): List<WhitelistSubscription.Candidate>? {
        val net = observedNetworkKey
        val now = System.currentTimeMillis()
        // carrier-fp канон.
        val poolIds = pool.map { VlessEngine.carrierFingerprint(it.uri) }
        val tcpFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(poolIds.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .ifBlank { fingerprint }
        val poolIdSet = poolIds.toHashSet()
        synchronized(reachablePoolLock) {
            val cached = reachableWhitePool
            if (cached != null &&
                reachablePoolUsable(cached, net, expectedGen, tcpFingerprint, now)
            ) {
                // crossings по carrier-fp.
                val cachedAlive = pool.filter {
                    cached.tcpReachableIds.contains(VlessEngine.carrierFingerprint(it.uri))
                }
                event(
                    "reusing TCP reachable snapshot ${cachedAlive.size}/${pool.size} (age=${now - cached.createdAtMs}мс)"
                )
                updateStage("Проверка: TCP кэш ${cachedAlive.size}", "", null, null)
                return try { WhitelistTester.orderByCachedTcpMs(cachedAlive) } catch (e: Exception) { cachedAlive }
            }
        }

        if (isCancelled()) return null
        val tcpStageLeaseMs = parallelStageBudgetMs(pool.size, WHITE_TCP_SCAN_PARALLELISM, WHITE_TCP_SCAN_TIMEOUT_MS)
        updateStage("Проверка: TCP 0/${pool.size}", "bg-tcp", tcpStageLeaseMs, null)
        event("white sidecar: TCP-отсев всего текущего пула ${pool.size}/${ordered.size}…")
        val alivePool: Set<String> = try {
            WhitelistTester.rankByTcp(
                pool,
                WHITE_TCP_SCAN_TIMEOUT_MS,
                WHITE_TCP_SCAN_PARALLELISM,
                maxCandidates = pool.size,
                onProgress = { done, total, _ ->
                    updateStage(
                        "Проверка: отмеряю сеть $done/$total",
                        "bg-tcp",
                        tcpStageLeaseMs,
                        null
                    )
                }
            ).map { it.candidate.uri }.toHashSet()
        } catch (e: Exception) {
            emptySet()
        }
        if (isCancelled()) return null
        val tcpReachable = pool.filter { it.uri in alivePool }
        val aliveCandidates = try { WhitelistTester.orderByCachedTcpMs(tcpReachable) } catch (e: Exception) { tcpReachable }

        val tcpDead = pool.filterNot { it.uri in alivePool }.map { it.uri }
        synchronized(whiteProofPlanLock) {
            if (whiteProofPlanKey == scopeKey) {
                attemptedWhiteIds.addAll(tcpDead.map { VlessEngine.carrierFingerprint(it) })
            }
        }
        // Snapshot хранит carrier-fps TCP-достижимых — тот же
        // канон, по которому filter выше сравнивает членство.
        val reachableIds = aliveCandidates.mapTo(LinkedHashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        synchronized(reachablePoolLock) {
            reachableWhitePool = ReachableWhitePool(
                net,
                expectedGen,
                poolIdSet,
                reachableIds,
                System.currentTimeMillis(),
                tcpFingerprint
            )
        }
        event("white sidecar: TCP проверено ${pool.size}, достижимы ${aliveCandidates.size} (snapshot сохранён)")
        return aliveCandidates
    }

    private fun startBackgroundWhiteDiscovery(
        ctx: Context,
        expectedGen: Int,
        reason: ExitReachability,
        wasUpstreamOpenEver: Boolean
    ): Boolean {
        if (!backgroundBypassSearchAllowed(ctx, wasUpstreamOpenEver)) {
            event("V49: background white discovery skipped for plain DIRECT start")
            clearWhiteSearchUi()
            AntiblockVpnService.requestStatusRefresh(ctx)
            return false
        }
        val net = observedNetworkKey
        if (!canLaunchWideScanner(
                scannerRunning,
                scannerGeneration,
                scannerNetworkKey,
                expectedGen,
                net
            )
        ) {
            event("background white discovery already running for this generation/network")
            return scannerRunning
        }
        // A scanner from another generation/network is replaced by the new one.
        if (scannerRunning) {
            cancelBackgroundWhiteScanner("network/generation changed")
        }
        val token = scannerToken.incrementAndGet()
        scannerRunning = true
        scannerStartedAtMs = System.currentTimeMillis()
        scannerGeneration = expectedGen
        scannerNetworkKey = net
        scannerPurposeForcesBypass = wasUpstreamOpenEver
        scannerKind = "BG_CHAIN+DIRECT"
        setWhiteSearchStage("Проверка: широкий поиск", "bg-chain-start", null, 60000L)
        event("white discovery started in background (${scannerKind}); priority=CHAIN then WHITE_DIRECT (exit=${reason.name})")
        AntiblockVpnService.requestStatusRefresh(ctx)

        val worker = Thread({
            var found: ProvenWhite? = null
            try {
                if (wasUpstreamOpenEver) {
                    event("background CHAIN first (forced bypass, urgent scan), then WHITE_DIRECT")
                } else {
                    event("background CHAIN first, then WHITE_DIRECT insurance")
                }
                scannerKind = "BG_CHAIN"
                found = proveWhiteChain(ctx, expectedGen, false)
                if (found == null && isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                    if (scannerToken.get() == token) {
                        scannerKind = "BG_WHITE_DIRECT"
                        event("background CHAIN exhausted → WHITE_DIRECT insurance scan")
                        found = proveWhiteDirect(ctx, expectedGen, false)
                    }
                }
                if (found != null && scannerToken.get() == token && isCurrentGeneration(expectedGen)) {
                    // With the parallel FAST path active, the winner claims the race and cancels FAST
                    // instead of connecting from this thread.
                    pendingBackgroundWinner.set(found)
                    event("background discovery winner ${found!!.routeKind.name} (${found!!.ms}мс)")
                    if (parallelFastBgActive && huntRaceClaimed.compareAndSet(false, true)) {
                        fastFailoverFutureRef.get()?.cancel(true)
                        event("APK-FAST-BG-PARALLEL-V1: BG claim — FAST cancel")
                    } else if (!parallelFastBgActive) {
                        maybeApplyPendingBackgroundWinner(ctx, expectedGen, wasUpstreamOpenEver)
                    }
                }
            } catch (e: Exception) {
                event("background white discovery error: ${e.javaClass.simpleName}")
            } finally {
                if (scannerToken.get() == token) {
                    scannerRunning = false
                    scannerKind = "none"
                    scannerThread.compareAndSet(Thread.currentThread(), null)
                    if (found == null) {
                        if (!VlessEngine.isBypassMode()) {
                            clearWhiteSearchUi("Пул проверен · рабочего белого входа нет")
                        }
                    } else {
                        if (!VlessEngine.isBypassMode()) {
                            keepHuntConnecting(found!!, ctx)
                        }
                    }
                    AntiblockVpnService.requestStatusRefresh(ctx)
                }
            }
        }, "wl-bg-discover")
        worker.isDaemon = true
        scannerThread.set(worker)
        worker.start()
        return true
    }

    private fun maybeApplyPendingBackgroundWinner(
        ctx: Context,
        expectedGen: Int,
        wasUpstreamOpenEver: Boolean
    ) {
        val lockThread = Thread({ maybeApplyPendingBackgroundWinnerLambda(expectedGen, ctx) }, "wl-bg-apply")
        lockThread.isDaemon = true
        lockThread.start()
    }

    private const val WHITE_QUARANTINE_RETENTION_MS = 24L * 60L * 60L * 1000L

    private enum class PreviousRouteHealth { HEALTHY, DEGRADED }

    private fun maybeApplyPendingBackgroundWinnerLambda(expectedGen: Int, ctx: android.content.Context) {
        try {
            synchronized(tickLock) {
            if (!isCurrentGeneration(expectedGen)) return
            val proof = consumePendingBackgroundWinner(ctx, expectedGen) ?: return
            // When the live DIRECT route is healthy, keep the white winner only
            // as a proven reserve instead of switching the live route.
            val liveHealthyDirect = !VlessEngine.isBypassMode() &&
                VlessEngine.isRunning() && WhitelistTester.socksProbeLight(LIGHT_PROBE_TIMEOUT, 10_818)
            if (liveHealthyDirect && !stickyForcedNoReturn(ctx) && !manualForcedBypass(ctx)) {
                WhitelistSubscription.rememberFastReserve(
                    ctx,
                    if (proof.routeKind == WhiteRouteKind.WHITE_DIRECT) {
                        "WHITE_DIRECT"
                    } else {
                        "CHAIN"
                    },
                    proof.uri,
                    proof.ms,
                )
                releaseSessionOverlayForDirect(ctx, "background winner не применяю — live DIRECT здоров")
                event("background winner kept as proven reserve; live DIRECT not switched")
                return
            }
            switchToProvenBypass(
                ctx,
                proof,
                "background white discovery winner",
                expectedGen,
                PreviousRouteHealth.DEGRADED,
                VlessEngine.currentRouteEpoch(),
            )
            }
        } catch (e: Exception) {
            event("background winner apply error: ${e.javaClass.simpleName}")
        }
    }

    // Quarantine backoff by failure count: 10 min, then 30/60/120 min.
    internal fun quarantineDurationForFailure(failures: Int): Long = when (failures.coerceAtLeast(1)) {
        1 -> 10L * 60L * 1000L
        2 -> 30L * 60L * 1000L
        3 -> 60L * 60L * 1000L
        else -> 120L * 60L * 1000L
    }

    // Retry delay for white proof after repeated exhaustions: 30 s, then 2/5/15 min.
    internal fun whiteProofRetryDelayForExhaustions(exhaustions: Int): Long = when (exhaustions.coerceAtLeast(1)) {
        1 -> 30L * 1000L
        2 -> 2L * 60L * 1000L
        3 -> 5L * 60L * 1000L
        else -> 15L * 60L * 1000L
    }

    private fun quarantineScopeId(
        carrierUri: String,
        networkKey: String = observedNetworkKey,
        scopedExitUri: String = exitUri,
    ): String {
        val material = "$networkKey|${VlessEngine.carrierFingerprint(scopedExitUri)}|" +
            VlessEngine.carrierFingerprint(carrierUri)
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun ensureWhiteQuarantineLoaded(ctx: android.content.Context) {
        if (whiteQuarantineLoaded) return
        synchronized(whiteQuarantineLock) {
            if (whiteQuarantineLoaded) return
            val now = System.currentTimeMillis()
            val raw = try {
                ctx.getSharedPreferences(WHITE_QUARANTINE_PREFS, android.content.Context.MODE_PRIVATE)
                    .getString(WHITE_QUARANTINE_KEY, "").orEmpty()
            } catch (e: Exception) { "" }
            raw.lineSequence().forEach { line ->
                val parts = line.split('|')
                if (parts.size in 3..4 && parts[0].length == 64) {
                    val until = parts[1].toLongOrNull() ?: return@forEach
                    val failures = parts[2].toIntOrNull()?.coerceAtLeast(1) ?: return@forEach
                    val last = if (parts.size == 4) {
                        parts[3].toLongOrNull() ?: return@forEach
                    } else {
                        until.coerceAtMost(now)
                    }
                    if (last >= now - WHITE_QUARANTINE_RETENTION_MS) {
                        whiteQuarantine[parts[0]] = QuarantineRecord(until, failures, last)
                    }
                }
            }
            whiteQuarantineLoaded = true
        }
    }

    private fun persistWhiteQuarantineLocked(ctx: android.content.Context) {
        val now = System.currentTimeMillis()
        val keep = whiteQuarantine.entries
            .filter { it.value.lastFailureAtMs >= now - WHITE_QUARANTINE_RETENTION_MS }
            .sortedByDescending { it.value.lastFailureAtMs }.take(WHITE_QUARANTINE_MAX_RECORDS)
            .map { it.key to it.value }
        whiteQuarantine.clear()
        keep.reversed().forEach { (key, record) -> whiteQuarantine[key] = record }
        val payload = whiteQuarantine.entries.joinToString("\n") {
            "${it.key}|${it.value.untilMs}|${it.value.failures}|${it.value.lastFailureAtMs}"
        }
        try {
            ctx.getSharedPreferences(WHITE_QUARANTINE_PREFS, android.content.Context.MODE_PRIVATE)
                .edit().putString(WHITE_QUARANTINE_KEY, payload).commit()
        } catch (e: Exception) {
            // The in-memory records stay if the write fails.
        }
    }

    private fun isWhiteQuarantined(
        ctx: android.content.Context,
        carrierUri: String,
        now: Long = System.currentTimeMillis(),
        scopedExitUri: String = exitUri,
    ): Boolean {
        ensureWhiteQuarantineLoaded(ctx)
        return synchronized(whiteQuarantineLock) {
            (whiteQuarantine[quarantineScopeId(carrierUri, scopedExitUri = scopedExitUri)]?.untilMs ?: 0L) > now
        }
    }

    private fun activeWhiteQuarantineCount(now: Long = System.currentTimeMillis()): Int =
        synchronized(whiteQuarantineLock) { whiteQuarantine.values.count { it.untilMs > now } }

    private fun quarantineWhiteEntry(
        ctx: android.content.Context,
        carrierUri: String,
        reason: String,
        scopedExitUri: String = exitUri,
        cancelCarrierProbation: Boolean = true,
        maxDurationMs: Long = Long.MAX_VALUE,
    ) {
        if (carrierUri.isBlank()) return
        if (cancelCarrierProbation) {
            carrierProbationToken.incrementAndGet()
            pendingCarrierProbation.set(null)
        }
        ensureWhiteQuarantineLoaded(ctx)
        val now = System.currentTimeMillis()
        val duration = synchronized(whiteQuarantineLock) {
            val id = quarantineScopeId(carrierUri, scopedExitUri = scopedExitUri)
            val failures = (whiteQuarantine[id]?.failures ?: 0) + 1
            val duration = quarantineDurationForFailure(failures)
                // Capped by maxDurationMs, but never below one minute.
                .coerceAtMost(maxDurationMs.coerceAtLeast(60_000L))
            whiteQuarantine[id] = QuarantineRecord(now + duration, failures, now)
            persistWhiteQuarantineLocked(ctx)
            duration
        }
        try {
            WhitelistSubscription.markFailed(ctx, carrierUri)
        } catch (e: Exception) {
        }
        WhitelistBypass.clearLastGoodIfMatches(ctx, carrierUri)
        clearRecentSidecarProofIfMatches(carrierUri)
        clearLiveCarrierTrustIfMatches(carrierUri)
        event("white quarantine: вход исключён на ${formatSearchDuration(duration)} " +
            "($reason); активных=${activeWhiteQuarantineCount()}")
    }

    internal fun relaxWhiteQuarantine(ctx: android.content.Context, scopeId: String): QuarantineRecord? {
        ensureWhiteQuarantineLoaded(ctx)
        return synchronized(whiteQuarantineLock) {
            val previous = whiteQuarantine[scopeId]
            if (previous != null && previous.untilMs != 0L) {
                // The failure counter is kept; only the expiry is cleared.
                whiteQuarantine[scopeId] = previous.copy(untilMs = 0L)
                persistWhiteQuarantineLocked(ctx)
            }
            previous
        }
    }

    internal fun restoreWhiteQuarantine(
        ctx: android.content.Context,
        scopeId: String,
        previous: QuarantineRecord?,
    ) {
        if (previous == null) return
        synchronized(whiteQuarantineLock) {
            whiteQuarantine[scopeId] = previous
            persistWhiteQuarantineLocked(ctx)
        }
    }

    internal fun carrierProbationStillOwnsRoute(
        ctx: android.content.Context,
        carrierUri: String,
        liveEpoch: Int,
        networkKey: String,
        routeKind: WhiteRouteKind,
        token: Int,
    ): Boolean {
        if (carrierProbationToken.get() != token ||
            !VlessEngine.isCurrentRoute(liveEpoch) ||
            !VlessEngine.isBypassMode() ||
            !userAllowsBypass(ctx)
        ) return false
        // The live route kind, entry carrier and physical network must still match.
        if ((routeKind == WhiteRouteKind.WHITE_DIRECT) != VlessEngine.isWhiteDirectMode()) return false
        val current = VlessEngine.currentBypassEntryUri() ?: return false
        if (VlessEngine.carrierFingerprint(current) != VlessEngine.carrierFingerprint(carrierUri)) {
            return false
        }
        return physicalNetworkKey(NetworkState.snapshot(ctx)) == networkKey
    }

    private fun scheduleCarrierProbation(
        ctx: android.content.Context,
        carrierUri: String,
        liveEpoch: Int,
        networkKey: String,
        routeKind: WhiteRouteKind = activeWhiteRouteKind(),
        scopedQuarantineId: String = quarantineScopeId(
            carrierUri, networkKey, whiteTargetExitUri(routeKind)),
    ) {
        val pending = PendingCarrierProbation(
            carrierUri, liveEpoch, networkKey, routeKind, scopedQuarantineId)
        pendingCarrierProbation.set(pending)
        // Bumping the token retires any earlier probation worker.
        val token = carrierProbationToken.incrementAndGet()
        Thread(
            {
                runCarrierProbation(ctx, carrierUri, liveEpoch, networkKey, routeKind, token, pending, scopedQuarantineId)
            },
            "white-entry-probation-$liveEpoch",
        ).apply { isDaemon = true; start() }
    }

    // This file shows one part of the AutoFailoverMonitor object. This part covers white-route
    // probation, retry pacing, the fast-reject memo and the deterministic negative checks.
    // Members used here but declared in other parts:
    //   private fun formatSearchDuration(durationMs: Long): String
    //   private fun isCurrentGeneration(expectedGen: Int): Boolean
    //   private fun whiteTargetExitUri(routeKind: WhiteRouteKind): String
    //   private fun whitePlanKey(routeKind: WhiteRouteKind): String
    //   fun markLiveCarrierTrusted(carrierUri: String, networkKey: String, nowMs: Long = System.currentTimeMillis(), routeKind: WhiteRouteKind)
    //   internal fun carrierProbationTimeoutMs(transport: String): Int
    //   private fun timedSocksProbe(transport: String, timeoutMs: Int, localPort: Int): Boolean
    //   internal fun whiteProofRetryDelayForExhaustions(exhaustions: Int): Long
    //   fun carrierProbationStillOwnsRoute(ctx: Context, carrierUri: String, liveEpoch: Int, networkKey: String, routeKind: WhiteRouteKind, token: Int): Boolean
    //   private fun classifyDeterministicNegativesWorker(batch: List<String>, expectedGen: Int, networkKeyAtStart: String, ctx: Context, routeKind: WhiteRouteKind, targetExitUri: String)
    //   fun event(msg: String)
    //   private class PendingCarrierProbation

    private const val CARRIER_PROBATION_TTL_MS = 10 * 60_000L

    private fun resetWhiteProofPlan() {
        synchronized(whiteProofPlanLock) {
            whiteProofPlanKey = ""
            // Полный сброс per-plan состояния.
            attemptedWhiteIds.clear()
            whiteDeadlineStrikes.clear()
            hostStrictFailCounts.clear()
            whiteProofExhaustedAtMs = 0L
            whiteProofExhaustionCount = 0
            whiteProofPoolFingerprint = ""
        }
        clearFastRejectMemo()
    }

    private const val FAST_REJECT_TTL_MS = 90_000L

    private const val FAST_REJECT_MAX = 256

    internal fun rememberFastStrictRejection(routeKind: WhiteRouteKind, carrierUri: String) {
        if (carrierUri.isBlank()) return
        val key = fastRejectMemoKey(routeKind, VlessEngine.carrierFingerprint(carrierUri))
        val now = System.currentTimeMillis()
        synchronized(fastRejectMemoLock) {
            fastRejectMemo.remove(key)
            fastRejectMemo[key] = now
            while (fastRejectMemo.size > FAST_REJECT_MAX) {
                val eldest = fastRejectMemo.keys.firstOrNull() ?: break
                fastRejectMemo.remove(eldest)
            }
        }
    }

    private fun clearFastRejectMemo() {
        synchronized(fastRejectMemoLock) {
            fastRejectMemo.clear()
        }
        fastRejectMemoSkips = 0
    }

    private fun whiteProofRetryRemainingMs(): Long = synchronized(whiteProofPlanLock) {
        if (whiteProofExhaustedAtMs == 0L) {
            return@synchronized 0L
        }
        (whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount) -
            (System.currentTimeMillis() - whiteProofExhaustedAtMs)).coerceAtLeast(0L)
    }

    private fun whiteProofRetryRemainingMs(routeKind: WhiteRouteKind): Long = synchronized(whiteProofPlanLock) {
        if (whiteProofPlanKey != whitePlanKey(routeKind) || whiteProofExhaustedAtMs == 0L) {
            return@synchronized 0L
        }
        (whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount) -
            (System.currentTimeMillis() - whiteProofExhaustedAtMs)).coerceAtLeast(0L)
    }

    private fun fastRejectMemoKey(routeKind: WhiteRouteKind, carrierFingerprint: String): String =
        "${routeKind.name}|$carrierFingerprint"

    private fun fastRejectAgeMs(
        routeKind: WhiteRouteKind,
        carrierUri: String,
        now: Long = System.currentTimeMillis()
    ): Long {
        val key = fastRejectMemoKey(routeKind, VlessEngine.carrierFingerprint(carrierUri))
        return synchronized(fastRejectMemoLock) {
            val stamp = fastRejectMemo[key] ?: return@synchronized -1L
            val age = (now - stamp).coerceAtLeast(0L)
            if (age > FAST_REJECT_TTL_MS) {
                fastRejectMemo.remove(key)
                -1L
            } else {
                age
            }
        }
    }

    private fun activeFastRejectMemoCount(now: Long = System.currentTimeMillis()): Int =
        synchronized(fastRejectMemoLock) {
            fastRejectMemo.values.count { (now - it).coerceAtLeast(0L) <= FAST_REJECT_TTL_MS }
        }

    /** Отбирает до [limit] кандидатов, пропуская входы, недавно отклонённые FAST. */
    private fun pickBackgroundPrestageCandidates(
        stage: String,
        routeKind: WhiteRouteKind,
        source: Sequence<WhitelistSubscription.Candidate>,
        limit: Int
    ): List<WhitelistSubscription.Candidate> {
        if (limit <= 0) return emptyList()
        val now = System.currentTimeMillis()
        val picked = ArrayList<WhitelistSubscription.Candidate>(minOf(limit, 64))
        var skipped = 0
        var freshestSkipMs = Long.MAX_VALUE
        for (candidate in source) {
            if (picked.size >= limit) break
            val age = fastRejectAgeMs(routeKind, candidate.uri, now)
            if (age >= 0L) {
                skipped++
                if (age < freshestSkipMs) freshestSkipMs = age
                continue
            }
            picked.add(candidate)
        }
        if (skipped > 0) {
            fastRejectMemoSkips += skipped
            val agoSec = (freshestSkipMs.coerceAtLeast(0L) + 999L) / 1000L
            event(
                "V52: предстадия BG ($stage) пропустила $skipped входов, отклонённых FAST " +
                    "${agoSec}с назад (memo TTL 90с, окно добрано следующими; широкие волны их всё равно проверят)"
            )
        }
        return picked
    }

    private fun runCarrierProbation(
        ctx: Context,
        carrierUri: String,
        liveEpoch: Int,
        networkKey: String,
        routeKind: WhiteRouteKind,
        token: Int,
        pending: PendingCarrierProbation,
        scopedQuarantineId: String
    ) {
        try {
            Thread.sleep(CARRIER_PROBATION_FIRST_DELAY_MS)
            repeat(CARRIER_PROBATION_WAVES) { wave ->
                if (!carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) return
                val probationTransport = NetworkState.snapshot(ctx).transport
                val ok = timedSocksProbe(
                    probationTransport,
                    carrierProbationTimeoutMs(probationTransport),
                    localPort = 10818
                ) && carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)
                if (!ok) {
                    if (carrierProbationToken.get() == token) {
                        pendingCarrierProbation.compareAndSet(pending, null)
                    }
                    logf("Auto: probation white-entry не пройдена; last-good не изменён")
                    return
                }
                if (wave + 1 < CARRIER_PROBATION_WAVES) Thread.sleep(CARRIER_PROBATION_BETWEEN_WAVES_MS)
            }
            if (!carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) return
            // Фиксация выполняется, только пока live-маршрут всё ещё ведёт через этот carrier.
            val committed = VlessEngine.runIfCurrentBypassRoute(liveEpoch, carrierUri) {
                if (carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) {
                    relaxWhiteQuarantine(ctx, carrierUri)
                    SocksUdpRelay.clearAssociateSignalQuarantine(liveEpoch, carrierUri)
                    if (scopedQuarantineId != carrierUri) relaxWhiteQuarantine(ctx, scopedQuarantineId)
                    true
                } else {
                    false
                }
            } == true
            if (!committed || !carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) return
            pendingCarrierProbation.compareAndSet(pending, null)
            markLiveCarrierTrusted(carrierUri, networkKey, routeKind = routeKind)
            WhitelistSubscription.markWorking(ctx, carrierUri)
            WhitelistSubscription.rememberFastReserve(ctx, routeKind.name, carrierUri, 0L)
            event(
                "white-entry прошёл live-пробацию 2/2; сохранён как последний рабочий и защищён " +
                    "повторной проверкой на ${formatSearchDuration(CARRIER_PROBATION_TTL_MS)}"
            )
            AntiblockVpnService.requestStatusRefresh(ctx)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            logf("Auto: probation white-entry отменена: ${e.javaClass.simpleName}")
        }
    }

    /** Причина явной недоступности хоста (DNS не резолвится или connection refused), иначе null. */
    private fun deterministicNegativeReason(carrierUri: String): String? {
        val cfg = VlessEngine.parseVlessUri(carrierUri) ?: return null
        val host = cfg.host.trim().removePrefix("[").removeSuffix("]")
        if (host.isEmpty()) return null
        val numericHost = host.contains(':') || host.all { it.isDigit() || it == '.' }
        val addresses = if (numericHost) {
            try {
                arrayOf(InetAddress.getByName(host))
            } catch (_: Exception) {
                return null
            }
        } else {
            try {
                InetAddress.getAllByName(host)
            } catch (_: UnknownHostException) {
                return "DNS: $host НЕ РЕЗОЛВИТСЯ"
            } catch (_: Exception) {
                return null
            }
        }
        val target = addresses.firstOrNull { it is Inet4Address }
            ?: addresses.firstOrNull()
            ?: return null
        return try {
            Socket().use { it.connect(InetSocketAddress(target, cfg.port), DETERMINISTIC_NEGATIVE_TCP_TIMEOUT_MS) }
            null
        } catch (e: ConnectException) {
            e.message?.lowercase(Locale.US).orEmpty()
                .takeIf { it.contains("refused") || it.contains("econnrefused") }
                ?.let { "connect: connection refused" }
        } catch (_: Exception) {
            null
        }
    }

    private fun classifyDeterministicNegativesAsync(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        failedUris: List<String>
    ) {
        if (failedUris.isEmpty() || !isCurrentGeneration(expectedGen)) return
        if (!deterministicNegativeRunning.compareAndSet(false, true)) return
        val batch = failedUris.distinct().take(DETERMINISTIC_NEGATIVE_MAX_PER_WAVE)
        val networkKeyAtStart = observedNetworkKey
        val targetExitUri = whiteTargetExitUri(routeKind)
        Thread(Runnable {
            classifyDeterministicNegativesWorker(batch, expectedGen, networkKeyAtStart, ctx, routeKind, targetExitUri)
        }, "wl-det-negative").apply { isDaemon = true }.start()
    }

    /**
     * Фоново перепроверяет детерминированные отказы пачки входов и карантинит их на 10 минут,
     * если провалы не похожи на сетевой storm (по доле в пачке и по числу за окно 2с).
     */
    private fun classifyDeterministicNegativesWorker(
        batch: List<String>,
        expectedGen: Int,
        networkKeyAtStart: String,
        context: Context,
        routeKind: WhiteRouteKind,
        targetExitUri: String
    ) {
        val ctx = context.applicationContext
        var quarantined = 0
        try {
            val deadline = System.currentTimeMillis() + DETERMINISTIC_NEGATIVE_BUDGET_MS
            val confirmed = ArrayList<Pair<String, String>>(batch.size)
            for (uri in batch) {
                if (System.currentTimeMillis() >= deadline || !isCurrentGeneration(expectedGen) ||
                    observedNetworkKey != networkKeyAtStart) break
                // недавно live-доказанный вход не считаем мёртвым
                val trustMs = liveCarrierTrustRemainingMs(ctx, uri, routeKind)
                if (trustMs > 0L) continue
                if (isWhiteQuarantined(ctx, uri, scopedExitUri = targetExitUri)) continue
                val reason = deterministicNegativeReason(uri) ?: continue
                confirmed.add(uri to reason)
            }
            if (confirmed.isEmpty()) return
            val now = System.currentTimeMillis()
            // окно последних провалов: сколько их за 2с и как давно был самый старый из них
            val (windowCount, windowSpanMs) = synchronized(recentDetNegAtMsLock) {
                while (recentDetNegAtMs.isNotEmpty() && now - recentDetNegAtMs.first() > MASS_DET_NEG_WINDOW_MS) {
                    recentDetNegAtMs.removeFirst()
                }
                repeat(confirmed.size) { recentDetNegAtMs.addLast(now) }
                while (recentDetNegAtMs.size > 30) {
                    recentDetNegAtMs.removeFirst()
                }
                val count = recentDetNegAtMs.count { now - it <= MASS_DET_NEG_WINDOW_MS }
                val oldest = recentDetNegAtMs.firstOrNull { now - it <= MASS_DET_NEG_WINDOW_MS }
                count to (if (oldest == null) 0L else now - oldest)
            }
            val spanSec = String.format(Locale.US, "%.1f", windowSpanMs.coerceAtLeast(0L) / 1000.0)
            val ratioStorm = batch.isNotEmpty() && confirmed.size * MASS_DET_NEG_RATIO_DEN >= batch.size * MASS_DET_NEG_RATIO_NUM && windowSpanMs <= MASS_DET_NEG_WINDOW_MS
            val absoluteStorm = confirmed.size >= MASS_DET_NEG_THRESHOLD || windowCount >= MASS_DET_NEG_THRESHOLD
            if (batch.size == 1 && confirmed.size == 1) {
                // одиночный провал: не карантиним сразу, ждём и перепроверяем
                val sole = confirmed[0]
                massDetNegStormSkips++
                event("QUAR-GUARD: wave det-fail 1/1 за ${spanSec}s -> defer+recheck (no 10m), settle (stormSkip=$massDetNegStormSkips)")
                pauseFor(MASS_DET_NEG_SETTLE_MS, "APK-QUAR-RATIO-V1 wave1 settle")
                if (!isCurrentGeneration(expectedGen) || observedNetworkKey != networkKeyAtStart) return
                if (liveCarrierTrustRemainingMs(ctx, sole.first, routeKind) > 0L) return
                if (isWhiteQuarantined(ctx, sole.first, scopedExitUri = targetExitUri)) return
                val stillNeg = deterministicNegativeReason(sole.first)
                if (stillNeg == null) {
                    event("QUAR-GUARD: wave1 recheck OK — quarantine skip")
                } else {
                    event("QUAR-GUARD: wave1 recheck still fail ($stillNeg) — skip 10m, memo/soft only (stormSkip=$massDetNegStormSkips)")
                }
                return
            }
            if (!ratioStorm && !absoluteStorm) {
                event("QUAR-GUARD: wave det-fail ${confirmed.size}/${batch.size} за ${spanSec}s -> no-storm, quarantine")
                for ((uri, reason) in confirmed) {
                    if (!isCurrentGeneration(expectedGen) || observedNetworkKey != networkKeyAtStart) break
                    quarantineWhiteEntry(ctx, uri,
                        "V52 детерминированный отказ: $reason", targetExitUri, false, DETERMINISTIC_NEGATIVE_QUARANTINE_MS)
                    quarantined++
                }
            } else {
                massDetNegStormSkips += confirmed.size
                val why = when {
                    ratioStorm && absoluteStorm -> "ratio≥50%+abs"
                    ratioStorm -> "ratio≥50%"
                    else -> "abs≥3"
                }
                event("QUAR-GUARD: wave det-fail ${confirmed.size}/${batch.size} за ${spanSec}s -> storm ($why), skip, retry after settle (stormSkip=$massDetNegStormSkips)")
                pauseFor(MASS_DET_NEG_SETTLE_MS, "APK-MASS-QUAR-GUARD-V1 network settle")
                return
            }
        } catch (e: Exception) {
            // сбой проверки не роняет поток; уже поставленные карантины учитываются ниже
        } finally {
            deterministicNegativeRunning.set(false)
        }
        if (quarantined > 0) {
            deterministicNegativeQuarantines += quarantined
            event("V52: мгновенный карантин $quarantined из ${batch.size} проваленных входов " +
                "(нет DNS / connection refused) на ${formatSearchDuration(600_000L)}")
        }
    }

    /**
     * Backoff карантина live mismatch: 1-й раз 75с, 2-й 5м, 3-й и далее 30м.
     * Возвращает длительность карантина и номер попытки.
     */
    private fun liveMismatchQuarantineMs(carrierUri: String): Pair<Long, Int> {
        val key = try { VlessEngine.carrierFingerprint(carrierUri) } catch (e: Throwable) { carrierUri }
        val now = System.currentTimeMillis()
        // slot: [lastTs, count]
        val slot = liveMismatchHistory.compute(key) { _, prev ->
            val keep = prev != null && now - prev[0] <= LIVE_REPEAT_WINDOW_MS
            val next = if (keep) prev!! else longArrayOf(now, 0L)
            next[1] += 1L
            next[0] = now
            next
        } ?: longArrayOf(now, 1L)
        // дешёвая уборка старых слотов (вне окна), чтобы map не росла
        if (liveMismatchHistory.size > 128) {
            for ((k, v) in liveMismatchHistory) {
                if (now - (v.getOrNull(0) ?: 0L) > LIVE_REPEAT_WINDOW_MS) {
                    liveMismatchHistory.remove(k)
                }
            }
        }
        val count = (slot.getOrNull(1) ?: 1L).toInt()
        val ms = when {
            count >= 3 -> 1_800_000L
            count == 2 -> 300_000L
            else -> LIVE_PATH_MISMATCH_SOFT_QUARANTINE_MS
        }
        return ms to count
    }

    /**
     * Мягкий карантин входа при live path mismatch; длительность растёт с повторами.
     */
    private fun softQuarantineLivePathMismatch(ctx: Context, carrierUri: String, reason: String, scopedExitUri: String) {
        val (durationMs, count) = liveMismatchQuarantineMs(carrierUri)
        if (count > 1) {
            event("LIVE-REPEAT: вход проваливает live ${count}-й раз за полчаса — карантин ${durationMs / 60_000L}м вместо 75с")
        }
        quarantineWhiteEntry(ctx, carrierUri,
            "APK-LIVE-PATH-SOFT-V1: $reason (TUN/UidLaneMux ≠ sidecar; soft ${durationMs / 1000L}с, попытка $count)",
            scopedExitUri = scopedExitUri,
            maxDurationMs = durationMs)
    }

    // Fail-over paths that start, switch or retry a route, including the
    // last-good alternate retry.

    private const val LASTGOOD_ALTERNATE_MAX = 2

    private fun startDegradedDirectContainment(
        ctx: Context,
        expectedGen: Int,
        expectedRouteEpoch: Int?,
        reason: String
    ): Boolean {
        val ownedEpoch = expectedRouteEpoch?.takeIf {
            VlessEngine.isCurrentRoute(it)
        }
        if (!isCurrentGeneration(expectedGen) || ownedEpoch == null) {
            event("DEGRADED containment: маршрут уже принадлежит новой сессии — DIRECT не трогаю")
            return false
        }
        val direct = VlessEngine
            .startOwned(ctx, exitUri, bypassRussia, customDomains, ruDomainsList, ownedEpoch)
        val directEpoch = direct.routeEpoch
        if (direct.started && directEpoch != null) {
            if (!isCurrentGeneration(expectedGen)) {
                VlessEngine.stopIfCurrentRoute(directEpoch)
                return false
            }
            if (!handoffRouteOrFailClosed(ctx, exitUri, directEpoch, reason)) return false
            if (!VlessEngine.isCurrentRoute(directEpoch)) return false
            setMode(Mode.DIRECT, smartCommit = false)
            lastSwitchMs = System.currentTimeMillis()
            pauseFor(
                2500L,
                "fail-safe DIRECT; продолжаю поиск white-entry"
            )
            event("включён временный DIRECT; доказанно мёртвый CHAIN не восстановлен")
            return true
        }
        event("DEGRADED containment: временный DIRECT не запустился; мёртвый CHAIN не восстанавливаю")
        AntiblockVpnService.requestTransportRestart(
            ctx,
            "не удалось поднять fail-safe DIRECT; bad-chain rollback запрещён"
        )
        return false
    }

    private fun switchKnownBadChainToDirect(
        ctx: Context,
        expectedGen: Int,
        expectedRouteEpoch: Int,
        successMessage: String
    ): Boolean {
        val outcome = VlessEngine.switchChainToDirectWithRollback(
            ctx, exitUri, bypassRussia, customDomains, ruDomainsList,
            false,
            expectedRouteEpoch
        )
        if (!isCurrentGeneration(expectedGen)) {
            outcome.routeEpoch?.let(VlessEngine::stopIfCurrentRoute)
            return false
        }
        val liveEpoch = outcome.routeEpoch
        if (outcome.result ==
            VlessEngine.DirectSwitchResult.DIRECT &&
            liveEpoch != null
        ) {
            if (!handoffRouteOrFailClosed(
                    ctx,
                    exitUri,
                    liveEpoch,
                    "переход с нерабочего CHAIN на DIRECT"
                )
            ) {
                return false
            }
            if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
            setMode(Mode.DIRECT, smartCommit = false)
            failStreak = 0
            directFailureSinceMs = 0L
            directOkStreak = 0
            transportRecoveryAttempts = 0
            lastSwitchMs = System.currentTimeMillis()
            if (!stickyForcedNoReturn(ctx)) {
                releaseSessionOverlayForDirect(
                    ctx,
                    "доказанный DIRECT после мёртвого CHAIN — охоту не продолжаю"
                )
            }
            event(successMessage)
            return true
        }
        event("live DIRECT не запустился; мёртвый CHAIN не восстанавливаю как рабочий")
        AntiblockVpnService.requestTransportRestart(
            ctx,
            "доказанный DIRECT не поднялся live; bad-chain rollback запрещён"
        )
        return false
    }

    private fun tryAlternateLastGoodLiveApply(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        excludeUri: String,
        reason: String,
        previousRouteHealth: PreviousRouteHealth
    ): Boolean {
        if (!isCurrentGeneration(expectedGen)) return false
        if (!userAllowsBypass(ctx)) return false
        val label = if (routeKind == WhiteRouteKind.WHITE_DIRECT)
            "WHITE_DIRECT" else "CHAIN"
        val scopedExitUri = whiteTargetExitUri(routeKind)
        val excludeFp = VlessEngine.carrierFingerprint(excludeUri)
        val seen = LinkedHashSet<String>()
        try {
            WhitelistBypass.lastGoodForRoute(ctx, label, observedNetworkKey)
                ?.uri?.trim()?.takeIf { it.isNotBlank() }?.let { seen.add(it) }
        } catch (_: Exception) { }
        try {
            WhitelistBypass.lastGood(ctx)?.trim()?.takeIf { it.isNotBlank() }?.let { seen.add(it) }
        } catch (_: Exception) { }
        try {
            WhitelistSubscription.fastReserve(ctx, label, 8).forEach { seen.add(it.uri) }
        } catch (_: Exception) { }

        val nowAlt = System.currentTimeMillis()
        var tried = 0
        for (candidate in seen) {
            if (tried >= LASTGOOD_ALTERNATE_MAX) break
            if (!isCurrentGeneration(expectedGen)) return false
            val fresh = try {
                WhitelistSubscription.resolveFreshCandidate(ctx, candidate)?.uri ?: candidate
            } catch (_: Exception) { candidate }
            if (VlessEngine.carrierFingerprint(fresh) == excludeFp) continue
            if (isWhiteQuarantined(ctx, fresh, nowAlt, scopedExitUri)) continue
            tried++
            val label2 = "LASTGOOD alternate #$tried после LIVE_PROBE_FAILED → sidecar re-proof"
            event(label2)
            // Each attempt gets its own sidecar SOCKS port; WHITE_DIRECT is offset by 2.
            val basePort = (if (routeKind == WhiteRouteKind.WHITE_DIRECT) 2 else 0) +
                    tried + WHITE_RECENT_RECHECK_PORT
            val ms = VlessEngine.testChain(
                ctx, fresh, scopedExitUri, basePort,
                strictSidecarTimeoutMs(routeKind, WHITE_LASTGOOD_FIRST_TIMEOUT_MS),
                1, true
            )
            if (ms < 0) continue
            rememberSidecarProof(fresh, ms, routeKind)
            WhitelistSubscription.rememberFastReserve(ctx, label, fresh, ms)
            val base = VlessEngine.captureLiveRouteSnapshot(ctx)
                ?: continue
            val live = WhitelistBypass.connectVia(
                ctx, fresh, scopedExitUri, bypassRussia, customDomains, ruDomainsList,
                true,
                base.baseEpoch,
                false,
                logf
            )
            if (live.ok) {
                val liveEpoch = live.routeEpoch ?: continue
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "$reason (last-good alternate)")) continue
                if (!VlessEngine.isCurrentRoute(liveEpoch)) continue
                scheduleCarrierProbation(
                    ctx,
                    fresh,
                    liveEpoch,
                    physicalNetworkKey(NetworkState.snapshot(ctx)),
                    routeKind
                )
                failStreak = 0
                directFailureSinceMs = 0L
                directOkStreak = 0
                transportRecoveryAttempts = 0
                lastSwitchMs = System.currentTimeMillis()
                setMode(Mode.BYPASS)
                clearJamProven("last-good alternate live OK")
                event("обход включён через last-good alternate: ${live.carrierLabel}")
                return true
            } else {
                if (live.failureKind ==
                    WhitelistBypass.FailureKind.LIVE_PROBE_FAILED
                ) {
                    softQuarantineLivePathMismatch(
                        ctx,
                        fresh,
                        "last-good alternate: sidecar OK, live fail",
                        scopedExitUri
                    )
                    clearRecentSidecarProofIfMatches(fresh)
                    try {
                        WhitelistSubscription.forgetFastReserve(
                            ctx,
                            if (routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN",
                            fresh
                        )
                    } catch (_: Exception) {
                    }
                }
                live.restoredRouteEpoch?.let { restoredEpoch ->
                    if (VlessEngine.isCurrentRoute(restoredEpoch)) {
                        handoffRouteOrFailClosed(
                            ctx,
                            exitUri,
                            restoredEpoch,
                            if (previousRouteHealth == PreviousRouteHealth.HEALTHY)
                                "rollback after last-good alternate fail"
                            else
                                "degraded rollback after last-good alternate fail"
                        )
                    }
                }
            }
        }
        if (tried > 0) {
            event("LASTGOOD alternate: $tried кандидатов не поднялись live — дальше пул")
        }
        return false
    }

    // Коммитит доказанный white-маршрут в live; при отказе откатывает или удерживает прежний маршрут.
    private fun switchToProvenBypass(
        ctx: Context,
        proven: ProvenWhite,
        reason: String,
        expectedGen: Int,
        previousRouteHealth: PreviousRouteHealth,
        expectedRouteEpoch: Int?,
        liveFailHuntDepth: Int = 0,
    ): Boolean {
        val carrierUri = proven.uri
        val targetExitUri = whiteTargetExitUri(proven.routeKind)
        if (!proofStillValid(ctx, proven, expectedGen)) return false
        keepHuntConnecting(proven, ctx)
        val commitStartedMs = System.currentTimeMillis()
        val forcedCommit = AutoFailoverMonitor.stickyForcedNoReturn(ctx) ||
            AutoFailoverMonitor.manualForcedBypass(ctx)
        if (!forcedCommit && !jamProvenActive() && allowReturnDirect && exitUri.isNotBlank()) {
            event("APK-NO-IDLE-WHITE-V1: перед commit ${proven.routeKind.name} ещё раз проверяю DIRECT sidecar")
            val recheckMs = VlessEngine.testDirect(ctx, exitUri, DIRECT_CLASSIFY_TEST_PORT, DIRECT_PRECOMMIT_RECHECK_TIMEOUT_MS, 1)
            if (!isCurrentGeneration(expectedGen)) return false
            if (recheckMs >= 0L) {
                rememberDirectSidecarOk()
                event("APK-NO-IDLE-WHITE-V1: DIRECT sidecar OK (${recheckMs}мс) перед commit — обход не включаю")
                recoverDirectTransportWithoutHunt(ctx)
                return false
            }
            AutoFailoverMonitor.event("APK-SMART-BYPASS-JAM-V1: DIRECT sidecar FAIL перед commit ${proven.routeKind.name} — коммичу")
        } else if (AutoFailoverMonitor.jamProvenActive() && !forcedCommit) {
            AutoFailoverMonitor.event("APK-LIVE-COMMIT-V1: jam hold активен — commit ${proven.routeKind.name} без veto от flappy DIRECT sidecar")
        }
        val commitBaseEpoch = expectedRouteEpoch?.let { expected ->
            if (VlessEngine.isCurrentRoute(expected)) expected else {
                if (!VlessEngine.isRunning() || !proofStillValid(ctx, proven, expectedGen)) return false
                VlessEngine.currentRouteEpoch().also {
                    AutoFailoverMonitor.event("white-entry доказан, но live epoch уже сменился → перепривязываю commit к текущему epoch")
                }
            }
        }
        pauseFor(SWITCH_GRACE_MS, reason)
        var previousRoute = VlessEngine.captureLiveRouteSnapshot(ctx)
        if (previousRoute == null || !proofStillValid(ctx, proven, expectedGen)) return false
        commitBaseEpoch?.let { expected ->
            if (previousRoute.baseEpoch != expected) {
                AutoFailoverMonitor.event("epoch сменился прямо перед live commit → использую свежий snapshot без повторного полного поиска")
            }
        }
        var r = switchToProvenBypassConnectAgainst(
            ctx,
            carrierUri,
            targetExitUri,
            previousRoute.baseEpoch
        )
        // Если epoch сменился во время commit, один раз повторяем на свежем snapshot.
        if (!r.ok &&
            r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED &&
            proofStillValid(ctx, proven, expectedGen) &&
            VlessEngine.isRunning()
        ) {
            previousRoute = VlessEngine.captureLiveRouteSnapshot(ctx)
            if (previousRoute != null && proofStillValid(ctx, proven, expectedGen)) {
                AutoFailoverMonitor.event("epoch сменился во время commit доказанного white-entry → один retry на свежем epoch")
                r = switchToProvenBypassConnectAgainst(
                    ctx,
                    carrierUri,
                    targetExitUri,
                    previousRoute.baseEpoch
                )
            }
        }
        if (!isCurrentGeneration(expectedGen)) {
            r.routeEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            r.restoredRouteEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            return false
        }
        if (r.ok) {
            val liveEpoch = r.routeEpoch ?: return false
            if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, reason)) return false
            if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
            val probationNetworkKey = AutoFailoverMonitor.physicalNetworkKey(NetworkState.snapshot(ctx))
            try {
                WhitelistBypass.saveLastGood(ctx, carrierUri, proven.routeKind.name, probationNetworkKey)
            } catch (_: Exception) {}
            AutoFailoverMonitor.scheduleCarrierProbation(
                ctx, carrierUri, liveEpoch, probationNetworkKey, proven.routeKind
            )
            failStreak = 0
            directFailureSinceMs = 0L
            directOkStreak = 0
            transportRecoveryAttempts = 0
            clearJamProven("live bypass OK")
            lastSwitchMs = System.currentTimeMillis()
            troubleSinceMs.takeIf { it > 0L }?.let {
                val took = System.currentTimeMillis() - it
                rememberIncidentDuration(ctx, took)
                event("ИТОГ: обход поднят за ${AutoFailoverMonitor.formatSearchDuration(took)} (оценка теперь ${AutoFailoverMonitor.formatApproxWait(incidentEtaMs)})")
            }
            troubleSinceMs = 0L
            bypassFailSinceMs = 0L
            setMode(Mode.BYPASS)
            AutoFailoverMonitor.clearWhiteSearchUi("Готово")
            event(
                if (proven.routeKind == WhiteRouteKind.WHITE_DIRECT)
                    "аварийный обход включён без собственного VPS: ${r.carrierLabel}"
                else "обход включён автоматически: ${r.carrierLabel}"
            )
            event("COMMIT: от доказанного входа до рабочего обхода — ${AutoFailoverMonitor.switchToProvenBypassSinceCommitStart(commitStartedMs)} [APK-COMMIT-TIMING-V1]")
            return true
        }
        if (r.failureKind == WhitelistBypass.FailureKind.LIVE_PROBE_FAILED) {
            markJamProven("LIVE_PROBE_FAILED ${proven.routeKind.name}")
            setWhiteSearchStage("Проверка: live не прошёл · ищу дальше", "live-fail-retry", budgetMs = 30_000L, active = true)
            AntiblockVpnService.requestStatusRefresh(ctx)
            event("LIVE soft ban 75s (path-mismatch: sidecar ok / live fail)")
            softQuarantineLivePathMismatch(ctx, carrierUri, "sidecar прошёл, live-проверка провалена", targetExitUri)
            clearRecentSidecarProofIfMatches(carrierUri)
            try { WhitelistSubscription.forgetFastReserve(ctx, if (proven.routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN", carrierUri) } catch (_: Exception) {}
            // APK-LIVE-COMMIT-V1: пробуем альтернативный last_good прямо сейчас (раз).
            if (isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                val altOk = tryAlternateLastGoodLiveApply(
                    ctx, expectedGen, proven.routeKind, carrierUri, reason, previousRouteHealth
                )
                if (altOk) return true
            }
            // APK-LIVE-COMMIT-V1: без pause(2.5с) между кандидатами — сразу искать следующий.
            if (liveFailHuntDepth < 2 && isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                event("APK-LIVE-COMMIT-V1: live fail → сразу ищу следующий white (depth ${liveFailHuntDepth + 1}/2), не жду следующего TUN death")
                val next = provePreferredWhiteRoute(
                    ctx, expectedGen, directReachStatus(exitUri),
                    purposeForcesBypass = true, directSidecarFailedNow = true
                )
                if (next != null && proofStillValid(ctx, next, expectedGen)) {
                    val nextOk = switchToProvenBypass(
                        ctx, next, "$reason (live-fail next)", expectedGen,
                        PreviousRouteHealth.DEGRADED, VlessEngine.currentRouteEpoch(),
                        liveFailHuntDepth = liveFailHuntDepth + 1
                    )
                    if (nextOk) return true
                }
            }
        }
        r.restoredRouteEpoch?.let { restoredEpoch ->
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            if (!handoffRouteOrFailClosed(ctx, exitUri, restoredEpoch,
                    if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "transactional rollback after live white-entry failure" else "transactional degraded rollback after live white-entry failure"
            )) return false
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
                transportRecoveryAttempts = 0
                lastSwitchMs = System.currentTimeMillis()
                event("прежний проверенный маршрут восстановлен транзакционно после отказа live white-entry")
                return false
            }
        }
        event(
            "доказанный sidecar-вход не поднялся в live-режиме " +
                "[${r.failureKind}] за ${switchToProvenBypassSinceCommitStart(commitStartedMs)}: ${r.error}; " +
                if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "выполняю rollback" else "предыдущий маршрут уже был неисправен — только degraded containment"
        )
        if (!isCurrentGeneration(expectedGen)) return false
        if (previousRoute != null &&
            VlessEngine.isCurrentRoute(previousRoute.baseEpoch) &&
            VlessEngine.isRunning()
        ) {
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                setMode(if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT, false)
                event("прежний маршрут не изменялся — rollback не требуется")
                return false
            }
            if (!VlessEngine.isBypassMode()) {
                setMode(Mode.DIRECT, false)
                pauseFor(2_500L, "DEGRADED DIRECT; продолжаю поиск white-entry")
                AutoFailoverMonitor.event("прежний DIRECT остаётся только как DEGRADED containment; рабочим не считается")
                return false
            }
        }
        if (previousRouteHealth == PreviousRouteHealth.DEGRADED) {
            val containmentEpoch = r.restoredRouteEpoch ?: if (
                r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED
            ) {
                null // не трогаем маршрут, которым уже управляет другая сессия
            } else r.routeEpoch ?: previousRoute
                ?.baseEpoch
                ?.takeIf { VlessEngine.isCurrentRoute(it) }
            AutoFailoverMonitor.startDegradedDirectContainment(
                ctx,
                expectedGen,
                containmentEpoch,
                "fail-safe DIRECT после отказа live white-entry"
            )
            return false
        }

        // Если маршрут ещё не заменён, пытаемся точно восстановить прежнюю
        // рабочую конфигурацию.
        val restoreExpectedEpoch = if (
            r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED
        ) {
            null
        } else r.routeEpoch ?: previousRoute
            ?.baseEpoch
            ?.takeIf { VlessEngine.isCurrentRoute(it) }
        val restoredEpoch = restoreExpectedEpoch?.let { expectedEpoch ->
            previousRoute?.let { VlessEngine.restoreLiveRouteSnapshot(it, expectedEpoch) }
        }
        if (restoredEpoch != null) {
            if (!isCurrentGeneration(expectedGen)) {
                VlessEngine.stopIfCurrentRoute(restoredEpoch)
                return false
            }
            if (!handoffRouteOrFailClosed(ctx, exitUri, restoredEpoch, if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "rollback после отказа live white-entry" else "degraded containment после отказа live white-entry")) return false
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
            lastSwitchMs = System.currentTimeMillis()
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                transportRecoveryAttempts = 0
                event("прежний проверенный маршрут восстановлен после отказа live white-entry")
            } else {
                pauseFor(2_500L, "degraded route: продолжаю поиск")
                event("предыдущий маршрут поднят только как DEGRADED containment; рабочим не считается")
            }
        } else if (r.routeEpoch == null) {
            AutoFailoverMonitor.event("маршрут уже заменён более новой сессией — rollback пропущен")
        } else {
            AntiblockVpnService.requestTransportRestart(
                ctx,
                "live white-entry не поднялся и прежний маршрут не восстановлен"
            )
        }
        return false
    }

    data class DpiSigMissSample(
        val host: String,
        val latencyMs: Long,
        val rstLike: Boolean
    )

    internal data class PhysicalProof(
        val ok: Boolean,
        val detail: String
    )

    private data class LiveCarrierTrust(
        val carrierFingerprint: String,
        val networkKey: String,
        val exitFingerprint: String,
        val routeKind: WhiteRouteKind,
        val trustedAtMs: Long
    )

    private data class PendingCarrierProbation(
        val carrierUri: String,
        val liveEpoch: Int,
        val networkKey: String,
        val routeKind: WhiteRouteKind,
        val quarantineScopeId: String
    )

    // Plain TCP connect to the exit's host:port; a ConnectException is REFUSED
    // only when its message says so, otherwise ERROR.
    private fun directReachStatus(uri: String): ExitReachability {
        val cfg = VlessEngine.parseVlessUri(uri) ?: return ExitReachability.ERROR
        return try {
            Socket().use { it.connect(InetSocketAddress(cfg.host, cfg.port), DIRECT_TCP_TIMEOUT) }
            ExitReachability.OPEN
        } catch (e: ConnectException) {
            val text = (e.message ?: "").lowercase(Locale.US)
            if (text.contains("refused") || text.contains("econnrefused")) {
                ExitReachability.REFUSED
            } else {
                ExitReachability.ERROR
            }
        } catch (e: SocketTimeoutException) {
            ExitReachability.TIMEOUT
        } catch (e: Exception) {
            ExitReachability.ERROR
        }
    }

    internal fun shouldPreferWhiteDirect(@Suppress("UNUSED_PARAMETER") status: ExitReachability): Boolean = false

    private fun directReach(uri: String): Boolean = directReachStatus(uri) == ExitReachability.OPEN

    // Hands the new route to the VPN service; if the handoff is rejected, fails closed.
    private fun handoffRouteOrFailClosed(
        ctx: Context, exit: String, liveEpoch: Int, reason: String
    ): Boolean {
        carrierProbationToken.incrementAndGet()
        pendingCarrierProbation.set(null)
        if (AntiblockVpnService.notifyEngineChanged(ctx, exit, reason, true, liveEpoch)) {
            return true
        }
        val reported = AntiblockVpnService.failClosedAfterRejectedHandoff(
            ctx, liveEpoch, "AutoFailover: handoff нового маршрута отклонён"
        )
        event(if (reported) {
            "handoff нового маршрута отклонён — fail-closed выполнен"
        } else {
            "handoff нового маршрута отклонён — fail-closed не подтверждён"
        })
        return false
    }

    internal fun event(msg: String) {
        // Truncate and redact before the message is stored or logged.
        val safe = FullDiagnostics.redactReport(msg.take(2000))
        lastEvent = safe
        persistEvent(safe)
        logf("Auto: $safe")
    }

    internal data class ProvenWhite(
        val uri: String,
        val ms: Long,
        val networkKey: String,
        val exitFingerprint: String,
        val routeKind: WhiteRouteKind,
        val provenAtMs: Long,
    )

    internal data class QuarantineRecord(
        val untilMs: Long,
        val failures: Int,
        val lastFailureAtMs: Long,
    )

    data class ReachableWhitePool(
        val physicalNetworkKey: String,
        val generation: Int,
        val candidateIds: Set<String>,
        val tcpReachableIds: Set<String>,
        val createdAtMs: Long,
        val sourceFingerprint: String,
    )
}
