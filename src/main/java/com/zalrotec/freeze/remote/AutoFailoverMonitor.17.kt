package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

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
object AutoFailoverMonitor {

    private const val FAST_TIER_MAX_TCP_MS = 2_500L

    private const val WAVE_POLL_SLICE_MS = 80L

    private const val WAVE_POLL_MIN_SLICE_MS = 1L

    private const val WAVE_SHUTDOWN_GRACE_MS = 1_000L

    private const val WAVE_HARVEST_MAX = 8

    @Volatile
    private var thread: Thread? = null

    private fun logV53WaveChoice(
        proven: List<WhitelistTester.Result>,
        winner: WhitelistTester.Result,
    ) {
        val winnerId = VlessEngine.carrierFingerprint(winner.candidate.uri)
        // Every result sharing the winner's fingerprint is left out of the rest.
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
        // The list is sorted ascending, so first is the best and last is the worst in the log.
        val ranked = proven
            .filter { it.tcpMs > 0L && it.candidate.uri.isNotBlank() }
            .sortedBy { it.tcpMs }
        if (ranked.isEmpty()) return
        // Кладём в резерв все живые из быстрой полосы (≤ 2500мс), а не только первого;
        // если быстрых нет — два лучших.
        val fastTier = ranked.filter { it.tcpMs <= FAST_TIER_MAX_TCP_MS }
        // Example: 900, 2100 and 3000ms give 900 and 2100. If all are above 2500ms, the two
        // fastest are taken. At most 8 are harvested.
        val toHarvest = (if (fastTier.isNotEmpty()) fastTier else ranked.take(2))
            .take(WAVE_HARVEST_MAX)
        for (r in toHarvest) {
            // One failed write does not stop the remaining candidates.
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
        // This never expires before the first proof. With a budget of zero or less, it expires
        // right after the first proof.
        fun extraWaitExpired(): Boolean {
            val first = firstProofAtMs.get()
            if (first <= 0L) return false
            val capMs = waveExtraWaitBudgetMs()
            if (capMs <= 0L) return true
            return System.currentTimeMillis() - first >= capMs
        }
        fun cancelRequested(): Boolean = shouldCancel() || extraWaitExpired() || provenById.size >= 3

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
                rounds = 1,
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
            // On cancel, nothing is picked and nothing is added to the reserve.
            if (shouldCancel()) return null
            val proven = mergeWaveProven(harvested, provenById)
            if (harvestRouteLabel != null) {
                harvestProvenWaveToReserve(ctx, harvestRouteLabel, proven)
            }
            val best = proven.minByOrNull { it.tcpMs } ?: return null
            logV53WaveChoice(proven, best)
            return best
        }
        // With no extra-wait budget or only one candidate, a plain one-carrier scan runs on the
        // calling thread.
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
            // The background scan wants up to three carriers and stops early on user cancel, on
            // three proven, or when the extra-wait budget after the first proof runs out.
            val future = exec.submit(Callable<List<WhitelistTester.Result>> { runScan(3) { cancelRequested() } })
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
                    // Once the budget is spent or three are proven, the scan is cancelled. Results
                    // already recorded in provenById are still handed to pickWinner.
                    if (capMs <= 0L || remainingMs <= 0L || provenById.size >= 3) {
                        future.cancel(true)
                        break
                    }
                    // Example: with a 600ms cap and the first proof 550ms ago, the slice is 50ms.
                    // If the first proof came 100ms ago, the slice is capped at 80ms. The 1ms
                    // floor keeps the wait from reaching zero.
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
            // A cancelled future has no result to read, so harvested stays null.
            if (!future.isCancelled) {
                harvested = try {
                    // The future is done at this point, so a zero timeout never blocks.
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
            // The shutdown wait is at most 1000ms. If the remaining hard budget is zero or
            // negative, there is no wait at all.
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
        // The failure is rethrown only after the executor has been shut down, so the scan thread
        // is always stopped first.
        failure?.let { throw it }
        // A user cancel or an interrupt discards every proven result, and nothing is harvested
        // into the reserve.
        if (interrupted) return null
        return pickWinner(harvested)
    }
}
