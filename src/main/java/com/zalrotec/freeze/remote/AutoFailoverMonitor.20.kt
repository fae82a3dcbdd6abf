package com.zalrotec.freeze.remote

import android.content.Context
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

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
object AutoFailoverMonitor {

    enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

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
        // The memo is cleared after the plan lock is released, so these two locks are never held
        // together here.
        clearFastRejectMemo()
    }

    private val whiteProofPlanLock = Any()
    private val fastRejectMemoLock = Any()
    private val fastRejectMemo = LinkedHashMap<String, Long>()
    @Volatile
    private var fastRejectMemoSkips = 0

    private const val FAST_REJECT_TTL_MS = 90_000L

    private const val FAST_REJECT_MAX = 256

    private val deterministicNegativeRunning = AtomicBoolean(false)

    @Volatile
    private var logf: (String) -> Unit = { }

    private const val TAG = "Auto"

    @Volatile
    private var observedNetworkKey = ""
    private var whiteProofPlanKey = ""

    internal fun rememberFastStrictRejection(routeKind: WhiteRouteKind, carrierUri: String) {
        if (carrierUri.isBlank()) return
        val key = fastRejectMemoKey(routeKind, VlessEngine.carrierFingerprint(carrierUri))
        val now = System.currentTimeMillis()
        synchronized(fastRejectMemoLock) {
            // Removing before re-inserting moves the key to the end of the insertion order, so a
            // repeated rejection counts as the newest entry and is evicted last.
            fastRejectMemo.remove(key)
            fastRejectMemo[key] = now
            // Keeps at most 256 entries by dropping the oldest insertions first.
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

    private var whiteProofPoolFingerprint = ""

    private var whiteProofExhaustionCount = 0

    private var whiteProofExhaustedAtMs = 0L

    private val carrierProbationToken = AtomicInteger(0)

    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)

    private val attemptedWhiteIds = LinkedHashSet<String>()

    private val whiteDeadlineStrikes = LinkedHashMap<String, Int>()

    private val hostStrictFailCounts = LinkedHashMap<String, Int>()

    private fun fastRejectMemoKey(routeKind: WhiteRouteKind, carrierFingerprint: String): String =
        "${routeKind.name}|$carrierFingerprint"

    private fun fastRejectAgeMs(
        routeKind: WhiteRouteKind,
        carrierUri: String,
        now: Long = System.currentTimeMillis()
    ): Long {
        val key = fastRejectMemoKey(routeKind, VlessEngine.carrierFingerprint(carrierUri))
        return synchronized(fastRejectMemoLock) {
            // Returns -1 both for unknown carriers and for expired stamps, so callers treat
            // expired entries as never rejected.
            val stamp = fastRejectMemo[key] ?: return@synchronized -1L
            // The age is clamped to zero, so a stamp from a wall clock that moved backwards counts
            // as fresh.
            val age = (now - stamp).coerceAtLeast(0L)
            // Expired entries are dropped here, on lookup, and nowhere else on a timer.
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
            // This only counts fresh entries and removes nothing, so expired stamps stay until a
            // lookup or eviction drops them.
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
        // The initial capacity is capped at 64, so a large limit does not preallocate a large
        // list.
        val picked = ArrayList<WhitelistSubscription.Candidate>(minOf(limit, 64))
        var skipped = 0
        var freshestSkipMs = Long.MAX_VALUE
        for (candidate in source) {
            // Skipped candidates do not use up the limit, so later candidates from the sequence
            // fill the window.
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
            // Rounds up to whole seconds: 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms gives 2 s. It
            // runs only when something was skipped, so freshestSkipMs is no longer Long.MAX_VALUE
            // here.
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
            // Waits 8 s, then runs two probes 6 s apart. Ownership is checked before and after
            // each probe, so a route that changes mid-probe never gets committed.
            Thread.sleep(8_000L)
            repeat(2) { wave ->
                if (!carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) return
                val probationTransport = NetworkState.snapshot(ctx).transport
                val ok = timedSocksProbe(
                    probationTransport,
                    carrierProbationTimeoutMs(probationTransport),
                    localPort = 10818
                ) && carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)
                if (!ok) {
                    // Only the probation holding the current token clears pending, and
                    // compareAndSet leaves a newer pending entry in place.
                    if (carrierProbationToken.get() == token) {
                        pendingCarrierProbation.compareAndSet(pending, null)
                    }
                    logf("$TAG: probation white-entry не пройдена; last-good не изменён")
                    return
                }
                if (wave + 1 < 2) Thread.sleep(6_000L)
            }
            if (!carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) return
            // Фиксация выполняется, только пока live-маршрут всё ещё ведёт через этот carrier.
            val committed = VlessEngine.runIfCurrentBypassRoute(liveEpoch, carrierUri) {
                if (carrierProbationStillOwnsRoute(ctx, carrierUri, liveEpoch, networkKey, routeKind, token)) {
                    WhitelistSubscription.clearQuarantine(ctx, carrierUri)
                    SocksUdpRelay.clearAssociateSignalQuarantine(liveEpoch, carrierUri)
                    // A scoped quarantine id that differs from the carrier URI is kept separately
                    // and needs its own clear.
                    if (scopedQuarantineId != carrierUri) WhitelistSubscription.clearQuarantine(ctx, scopedQuarantineId)
                    true
                } else {
                    false
                }
            } == true
            // Ownership is checked once more after the commit, so trust and working marks are not
            // written for a route that was lost meanwhile.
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
            // Restores the interrupt flag that Thread.sleep cleared, so the owning thread can
            // still see the cancellation.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            logf("$TAG: probation white-entry отменена: ${e.javaClass.simpleName}")
        }
    }

    private fun whiteProofRetryRemainingMs(routeKind: WhiteRouteKind): Long = synchronized(whiteProofPlanLock) {
        // The delay applies only to the plan of this route kind. Another plan key gives 0, which
        // means retry now.
        if (whiteProofPlanKey != whitePlanKey(routeKind) || whiteProofExhaustedAtMs == 0L) {
            return@synchronized 0L
        }
        (whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount) -
            (System.currentTimeMillis() - whiteProofExhaustedAtMs)).coerceAtLeast(0L)
    }

    /** Причина явной недоступности хоста (DNS не резолвится или connection refused), иначе null. */
    private fun deterministicNegativeReason(carrierUri: String): String? {
        val cfg = VlessEngine.parseVlessUri(carrierUri) ?: return null
        // Brackets are stripped so that an IPv6 literal such as "[::1]" resolves.
        val host = cfg.host.trim().removePrefix("[").removeSuffix("]")
        if (host.isEmpty()) return null
        // Literal addresses are parsed without DNS, so a failure here is not reported as a DNS
        // miss.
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
        // IPv4 is preferred, and the first address of any family is the fallback.
        val target = addresses.firstOrNull { it is Inet4Address }
            ?: addresses.firstOrNull()
            ?: return null
        return try {
            // Only an explicit refusal within 800 ms counts. A timeout or any other error gives
            // null, meaning the failure is not proven deterministic.
            Socket().use { it.connect(InetSocketAddress(target, cfg.port), 800) }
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
        // Only one batch runs at a time. Calls made while the flag is set are dropped, not queued.
        if (!deterministicNegativeRunning.compareAndSet(false, true)) return
        // Duplicates are removed before the batch is cut to 10 hosts.
        val batch = failedUris.distinct().take(10)
        val networkKeyAtStart = observedNetworkKey
        val targetExitUri = whiteTargetExitUri(routeKind)
        // A daemon thread, so it never keeps the process alive.
        Thread(Runnable {
            classifyDeterministicNegativesWorker(batch, expectedGen, networkKeyAtStart, ctx, routeKind, targetExitUri)
        }, "wl-det-negative").apply { isDaemon = true }.start()
    }
}
