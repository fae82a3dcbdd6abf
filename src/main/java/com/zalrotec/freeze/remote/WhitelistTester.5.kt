package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

object WhitelistTester {

    private val recentTcpMsByUri = ConcurrentHashMap<String, Long>()

    private val PROBE_TARGETS: List<ProbeTarget>

    private val lightProbeCursor: AtomicInteger

    /**
     * Width is 12 for parallelism up to 3, 10 for 4..9 and min(parallelism, 12) from 10 up, then
     * clamped to [2, poolSize]; e.g. parallelism 24 with a pool of 5 gives 5.
     */
    private fun multiXrayWaveWidth(parallelism: Int, poolSize: Int): Int {
        // A pool of 0 or 1 skips the clamp, because coerceIn(2, poolSize) needs poolSize >= 2.
        if (poolSize <= 1) return poolSize.coerceAtLeast(0)
        var ideal = 12
        if (parallelism > 3) {
            ideal = if (parallelism < 10) 10 else parallelism.coerceAtMost(12)
        }
        return ideal.coerceIn(2, poolSize)
    }

    // Orders the pool by TCP connect time: cached timings when at least half are known,
    // otherwise a fresh TCP ranking; candidates without a timing go last.
    private fun orderPoolByTcpConnectMs(
        picked: List<WhitelistSubscription.Candidate>,
        shouldCancel: () -> Boolean,
    ): List<WhitelistSubscription.Candidate> {
        if (picked.size <= 1 || shouldCancel()) return picked

        val cachedHits = picked.mapNotNull { c ->
            recentTcpMsByUri[c.uri]?.let { ms -> c to ms }
        }
        // Cached timings are trusted once half the pool has them; e.g. 3 of 6 takes this path, 2
        // of 6 re-ranks.
        if (cachedHits.size * 2 >= picked.size) {
            val known = cachedHits.sortedBy { it.second }.map { it.first }
            val knownUris = known.mapTo(HashSet()) { it.uri }
            val rest = picked.filter { it.uri !in knownUris }
            return if (rest.isEmpty()) known else known + rest
        }

        val timed = try {
            // A 900 ms connect timeout, with up to 64 connects at once.
            rankByTcp(picked, 900, minOf(64, picked.size.coerceAtLeast(1)), picked.size)
        } catch (_: Exception) {
            emptyList()
        }
        // If ranking fails or is cancelled, the caller's order is kept unchanged.
        if (shouldCancel() || timed.isEmpty()) return picked

        val byUri = timed.associateBy { it.candidate.uri }
        val fast = timed.sortedBy { it.tcpMs }.map { it.candidate }
        val rest = picked.filter { !byUri.containsKey(it.uri) }
        return if (rest.isEmpty()) fast else fast + rest
    }

    fun probeStreaming(
        candidates: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int = 1500,
        parallelism: Int = 24,
        maxCandidates: Int = 140,
        onReachable: (Result) -> Boolean,
    ) {
        if (candidates.isEmpty()) return

        val pool = candidates.take(maxCandidates)
        val workers = parallelism.coerceIn(1, 64)
        val exec = probePool(workers)
        // Caps in-flight connects at the worker count, even if the pool hands out more threads.
        val gate = Semaphore(workers)
        val ecs = ExecutorCompletionService<Result?>(exec)
        val submitted = ArrayList<Future<Result?>>(pool.size)

        try {
            for (c in pool) {
                submitted += ecs.submit {
                    gate.acquire()
                    try {
                        Result(c, tcpConnect(c.host, c.port, perConnectTimeoutMs), true)
                    } catch (_: Exception) {
                        // A failed connect yields null, which the loop below counts as done but
                        // never reports.
                        null
                    } finally {
                        gate.release()
                    }
                }
            }

            var done = 0
            // Counts completions rather than submissions, so the loop ends once every probe has
            // finished.
            while (done < pool.size) {
                val f = try {
                    ecs.take()
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so callers still see the cancellation after the
                    // break.
                    Thread.currentThread().interrupt()
                    break
                }
                done++
                val r = try {
                    f.get()
                } catch (_: Exception) {
                    null
                }
                if (r != null && r.ok) {
                    val keepGoing = onReachable(r)
                    // A false from onReachable stops reporting; the finally block then cancels
                    // unfinished probes.
                    if (!keepGoing) break
                }
            }
        } finally {
            for (f in submitted) {
                // cancel(true) interrupts probes still blocked in a connect.
                if (!f.isDone) f.cancel(true)
            }
        }
    }

    private fun probeCarrierCandidate(
        ctx: Context,
        c: WhitelistSubscription.Candidate,
        exitUri: String,
        basePort: Int,
        portSlot: Ref.IntRef,
        idx: Int,
        perTestTimeoutMs: Int,
        probeAttempts: Int,
        onCandidateCompleted: (WhitelistSubscription.Candidate, Long) -> Unit,
    ): Pair<WhitelistSubscription.Candidate, Long> {
        val ms = VlessEngine.testChain(
            ctx,
            c.uri,
            exitUri,
            basePort + portSlot.element + idx,
            perTestTimeoutMs,
            probeAttempts.coerceIn(1, 2),
        )
        // A cancelled test still returns its timing but skips the completion callback.
        if (!Thread.currentThread().isInterrupted) {
            onCandidateCompleted(c, ms)
        }
        return c to ms
    }

    fun socksProbeLight(
        timeoutMs: Int = 2500,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean {
        // floorMod keeps the index in range after the counter wraps negative, so targets rotate
        // round-robin.
        val targetIndex = Math.floorMod(lightProbeCursor.getAndIncrement(), PROBE_TARGETS.size)
        val target = PROBE_TARGETS[targetIndex]
        val boundedTimeout = timeoutMs.coerceAtLeast(1)
        val deadlineNanos = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(boundedTimeout.toLong())
        val sockets = ProbeSocketRegistry()
        val exec = probePool(1)
        val future = exec.submit<ProbeOut> {
            socksProbeOne(
                target.host,
                target.path,
                target.port,
                boundedTimeout,
                localPort,
                deadlineNanos,
                sockets,
            )
        }
        val r = try {
            // Waits only for what is left of the shared deadline, at least 1 ns.
            val left = (deadlineNanos - System.nanoTime()).coerceAtLeast(1L)
            future.get(left, TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            noteLateSuccessIfAny(future, boundedTimeout)
            ProbeOut(false, "общий deadline ${boundedTimeout}ms истёк")
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            ProbeOut(false, "проверка отменена")
        } catch (e: Exception) {
            ProbeOut(false, "сбой зонда: ${e.javaClass.simpleName}")
        } finally {
            // Closing the sockets unblocks a worker stuck in I/O that interruption alone may not
            // reach.
            sockets.cancelAndClose()
            if (!future.isDone) future.cancel(true)
        }
        rememberProbeDetail("${shortTarget(target.host)}=${r.detail}")
        observeAdaptiveSample(r)
        return r.ok
    }

    fun socksProbe(
        timeoutMs: Int = 6000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean = socksProbeAtLeast(timeoutMs, localPort, 2).ok

    fun socksProbeSummary(
        timeoutMs: Int = 6000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): ProbeSummary = socksProbeAtLeast(timeoutMs, localPort, 2, collectAll = true)

    fun socksProbeCarrierCandidate(
        timeoutMs: Int = 5000,
        attempts: Int = 1,
        localPort: Int = VlessEngine.liveSocksPort(),
        abortReason: () -> String? = { null },
    ): Boolean {
        // One or two waves; the first passing wave returns true.
        val rounds = attempts.coerceIn(1, 2)
        val acc = StringBuilder()
        repeat(rounds) { i ->
            val wave = socksProbeAtLeast(
                timeoutMs,
                localPort,
                2,
                abortReason = abortReason,
            )
            if (acc.isNotEmpty()) acc.append("  //  ")
            acc.append("sidecar-волна ${i + 1}/$rounds: ").append(wave.detail)
            if (wave.ok) {
                rememberProbeDetail(acc.toString())
                return true
            }
        }
        rememberProbeDetail(acc.toString())
        return false
    }

    fun socksProbeCarrierStable(
        timeoutMs: Int = 5000,
        attempts: Int = 3,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean {
        // At least two waves, since two passes are required.
        val rounds = attempts.coerceIn(2, 3)
        val acc = StringBuilder()
        val waves = ArrayList<Boolean>(rounds)
        repeat(rounds) { i ->
            val wave = socksProbeAtLeast(timeoutMs, localPort, 2)
            waves += wave.ok
            if (acc.isNotEmpty()) acc.append("  //  ")
            acc.append("стабильная волна ${i + 1}/$rounds: ").append(wave.detail)
            if (carrierStableDecision(waves, required = 2)) {
                rememberProbeDetail(acc.toString())
                return true
            }
            val wavesLeft = rounds - waves.size
            // Stops early once the remaining waves cannot reach two passes; e.g. 3 rounds with the
            // first two failing gives 0 + 1 < 2.
            if (waves.count { it } + wavesLeft < 2) {
                rememberProbeDetail(acc.toString())
                return false
            }
            // The 650 ms pause falls only between waves, never after the last one.
            if (i < rounds - 1) {
                try {
                    Thread.sleep(650)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    rememberProbeDetail(acc.toString())
                    return false
                }
            }
        }
        rememberProbeDetail(acc.toString())
        return carrierStableDecision(waves, required = 2)
    }

    fun socksProbeLiveRescue(
        timeoutMs: Int = 8000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): ProbeSummary = socksProbeAtLeast(timeoutMs, localPort, minOkCount = 1, collectAll = true)

    internal fun carrierStableDecision(
        waves: List<Boolean>,
        required: Int = 2,
    ): Boolean = waves.count { it } >= required.coerceAtLeast(1)

}
