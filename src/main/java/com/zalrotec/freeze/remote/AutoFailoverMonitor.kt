package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager

object AutoFailoverMonitor {

    const val ADAPTIVE_BUDGET_MARKER = "APK-ADAPTIVE-BUDGET-V2"
    /**
     * The adaptive bounds come in FLOOR/CEIL pairs. Each floor must stay at or below its ceiling,
     * because Kotlin's coerceIn throws when min exceeds max. These timeouts are Int, unlike the
     * Long delays, so mixing them into Long arithmetic needs toLong().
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
    /**
     * A 1,200 ms input times 2.5 gives 3,000 ms, which fits the Wi-Fi confirm range of
     * 1,600..4,500 ms but falls below the cellular floor of 4,000 ms.
     */
    private const val ADAPTIVE_P95_MULT = 2.5
    private const val ADAPTIVE_PROBE_SAMPLE_MAX = 24
    /**
     * Pipe-separated list of feature tags. Most of the separate *_MARKER constants below also
     * appear in it.
     */
    const val BUILD_MARKER = "20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1"
    const val BYPASS_BOOST_MARKER = "APK-TESSERACT-BYPASS-BOOST-V1"
    private const val BYPASS_CONFIRM_PROBE_TIMEOUT_MS = 4_000
    private const val BYPASS_FAIL_THRESHOLD = 3
    private const val BYPASS_FAIL_WALL_MS = 45_000L
    private const val BYPASS_LIGHT_PROBE_TIMEOUT_MS = 2_200
    private const val BYPASS_POLL_MS = 12_000L
    private const val BYPASS_REPAIR_COOLDOWN_MS = 10_000L
    private const val BYPASS_STABLE_FAST_RETURN_MS = 90_000L
    private const val BYPASS_TRUST_DROP_MS = 30_000L
    private const val CARRIER_PROBATION_BETWEEN_WAVES_MS = 6_000L
    private const val CARRIER_PROBATION_FIRST_DELAY_MS = 8_000L
    private const val CARRIER_PROBATION_TIMEOUT_MS = 2_200
    private const val CARRIER_PROBATION_WAVES = 2
    private const val CLASSIFY_TEST_TIMEOUT_MS = 6_200
    private const val CURRENT_CHAIN_CLASSIFY_TEST_PORT = 10985
    private const val DETECT_PROBE_STEP_MS = 5_000L
    private const val DETECT_TO_BYPASS_ETA_MS = 20_000L
    /**
     * Ten probes at the 800 ms TCP timeout, run one after another, take exactly this 8,000 ms
     * budget.
     */
    private const val DETERMINISTIC_NEGATIVE_BUDGET_MS = 8_000L
    private const val DETERMINISTIC_NEGATIVE_MAX_PER_WAVE = 10
    /**
     * 600,000 ms is 10 minutes.
     */
    private const val DETERMINISTIC_NEGATIVE_QUARANTINE_MS = 600_000L
    private const val DETERMINISTIC_NEGATIVE_TCP_TIMEOUT_MS = 800
    const val DIAG_TRACE_MARKER = "APK-DIAG-TRACE-V1"
    private const val DIRECT_CLASSIFY_TEST_PORT = 10986
    private const val DIRECT_CLASSIFY_TIMEOUT_MS = 4_500
    private const val DIRECT_POLL_MS = 3_200L
    private const val DIRECT_PRECOMMIT_RECHECK_TIMEOUT_MS = 3_500
    private const val DIRECT_RETURN_FIRST_CHECK_DELAY_MS = 30_000L
    private const val DIRECT_RETURN_PROOF_NEED = 2
    private const val DIRECT_RETURN_QUIET_MS = 90_000L
    private const val DIRECT_RETURN_SIDECAR_INTERVAL_CELL_MS = 45_000L
    private const val DIRECT_RETURN_SIDECAR_INTERVAL_MS = 120_000L
    private const val DIRECT_RETURN_TEST_PORT = 10990
    private const val DIRECT_RETURN_TEST_TIMEOUT_MS = 4_000
    private const val DIRECT_SIDECAR_OK_GRACE_MS = 75_000L
    // Sentinel: no direct sidecar sample has been taken.
    const val DIRECT_SIDECAR_UNSAMPLED_MS = Long.MIN_VALUE
    private const val DIRECT_TCP_TIMEOUT = 900
    private const val DIRECT_WARNING_COOLDOWN_MS = 60_000L
    private const val DPI_SIG_LATENCY_HI_MS = 2_500L
    private const val DPI_SIG_LATENCY_LO_MS = 2_000L
    const val DPI_SIG_MARKER = "APK-DPI-SIG-V1"
    private const val DPI_SIG_NEED = 3
    private const val DPI_SIG_SPREAD_MAX_MS = 300L
    private const val FAIL_RETRY_MS = 450L
    private const val FAIL_THRESHOLD = 3
    const val FAST_BG_PARALLEL_MARKER = "APK-FAST-BG-PARALLEL-V1"
    const val FAST_DETECT_MARKER = "APK-FAST-DETECT-V1"
    private const val FAST_INLINE_REFRESH_BUDGET_MS = 18_000L
    private const val FAST_REJECT_MEMO_MAX = 256
    private const val FAST_REJECT_MEMO_TTL_MS = 90_000L
    private const val FAST_URGENT_WAVE_MIN_BUDGET_MS = 3_500L
    private const val FINAL_CONFIRM_DELAY_MS = 180L
    private const val FIRST_PROBE_DELAY_MS = 2_200L
    private const val FORCED_BYPASS_EXHAUSTED_BACKOFF_MS = 45_000L
    private const val FORCED_BYPASS_RETRY_DELAY_MS = 2_500L
    /**
     * 210,000 ms is 3.5 minutes.
     */
    private const val FORCED_BYPASS_SCANNER_PATIENCE_MS = 210_000L
    private const val FORCED_FIRST_PROBE_DELAY_MS = 600L
    private const val FORCED_NETWORK_SETTLE_MS = 500L
    private const val HEALTHY_BYPASS_POLL_CAP_MS = 20_000L
    private const val HEALTHY_BYPASS_POLL_LONG_CAP_MS = 25_000L
    private const val HEALTHY_POLL_CAP_MS = 20_000L
    private const val HEALTHY_POLL_STABLE_TICKS_BEFORE_STEP = 3
    /**
     * 300,000 ms is 5 minutes.
     */
    private const val HEALTHY_STABLE_LONG_MS = 300_000L
    private const val HISTORY_KEY = "events"
    private const val HISTORY_MAX_LINES = 80
    /**
     * SharedPreferences file name. Renaming it leaves previously stored history unread.
     */
    private const val HISTORY_PREFS = "auto_failover_history_v9"
    private const val HUNT_REFRESH_DEDUPE_MS = 20_000L
    /**
     * 6 h = 21,600,000 ms.
     */
    private const val HUNT_STALE_AGE_MS = 6L * 60L * 60L * 1000L
    private const val INCIDENT_ETA_KEY = "incident_eta_ms_v1"
    private const val INCIDENT_ETA_MAX_MS = 120_000L
    private const val INCIDENT_ETA_MIN_MS = 12_000L
    /**
     * Shared preferences file. The key below carries the version suffix instead of the file name.
     */
    private const val INCIDENT_ETA_PREFS = "antiblock"
    private const val INITIAL_POOL_MAINTENANCE_DELAY_MS = 10_000L
    /**
     * 180,000 ms is 3 minutes.
     */
    private const val JAM_PROVEN_HOLD_MS = 180_000L
    const val LASTGOOD_PERSIST_MARKER = "APK-LASTGOOD-PERSIST-V1"
    private const val LIGHT_PROBE_TIMEOUT = 1000
    /**
     * 600,000 ms is 10 minutes.
     */
    private const val LIVE_CARRIER_TRUST_MS = 600_000L
    private const val LIVE_COMMIT_HUNT_DEPTH_MAX = 2
    const val LIVE_COMMIT_MARKER = "APK-LIVE-COMMIT-V1"
    private const val LIVE_PATH_MISMATCH_SOFT_QUARANTINE_MS = 75_000L
    const val LIVE_PATH_SOFT_MARKER = "APK-LIVE-PATH-SOFT-V1"
    /**
     * 1,800,000 ms is 30 minutes.
     */
    private const val LIVE_REPEAT_WINDOW_MS = 1_800_000L
    /**
     * Ratio kept as two integers: 1/2, or one half.
     */
    private const val MASS_DET_NEG_RATIO_DEN = 2
    private const val MASS_DET_NEG_RATIO_NUM = 1
    private const val MASS_DET_NEG_SETTLE_MS = 2_500L
    private const val MASS_DET_NEG_THRESHOLD = 3
    private const val MASS_DET_NEG_WINDOW_MS = 2_000L
    const val MASS_QUAR_GUARD_MARKER = "APK-MASS-QUAR-GUARD-V1"
    private const val MIN_DIRECT_FAILURE_WINDOW_MS = 2_400L
    private const val MIN_SWITCH_GAP_MS = 28_000L
    const val MULTI_XRAY_BG_MARKER = "APK-MULTI-XRAY-BG-V1"
    const val MULTI_XRAY_PROBE_MARKER = "APK-MULTI-XRAY-PROBE-V1"
    private const val NETWORK_SETTLE_MS = 4_000L
    const val NET_GONE_MARKER = "APK-NET-GONE-V1"
    private const val NET_GONE_RU_PROBE_TIMEOUT_MS = 1_000
    const val NO_IDLE_WHITE_MARKER = "APK-NO-IDLE-WHITE-V1"
    /**
     * Same string as RADIO_OFF_STOP_MARKER, so comparing marker values cannot tell the two apart.
     */
    const val NO_NET_NO_VPN_MARKER = "APK-RADIO-OFF-STOP-V2"
    private const val PHYSICAL_PROOF_TIMEOUT_CELL_MS = 4_500
    private const val PHYSICAL_PROOF_TIMEOUT_DEFAULT_MS = 2_200
    private const val PHYSICAL_PROOF_WAIT_CELL_MS = 12_000L
    private const val PHYSICAL_PROOF_WAIT_DEFAULT_MS = 7_000L
    const val POLL_BACKOFF_MARKER = "APK-POLL-BACKOFF-V1"
    private const val POLL_COLLAPSE_MAX_MS = 800L
    private const val POLL_COLLAPSE_MS = 450L
    private const val POLL_FLAP_HOLD_MS = 60_000L
    private const val POLL_SLEEP_SLICE_MS = 400L
    const val POLL_SMOOTH_MARKER = "APK-POLL-SMOOTH-V2"
    /**
     * 28,800,000 ms is 8 hours.
     */
    private const val POOL_MAINTENANCE_INTERVAL_MS = 28_800_000L
    const val POOL_REFRESH_ASYNC_MARKER = "APK-POOL-REFRESH-ASYNC-V1"
    /**
     * 604,800,000 ms is 7 days.
     */
    private const val POOL_REFRESH_BLOCKING_AGE_MS = 604_800_000L
    private const val PROBE_TIMEOUT = 1_600
    const val PROMOTE_SIDECAR_MARKER = "APK-PROMOTE-SIDECAR-V1"
    const val QUAR_RATIO_MARKER = "APK-QUAR-RATIO-V1"
    const val RADIO_OFF_STOP_MARKER = "APK-RADIO-OFF-STOP-V2"
    private const val REACHABLE_POOL_TTL_MS = 180_000L
    private const val RECOVERY_COOLDOWN_MS = 4_500L
    const val RESERVE_DEPTH_MARKER = "APK-RESERVE-DEPTH-V1"
    const val RESERVE_ONCE_MARKER = "APK-RESERVE-ONCE-V1"
    /**
     * 15 minutes. The matching minimum gap of 14 minutes sits one minute below it.
     */
    private const val RESERVE_WARM_ACTIVE_INTERVAL_MS = 900_000L
    private const val RESERVE_WARM_ACTIVE_MIN_GAP_MS = 840_000L
    private const val RESERVE_WARM_CANDIDATES = 10
    private const val RESERVE_WARM_CANDIDATES_CELL = 6
    /**
     * 12 minutes. The matching minimum gap of 10 minutes sits two minutes below it.
     */
    private const val RESERVE_WARM_INTERVAL_MS = 720_000L
    const val RESERVE_WARM_MARKER = "APK-RESERVE-WARM-V1"
    private const val RESERVE_WARM_MIN_GAP_MS = 600_000L
    private const val RESERVE_WARM_WANT = 6
    private const val RESERVE_WARM_WANT_CELL = 4
    const val SILENT_PREWARM_WALL_MS = 28_000L
    private const val SMART_BOOST_MIN_GAP_MS = 2_000L
    const val SMART_BYPASS_FIX_MARKER = "APK-SMART-BYPASS-FIX-V2"
    const val SMART_BYPASS_JAM_MARKER = "APK-SMART-BYPASS-JAM-V1"
    const val SMART_RETURN_MARKER = "APK-SMART-RETURN-V1"
    private const val SWITCH_GRACE_MS = 3_500L
    private const val TICK_LOCK_WARN_MS = 5_000L
    private const val TRUSTED_BYPASS_FAIL_THRESHOLD = 5
    private const val TRUSTED_CHAIN_RECHECK_DELAY_MS = 1_500L
    private const val TRUSTED_CHAIN_RECHECK_TEST_PORT = 10984
    private const val TRUSTED_CHAIN_RECHECK_TIMEOUT_MS = 7_000
    private const val TRUSTED_WIFI_QUIET_MS = 30_000L
    private const val WATCH_HEARTBEAT_MS = 60_000L
    private const val WHITE_ASSEMBLY_SLOW_MS = 2_000L
    private const val WHITE_BG_DIRECT_BASE_PORT = 13040
    private const val WHITE_CLASSIFY_BASE_PORT = 10987
    /**
     * Base ports for the local test listeners. They are kept distinct from one another and from
     * the fixed single ports so that concurrent probes do not bind the same port.
     */
    private const val WHITE_FAST_FAILOVER_BASE_PORT = 12040
    private const val WHITE_FAST_FAILOVER_BUDGET_MS = 14_000L
    private const val WHITE_FAST_FAILOVER_DIRECT_BASE_PORT = 12080
    private const val WHITE_FAST_FAILOVER_HARD_TIMEOUT_MS = 40_000L
    private const val WHITE_FAST_FAILOVER_PARALLELISM = 16
    private const val WHITE_FAST_FAILOVER_TIMEOUT_MS = 2_300
    private const val WHITE_FAST_FRESH_MIX = 18
    private const val WHITE_FAST_RESERVE_LIMIT = 8
    private const val WHITE_FAST_SOFT_STALE_MIX = 6
    private const val WHITE_HOST_STRICT_FAIL_CAP = 2
    private const val WHITE_LASTGOOD_FIRST_BASE_PORT = 10968
    private const val WHITE_LASTGOOD_FIRST_COUNT = 5
    private const val WHITE_LASTGOOD_FIRST_DIRECT_BASE_PORT = 10970
    private const val WHITE_LASTGOOD_FIRST_TIMEOUT_MS = 2_400
    private const val WHITE_PREWARM_CANDIDATES = 10
    private const val WHITE_PREWARM_CHAIN_BASE_PORT = 14140
    /**
     * 2,700,000 ms is 45 minutes.
     */
    private const val WHITE_PREWARM_DEBOUNCE_MS = 2_700_000L
    private const val WHITE_PREWARM_PARALLELISM = 8
    private const val WHITE_PREWARM_TIMEOUT_MS = 4_000
    private const val WHITE_PREWARM_WANT = 6
    private const val WHITE_PRIORITY_DIAG_LIMIT = 24
    private const val WHITE_PRIORITY_FAST_COUNT = 24
    private const val WHITE_PRIORITY_RECHECK_BASE_PORT = 10973
    private const val WHITE_PROOF_PARALLELISM = 12
    private const val WHITE_PROOF_WAVE_SIZE = 12
    /**
     * 86,400,000 ms is 24 hours.
     */
    private const val WHITE_QUARANTINE_HISTORY_MS = 86_400_000L
    private const val WHITE_QUARANTINE_KEY = "records"
    /**
     * Upper bound on stored quarantine records. HISTORY_MAX_LINES bounds the event log the same
     * way at 80.
     */
    private const val WHITE_QUARANTINE_MAX_RECORDS = 96
    /**
     * SharedPreferences file name. Renaming it drops all stored quarantine records.
     */
    private const val WHITE_QUARANTINE_PREFS = "auto_failover_white_quarantine_v1"
    private const val WHITE_RECENT_PROOF_TTL_MS = 120_000L
    private const val WHITE_RECENT_RECHECK_PORT = 10972
    private const val WHITE_RESERVE_SLOW_MS = 2_500L
    /**
     * 64 parallel connects at 900 ms each can finish a full batch in under one second.
     */
    private const val WHITE_TCP_SCAN_PARALLELISM = 64
    private const val WHITE_TCP_SCAN_TIMEOUT_MS = 900
    private const val WHITE_URGENT_PARALLELISM = 24
    private const val WHITE_URGENT_TIMEOUT_MS = 4_200
    private const val WHITE_URGENT_WAVE_SIZE = 24
    private const val WHITE_WAVE_APPLY_SLACK_MS = 500L
    private const val WHITE_WAVE_EXTRA_WAIT_MS = 1_500L
    private const val WHITE_WAVE_MAX_DEADLINE_STRIKES = 2
    private const val WHITE_WAVE_PROVEN_WANT = 3
    const val WL_HUNT_FRESH_MARKER = "APK-WL-HUNT-FRESH-V1"

    @Volatile private var acceleratedDirectReturnPending = false
    /**
     * A process-wide object keeps whatever Context is stored here for the life of the process. An
     * application context avoids pinning an Activity.
     */
    @Volatile private var appCtxRef: Context? = null
    @Volatile private var bypassFailSinceMs = 0L
    @Volatile private var bypassHealthySinceMs = 0L
    @Volatile private var bypassRussia = false
    @Volatile private var deterministicNegativeQuarantines = 0
    private var directFailureSinceMs = 0L
    private var directOkStreak = 0
    @Volatile private var directReturnProofStreak = 0
    @Volatile private var directReturnQuietUntilMs = 0L
    @Volatile private var enabled = false
    private var failStreak = 0
    @Volatile private var fastFailoverStartedAtMs = 0L
    @Volatile private var fastRejectMemoSkips = 0
    @Volatile private var healthyChannelSinceMs = 0L
    private var healthyPollStableTicks = 0
    private var healthyPollStep = 0
    @Volatile private var huntUiVisible = false
    @Volatile private var incidentEtaLoaded = false
    @Volatile private var jamProvenUntilMs = 0L
    private var lastBypassRepairMs = 0L
    @Volatile private var lastDirectSidecarOkElapsedMs = 0L
    @Volatile private var lastDirectVerifyMs = 0L
    private var lastDirectWarningMs = 0L
    @Volatile private var lastForcedHuntRefreshGen = 0
    @Volatile private var lastForcedHuntRefreshMs = 0L
    @Volatile private var lastHeartbeatLoggedMs = 0L
    @Volatile private var lastNetworkGuardLogMs = 0L
    @Volatile private var lastPollCollapseLogMs = 0L
    @Volatile private var lastPoolRefresh = 0L
    private var lastRecoveryRequestMs = 0L
    @Volatile private var lastReserveWarmMs = 0L
    @Volatile private var lastSilentPrewarmMs = 0L
    @Volatile private var lastSmartBoostElapsedMs = 0L
    @Volatile private var lastStickyLogMs = 0L
    private var lastSwitchMs = 0L
    @Volatile private var lastTickMs = 0L
    @Volatile private var loggedManualNoReturn = false
    @Volatile private var massDetNegStormSkips = 0
    /**
     * ConnectivityManager.unregisterNetworkCallback needs the same instance that was registered,
     * so the reference is kept here.
     */
    private var monitorNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Internal rather than private, so other code in the module can read and set these two flags.
     */
    @Volatile internal var netGoneAwaitRouteProbe = false
    @Volatile internal var netGoneParked = false
    @Volatile private var networkStableSinceMs = 0L
    @Volatile private var parallelFastBgActive = false
    @Volatile private var pauseUntilMs = 0L
    @Volatile private var pollCollapseUntilMs = 0L
    @Volatile private var pollFlapHoldUntilMs = 0L
    @Volatile private var priorityChainCount = 0
    @Volatile private var priorityDirectCount = 0
    @Volatile private var publishedBypassUi = false
    @Volatile private var reachableWhitePool: ReachableWhitePool? = null
    /**
     * Incremented per scanner start so that results from an older run can be told apart from the
     * current one.
     */
    @Volatile private var scannerGeneration = 0
    @Volatile private var scannerPurposeForcesBypass = false
    @Volatile private var scannerRunning = false
    @Volatile private var scannerStartedAtMs = 0L
    @Volatile private var thread: Thread? = null
    @Volatile private var tickCount: Long = 0L
    private var transportRecoveryAttempts = 0
    @Volatile private var troubleSinceMs = 0L
    @Volatile private var trustedWifiQuietUntilMs = 0L
    private var whiteProofExhaustedAtMs = 0L
    private var whiteProofExhaustionCount = 0
    @Volatile private var whiteQuarantineLoaded = false
    @Volatile private var whiteSearchActive = false
    @Volatile private var whiteSearchStartedAtMs = 0L
    @Volatile private var whiteSearchTimingBudgetMs = 0L

}
