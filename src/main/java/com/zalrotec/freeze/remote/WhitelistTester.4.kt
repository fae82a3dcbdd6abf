package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit
import kotlin.math.min

object WhitelistTester {

    /**
     * Takes candidates round-robin across carrier-rank groups (lowest rank first), keeping the
     * input order within each group, until [limit] is reached or all groups are exhausted.
     */
    private fun appendRoundRobin(
        out: ArrayList<WhitelistSubscription.Candidate>,
        limit: Int,
        items: List<WhitelistSubscription.Candidate>,
    ) {
        val byCarrier = items.groupBy { WhitelistSubscription.carrierRank(it) }
        val keys = byCarrier.keys.sorted()
        var i = 0
        while (out.size < limit) {
            var addedAny = false
            for (k in keys) {
                val group = byCarrier[k] ?: continue
                if (i < group.size) {
                    out += group[i]
                    addedAny = true
                    if (out.size >= limit) return
                }
            }
            // A full pass with nothing added means every group is used up. This stops the loop
            // when limit exceeds the item count.
            if (!addedAny) return
            i++
        }
    }

    /**
     * Brings the candidate list down to a test budget: orders it via [spread], drops excluded
     * URIs and keeps at most [limit] entries.
     */
    fun pickForTest(
        candidates: List<WhitelistSubscription.Candidate>,
        limit: Int,
        priorityHosts: Set<String> = emptySet(),
        priorityUris: Set<String> = emptySet(),
        excludedUris: Set<String> = emptySet(),
    ): List<WhitelistSubscription.Candidate> {
        if (limit <= 0 || candidates.isEmpty()) return emptyList()
        // Ordering covers the whole list before exclusions are dropped. Take(limit) can then still
        // fill the budget with non-excluded entries.
        return spread(candidates, candidates.size, priorityHosts, priorityUris)
            .asSequence()
            .filterNot { excludedUris.isNotEmpty() && it.uri in excludedUris }
            .take(limit)
            .toList()
    }

    /**
     * Probes the picked pool in waves. A wave of two or more candidates goes through one
     * multi-outbound chain test; otherwise each candidate is probed on the probe pool.
     * Returns up to [want] working carriers, sorted by latency.
     */
    fun findWorkingCarriers(
        ctx: Context, candidates: List<WhitelistSubscription.Candidate>, exitUri: String,
        want: Int = 1, parallelism: Int = 3, basePort: Int = 10850,
        maxCandidates: Int = 24, perTestTimeoutMs: Int = 5_000, probeAttempts: Int = 1,
        priorityHosts: Set<String> = emptySet(),
        priorityUris: Set<String> = emptySet(),
        excludedUris: Set<String> = emptySet(),
        onProgress: (String) -> Unit = {},
        onCandidateCompleted: (WhitelistSubscription.Candidate, Long) -> Unit = { _, _ -> },
        shouldCancel: () -> Boolean = { false },
    ): List<Result> {
        if (candidates.isEmpty()) return emptyList()
        val picked = pickForTest(candidates, maxCandidates, priorityHosts, priorityUris, excludedUris)
        val pool = orderPoolByTcpConnectMs(picked, shouldCancel)
        val waveWidth = multiXrayWaveWidth(parallelism, pool.size)
        onProgress(
            "на проверку: ${pool.groupingBy { it.bypassSelectionKey() }.eachCount().entries.joinToString { "${it.key}=${it.value}" }} · wave=$waveWidth [APK-MULTI-XRAY-BG-V1]"
        )
        val got = mutableListOf<Result>()
        var i = 0
        batches@ while (i < pool.size && got.size < want && !shouldCancel()) {
            val batch = pool.subList(i, min(i + waveWidth, pool.size)).toList()
            val multi = if (batch.size >= 2) {
                // Ports start at basePort plus the pool index, so each wave starts its port range
                // at its own offset.
                VlessEngine.testChainWave(
                    ctx,
                    batch.map { it.uri },
                    exitUri,
                    basePort + i,
                    perTestTimeoutMs,
                    attempts = probeAttempts.coerceIn(1, 2),
                    gating = true,
                    shouldCancel = shouldCancel,
                )
            } else {
                null
            }
            // The wave result is used only when it has one latency per candidate. A null or short
            // result falls through to probing each candidate separately.
            if (multi != null && multi.size == batch.size) {
                for (j in batch.indices) {
                    if (!Thread.currentThread().isInterrupted) {
                        onCandidateCompleted(batch[j], multi[j])
                    }
                }
                for (j in batch.indices) {
                    if (shouldCancel()) {
                        return got.sortedBy { it.ms }
                    }
                    if (got.size >= want) break
                    val ms = multi[j]
                    if (ms >= 0) got += Result(batch[j], ms, bypass = true)
                }
                i += batch.size
                onProgress("проверено $i/${pool.size}, реально рабочих: ${got.size} [multi/APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-PROMOTE-SIDECAR-V1]")
                continue
            }
            val exec = probePool(batch.size)
            val completion = ExecutorCompletionService<Pair<WhitelistSubscription.Candidate, Long>?>(exec)
            val futures = batch.mapIndexed { k, cand ->
                completion.submit(Callable {
                    val ms = probeOneChain(ctx, cand, exitUri, basePort + i + k, perTestTimeoutMs, probeAttempts)
                        ?: -1L
                    // This runs on a worker thread and gets -1 when the probe failed.
                    onCandidateCompleted(cand, ms)
                    Pair(cand, ms)
                })
            }
            // Outer deadline for the wave: per-test timeout for each attempt, plus slack for
            // process startup and teardown.
            val slackMs = kotlin.math.min(1_500L, kotlin.math.max(700L, perTestTimeoutMs.toLong() / 3))
            val attemptCap = probeAttempts.coerceIn(1, 2).toLong()
            // The wave deadline allows every attempt plus slack clamped to 700–1500 ms. With 5000
            // ms and one attempt, slack is min(1500, max(700, 1666)) = 1500, so the wave gets 6500
            // ms; with two attempts, 11500 ms.
            val deadline = System.currentTimeMillis() + perTestTimeoutMs.toLong() * attemptCap + slackMs
            var taken = 0
            try {
                while (taken < batch.size && got.size < want) {
                    if (shouldCancel()) break@batches
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) break
                    val future = try {
                        completion.poll(remaining, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        // The interrupt flag is restored before leaving all waves.
                        Thread.currentThread().interrupt()
                        break@batches
                    } ?: break
                    taken++
                    val res = try {
                        future.get()
                    } catch (_: Exception) {
                        null
                    }
                    if (shouldCancel()) break@batches
                    if (res != null && res.second >= 0) got += Result(res.first, res.second, bypass = true)
                }
            } finally {
                // Unfinished probes are interrupted so they do not overlap the next wave.
                futures.forEach { if (!it.isDone) it.cancel(true) }
            }
            // The index moves past the whole wave even when some candidates were never collected,
            // so they are not retried.
            i += batch.size
            onProgress("проверено $i/${pool.size}, реально рабочих: ${got.size}")
        }
        return got.sortedBy { it.ms }
    }
}
