package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

object AutoFailoverMonitor {
    private val tickLock = Any()

    // Current exit; white quarantine scopes default to it.
    @Volatile private var exitUri: String = ""
    @Volatile private var observedNetworkKey: String = ""
    private val carrierProbationToken = AtomicInteger(0)
    private const val WHITE_QUARANTINE_PREFS = "auto_failover_white_quarantine_v1"
    private const val WHITE_QUARANTINE_KEY = "records"
    private const val WHITE_QUARANTINE_RETENTION_MS = 24L * 60L * 60L * 1000L
    private val whiteQuarantineLock = Any()

    private val whiteQuarantine = LinkedHashMap<String, QuarantineRecord>()
    @Volatile private var whiteQuarantineLoaded: Boolean = false
    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)

    private enum class PreviousRouteHealth { HEALTHY, DEGRADED }

    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    private fun maybeApplyPendingBackgroundWinner(expectedGen: Int, ctx: android.content.Context) {
        try {
            synchronized(tickLock) {
            // A stale generation returns before the winner is consumed, leaving it pending.
            if (!isCurrentGeneration(expectedGen)) return
            val proof = consumePendingBackgroundWinner(ctx, expectedGen) ?: return
            // When the live DIRECT route is healthy, keep the white winner only
            // as a proven reserve instead of switching the live route.
            val liveHealthyDirect = !VlessEngine.isBypassMode() &&
                VlessEngine.isRunning() && WhitelistTester.socksProbeLight(1_000, 10_818)
            // A sticky or manual forced bypass overrides the healthy-DIRECT check and the winner
            // is applied.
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
            // Only the exception class is logged; the winner has already been consumed if the
            // error came later.
            event("background winner apply error: ${e.javaClass.simpleName}")
        }
    }

    // Quarantine backoff by failure count: 10 min, then 30/60/120 min.
    internal fun quarantineDurationForFailure(failures: Int): Long = when (failures.coerceAtLeast(1)) {
        // Counts of zero or below are treated as the first failure.
        1 -> 10L * 60L * 1000L
        2 -> 30L * 60L * 1000L
        3 -> 60L * 60L * 1000L
        else -> 120L * 60L * 1000L
    }

    // Retry delay for white proof after repeated exhaustions: 30 s, then 2/5/15 min.
    internal fun whiteProofRetryDelayForExhaustions(exhaustions: Int): Long = when (exhaustions.coerceAtLeast(1)) {
        // Counts of zero or below are treated as the first exhaustion.
        1 -> 30L * 1000L
        2 -> 2L * 60L * 1000L
        3 -> 5L * 60L * 1000L
        else -> 15L * 60L * 1000L
    }

    /**
     * Hex SHA-256 of network key, exit fingerprint and carrier fingerprint, so one carrier is
     * quarantined separately per network and per exit.
     */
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
        // The volatile flag lets later calls skip the lock; it is checked again inside the lock so
        // only one thread loads.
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
                // Only lines with a 64-character scope id (the SHA-256 hex length) and three or
                // four fields are read; anything else is skipped.
                if (parts.size in 3..4 && parts[0].length == 64) {
                    val until = parts[1].toLongOrNull() ?: return@forEach
                    val failures = parts[2].toIntOrNull()?.coerceAtLeast(1) ?: return@forEach
                    val last = if (parts.size == 4) {
                        parts[3].toLongOrNull() ?: return@forEach
                    } else {
                        // A three-field line has no last-failure time, so its expiry, capped at
                        // now, stands in for it.
                        until.coerceAtMost(now)
                    }
                    // Records whose last failure is more than 24 h old are dropped on load, even
                    // if their expiry is still ahead.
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
        // Only records with a failure in the last 24 h are kept, and at most the 96 newest.
        val keep = whiteQuarantine.entries
            .filter { it.value.lastFailureAtMs >= now - WHITE_QUARANTINE_RETENTION_MS }
            .sortedByDescending { it.value.lastFailureAtMs }.take(96)
            .map { it.key to it.value }
        whiteQuarantine.clear()
        // Re-inserted oldest first, so the map and the saved lines run from oldest to newest
        // failure.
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
        // An expiry of 0 (relaxed) or one in the past means not quarantined.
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
            // A new token makes carrierProbationStillOwnsRoute fail for any running probation
            // worker, so it stops.
            carrierProbationToken.incrementAndGet()
            pendingCarrierProbation.set(null)
        }
        ensureWhiteQuarantineLoaded(ctx)
        val now = System.currentTimeMillis()
        val duration = synchronized(whiteQuarantineLock) {
            val id = quarantineScopeId(carrierUri, scopedExitUri = scopedExitUri)
            // Each failure within the scope raises the count and so the backoff, e.g. a third
            // failure gives 60 min.
            val failures = (whiteQuarantine[id]?.failures ?: 0) + 1
            // With maxDurationMs of 5 min, a second failure gives 5 min instead of 30; with 10 s
            // it still gives 1 min.
            val duration = quarantineDurationForFailure(failures)
                // Capped by maxDurationMs, but never below one minute.
                .coerceAtMost(maxDurationMs.coerceAtLeast(60_000L))
            whiteQuarantine[id] = QuarantineRecord(now + duration, failures, now)
            persistWhiteQuarantineLocked(ctx)
            duration
        }
        // A markFailed error is ignored so the cleanup below still runs.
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

    /**
     * Returns the record as it was, or null if none, so the caller can put it back with
     * restoreWhiteQuarantine.
     */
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
        // A null record means nothing was relaxed, so there is nothing to restore.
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
        // A different token means a newer probation or a quarantine has taken over.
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
        // The pending probation is stored before the token is bumped, and the worker checks
        // against both.
        pendingCarrierProbation.set(pending)
        // Bumping the token retires any earlier probation worker.
        val token = carrierProbationToken.incrementAndGet()
        // A daemon thread named by epoch, so it does not keep the process alive.
        Thread(
            {
                // An immediate proof ends the probation with no waiting.
                val first = consumePendingCarrierProbation(ctx, token, pending)
                if (first) {
                    event("carrier probation: live-route proof принят")
                    return@Thread
                }
                val failureStack = TrustedNetworks.health(ctx, networkKey)
                    .findLast { it.path == NetworkPathFingerprint.CARRIER_WHITE_BYPASS && !it.success }
                    ?.failureStack
                // The wait follows the last failed carrier-white record on this network; with
                // none, the count 0 gives 10 min, and a count of 2 gives 30 min.
                val delay = quarantineDurationForFailure(failureStack ?: 0)
                val deadline = SystemClock.elapsedRealtime() + delay
                // The check runs once a second, and the worker ends as soon as the route changes
                // hands.
                while (SystemClock.elapsedRealtime() < deadline) {
                    if (!carrierProbationStillOwnsRoute(
                            ctx, carrierUri, liveEpoch, networkKey, routeKind, token)
                    ) return@Thread
                    SystemClock.sleep(1_000)
                }
                if (!carrierProbationStillOwnsRoute(
                        ctx, carrierUri, liveEpoch, networkKey, routeKind, token)
                ) return@Thread
                if (!VlessEngine.isCurrentRoute(liveEpoch)) return@Thread
                event("carrier probation: user traffic не подтвердился, первый backend proof")
                // Look for recent traffic on the live outbound before a backend proof.
                val outbound = VlessEngine.outboundTag()
                val statsFresh = `in`.corbel.freeze.vless.StatsHistoryCache
                    .lastUplinkIncreaseWithinMs(5 * 60 * 1000L, outbound) &&
                    `in`.corbel.freeze.vless.StatsHistoryCache
                        .lastDownlinkIncreaseWithinMs(5 * 60 * 1000L, outbound)
                if (!statsFresh) {
                    // Waits at most 5 s, then peeks the stats once so fresh traffic can still
                    // prove the route.
                    SystemClock.sleep(minOf(5_000L, STATS_POLL_PERIOD_MS))
                    if (!carrierProbationStillOwnsRoute(
                            ctx, carrierUri, liveEpoch, networkKey, routeKind, token)
                    ) return@Thread
                    b2Heartbeat.checkPeekStatsOnce(ctx)
                }
                if (consumePendingCarrierProbation(ctx, token, pending)) {
                    event("carrier probation: live-route proof принят")
                    return@Thread
                }
                when (reestablishCarrierTrust(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) {
                    CarrierTrustResult.RESTORED -> event("carrier probation: B2 proof восстановил вход")
                    // The token and pending probation are left as they are, since this worker
                    // already owns them.
                    CarrierTrustResult.FAILED ->
                        quarantineWhiteEntry(ctx, carrierUri, "B2 probation proof failed",
                            cancelCarrierProbation = false, scopedExitUri = whiteTargetExitUri(routeKind))
                    // A stale proof leaves the carrier without any quarantine penalty.
                    CarrierTrustResult.STALE -> event("carrier probation: B2 proof stale, вход без штрафа")
                }
            },
            "white-entry-probation-$liveEpoch",
        ).apply { isDaemon = true; start() }
    }

}
