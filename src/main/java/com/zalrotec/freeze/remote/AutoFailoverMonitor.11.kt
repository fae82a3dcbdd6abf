package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object AutoFailoverMonitor {
    private const val HUNT_REFRESH_MIN_INTERVAL_MS = 20_000L
    private const val HUNT_REFRESH_POOL_MAX_AGE_MS = 6 * 60 * 60_000L

    @Volatile private var lastForcedHuntRefreshMs = 0L
    @Volatile private var lastForcedHuntRefreshGen = 0
    @Volatile private var scannerRunning = false
    /**
     * -1 matches no generation that is zero or greater, so reserve counts as not yet done.
     */
    @Volatile private var sharedReserveDoneGen = -1
    private val sharedReserveTriedIds = ConcurrentHashMap.newKeySet<String>()

    enum class ExitReachability { OPEN, REFUSED, TIMEOUT, ERROR }

    private enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    private fun preferredWhiteRouteKind(status: ExitReachability): WhiteRouteKind = WhiteRouteKind.CHAIN

    private fun beginSharedReserveOnce(expectedGen: Int) {
        sharedReserveTriedIds.clear()
        sharedReserveDoneGen = -1
        event("APK-RESERVE-ONCE-V1: RESERVE_FIRST один раз до FAST∥BG fork")
    }

    private fun markSharedReserveDone(expectedGen: Int) { sharedReserveDoneGen = expectedGen }

    private fun sharedReserveAlreadyDone(expectedGen: Int): Boolean = sharedReserveDoneGen == expectedGen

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
        // A negative age or the Long.MAX_VALUE sentinel (set when the age can't be read) means the
        // fetch date is unknown, which counts as stale.
        if (fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE) return true
        // The default limit is 6 h = 21,600,000 ms.
        return fetchAgeMs > maxFreshAgeMs
    }

    /**
     * The urgent wave needs all three conditions: fast-only, manual or forced, and at least one
     * candidate left.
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
        allowFastPoolWave: Boolean,
        reserveOnly: Boolean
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
        // If the cache can't be read, it counts as an empty pool, which forces a blocking refresh.
        val poolSize = try { WhitelistSubscription.cached(ctx).size } catch (_: Exception) { 0 }
        if (poolSize <= 0) return true
        val fetchAgeMs = try { WhitelistSubscription.lastFetchAgeMs(ctx) } catch (_: Exception) { Long.MAX_VALUE }
        // 7 days = 604,800,000 ms. An unknown age blocks, just like an empty pool.
        if (fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE || fetchAgeMs > 7 * 24 * 60 * 60_000L) return true
        return false
    }

    private fun runWhitePoolRefresh(
        ctx: Context,
        expectedGen: Int,
        forceNow: Boolean,
        blocking: Boolean
    ) {
        val beforeVerified = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { 0 }
        val result = WhitelistSubscription.refreshPoolIfStale(
            ctx = ctx,
            maxAgeMinutes = if (forceNow) 0 else 15,
            archiveOnly = true,
            maxAgeMsOverride = 18000L,
            force = forceNow,
            verifyLimit = 7000,
            deepRecheck = forceNow,
            taggedProbePool = true
        )
        // The stamps are set after any refresh that returns. If refreshPoolIfStale throws, they
        // stay unchanged and the next call may retry at once.
        lastForcedHuntRefreshMs = System.currentTimeMillis()
        lastForcedHuntRefreshGen = expectedGen
        val afterVerified = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { 0 }
        // A blocking forced refresh drops the proof plan and the reachable pool, so later proofs
        // start from the new list.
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
        // A background refresh drops the cached reachable pool only when something was actually
        // fetched or changed.
        if (!blocking && (result.contentChanged || result.fetched)) {
            invalidateReachableWhitePool()
            event("APK-POOL-REFRESH-ASYNC-V1: свежий пул готов (fetched=${result.fetched} changed=${result.contentChanged}) — BG подхватит")
        }
    }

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
                // A failed probe counts as a dead tunnel, so the refresh goes ahead.
                val tunnelDead = try { !WhitelistTester.socksProbeLight(700, 10818) } catch (_: Exception) { true }
                if (purposeForcesBypass || tunnelDead) {
                    // канал мёртв или нужен обход — идём к обновлению
                } else return
            } else return
        }
        // Throttle: skip when a refresh was stamped under 20 s ago for this same generation. A new
        // generation always gets through, even within the 20 s.
        if (huntRefreshStillFresh() && lastForcedHuntRefreshGen == expectedGen) {
            return
        }
        // This uses the same checks as the reason below, so the reason is empty only on the
        // background path.
        val blocking = poolNeedsBlockingRefresh(ctx)
        val reason = when {
            try { WhitelistSubscription.cached(ctx).isEmpty() } catch (_: Exception) { true } -> "пул пуст"
            fetchAgeMs < 0 || fetchAgeMs == Long.MAX_VALUE -> "нет даты fetch"
            fetchAgeMs > 7 * 24 * 60 * 60_000L -> "age>7d"
            else -> ""
        }
        if (blocking) {
            event("POOL-REFRESH: блокирующее ($reason) [APK-POOL-REFRESH-ASYNC-V1]")
            try {
                if (!scannerRunning) {
                    setWhiteSearchStage(
                        "Поиск: список входов",
                        "refresh-whites",
                        expectedMs = 18000L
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
        // The background thread keeps the application context rather than the caller's context.
        val appCtx = ctx.applicationContext
        // A daemon thread, so a slow refresh never keeps the process alive.
        Thread({
            try {
                runWhitePoolRefresh(appCtx, expectedGen, forceNow = forceNow, blocking = false)
            } catch (_: Exception) {}
        }, "wl-pool-refresh-async").apply { isDaemon = true }.start()
    }

}
