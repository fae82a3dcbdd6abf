package com.zalrotec.freeze.remote

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object WhitelistTester {

    internal enum class LiveRescueDecision {
        ACCEPT_STRICT,
        ACCEPT_SOFT_WHITE_DIRECT,
        REJECT_CHAIN_PARTIAL,
        REJECT_UNSTABLE,
    }

    internal fun liveRescueDecision(
        ownExitChain: Boolean,
        waveASuccesses: Int,
        waveBSuccesses: Int,
        strictTargets: Int = 2,
    ): LiveRescueDecision {
        // A strictTargets of 0 or less is treated as 1.
        val strict = strictTargets.coerceAtLeast(1)
        if (waveASuccesses >= strict && waveBSuccesses >= strict) {
            return LiveRescueDecision.ACCEPT_STRICT
        }
        // Without any wave-B success the result is unstable, however well wave A did.
        if (waveBSuccesses <= 0) {
            return LiveRescueDecision.REJECT_UNSTABLE
        }
        // Partial success is accepted only for a direct route; on the own exit chain it is
        // rejected.
        return if (ownExitChain) {
            LiveRescueDecision.REJECT_CHAIN_PARTIAL
        } else {
            LiveRescueDecision.ACCEPT_SOFT_WHITE_DIRECT
        }
    }

    /** Probes every target in parallel through the local SOCKS port until
     *  [requiredTargets] succeed (or, with [collectAll], until all finish or the
     *  deadline passes), then waits briefly for late results when short of the
     *  threshold. */
    private fun socksProbeAtLeast(
        timeoutMs: Int,
        localPort: Int,
        requiredTargets: Int,
        collectAll: Boolean = false,
        abortReason: () -> String? = { null },
    ): ProbeSummary {
        val boundedTimeout = timeoutMs.coerceAtLeast(1)
        val perHost = Math.min(boundedTimeout, 4500)
        val exec = probePool(PROBE_TARGETS.size)
        val sockets = ProbeSocketRegistry()
        val futures = ArrayList<Future<Pair<String, ProbeOut>>>(PROBE_TARGETS.size)
        val why = ConcurrentHashMap<String, String>()
        try {
            val ecs = ExecutorCompletionService<Pair<String, ProbeOut>>(exec)
            // One deadline is shared by every probe, so the whole call is bounded by
            // boundedTimeout however slowly the pool starts them.
            val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(boundedTimeout.toLong())
            for (target in PROBE_TARGETS) {
                futures.add(ecs.submit(Callable {
                    target.host to socksProbeOne(
                        target.host, target.path, target.port, perHost, localPort, deadlineNanos, sockets,
                    )
                }))
            }
            var done = 0
            // coerceIn fails with IllegalArgumentException when PROBE_TARGETS is empty; the
            // generic catch then reports it as a probe failure.
            val required = requiredTargets.coerceIn(1, PROBE_TARGETS.size)
            var successes = 0
            while (done < PROBE_TARGETS.size) {
                if (!collectAll && successes >= required) break
                val fatal = abortReason()
                if (fatal != null) {
                    val detail = "фатальная ошибка carrier: $fatal"
                    rememberProbeDetail(detail)
                    return ProbeSummary(successes, done, PROBE_TARGETS.size, required, detail)
                }
                val leftNanos = deadlineNanos - System.nanoTime()
                if (leftNanos <= 0L) break
                val sliceNanos = Math.min(leftNanos, TimeUnit.MILLISECONDS.toNanos(150L))
                // Waiting in slices of at most 150 ms means abortReason is checked again at least
                // that often, even when no probe finishes.
                val f = ecs.poll(sliceNanos, TimeUnit.NANOSECONDS) ?: continue
                done++
                val res = try { f.get() } catch (e: Exception) { null }
                if (res != null) {
                    why[res.first] = res.second.detail
                    if (res.second.ok) successes++
                    observeAdaptiveSample(res.second)
                }
            }
            // Short grace window so late answers still feed the adaptive budget.
            if (successes < required) {
                val lateUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500L)
                while (done < PROBE_TARGETS.size && System.nanoTime() < lateUntil) {
                    val leftLate = lateUntil - System.nanoTime()
                    if (leftLate <= 0L) break
                    val f = ecs.poll(leftLate, TimeUnit.NANOSECONDS) ?: break
                    done++
                    val res = try { f.get() } catch (e: Exception) { null }
                    if (res != null) {
                        why[res.first] = res.second.detail
                        // Late successes only feed the adaptive budget; they are never added to
                        // successes, so the returned count reflects the deadline alone.
                        if (res.second.ok) {
                            recordLateSuccessSample(res.second, boundedTimeout)
                            continue
                        }
                        recordLateProbeSample(res.second, boundedTimeout)
                    }
                }
            }
            val unfinished = if (!collectAll && successes >= required) {
                "не ждали: порог $required достигнут"
            } else {
                "не успела за ${boundedTimeout}ms"
            }
            // putIfAbsent keeps any real result and labels only the targets that never reported.
            for (target in PROBE_TARGETS) {
                why.putIfAbsent(target.host, unfinished)
            }
            val detail = "успех $successes/${PROBE_TARGETS.size} · " +
                PROBE_TARGETS.joinToString(" · ") { target ->
                    "${shortTarget(target.host)}=${why[target.host] ?: "?"}"
                }
            rememberProbeDetail(detail)
            return ProbeSummary(successes, done, PROBE_TARGETS.size, required, detail)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            val detail = "проверка отменена"
            rememberProbeDetail(detail)
            // The raw requiredTargets is reported here, not the clamped value.
            return ProbeSummary(0, 0, PROBE_TARGETS.size, requiredTargets, detail)
        } catch (e: Exception) {
            val detail = "сбой зонда: ${e.javaClass.simpleName}"
            rememberProbeDetail(detail)
            return ProbeSummary(0, 0, PROBE_TARGETS.size, requiredTargets, detail)
        } finally {
            // Sockets are closed before the futures are cancelled so that probes blocked in socket
            // I/O are released, not just interrupted.
            sockets.cancelAndClose()
            for (future in futures) {
                if (!future.isDone) {
                    future.cancel(true)
                }
            }
        }
    }

    private lateinit var PROBE_TARGETS: List<ProbeTarget>

    /** Human-readable detail of the most recent probe outcome on the calling thread. */
    private val threadProbeDetail = ThreadLocal<String>()

    /**
     * A blank thread-local detail falls back to the detail last recorded by any thread.
     */
    fun currentProbeDetail(): String? = threadProbeDetail.get()?.takeIf { it.isNotBlank() } ?: lastProbeDetail

    /** Most recent probe detail recorded by any thread. */
    @Volatile var lastProbeDetail: String? = null
        private set

    private fun rememberProbeDetail(detail: String) {
        threadProbeDetail.set(detail)
        lastProbeDetail = detail
    }

    /** True as soon as one of [attempts] SOCKS probes succeeds; otherwise the
     *  per-attempt details are recorded and false is returned. */
    fun socksProbeStable(
        timeoutMs: Int = 5_000,
        attempts: Int = 2,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean {
        val history = StringBuilder()
        // With attempts of 0 or less no probe runs, an empty history is recorded and false is
        // returned.
        repeat(attempts) { attempt ->
            if (socksProbe(timeoutMs, localPort)) return true
            if (history.isNotEmpty()) history.append("  //  ")
            history.append("попытка ${attempt + 1}: ").append(currentProbeDetail())
            // The 300 ms pause falls only between attempts, never after the last one.
            if (attempt < attempts - 1) {
                try { Thread.sleep(300) } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    rememberProbeDetail(history.toString())
                    return false
                }
            }
        }
        rememberProbeDetail(history.toString())
        return false
    }

    // Host label for failure reports: the second-to-last dot-separated label
    // ("www.google.com" → "google"); hosts without a dot pass through unchanged.
    private fun shortTarget(host: String): String {
        val labels = host.split('.')
        return if (labels.size >= 2) labels[labels.size - 2] else host
    }

    private lateinit var probeElapsedMsRe: Regex

    private fun extractProbeElapsedMs(detail: String): Long? =
        probeElapsedMsRe.find(detail)?.groupValues?.getOrNull(1)?.toLongOrNull()

    private fun noteLateSuccessIfAny(future: Future<ProbeOut>, boundedTimeoutMs: Int) {
        val out = try {
            // A probe that is not done yet gets up to 1.5 s more; any failure or timeout drops the
            // sample.
            if (future.isDone) future.get() else future.get(1_500L, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        } ?: return
        recordLateProbeSample(out, boundedTimeoutMs)
    }

    private fun recordLateSuccessSample(out: ProbeOut, boundedTimeoutMs: Int) {
        recordLateProbeSample(out, boundedTimeoutMs)
    }

    private fun recordLateProbeSample(out: ProbeOut, boundedTimeoutMs: Int) {
        // With no parsed elapsed time the sample counts as 750 ms over budget: a 5000 ms timeout
        // gives 5750.
        val elapsed = extractProbeElapsedMs(out.detail) ?: (boundedTimeoutMs + 750L)
        // A DPI-cut result only records a reset for the current network and never becomes a
        // latency sample.
        if (AdaptiveProbeBudget.isDpiCutDetail(out.detail)) {
            try {
                AdaptiveProbeBudget.recordDpiReset(AdaptiveProbeBudget.currentNet())
            } catch (e: Exception) {
            }
            return
        }
        val useful = out.ok || AdaptiveProbeBudget.isRstLatencyDetail(out.detail)
        if (!useful) return
        // Only successes slower than the budget are kept, while RST-latency results are kept at
        // any speed.
        if (elapsed <= boundedTimeoutMs && !AdaptiveProbeBudget.isRstLatencyDetail(out.detail)) return
        try {
            AdaptiveProbeBudget.observeProbeDetail(
                AdaptiveProbeBudget.currentNet(), elapsed, out.detail, out.ok, true,
            )
        } catch (e: Exception) {
        }
    }

    private fun observeAdaptiveSample(out: ProbeOut) {
        // Successes are ignored here, as are failures whose detail carries no elapsed time.
        if (out.ok) return
        val elapsed = extractProbeElapsedMs(out.detail) ?: return
        try {
            AdaptiveProbeBudget.observeProbeDetail(
                AdaptiveProbeBudget.currentNet(), elapsed, out.detail, false, false,
            )
        } catch (e: Exception) {
        }
    }

    // Readable names for SOCKS5 reply codes.
    private fun socksRepName(c: Int): String = when (c) {
        1 -> "общий сбой upstream"
        2 -> "запрещено правилами"
        3 -> "сеть недоступна"
        4 -> "хост недоступен"
        5 -> "соединение отвергнуто"
        6 -> "TTL истёк"
        7 -> "команда не поддержана"
        8 -> "тип адреса не поддержан"
        else -> "код $c"
    }
}
