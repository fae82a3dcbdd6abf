package com.zalrotec.freeze.remote

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

object WhitelistTester {

    private const val CARRIER_CONFIRM_GAP_MS = 650L
    private const val CARRIER_STABLE_MAX_WAVES = 3
    private const val CARRIER_STABLE_REQUIRED_WAVES = 2
    private const val DNS_RESOLVER_THREADS = 6
    private const val FULL_PROBE_REQUIRED_TARGETS = 2
    private const val LATE_SUCCESS_GRACE_MS = 1500L

    private const val LOG_TAG = "WhitelistTester"
    private const val NIO_LOG_MARKER = "APK-TCP-NIO-REFILL-V1"

    private const val PER_HOST_CAP = 2
    private const val PER_HOST_TIMEOUT_MS = 4500
    private const val NIO_CHANNEL_CAP = 256

    const val STRICT_WAVE_TARGETS = 2

    private val dnsResolverPool = ThreadPoolExecutor(
        DNS_RESOLVER_THREADS,
        DNS_RESOLVER_THREADS,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(192),
        ThreadFactory { r -> Thread(r, "wl-dns").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    private val recentTcpMsByUri = ConcurrentHashMap<String, Long>()

    private val probeExecutor: ExecutorService = Executors.newFixedThreadPool(
        64,
        ThreadFactory { r -> Thread(r, "wl-probe").apply { isDaemon = true } },
    )

    private val PROBE_TARGETS = listOf(
        ProbeTarget("www.apple.com", "/library/test/success.html"),
        ProbeTarget("connectivity-check.ubuntu.com", "/"),
        ProbeTarget("connectivitycheck.gstatic.com", "/generate_204"),
        ProbeTarget("cp.cloudflare.com", "/generate_204"),
    )

    private val lightProbeCursor = AtomicInteger(0)

    @Volatile
    private var lastProbeDetail: String = ""

    private val threadProbeDetail = ThreadLocal<String>()

    private val probeElapsedMsRe = Regex("\\((\\d+)ms\\)")

    private fun normalizeLookupHost(host: String): String =
        host.trim().removePrefix("[").removeSuffix("]")

    private fun isLiteralHost(normalizedHost: String): Boolean {
        if (normalizedHost.isEmpty()) return false
        // Any colon is taken as an IPv6 literal. An empty host is never treated as a literal.
        if (normalizedHost.contains(':')) return true
        return normalizedHost.all { it.isDigit() || it == '.' }
    }

    private fun resolveHostAddresses(host: String, deadlineNanos: Long): Array<InetAddress> {
        val normalizedHost = normalizeLookupHost(host)
        // IP literals are resolved directly, without the pool or the deadline.
        if (isLiteralHost(normalizedHost)) {
            return arrayOf(InetAddress.getByName(normalizedHost))
        }
        val remaining = deadlineNanos - System.nanoTime()
        if (remaining <= 0L) throw SocketTimeoutException("DNS deadline")
        val future = try {
            dnsResolverPool.submit(Callable { InetAddress.getAllByName(normalizedHost) })
        } catch (_: RejectedExecutionException) {
            // A full resolver queue or busy pool is reported as a timeout, so callers see one
            // failure type.
            throw SocketTimeoutException("DNS resolver saturated")
        }
        return try {
            future.get(remaining, TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            future.cancel(true)
            throw SocketTimeoutException("DNS deadline")
        } catch (e: InterruptedException) {
            future.cancel(true)
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // The lookup's own exception is rethrown unwrapped. A non-Exception cause becomes
            // UnknownHostException.
            throw (e.cause as? Exception) ?: UnknownHostException(normalizedHost)
        } finally {
            // This cancels the lookup on any exit path that leaves it running.
            if (!future.isDone) future.cancel(true)
        }
    }

    private fun tcpConnect(host: String, port: Int, timeoutMs: Int): Long {
        val started = System.nanoTime()
        val deadlineNanos = started + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(1).toLong())
        val addrs = resolveHostAddresses(host, deadlineNanos)
        var lastError: Exception? = null
        // At most the first two resolved addresses are tried, and they share the one overall
        // deadline.
        for (address in addrs.take(2)) {
            // Socket.connect treats a timeout of 0 as infinite, so the value is floored at 1 ms.
            val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime())
                .coerceAtLeast(1L)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
            if (System.nanoTime() >= deadlineNanos) {
                break
            }
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(address, port), remainingMs)
                }
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // This rethrows the error from the last address tried. The timeout is used only when no
        // attempt ran.
        throw lastError ?: SocketTimeoutException("TCP deadline")
    }

    // Endpoint identity for TCP probing: trimmed, lowercased host plus port.
    private fun tcpEndpointKey(c: WhitelistSubscription.Candidate): String =
        "${c.host.trim().lowercase(Locale.ROOT)}:${c.port}"

    internal fun tcpScanRepresentatives(
        candidates: List<WhitelistSubscription.Candidate>,
        maxCandidates: Int = candidates.size,
    ): List<WhitelistSubscription.Candidate> =
        candidates
            .take(maxCandidates.coerceAtLeast(0))
            .distinctBy { tcpEndpointKey(it) }

    // All callers share one fixed probe executor; the requested parallelism is bounded elsewhere.
    private fun probePool(parallelism: Int): ExecutorService {
        return probeExecutor
    }

    private fun logNio(message: String) {
        try {
            Log.i(LOG_TAG, "$NIO_LOG_MARKER: $message")
        } catch (_: Exception) {
        }
    }

    fun rankByTcp(
        candidates: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int = 2000,
        parallelism: Int = 20,
        maxCandidates: Int = 140,
        onProgress: (done: Int, total: Int, reachable: Int) -> Unit = { _, _, _ -> },
    ): List<Result> {
        if (candidates.isEmpty()) return emptyList()
        val pool = candidates.take(maxCandidates)
        val representatives = tcpScanRepresentatives(pool)
        val nioStartedNs = System.nanoTime()
        // If the NIO scan throws while this thread is interrupted, the result is an empty map and
        // no blocking scan starts. Any other failure yields null, which falls through to the
        // blocking scan.
        val latency = try {
            rankByTcpNio(representatives, perConnectTimeoutMs, parallelism, onProgress)
        } catch (e: Exception) {
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nioStartedNs)
            if (Thread.currentThread().isInterrupted) {
                logNio(
                    "NIO TCP-скан прерван, blocking fallback не запущен: " +
                        "endpoints=${representatives.size} window=${minOf(NIO_CHANNEL_CAP, representatives.size)} " +
                        "elapsedMs=$elapsedMs причина=${e.javaClass.simpleName}",
                )
                emptyMap()
            } else {
                logNio(
                    "NIO TCP-скан переключён на blocking fallback: endpoints=${representatives.size} " +
                        "window=${minOf(NIO_CHANNEL_CAP, representatives.size)} elapsedMs=$elapsedMs " +
                        "причина=${e.javaClass.simpleName}",
                )
                null
            }
        } ?: rankByTcpBlocking(representatives, perConnectTimeoutMs, parallelism, onProgress)
        // Latencies are keyed by endpoint, so every candidate in the pool that shares a host and
        // port gets the measured time of its representative. Ties in time are ordered by name.
        val ranked = pool.mapNotNull { c ->
            latency[tcpEndpointKey(c)]?.let { ms -> Result(c, ms, reachable = true) }
        }.sortedWith(compareBy(Result::tcpMs, Result::name))
        // Only reachable candidates are cached. An earlier entry for a URI stays until a new
        // successful scan overwrites it.
        for (r in ranked) recentTcpMsByUri[r.candidate.uri] = r.tcpMs
        return ranked
    }

    fun orderByCachedTcpMs(
        candidates: List<WhitelistSubscription.Candidate>,
    ): List<WhitelistSubscription.Candidate> {
        if (candidates.size <= 1) return candidates
        val hits = candidates.mapNotNull { c -> recentTcpMsByUri[c.uri]?.let { c to it } }
        if (hits.isEmpty()) return candidates
        // Candidates with a cached time come first, fastest first. The rest keep their input order
        // after them.
        val known = hits.sortedBy { it.second }.map { it.first }
        val knownUris = known.map { it.uri }.toHashSet()
        return known + candidates.filter { it.uri !in knownUris }
    }

    private fun rankByTcpBlocking(
        representatives: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int,
        parallelism: Int,
        onProgress: (done: Int, total: Int, reachable: Int) -> Unit,
    ): Map<String, Long> {
        val workers = parallelism.coerceIn(1, 64)
        val exec = probePool(workers)
        // The probe executor is shared and has 64 threads. This semaphore keeps this scan to at
        // most `workers` concurrent connects.
        val gate = Semaphore(workers)
        val ecs = ExecutorCompletionService<Pair<String, Long?>>(exec)
        val futures = ArrayList<Future<Pair<String, Long?>>>(representatives.size)
        val latency = HashMap<String, Long>(representatives.size)
        try {
            try {
                // Exceptions from the progress callback are ignored so that they cannot abort the
                // scan.
                onProgress(0, representatives.size, 0)
            } catch (_: Exception) {
            }
            representatives.forEach { c ->
                futures += ecs.submit(Callable<Pair<String, Long?>> {
                    var ms: Long? = null
                    // The permit is taken inside the task, so every task is queued at once and
                    // waits here for a slot.
                    gate.acquire()
                    try {
                        try {
                            // Any connect or DNS failure leaves ms null, and the endpoint counts
                            // as unreachable.
                            ms = tcpConnect(c.host, c.port, perConnectTimeoutMs)
                        } catch (_: Exception) {
                        }
                    } finally {
                        gate.release()
                    }
                    tcpEndpointKey(c) to ms
                })
            }
            val waves = ((representatives.size + workers - 1) / workers).coerceAtLeast(1)
            // Example: 50 endpoints with 20 workers make 3 waves, so the budget is 3 * (2000 +
            // 500) + 500 = 8000 ms. It is capped at 30 s no matter how many waves there are.
            val budgetMs = (waves * (perConnectTimeoutMs + 500L) + 500L).coerceAtMost(30_000L)
            val deadline = System.currentTimeMillis() + budgetMs
            var completed = 0
            while (completed < representatives.size && !Thread.currentThread().isInterrupted) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                val finished = try {
                    ecs.poll(left, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                } ?: break
                completed++
                val pair = try {
                    finished.get()
                } catch (_: Exception) {
                    null
                }
                val ms = pair?.second
                if (pair != null && ms != null) latency[pair.first] = ms
                try {
                    onProgress(completed, representatives.size, latency.size)
                } catch (_: Exception) {
                }
            }
        } finally {
            // Tasks still running or queued are cancelled so that they do not keep using shared
            // threads after the result is returned.
            futures.forEach { if (!it.isDone) it.cancel(true) }
            if (Thread.interrupted()) Thread.currentThread().interrupt()
        }
        return latency
    }

}
