package com.zalrotec.freeze.remote

import android.content.Context
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.collections.ArrayDeque

object AutoFailoverMonitor {

    @Volatile
    private var appCtxRef: Context? = null

    @Volatile
    private var huntUiVisible = false

    @Volatile
    private var scannerRunning = false

    @Volatile
    private var whiteSearchActive = false

    @Volatile
    private var observedNetworkKey: String = ""

    private val whiteProofPlanLock = Any()
    private val probeLatencyLock = Any()
    private val probeLatencyWifiMs = ArrayDeque<Long>()
    private val probeLatencyCellMs = ArrayDeque<Long>()
    private var whiteProofPlanKey: String = ""

    private fun proveWhiteRouteInnerAdd(
        ctx: Context,
        candidates: LinkedHashMap<String, WhitelistSubscription.Candidate>,
        uri: String?,
    ) {
        val u0 = uri?.trim()?.takeIf { it.isNotBlank() } ?: return
        // If resolving a fresher candidate fails or returns null, the trimmed input URI is used
        // unchanged.
        val u = try { WhitelistSubscription.resolveFreshCandidate(ctx, u0)?.uri ?: u0 } catch (_: Exception) { u0 }
        val p = WhitelistSubscription.parseOne(u) ?: return
        // Keyed by carrier fingerprint, so the first URI seen for a fingerprint wins and later
        // duplicates are ignored.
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
        // The priority sets receive the resolved URI, not the raw input.
        strongest.add(u)
        priorityFastUris.add(u)
        if (intoLastGoodFirst) lastGoodFirstUris.add(u)
        proveWhiteRouteInnerAdd(ctx, candidates, u)
    }

    private fun proveWhiteRouteInnerEarlyCancelled(expectedGen: Int, ctx: Context): Boolean {
        if (Thread.currentThread().isInterrupted) return true
        if (!isCurrentGeneration(expectedGen)) return true
        if (!userAllowsBypass(ctx)) return true
        // Cancel also when the physical network changed since the observed key was taken.
        return physicalNetworkKey(NetworkState.snapshot(ctx)) != observedNetworkKey
    }

    private fun proveWhiteRouteInnerProofCancelled(expectedGen: Int, ctx: Context): Boolean {
        if (Thread.currentThread().isInterrupted) return true
        if (!isCurrentGeneration(expectedGen)) return true
        if (!userAllowsBypass(ctx)) return true
        return physicalNetworkKey(NetworkState.snapshot(ctx)) != observedNetworkKey
    }

    private fun proveWhiteRouteInnerPublishProgress(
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
            // Fast-only progress is suppressed while the scanner runs, so it does not overwrite
            // scanner output.
            if (!scannerRunning) {
                if (stageKey.isBlank() && budgetMs == null && usualBudgetMs == null) {
                    setWhiteSearchText(value, true)
                } else {
                    setWhiteSearchStage(value, stageKey, budgetMs, usualBudgetMs, true)
                }
            }
            return
        }
        // Non-fast progress is published only for the plan currently in effect. Updates from a
        // superseded plan are dropped.
        val samePlan = synchronized(whiteProofPlanLock) { whiteProofPlanKey == planKey }
        if (!samePlan) return
        // Plain text is used when no stage or budget is supplied. Otherwise the staged form is
        // used.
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
        ttlMs: Long = 180_000L,
    ): Boolean {
        if (pool == null) return false
        if (pool.physicalNetworkKey != networkKey) return false
        if (pool.generation != generation) return false
        if (pool.sourceFingerprint != sourceFingerprint) return false
        // Age must fall in 0..ttlMs, so a pool stamped later than nowMs (clock moved back) is
        // rejected. With createdAtMs 1_000 and the default 180_000 TTL, nowMs 181_000 is still
        // usable and 181_001 is not.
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
        // A blank scanner key never matches, even against a blank current key.
        if (scannerNetworkKey.isBlank() || scannerNetworkKey != currentNetworkKey) return false
        // A healthy direct route blocks the commit unless a sticky or manual forced bypass is set.
        // Even then, the next line also requires purposeForcesBypass.
        if (liveRouteHealthyDirect && !stickyForcedNoReturn && !manualForcedBypass) return false
        return !liveRouteHealthyDirect || purposeForcesBypass
    }

    internal fun shouldShowWhiteHuntUi(
        liveDirectHealthy: Boolean,
        purposeForcesBypass: Boolean,
        crisisFailover: Boolean,
    ): Boolean {
        // A forced bypass always shows the hunt UI. Without one, it shows only during crisis
        // failover with an unhealthy direct route.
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
            floorMs = if (transport == "cell") 2_800 else 1000,
            ceilingMs = if (transport == "cell") 5_000 else 3_000,
            fallbackMs = if (transport == "cell") 2_800 else 1000,
        )

    internal fun tunConfirmTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") 4_000 else 1_600,
            ceilingMs = if (transport == "cell") 7_500 else 4_500,
            fallbackMs = if (transport == "cell") 4_000 else 1_600,
        )

    internal fun bypassLightTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") 4_000 else 1_600,
            ceilingMs = if (transport == "cell") 7_500 else 4_500,
            fallbackMs = if (transport == "cell") 4_000 else 2_200,
        )

    internal fun bypassConfirmTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = 4_000,
            ceilingMs = 8_000,
            fallbackMs = 4_000,
        )

    internal fun carrierProbationTimeoutMs(transport: String): Int =
        adaptiveProbeBudgetMs(
            transport = transport,
            floorMs = if (transport == "cell") 4_000 else 1_600,
            ceilingMs = if (transport == "cell") 7_500 else 4_500,
            fallbackMs = if (transport == "cell") 4_000 else 2_200,
        )

    internal fun adaptiveProbeBudgetMs(
        transport: String,
        floorMs: Int,
        ceilingMs: Int,
        fallbackMs: Int,
    ): Int {
        // Rebinds the context when available before each budget lookup.
        appCtxRef?.let { AdaptiveProbeBudget.bind(it) }
        return AdaptiveProbeBudget.budgetMs(transport, floorMs, ceilingMs) { slidingProbeP95Ms(it) }
    }

    internal fun noteSuccessfulProbeMs(transport: String, elapsedMs: Long) {
        appCtxRef?.let { AdaptiveProbeBudget.bind(it) }
        AdaptiveProbeBudget.recordSample(transport, elapsedMs, false)
    }

    private fun slidingProbeP95Ms(transport: String): Long? {
        // Any transport other than exactly "cell" uses the Wi-Fi bucket.
        val bucket = if (transport == "cell") probeLatencyCellMs else probeLatencyWifiMs
        synchronized(probeLatencyLock) {
            if (bucket.isEmpty()) return null
            // Sorts a copy under the lock so concurrent writers cannot reorder the deque mid-read.
            val sorted = bucket.sorted()
            // Index is floor((n-1)*0.95). With 10 samples that is 8.55, so index 8 (second
            // largest). With one sample it is index 0.
            val idx = (((sorted.size - 1) * 0.95).toInt()).coerceIn(0, sorted.size - 1)
            return sorted[idx]
        }
    }

    private fun timedSocksProbeLight(transport: String, timeoutMs: Int, localPort: Int = 10_818): Boolean {
        val t0 = System.currentTimeMillis()
        val ok = WhitelistTester.socksProbeLight(timeoutMs, localPort)
        // Only successful probes are recorded, so timeouts and failures never raise the adaptive
        // budget.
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
        // Both spellings of the Russian word are checked, with and without ё.
        return "deadline" in d || "истёк" in d || "истек" in d || "timeout" in d
    }

    /**
     * Короткий RST / оборванный канал, а не таймаут и не «сеть / хост недоступны».
     * `ConnectException` здесь не считаем.
     */
    internal fun isDpiRstLikeDetail(detail: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale, so the ASCII markers
        // still match.
        val d = detail.lowercase(Locale.ROOT)
        if (d.contains("connectexception")) return false
        // Exclusions run before the RST checks, so a detail mentioning both "reset" and "timeout"
        // is treated as a timeout, not RST.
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
        // Host is the text before the first '='. With no '=', or a blank prefix, it becomes "?".
        val host = detail.substringBefore('=', "").trim().ifBlank { "?" }
        // The latency must appear as "(N ms)", otherwise the sample is dropped. For
        // "a.b=connection reset (250 ms)" the result is host "a.b", latency 250 and RST-like true.
        val latency = Regex("""\((\d+)\s*ms\)""", RegexOption.IGNORE_CASE)
            .find(detail)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
            ?: return null
        return DpiSigMissSample(host.lowercase(Locale.ROOT), latency, isDpiRstLikeDetail(detail))
    }

}
