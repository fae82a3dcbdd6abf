/*
 * Tests proxy carrier candidates and ranks them. A TCP connect scan orders candidates by connect
 * time and caches the result per URI; it tries a non-blocking selector first and falls back to a
 * thread pool. A selection step spreads a test budget across hosts and carrier groups, and chain
 * tests through VlessEngine then pick working carriers in waves. A second family of probes sends
 * HTTP(S) requests through a local SOCKS5 port to fixed targets and counts 2xx/3xx answers within
 * a deadline, with several pass policies layered on top. Concurrent work goes to one shared daemon
 * executor, and name lookups go to a separate bounded resolver pool.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.IntRef
import kotlin.math.min

object WhitelistTester {
    /**
     * Pause that socksProbeCarrierStable sleeps between its confirmation waves.
     */
    private const val CARRIER_CONFIRM_GAP_MS = 650L

    /**
     * Upper bound on the waves socksProbeCarrierStable runs; its attempts argument is clamped
     * between the required count and this value.
     */
    private const val CARRIER_STABLE_MAX_WAVES = 3

    /**
     * Passing waves socksProbeCarrierStable needs; it is also the lower clamp on its wave count,
     * so enough waves can always run to reach it.
     */
    private const val CARRIER_STABLE_REQUIRED_WAVES = 2

    /**
     * Fixed core and maximum size of dnsResolverPool, so at most this many blocking name lookups
     * run at once across all callers.
     */
    private const val DNS_RESOLVER_THREADS = 6

    /**
     * Targets that must answer for socksProbe, socksProbeSummary and the carrier probes to pass:
     * two of the four PROBE_TARGETS.
     */
    private const val FULL_PROBE_REQUIRED_TARGETS = 2

    /**
     * After a threshold miss, socksProbeAtLeast keeps collecting straggling answers for this long,
     * only to feed the adaptive budget.
     */
    private const val LATE_SUCCESS_GRACE_MS = 1500L

    private const val LOG_TAG = "WhitelistTester"

    /**
     * Prefix on every logNio line so scan logs can be filtered out of the device log.
     */
    private const val NIO_LOG_MARKER = "APK-TCP-NIO-REFILL-V1"

    /**
     * spread keeps at most this many candidates per exact host string in its main list; the rest
     * go to an overflow tail.
     */
    private const val PER_HOST_CAP = 2

    /**
     * Per-target cap in socksProbeAtLeast: each target's socket timeouts use min(timeout, this),
     * while the shared deadline still comes from the full timeout.
     */
    private const val PER_HOST_TIMEOUT_MS = 4500

    /**
     * Most connecting SocketChannels rankByTcpNio keeps open at once.
     */
    private const val NIO_CHANNEL_CAP = 256

    /**
     * Default threshold for liveRescueDecision: the successes each wave needs for ACCEPT_STRICT.
     */
    const val STRICT_WAVE_TARGETS = 2

    /**
     * Bounded resolver pool: with all 6 threads busy and 192 lookups queued, AbortPolicy makes
     * submit throw, and resolveHostAddresses reports that as a saturation timeout instead of
     * blocking. Daemon threads don't keep the process alive.
     */
    private val dnsResolverPool = ThreadPoolExecutor(
        DNS_RESOLVER_THREADS,
        DNS_RESOLVER_THREADS,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(192),
        ThreadFactory { r -> Thread(r, "wl-dns").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    /**
     * Last measured TCP connect time per candidate URI. rankByTcp writes it, and
     * orderByCachedTcpMs and orderPoolByTcpConnectMs read it. Entries are overwritten and never
     * removed.
     */
    private val recentTcpMsByUri = ConcurrentHashMap<String, Long>()

    /**
     * Shared 64-thread pool for blocking scans, selector-scan lookups, streaming probes and SOCKS
     * probes; callers bound their own concurrency with semaphores or fixed task counts.
     */
    private val probeExecutor: ExecutorService = Executors.newFixedThreadPool(
        64,
        ThreadFactory { r -> Thread(r, "wl-probe").apply { isDaemon = true } },
    )

    /**
     * SOCKS probe targets: socksProbeAtLeast runs all four at once, and socksProbeLight picks one
     * in rotation. All use the default port 443, so every probe goes through TLS.
     */
    private val PROBE_TARGETS = listOf(
        ProbeTarget("www.apple.com", "/library/test/success.html"),
        ProbeTarget("connectivity-check.ubuntu.com", "/"),
        ProbeTarget("connectivitycheck.gstatic.com", "/generate_204"),
        ProbeTarget("cp.cloudflare.com", "/generate_204"),
    )

    /**
     * Rotation counter for socksProbeLight; only its value modulo the target count is used.
     */
    private val lightProbeCursor = AtomicInteger(0)

    /** Most recent probe detail recorded by any thread. */
    @Volatile var lastProbeDetail: String? = null
        private set

    /**
     * Detail of the last probe run on the calling thread; currentProbeDetail prefers it, so probes
     * on other threads can't replace what this caller reads.
     */
    private val threadProbeDetail = ThreadLocal<String>()

    /**
     * Matches the "(NNNms)" suffix that socksProbeOne appends and captures the digits.
     */
    private val probeElapsedMsRe = Regex("\\((\\d+)ms\\)")

    /**
     * Strips whitespace and IPv6 brackets, so "[::1]" becomes "::1" before the literal check and
     * the lookup.
     */
    private fun normalizeLookupHost(host: String): String =
        host.trim().removePrefix("[").removeSuffix("]")

    private fun isLiteralHost(normalizedHost: String): Boolean {
        if (normalizedHost.isEmpty()) return false
        if (normalizedHost.contains(':')) return true
        return normalizedHost.all { it.isDigit() || it == '.' }
    }

    /**
     * Resolves within a deadline the caller shares. Literals are parsed on the calling thread.
     * Names go to dnsResolverPool and are waited on only for the time left, because
     * InetAddress.getAllByName takes no timeout of its own.
     */
    private fun resolveHostAddresses(host: String, deadlineNanos: Long): Array<InetAddress> {
        val normalizedHost = normalizeLookupHost(host)
        if (isLiteralHost(normalizedHost)) {
            return arrayOf(InetAddress.getByName(normalizedHost))
        }
        val remaining = deadlineNanos - System.nanoTime()
        // A deadline that is already spent fails without queueing a lookup.
        if (remaining <= 0L) throw SocketTimeoutException("DNS deadline")
        val future = try {
            dnsResolverPool.submit(Callable { InetAddress.getAllByName(normalizedHost) })
        } catch (_: RejectedExecutionException) {
            throw SocketTimeoutException("DNS resolver saturated")
        }
        return try {
            future.get(remaining, TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            // Cancels with interrupt so the lookup does not stay attached to a caller that has
            // given up.
            future.cancel(true)
            throw SocketTimeoutException("DNS deadline")
        } catch (e: InterruptedException) {
            future.cancel(true)
            // Restores the interrupt flag before rethrowing, so callers' isInterrupted checks
            // still see the cancellation.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // Rethrows the lookup's own exception; a cause that is not an Exception, such as an
            // Error, is replaced by UnknownHostException for this host.
            throw (e.cause as? Exception) ?: UnknownHostException(normalizedHost)
        } finally {
            // Cancels any lookup still running, whichever way the method exits.
            if (!future.isDone) future.cancel(true)
        }
    }

    /**
     * Returns milliseconds from the start of the call, so lookup time is included. One deadline
     * covers the lookup and up to two connects. Example: timeoutMs 2000, lookup 300 ms, first
     * address fails at 1200 ms; the second address gets about 800 ms.
     */
    private fun tcpConnect(host: String, port: Int, timeoutMs: Int): Long {
        val started = System.nanoTime()
        // Timeouts below 1 ms are raised to 1, so the deadline always lies ahead of the start.
        val deadlineNanos = started + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(1).toLong())
        val addrs = resolveHostAddresses(host, deadlineNanos)
        var lastError: Exception? = null
        // Only the first two resolved addresses are tried.
        for (address in addrs.take(2)) {
            // The lower clamp to 1 matters because Socket.connect treats 0 as no timeout, and the
            // upper clamp fits its Int parameter.
            val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime())
                .coerceAtLeast(1L)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
            if (System.nanoTime() >= deadlineNanos) {
                break
            }
            try {
                // The socket is closed right after connecting; only reachability and timing are
                // kept.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(address, port), remainingMs)
                }
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Throws the last connect error, or a timeout if the deadline ran out before any attempt.
        throw lastError ?: SocketTimeoutException("TCP deadline")
    }

    // Endpoint identity for TCP probing: trimmed, lowercased host plus port.
    private fun tcpEndpointKey(c: WhitelistSubscription.Candidate): String =
        "${c.host.trim().lowercase(Locale.ROOT)}:${c.port}"

    /**
     * Keeps the first candidate of each endpoint among the first maxCandidates, in input order; a
     * negative maxCandidates gives an empty list. Example: "A.host:443" and " a.host:443" share
     * one key, so only the first is scanned.
     */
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

    /**
     * Exceptions from logging are swallowed, so a log call can't abort a scan.
     */
    private fun logNio(message: String) {
        try {
            Log.i(LOG_TAG, "$NIO_LOG_MARKER: $message")
        } catch (_: Exception) {
        }
    }

    /**
     * Scans each distinct endpoint once and gives its latency to every candidate at that endpoint.
     * Returns reachable candidates sorted by latency, then label, and refreshes recentTcpMsByUri.
     * Example: two URIs at one host:port that connect in 120 ms both appear with 120.
     */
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
        // The selector scan runs first. If it throws, the blocking scan runs, unless the thread is
        // interrupted; then an empty map ends all work.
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
                // When interrupted, no fallback runs, so no candidate is reported reachable.
                emptyMap()
            } else {
                logNio(
                    "NIO TCP-скан переключён на blocking fallback: endpoints=${representatives.size} " +
                        "window=${minOf(NIO_CHANNEL_CAP, representatives.size)} elapsedMs=$elapsedMs " +
                        "причина=${e.javaClass.simpleName}",
                )
                // null selects the blocking fallback through the elvis operator below.
                null
            }
        } ?: rankByTcpBlocking(representatives, perConnectTimeoutMs, parallelism, onProgress)
        // Walks the whole pool, not just the representatives, so duplicates of a reachable
        // endpoint are included; unreachable candidates are dropped.
        val ranked = pool.mapNotNull { c ->
            latency[tcpEndpointKey(c)]?.let { ms -> Result(c, ms, ok = true) }
        }.sortedWith(compareBy<Result>({ it.tcpMs }, { it.candidate.label }))
        for (r in ranked) recentTcpMsByUri[r.candidate.uri] = r.tcpMs
        return ranked
    }

    /**
     * Candidates with a cached TCP time come first, fastest first, and the rest follow in their
     * original order. Lists of size 0 or 1, or with no cached entry, are returned unchanged.
     */
    fun orderByCachedTcpMs(
        candidates: List<WhitelistSubscription.Candidate>,
    ): List<WhitelistSubscription.Candidate> {
        if (candidates.size <= 1) return candidates
        val hits = candidates.mapNotNull { c -> recentTcpMsByUri[c.uri]?.let { c to it } }
        if (hits.isEmpty()) return candidates
        val known = hits.sortedBy { it.second }.map { it.first }
        val knownUris = known.map { it.uri }.toHashSet()
        return known + candidates.filter { it.uri !in knownUris }
    }

    /**
     * One task per endpoint on the shared executor, with a semaphore limiting concurrent connects
     * to parallelism clamped to 1..64. Returns endpoint key to connect ms for endpoints that
     * connected within the scan budget.
     */
    private fun rankByTcpBlocking(
        representatives: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int,
        parallelism: Int,
        onProgress: (done: Int, total: Int, reachable: Int) -> Unit,
    ): Map<String, Long> {
        val workers = parallelism.coerceIn(1, 64)
        val exec = probePool(workers)
        val gate = Semaphore(workers)
        val ecs = ExecutorCompletionService<Pair<String, Long?>>(exec)
        val futures = ArrayList<Future<Pair<String, Long?>>>(representatives.size)
        val latency = HashMap<String, Long>(representatives.size)
        try {
            try {
                // Progress callbacks are guarded, so a failing listener can't stop the scan.
                onProgress(0, representatives.size, 0)
            } catch (_: Exception) {
            }
            representatives.forEach { c ->
                futures += ecs.submit(Callable<Pair<String, Long?>> {
                    var ms: Long? = null
                    // Tasks wait on the semaphore, so at most workers connects run even though the
                    // executor has more threads.
                    gate.acquire()
                    try {
                        try {
                            ms = tcpConnect(c.host, c.port, perConnectTimeoutMs)
                        } catch (_: Exception) {
                        }
                    } finally {
                        gate.release()
                    }
                    // A failed connect still yields a pair with null, so every finished task
                    // counts toward completed.
                    tcpEndpointKey(c) to ms
                })
            }
            // Budget: one connect timeout plus 500 ms per wave of workers, plus 500 ms, capped at
            // 30 s. Example: 140 endpoints, 20 workers, 2000 ms timeout gives 7 waves, so 7 × 2500
            // + 500 = 18000 ms.
            val waves = ((representatives.size + workers - 1) / workers).coerceAtLeast(1)
            val budgetMs = (waves * (perConnectTimeoutMs + 500L) + 500L).coerceAtMost(30_000L)
            val deadline = System.currentTimeMillis() + budgetMs
            var completed = 0
            // Ends when all results are in, on interrupt, when the budget runs out, or when a poll
            // times out with nothing finished.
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
                // Only successful connects enter the map; its size is the reachable count passed
                // to onProgress.
                if (pair != null && ms != null) latency[pair.first] = ms
                try {
                    onProgress(completed, representatives.size, latency.size)
                } catch (_: Exception) {
                }
            }
        } finally {
            // Unfinished tasks are cancelled with interrupt, so stragglers don't keep threads and
            // permits after return.
            futures.forEach { if (!it.isDone) it.cancel(true) }
            if (Thread.interrupted()) Thread.currentThread().interrupt()
        }
        return latency
    }

    /**
     * Name lookups run on the shared executor, at most dnsWorkers at a time. Resolved IPv4
     * addresses feed up to NIO_CHANNEL_CAP connecting SocketChannels watched by one Selector. One
     * loop on the calling thread drives both. Each endpoint finishes at most once through
     * noteDone. Selector failures propagate after cleanup, so rankByTcp can fall back.
     */
    @Throws(IOException::class)
    private fun rankByTcpNio(
        representatives: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int,
        parallelism: Int,
        onProgress: (completed: Int, total: Int, endpointsReady: Int) -> Unit
    ): Map<String, Long> {
        // Одна TCP-попытка, зарегистрированная в selector.
        class Pend(val key: String, val channel: SocketChannel?, val startedNanos: Long) {
            /**
             * Set by closeAttempt, so a second close neither cancels again nor decrements
             * openChannels again.
             */
            var closed = false
        }

        // Результат DNS для одного кандидата.
        class DnsResult(val candidate: WhitelistSubscription.Candidate, val addrs: List<InetAddress>)

        if (representatives.isEmpty()) return emptyMap()

        // At most six lookups in flight, fewer when parallelism is lower; parallelism has no other
        // effect here.
        val dnsWorkers = parallelism.coerceIn(1, 64).coerceAtMost(6)
        val connectTimeoutMs = perConnectTimeoutMs.coerceAtLeast(1)
        val total = representatives.size
        // Общий бюджет рассчитан на число волн, которых хватает и DNS-окну, и окну сокетов,
        // но не превышает 30 секунд.
        val channelWindow = minOf(NIO_CHANNEL_CAP, total)
        val dnsWaves = (total + dnsWorkers - 1) / dnsWorkers
        val tcpWaves = (total + channelWindow - 1) / channelWindow
        val waves = maxOf(dnsWaves, tcpWaves).coerceAtLeast(1)
        // Example: 140 endpoints with parallelism 20 give 6 lookup slots and a window of 140.
        // Lookups need 24 waves and TCP one, so 24 × 2500 + 500 = 60500 ms, capped to 30000. With
        // 24 endpoints at 900 ms: 4 waves, 6100 ms.
        val budgetMs = (waves * (connectTimeoutMs + 500L) + 500L).coerceAtMost(30_000L)
        val started = System.nanoTime()
        val deadlineNanos = started + TimeUnit.MILLISECONDS.toNanos(budgetMs)
        val connectTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(connectTimeoutMs.toLong())
        val endpointLatency = HashMap<String, Long>(total)
        // Endpoints already counted as done; stops one endpoint from being counted twice through
        // the DNS and TCP paths.
        val finishedKeys = HashSet<String>(total)
        // Endpoints that already had a TCP attempt, so a repeated lookup result can't open a
        // second socket.
        val startedTcpKeys = HashSet<String>(total)
        try {
            onProgress(0, total, 0)
        } catch (_: Exception) {
        }

        var completed = 0
        var startedTcp = 0
        var dnsFailed = 0
        var openChannels = 0
        var maxOpenChannels = 0
        var connectException: String? = null
        // If no Selector can be opened, the failure is logged and rethrown, which makes rankByTcp
        // use the blocking scan.
        val selector = try {
            Selector.open()
        } catch (e: Exception) {
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            logNio(
                "NIO TCP-скан: endpoints=$total window=$channelWindow elapsedMs=$elapsedMs alive=0 peak=0 " +
                    "unfinished=$total startedTcp=0 completed=0 dnsFailed=0 " +
                    "отмена=${Thread.currentThread().isInterrupted} ошибка=${e.javaClass.simpleName}"
            )
            throw e
        }
        // Live connect attempts keyed by selection key; the same Pend is attached to the key when
        // it is registered.
        val activeKeys = HashMap<SelectionKey, Pend>(channelWindow)
        // Endpoints whose lookup produced addresses, waiting for a free socket slot.
        val dnsReady = ArrayDeque<DnsResult>(channelWindow)
        // Names not yet submitted for lookup, in representatives order.
        val dnsPending = ArrayDeque<WhitelistSubscription.Candidate>(total)
        val dnsExecutor = ExecutorCompletionService<DnsResult>(probePool(dnsWorkers))
        // In-flight lookup futures mapped to their candidate, so a failed future can still be
        // charged to its endpoint; its size is the concurrency check in submitDns.
        val dnsJobs = LinkedHashMap<Future<DnsResult>, WhitelistSubscription.Candidate>(dnsWorkers)

        // Marks an endpoint finished, records its latency if given, and reports progress. Returns
        // false if the endpoint was already finished, which lets callers count dnsFailed only
        // once.
        fun noteDone(key: String, latencyMs: Long? = null): Boolean {
            if (!finishedKeys.add(key)) return false
            if (latencyMs != null) {
                val previous = endpointLatency[key]
                if (previous == null || latencyMs < previous) endpointLatency[key] = latencyMs
            }
            completed++
            try {
                onProgress(completed, total, endpointLatency.size)
            } catch (_: Exception) {
            }
            return true
        }

        // Idempotent: cancels the key, closes the channel and frees one window slot; the floor at
        // 0 keeps the counter from going negative.
        fun closeAttempt(key: SelectionKey, pend: Pend) {
            if (pend.closed) return
            pend.closed = true
            try {
                key.cancel()
                pend.channel?.close()
            } catch (_: Exception) {
            }
            openChannels = (openChannels - 1).coerceAtLeast(0)
        }

        // Отправляет DNS-запросы из очереди, пока число одновременных запросов не дойдёт до dnsWorkers.
        fun submitDns() {
            // Submits while the thread isn't interrupted, a lookup slot is free, names are queued
            // and the scan budget isn't spent.
            while (
                !Thread.currentThread().isInterrupted &&
                dnsJobs.size < dnsWorkers &&
                dnsPending.isNotEmpty() &&
                System.nanoTime() < deadlineNanos
            ) {
                val item = dnsPending.removeFirst()
                try {
                    dnsJobs[dnsExecutor.submit {
                        DnsResult(
                            item,
                            try {
                                // Each lookup gets its own deadline, one connect timeout from
                                // submission, and keeps only IPv4 addresses; a failure or an
                                // IPv6-only answer becomes an empty list.
                                resolveHostAddresses(item.host, System.nanoTime() + connectTimeoutNanos).filterIsInstance<java.net.Inet4Address>()
                            } catch (_: Exception) {
                                emptyList()
                            }
                        )
                    }] = item
                } catch (_: Exception) {
                    // A rejected submission ends the endpoint as a lookup failure.
                    if (noteDone(tcpEndpointKey(item))) dnsFailed++
                }
            }
        }

        // Frees the lookup slot, then either queues the addresses for connecting or ends the
        // endpoint as a lookup failure.
        fun consumeDns(future: Future<DnsResult>) {
            val candidate = dnsJobs.remove(future)
            try {
                val result = future.get()
                if (result.addrs.isEmpty()) {
                    if (noteDone(tcpEndpointKey(result.candidate))) dnsFailed++
                } else dnsReady.addLast(result)
            } catch (_: Exception) {
                if (candidate != null && noteDone(tcpEndpointKey(candidate))) dnsFailed++
            }
        }

        // Takes every finished lookup without waiting.
        fun drainDns() {
            while (true) {
                val future = dnsExecutor.poll() ?: break
                consumeDns(future)
            }
        }

        // Открывает новые TCP-попытки из готовых DNS-результатов, пока есть место в окне сокетов.
        fun refillChannels() {
            // Stops when no resolved endpoint is waiting, the window is full, the thread is
            // interrupted or the budget is spent.
            while (
                dnsReady.isNotEmpty() &&
                openChannels < channelWindow &&
                !Thread.currentThread().isInterrupted &&
                System.nanoTime() < deadlineNanos
            ) {
                val result = dnsReady.removeFirst()
                val candidate = result.candidate
                val epKey = tcpEndpointKey(candidate)
                // Skips endpoints that are already finished or already started.
                if (finishedKeys.contains(epKey) || !startedTcpKeys.add(epKey)) continue
                // Counted before the address check, so startedTcp includes attempts that end for
                // lack of an address.
                startedTcp++
                val address = result.addrs.firstOrNull()
                if (address == null) {
                    noteDone(epKey)
                    continue
                }
                var newChannel: SocketChannel? = null
                try {
                    newChannel = SocketChannel.open()
                    newChannel.configureBlocking(false)
                    val startedNanos = System.nanoTime()
                    // A non-blocking connect can complete at once; then latency is taken here and
                    // the channel is never registered.
                    if (newChannel.connect(InetSocketAddress(address, candidate.port))) {
                        newChannel.close()
                        noteDone(epKey, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos))
                        continue
                    }
                    val pend = Pend(epKey, newChannel, startedNanos)
                    // OP_CONNECT fires when the connect completes or fails; finishConnect in the
                    // loop tells which.
                    activeKeys[newChannel.register(selector, SelectionKey.OP_CONNECT, pend)] = pend
                    openChannels++
                    maxOpenChannels = maxOf(maxOpenChannels, openChannels)
                } catch (_: Exception) {
                    try {
                        newChannel?.close()
                    } catch (_: Exception) {
                    }
                    // Any error while opening, connecting or registering ends the endpoint without
                    // a latency.
                    noteDone(epKey)
                }
            }
        }

        // Ends an attempt whose key fired without producing a connection.
        fun failConnectedAttempt(key: SelectionKey, pend: Pend) {
            activeKeys.remove(key)
            closeAttempt(key, pend)
            noteDone(pend.key)
        }

        // IP-литералы разрешаются сразу, остальные хосты уходят в очередь DNS.
        for (c in representatives) {
            // Literals skip the lookup queue and, unlike looked-up names, are not filtered to
            // IPv4; a literal that fails to parse ends as a lookup failure.
            if (Thread.currentThread().isInterrupted) break
            val host = normalizeLookupHost(c.host)
            if (isLiteralHost(host)) {
                val literalAddresses = try {
                    listOf(InetAddress.getByName(host))
                } catch (_: Exception) {
                    emptyList()
                }
                if (literalAddresses.isNotEmpty()) {
                    dnsReady.addLast(DnsResult(c, literalAddresses))
                    continue
                }
                if (noteDone(tcpEndpointKey(c))) dnsFailed++
                continue
            }
            dnsPending.addLast(c)
        }

        try {
            // Each turn: take finished lookups, expire old attempts, check the budget, submit
            // lookups, open sockets, then wait on lookups or on the selector.
            submitDns()
            while (true) {
                if (completed >= total || Thread.currentThread().isInterrupted) break
                drainDns()
                val now = System.nanoTime()
                // Expired keys are collected first and removed afterwards, because activeKeys
                // can't change while it is being iterated.
                val timedOutKeys = mutableListOf<SelectionKey>()
                for (active in activeKeys) {
                    // Each attempt is timed from its own start, not from the scan start.
                    if (now - active.value.startedNanos >= connectTimeoutNanos) {
                        timedOutKeys += active.key
                    }
                }
                for (timedOutKey in timedOutKeys) {
                    val timedOutPend = activeKeys[timedOutKey] ?: continue
                    activeKeys.remove(timedOutKey)
                    closeAttempt(timedOutKey, timedOutPend)
                    noteDone(timedOutPend.key)
                }
                if (
                    completed >= total ||
                    Thread.currentThread().isInterrupted ||
                    System.nanoTime() >= deadlineNanos
                ) break

                submitDns()
                refillChannels()
                if (completed >= total || Thread.currentThread().isInterrupted) break
                // Nothing in flight and nothing queued means the remaining endpoints can't
                // progress, so the loop ends.
                if (activeKeys.isEmpty() && dnsReady.isEmpty() && dnsJobs.isEmpty() && dnsPending.isEmpty()) break

                val remainingTotal = TimeUnit.NANOSECONDS.toMillis((deadlineNanos - System.nanoTime()).coerceAtLeast(1L)).coerceAtLeast(1L)
                // Waits at most 50 ms, so finished lookups and expired attempts are handled
                // promptly. Example: 20 ms of budget left with a 900 ms connect timeout gives a 20
                // ms wait.
                val waitMillis = minOf(50L, remainingTotal, connectTimeoutMs.toLong()).coerceAtLeast(1L)
                // With no socket registered, a selector wait would not notice finished lookups, so
                // the loop waits on the lookup completion queue instead.
                if (activeKeys.isEmpty() && dnsJobs.isNotEmpty()) {
                    val finishedDns = try {
                        dnsExecutor.poll(waitMillis, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                    if (finishedDns != null) consumeDns(finishedDns)
                    continue
                }

                selector.select(waitMillis)
                if (Thread.currentThread().isInterrupted) break

                val it = selector.selectedKeys().iterator()
                while (it.hasNext()) {
                    val sk = it.next()
                    // Keys must be removed from the selected set by hand, or they are reported
                    // again on the next select.
                    it.remove()
                    if (Thread.currentThread().isInterrupted) break
                    // Keys of attempts that are already closed are ignored.
                    val pend = activeKeys[sk] ?: continue
                    if (!sk.isValid || !sk.isConnectable) {
                        failConnectedAttempt(sk, pend)
                        continue
                    }
                    val connected = try {
                        // If finishConnect returns false, the attempt stays pending until it fires
                        // again or times out; an exception means the connect failed.
                        pend.channel?.finishConnect() == true
                    } catch (e: Exception) {
                        failConnectedAttempt(sk, pend)
                        continue
                    }
                    if (connected) {
                        activeKeys.remove(sk)
                        // Latency runs from the attempt's own start, so lookup time is excluded,
                        // unlike in tcpConnect.
                        val latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pend.startedNanos)
                        closeAttempt(sk, pend)
                        noteDone(pend.key, latency)
                    }
                }
            }
        } catch (e: Exception) {
            // Kept for the summary log before the exception is rethrown.
            connectException = e.javaClass.simpleName
            throw e
        } finally {
            // Runs on every exit: cancels pending lookups, closes sockets and the selector, and
            // writes one summary line. Endpoints still open at the deadline show as unfinished
            // rather than as failures.
            for (key in dnsJobs.keys) {
                if (!key.isDone) key.cancel(true)
            }
            dnsJobs.clear()
            // Iterates over a copy, because entries are removed inside the loop.
            for ((key, pend) in activeKeys.toList()) {
                activeKeys.remove(key)
                closeAttempt(key, pend)
            }
            try {
                selector.close()
            } catch (_: Exception) {
            }
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            val unfinishedEndpoints = (total - completed).coerceAtLeast(0)
            logNio(
                "TCP-скан: $total адресов, окно $channelWindow, ${elapsedMs}мс, живых ${endpointLatency.size}; " +
                    "peak=$maxOpenChannels unfinished=$unfinishedEndpoints " +
                    "startedTcp=$startedTcp completed=$completed dnsFailed=$dnsFailed dnsWindow=$dnsWorkers " +
                    "отмена=${Thread.currentThread().isInterrupted} ошибка=${connectException ?: "нет"}"
            )
        }
        return endpointLatency
    }

    /** Лучший — первый в уже ранжированном списке; null, если список пуст. */
    fun pickBestCarrier(ranked: List<Result>): Result? =
        ranked.firstOrNull()

    /**
     * Round-robin с приоритетами.
     *
     * Порядок:
     * 1) не более двух кандидатов на хост, остальные — в overflow;
     * 2) приоритетные uri;
     * 3) приоритетные хосты;
     * 4) rest round-robin РФ / не-РФ;
     * 5) overflow в том же порядке.
     */
    private fun spread(
        cands: List<WhitelistSubscription.Candidate>,
        limit: Int,
        priorityHosts: Set<String> = emptySet(),
        priorityUris: Set<String> = emptySet()
    ): List<WhitelistSubscription.Candidate> {
        if (limit <= 0) return emptyList()
        // Stable sort: priority URIs first, then priority hosts, then input order; false sorts
        // before true, hence the negations.
        val ordered = cands.withIndex()
            .sortedWith(
                compareBy(
                    { !priorityUris.contains(it.value.uri) },
                    { !priorityHosts.contains(it.value.host) },
                    { it.index }
                )
            )
            .map { it.value }
        // Per-host counts use the host string as given, so hosts that differ only in case are
        // counted separately.
        val hostCnt = HashMap<String, Int>()
        val seenUris = HashSet<String>()
        val capped = ArrayList<WhitelistSubscription.Candidate>(cands.size)
        val overflow = ArrayList<WhitelistSubscription.Candidate>()
        for (c in ordered) {
            // Duplicate URIs are dropped, and the first occurrence in sorted order wins.
            if (!seenUris.add(c.uri)) continue
            val n = hostCnt[c.host] ?: 0
            if (n >= PER_HOST_CAP) {
                overflow.add(c)
            } else {
                hostCnt[c.host] = n + 1
                capped.add(c)
            }
        }
        val out = ArrayList<WhitelistSubscription.Candidate>(limit)
        // Priority entries are drawn from capped, so the per-host cap applies to them as well.
        if (priorityUris.isNotEmpty()) {
            for (c in capped) {
                if (priorityUris.contains(c.uri)) {
                    out.add(c)
                    if (out.size >= limit) return out
                }
            }
        }
        if (priorityHosts.isNotEmpty()) {
            for (c in capped) {
                if (c.uri in priorityUris) continue
                if (priorityHosts.contains(c.host)) {
                    out.add(c)
                    if (out.size >= limit) return out
                }
            }
        }
        // After the priority stages, the remaining capped entries, and then the overflow, are
        // spread by appendRoundRobin over carrier ranks.
        val innerTaken = out.map { it.uri }.toHashSet()
        val rest = capped.filter { it.uri !in innerTaken }
        // Сначала российские операторы, затем остальные.
        appendRoundRobin(out, limit, rest.filter { WhitelistSubscription.isRussianCarrier(it) })
        if (out.size < limit) {
            appendRoundRobin(out, limit, rest.filter { !WhitelistSubscription.isRussianCarrier(it) })
        }
        if (out.size < limit) {
            // Overflow URIs are unique and never in capped, so this filter only guards against
            // URIs already placed in out.
            val overflowLeft = overflow.filter { it.uri !in out.map { e -> e.uri }.toHashSet() }
            appendRoundRobin(out, limit, overflowLeft.filter { WhitelistSubscription.isRussianCarrier(it) })
            if (out.size < limit) {
                appendRoundRobin(out, limit, overflowLeft.filter { !WhitelistSubscription.isRussianCarrier(it) })
            }
        }
        return out
    }

    /**
     * Takes candidates round-robin across carrier-rank groups (lowest rank first), keeping the
     * input order within each group, until [limit] is reached or all groups are exhausted.
     */
    private fun appendRoundRobin(
        out: ArrayList<WhitelistSubscription.Candidate>,
        limit: Int,
        items: List<WhitelistSubscription.Candidate>,
    ) {
        // Example: ranks {0: [a, b], 1: [c]} give a, c, b; each pass takes the i-th entry of every
        // group long enough to have one.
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
            // A full pass that adds nothing means every group is exhausted.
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
        // spread orders the whole list, with limit set to its size. Exclusions are then applied to
        // the ordered result, so the remaining entries keep their relative order before take cuts
        // to the budget.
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
        // TCP ordering puts the fastest-connecting carriers into the first waves.
        val pool = orderPoolByTcpConnectMs(picked, shouldCancel)
        val waveWidth = multiXrayWaveWidth(parallelism, pool.size)
        onProgress(
            "на проверку: ${pool.groupingBy { it.bypassSelectionKey() }.eachCount().entries.joinToString { "${it.key}=${it.value}" }} · wave=$waveWidth [APK-MULTI-XRAY-BG-V1]"
        )
        val got = mutableListOf<Result>()
        var i = 0
        // Runs until the pool is used up, enough carriers are found or shouldCancel returns true;
        // the label lets the per-candidate path leave both loops.
        batches@ while (i < pool.size && got.size < want && !shouldCancel()) {
            val batch = pool.subList(i, min(i + waveWidth, pool.size)).toList()
            // Two or more candidates go to one VlessEngine.testChainWave, with ports from basePort
            // + i; a single candidate always takes the per-candidate path.
            val multi = if (batch.size >= 2) {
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
            // The wave result is used only if it has one value per candidate; otherwise the same
            // batch is tested one candidate at a time below.
            if (multi != null && multi.size == batch.size) {
                // Every candidate in the wave is reported, even beyond want, because its timing is
                // already measured.
                for (j in batch.indices) {
                    if (!Thread.currentThread().isInterrupted) {
                        onCandidateCompleted(batch[j], multi[j])
                    }
                }
                for (j in batch.indices) {
                    if (shouldCancel()) {
                        return got.sortedBy { it.tcpMs }
                    }
                    if (got.size >= want) break
                    val ms = multi[j]
                    // Non-negative values count as working.
                    if (ms >= 0) got += Result(batch[j], ms, ok = true)
                }
                i += batch.size
                onProgress("проверено $i/${pool.size}, реально рабочих: ${got.size} [multi/APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-PROMOTE-SIDECAR-V1]")
                continue
            }
            // Each candidate gets its own port, basePort + i + k, so concurrent chains in one
            // batch use distinct ports; a null from probeOneChain is reported as -1.
            val exec = probePool(batch.size)
            val completion = ExecutorCompletionService<Pair<WhitelistSubscription.Candidate, Long>?>(exec)
            val futures = batch.mapIndexed { k, cand ->
                completion.submit(Callable {
                    val ms = probeOneChain(ctx, cand, exitUri, basePort + i + k, perTestTimeoutMs, probeAttempts)
                        ?: -1L
                    onCandidateCompleted(cand, ms)
                    Pair(cand, ms)
                })
            }
            // Outer deadline for the wave: per-test timeout for each attempt, plus slack for
            // process startup and teardown.
            val slackMs = kotlin.math.min(1_500L, kotlin.math.max(700L, perTestTimeoutMs.toLong() / 3))
            val attemptCap = probeAttempts.coerceIn(1, 2).toLong()
            val deadline = System.currentTimeMillis() + perTestTimeoutMs.toLong() * attemptCap + slackMs
            var taken = 0
            try {
                // Stops at want, the deadline, an empty poll or a cancel; futures not yet
                // collected are cancelled in finally.
                while (taken < batch.size && got.size < want) {
                    if (shouldCancel()) break@batches
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) break
                    val future = try {
                        completion.poll(remaining, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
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
                    if (res != null && res.second >= 0) got += Result(res.first, res.second, ok = true)
                }
            } finally {
                futures.forEach { if (!it.isDone) it.cancel(true) }
            }
            // The index moves past the whole batch even when some results were never collected.
            i += batch.size
            onProgress("проверено $i/${pool.size}, реально рабочих: ${got.size}")
        }
        return got.sortedBy { it.tcpMs }
    }

    /**
     * Wave width: 12 when parallelism is 3 or less, 10 for 4..9, parallelism capped at 12 from 10
     * upward, then clamped to 2..poolSize. Example: parallelism 3 with 5 candidates gives 5; a
     * pool of 1 gives 1, which forces the single path.
     */
    private fun multiXrayWaveWidth(parallelism: Int, poolSize: Int): Int {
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
        // The cache is used when at least half the pool has timings, for example 5 of 10;
        // otherwise the whole pool is scanned again.
        if (cachedHits.size * 2 >= picked.size) {
            val known = cachedHits.sortedBy { it.second }.map { it.first }
            val knownUris = known.mapTo(HashSet()) { it.uri }
            val rest = picked.filter { it.uri !in knownUris }
            return if (rest.isEmpty()) known else known + rest
        }

        val timed = try {
            // Fresh scan with a 900 ms connect timeout, one worker per candidate up to 64, and no
            // candidate cut; rankByTcp also refreshes the cache.
            rankByTcp(picked, 900, minOf(64, picked.size.coerceAtLeast(1)), picked.size)
        } catch (_: Exception) {
            emptyList()
        }
        // An empty scan, whether nothing was reachable or the scan was interrupted, keeps the
        // picked order.
        if (shouldCancel() || timed.isEmpty()) return picked

        val byUri = timed.associateBy { it.candidate.uri }
        val fast = timed.sortedBy { it.tcpMs }.map { it.candidate }
        val rest = picked.filter { !byUri.containsKey(it.uri) }
        return if (rest.isEmpty()) fast else fast + rest
    }

    /**
     * Connects to up to maxCandidates candidates at once and passes each reachable one to
     * onReachable as it finishes, in completion order. Returning false stops the stream and
     * cancels the remaining tasks. Unreachable candidates are never reported.
     */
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
                        null
                    } finally {
                        gate.release()
                    }
                }
            }

            var done = 0
            while (done < pool.size) {
                val f = try {
                    // take waits without a timeout; each task's wait is bounded by its own connect
                    // timeout once it gets a permit.
                    ecs.take()
                } catch (_: InterruptedException) {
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
                    if (!keepGoing) break
                }
            }
        } finally {
            for (f in submitted) {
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
        if (!Thread.currentThread().isInterrupted) {
            onCandidateCompleted(c, ms)
        }
        return c to ms
    }

    /**
     * Quick check through the local SOCKS port against one target, rotating through PROBE_TARGETS
     * on each call. After Int.MAX_VALUE calls the counter wraps to negative, and floorMod(-1, 4) =
     * 3 keeps the index valid.
     */
    fun socksProbeLight(
        timeoutMs: Int = 2500,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean {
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
            val left = (deadlineNanos - System.nanoTime()).coerceAtLeast(1L)
            future.get(left, TimeUnit.NANOSECONDS)
        } catch (_: TimeoutException) {
            // On timeout the probe is still running, because its sockets are closed only in
            // finally. Up to 1.5 s more is spent catching a late answer for the adaptive budget,
            // and the call still reports failure.
            noteLateSuccessIfAny(future, boundedTimeout)
            ProbeOut(false, "общий deadline ${boundedTimeout}ms истёк")
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            ProbeOut(false, "проверка отменена")
        } catch (e: Exception) {
            ProbeOut(false, "сбой зонда: ${e.javaClass.simpleName}")
        } finally {
            sockets.cancelAndClose()
            if (!future.isDone) future.cancel(true)
        }
        // The detail is stored with the target's short name in front of the probe's own reason.
        rememberProbeDetail("${shortTarget(target.host)}=${r.detail}")
        // Here only failures that carry an elapsed time reach the adaptive budget.
        observeAdaptiveSample(r)
        return r.ok
    }

    /**
     * Passes when two of the four targets answer, and returns as soon as the second success
     * arrives.
     */
    fun socksProbe(
        timeoutMs: Int = 6000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean = socksProbeAtLeast(timeoutMs, localPort, FULL_PROBE_REQUIRED_TARGETS).ok

    /**
     * Same two-target threshold, but waits for every target or the deadline, so the summary covers
     * all four.
     */
    fun socksProbeSummary(
        timeoutMs: Int = 6000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): ProbeSummary = socksProbeAtLeast(timeoutMs, localPort, FULL_PROBE_REQUIRED_TARGETS, collectAll = true)

    /**
     * Runs up to two full probe waves and stops at the first that passes; abortReason can end a
     * wave early. Details of every wave tried are joined with " // " and remembered.
     */
    fun socksProbeCarrierCandidate(
        timeoutMs: Int = 5000,
        attempts: Int = 1,
        localPort: Int = VlessEngine.liveSocksPort(),
        abortReason: () -> String? = { null },
    ): Boolean {
        val rounds = attempts.coerceIn(1, 2)
        val acc = StringBuilder()
        repeat(rounds) { i ->
            val wave = socksProbeAtLeast(
                timeoutMs,
                localPort,
                FULL_PROBE_REQUIRED_TARGETS,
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

    /**
     * Needs two passing waves out of two or three, pausing between waves, and stops as soon as the
     * outcome is settled. Example: with 3 rounds, two failures leave 0 passes + 1 wave < 2, so it
     * returns false without the third wave.
     */
    fun socksProbeCarrierStable(
        timeoutMs: Int = 5000,
        attempts: Int = 3,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): Boolean {
        val rounds = attempts.coerceIn(CARRIER_STABLE_REQUIRED_WAVES, CARRIER_STABLE_MAX_WAVES)
        val acc = StringBuilder()
        val waves = ArrayList<Boolean>(rounds)
        repeat(rounds) { i ->
            val wave = socksProbeAtLeast(timeoutMs, localPort, FULL_PROBE_REQUIRED_TARGETS)
            waves += wave.ok
            if (acc.isNotEmpty()) acc.append("  //  ")
            acc.append("стабильная волна ${i + 1}/$rounds: ").append(wave.detail)
            if (carrierStableDecision(waves, required = CARRIER_STABLE_REQUIRED_WAVES)) {
                rememberProbeDetail(acc.toString())
                return true
            }
            val wavesLeft = rounds - waves.size
            if (waves.count { it } + wavesLeft < CARRIER_STABLE_REQUIRED_WAVES) {
                rememberProbeDetail(acc.toString())
                return false
            }
            if (i < rounds - 1) {
                try {
                    Thread.sleep(CARRIER_CONFIRM_GAP_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    rememberProbeDetail(acc.toString())
                    return false
                }
            }
        }
        rememberProbeDetail(acc.toString())
        return carrierStableDecision(waves, required = CARRIER_STABLE_REQUIRED_WAVES)
    }

    /**
     * Rescue check: one success out of four is enough, and all targets are awaited so the summary
     * shows each result.
     */
    fun socksProbeLiveRescue(
        timeoutMs: Int = 8000,
        localPort: Int = VlessEngine.liveSocksPort(),
    ): ProbeSummary = socksProbeAtLeast(timeoutMs, localPort, requiredTargets = 1, collectAll = true)

    /**
     * Example: [true, false, true] with required 2 gives true; a required value below 1 is treated
     * as 1.
     */
    internal fun carrierStableDecision(
        waves: List<Boolean>,
        required: Int = CARRIER_STABLE_REQUIRED_WAVES,
    ): Boolean = waves.count { it } >= required.coerceAtLeast(1)

    internal enum class LiveRescueDecision {
        ACCEPT_STRICT,
        ACCEPT_SOFT_WHITE_DIRECT,
        REJECT_CHAIN_PARTIAL,
        REJECT_UNSTABLE,
    }

    /**
     * Example with strict 2: A=2, B=3 gives ACCEPT_STRICT. Otherwise B=0 gives REJECT_UNSTABLE,
     * and A=0, B=1 gives REJECT_CHAIN_PARTIAL for an own exit chain, else
     * ACCEPT_SOFT_WHITE_DIRECT. Outside the strict case, A's count is not used.
     */
    internal fun liveRescueDecision(
        ownExitChain: Boolean,
        waveASuccesses: Int,
        waveBSuccesses: Int,
        strictTargets: Int = STRICT_WAVE_TARGETS,
    ): LiveRescueDecision {
        val strict = strictTargets.coerceAtLeast(1)
        if (waveASuccesses >= strict && waveBSuccesses >= strict) {
            return LiveRescueDecision.ACCEPT_STRICT
        }
        if (waveBSuccesses <= 0) {
            return LiveRescueDecision.REJECT_UNSTABLE
        }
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
        // All targets share one deadline of the full timeout, while each target's socket timeouts
        // are capped. Example: timeout 6000 gives 4500 ms per target and a 6000 ms deadline.
        val boundedTimeout = timeoutMs.coerceAtLeast(1)
        val perHost = Math.min(boundedTimeout, PER_HOST_TIMEOUT_MS)
        val exec = probePool(PROBE_TARGETS.size)
        val sockets = ProbeSocketRegistry()
        val futures = ArrayList<Future<Pair<String, ProbeOut>>>(PROBE_TARGETS.size)
        val why = ConcurrentHashMap<String, String>()
        try {
            val ecs = ExecutorCompletionService<Pair<String, ProbeOut>>(exec)
            val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(boundedTimeout.toLong())
            for (target in PROBE_TARGETS) {
                futures.add(ecs.submit(Callable {
                    target.host to socksProbeOne(
                        target.host, target.path, target.port, perHost, localPort, deadlineNanos, sockets,
                    )
                }))
            }
            var done = 0
            // The threshold is clamped to 1..4.
            val required = requiredTargets.coerceIn(1, PROBE_TARGETS.size)
            var successes = 0
            while (done < PROBE_TARGETS.size) {
                if (!collectAll && successes >= required) break
                // abortReason is checked at least every 150 ms; a non-null reason ends the run
                // with the counts gathered so far.
                val fatal = abortReason()
                if (fatal != null) {
                    val detail = "фатальная ошибка carrier: $fatal"
                    rememberProbeDetail(detail)
                    return ProbeSummary(successes, done, PROBE_TARGETS.size, required, detail)
                }
                val leftNanos = deadlineNanos - System.nanoTime()
                if (leftNanos <= 0L) break
                val sliceNanos = Math.min(leftNanos, TimeUnit.MILLISECONDS.toNanos(150L))
                // An empty slice just loops again, rechecking the deadline and abortReason.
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
                // Late successes in this window are recorded for the adaptive budget but don't
                // raise successes, so they can't turn a failed run into a pass.
                val lateUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(LATE_SUCCESS_GRACE_MS)
                while (done < PROBE_TARGETS.size && System.nanoTime() < lateUntil) {
                    val leftLate = lateUntil - System.nanoTime()
                    if (leftLate <= 0L) break
                    val f = ecs.poll(leftLate, TimeUnit.NANOSECONDS) ?: break
                    done++
                    val res = try { f.get() } catch (e: Exception) { null }
                    if (res != null) {
                        why[res.first] = res.second.detail
                        if (res.second.ok) {
                            recordLateSuccessSample(res.second, boundedTimeout)
                            continue
                        }
                        recordLateProbeSample(res.second, boundedTimeout)
                    }
                }
            }
            // Targets without a result get a reason: either not waited for because the threshold
            // was met, or too slow.
            val unfinished = if (!collectAll && successes >= required) {
                "не ждали: порог $required достигнут"
            } else {
                "не успела за ${boundedTimeout}ms"
            }
            for (target in PROBE_TARGETS) {
                why.putIfAbsent(target.host, unfinished)
            }
            // The detail gives successes out of four, then each target's short name and reason, in
            // PROBE_TARGETS order.
            val detail = "успех $successes/${PROBE_TARGETS.size} · " +
                PROBE_TARGETS.joinToString(" · ") { target ->
                    "${shortTarget(target.host)}=${why[target.host] ?: "?"}"
                }
            rememberProbeDetail(detail)
            return ProbeSummary(successes, done, PROBE_TARGETS.size, required, detail)
        } catch (e: InterruptedException) {
            // An interrupt while polling returns an empty summary, with the interrupt flag
            // restored.
            Thread.currentThread().interrupt()
            val detail = "проверка отменена"
            rememberProbeDetail(detail)
            return ProbeSummary(0, 0, PROBE_TARGETS.size, requiredTargets, detail)
        } catch (e: Exception) {
            val detail = "сбой зонда: ${e.javaClass.simpleName}"
            rememberProbeDetail(detail)
            return ProbeSummary(0, 0, PROBE_TARGETS.size, requiredTargets, detail)
        } finally {
            // Closing the sockets makes probes blocked on reads fail at once, so the cancelled
            // futures finish promptly.
            sockets.cancelAndClose()
            for (future in futures) {
                if (!future.isDone) {
                    future.cancel(true)
                }
            }
        }
    }

    /**
     * The calling thread's own detail wins; if it is blank or missing, the last detail from any
     * thread is returned.
     */
    fun currentProbeDetail(): String? = threadProbeDetail.get()?.takeIf { it.isNotBlank() } ?: lastProbeDetail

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
        // Each failed attempt appends the detail that socksProbe just left on this thread;
        // attempts of 0 or less probe nothing and return false.
        val history = StringBuilder()
        repeat(attempts) { attempt ->
            if (socksProbe(timeoutMs, localPort)) return true
            if (history.isNotEmpty()) history.append("  //  ")
            history.append("попытка ${attempt + 1}: ").append(currentProbeDetail())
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

    /**
     * Example: "HTTP 204 (312ms)" gives 312; a detail without the suffix gives null.
     */
    private fun extractProbeElapsedMs(detail: String): Long? =
        probeElapsedMsRe.find(detail)?.groupValues?.getOrNull(1)?.toLongOrNull()

    /**
     * Gives a timed-out probe up to 1.5 s more and records its outcome, success or failure; a
     * future still unfinished or failing records nothing.
     */
    private fun noteLateSuccessIfAny(future: Future<ProbeOut>, boundedTimeoutMs: Int) {
        val out = try {
            if (future.isDone) future.get() else future.get(1_500L, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        } ?: return
        recordLateProbeSample(out, boundedTimeoutMs)
    }

    private fun recordLateSuccessSample(out: ProbeOut, boundedTimeoutMs: Int) {
        recordLateProbeSample(out, boundedTimeoutMs)
    }

    /**
     * Details that AdaptiveProbeBudget marks as a DPI cut are recorded only as resets. Otherwise
     * only successes or RST-latency details count, and only when slower than the timeout or
     * RST-marked. A missing time counts as timeout + 750. Example: timeout 6000, "HTTP 204
     * (7100ms)" is reported; "(5000ms)" is not.
     */
    private fun recordLateProbeSample(out: ProbeOut, boundedTimeoutMs: Int) {
        val elapsed = extractProbeElapsedMs(out.detail) ?: (boundedTimeoutMs + 750L)
        if (AdaptiveProbeBudget.isDpiCutDetail(out.detail)) {
            try {
                AdaptiveProbeBudget.recordDpiReset(AdaptiveProbeBudget.currentNet())
            } catch (e: Exception) {
            }
            return
        }
        val useful = out.ok || AdaptiveProbeBudget.isRstLatencyDetail(out.detail)
        if (!useful) return
        if (elapsed <= boundedTimeoutMs && !AdaptiveProbeBudget.isRstLatencyDetail(out.detail)) return
        try {
            AdaptiveProbeBudget.observeProbeDetail(
                AdaptiveProbeBudget.currentNet(), elapsed, out.detail, out.ok, true,
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Reports only failed probes that carry an elapsed time, flagged as not late.
     */
    private fun observeAdaptiveSample(out: ProbeOut) {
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
        // SOCKS5 reply status codes 1 to 8; status 0 means success and never reaches this
        // function.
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

    // Tracks the sockets of running probes so an outer cancel can close them.
    // A socket registered after cancellation is closed at once and rejected.
    private class ProbeSocketRegistry {
        private val cancelled = AtomicBoolean(false)
        private val sockets = ConcurrentHashMap.newKeySet<Socket>()

        /**
         * Re-checks the flag after adding: if cancelAndClose ran in between, its snapshot may have
         * missed this socket, so the socket is closed here.
         */
        fun register(socket: Socket): Boolean {
            if (cancelled.get()) {
                runCatching { socket.close() }
                return false
            }
            sockets += socket
            if (cancelled.get()) {
                sockets.remove(socket)
                runCatching { socket.close() }
                return false
            }
            return true
        }

        fun unregister(socket: Socket?) {
            if (socket != null) sockets.remove(socket)
        }

        /**
         * Sets the flag before closing, so later register calls refuse; closing works on a copy of
         * the set.
         */
        fun cancelAndClose() {
            cancelled.set(true)
            sockets.toList().forEach { socket ->
                sockets.remove(socket)
                runCatching { socket.close() }
            }
        }
    }

    internal data class ProbeTarget(
        val host: String,
        val path: String,
        val port: Int = 443,
    )

    /**
     * tcpMs holds whatever latency the producer measured: connect time in rankByTcp and
     * probeStreaming, chain-test time in findWorkingCarriers.
     */
    data class Result(
        val candidate: WhitelistSubscription.Candidate,
        val tcpMs: Long,
        val ok: Boolean,
    ) {
    }

    // Counts of a multi-target probe run, with a detail string. The run is OK
    // once the required number of probes succeeded.
    data class ProbeSummary(
        val successes: Int,
        val completed: Int,
        val total: Int,
        val required: Int,
        val detail: String,
    ) {
        /**
         * Example: 1 success with required 2 is not ok and has status PARTIAL; 0 successes give
         * FAIL.
         */
        val ok: Boolean get() = successes >= required
        val status: String get() = when {
            ok -> "OK"
            successes > 0 -> "PARTIAL"
            else -> "FAIL"
        }
    }

    private fun elapsedMs(t0: Long): Long =
        System.currentTimeMillis() - t0

    // Milliseconds left until the deadline, at least 1 and at most timeoutMs;
    // falls back to 1500 once the deadline has passed.
    private fun remainingTimeoutMs(deadlineNanos: Long, timeoutMs: Int): Int {
        // Example: 800 ms left with timeoutMs 4500 gives 800; 6000 ms left gives 4500.
        val remainingNanos = deadlineNanos - System.nanoTime()
        if (remainingNanos <= 0L) return 1500.coerceAtLeast(1)
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos)
            .coerceAtLeast(1L)
            .coerceAtMost(timeoutMs.coerceAtLeast(1).toLong())
            .toInt()
    }

    // Reads one line (at most 200 bytes) without the line break; null if nothing was read.
    private fun readStatusLine(inp: InputStream): String? {
        // Reads one byte at a time, so nothing past the status line is consumed; each byte maps
        // directly to one char.
        val sb = StringBuilder()
        val one = ByteArray(1)
        var guard = 0
        while (guard++ < 200) {
            val r = inp.read(one)
            if (r < 0) break
            val c = one[0].toInt().toChar()
            if (c == '\n') break
            if (c != '\r') sb.append(c)
        }
        // An empty first line gives null, the same as end of stream.
        if (sb.isEmpty()) return null
        return sb.toString()
    }

    /**
     * ok means a 2xx or 3xx answer; detail holds the reason and, from socksProbeOne, the elapsed
     * time.
     */
    data class ProbeOut(val ok: Boolean, val detail: String)

    /**
     * One request to [host] through the SOCKS5 port [localPort]: greeting, CONNECT by name, TLS
     * for port 443, then `GET path`. Any 2xx/3xx status line is a success. The detail ends with
     * "(NNNms)" so the adaptive budget can read the elapsed time.
     */
    private fun socksProbeOne(
        host: String,
        path: String,
        port: Int,
        timeoutMs: Int,
        localPort: Int,
        deadlineNanos: Long,
        sockets: ProbeSocketRegistry,
    ): ProbeOut {
        /**
         * Wall-clock start used for the "(NNNms)" suffix; the deadline is tracked separately with
         * nanoTime.
         */
        val t0 = System.currentTimeMillis()
        val socket = Socket()
        /**
         * Registration fails once the run has been cancelled, and then no connect is attempted.
         */
        if (!sockets.register(socket)) return ProbeOut(false, "проверка отменена")
        return try {
            socket.connect(InetSocketAddress("127.0.0.1", localPort), remainingTimeoutMs(deadlineNanos, timeoutMs))
            // The read timeout is reset before each phase, so each phase gets only the time left
            // before the shared deadline, at most timeoutMs.
            socket.soTimeout = remainingTimeoutMs(deadlineNanos, timeoutMs)
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()
            // SOCKS5 greeting: version 5, one method, no authentication; the server must answer 5,
            // 0.
            out.write(byteArrayOf(5, 1, 0))
            out.flush()
            val greeting = ByteArray(2)
            if (readFully(inp, greeting) < 2 || greeting[0] != 5.toByte() || greeting[1] != 0.toByte()) {
                return ProbeOut(false, "SOCKS не принял приветствие (${elapsedMs(t0)}ms)")
            }
            val name = host.toByteArray(Charsets.US_ASCII)
            // CONNECT with address type 3, a domain name with one length byte, and the port in
            // network byte order, so the proxy resolves the name.
            out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
            out.flush()
            val reply = ByteArray(4)
            if (readFully(inp, reply) < 4) return ProbeOut(false, "SOCKS закрыл соединение (${elapsedMs(t0)}ms)")
            // Reply bytes are version, status, reserved and address type; any nonzero status is a
            // failure named by socksRepName.
            val rep = reply[1].toInt() and 0xff
            if (rep != 0) return ProbeOut(false, "${socksRepName(rep)} (${elapsedMs(t0)}ms)")
            // The bound address is read and dropped: 4 or 16 bytes, or a length-prefixed name,
            // then the port.
            val boundLen = when (reply[3].toInt()) { 1 -> 4; 4 -> 16; 3 -> inp.read().coerceAtLeast(0); else -> 0 }
            readFully(inp, ByteArray(boundLen + 2))
            socket.soTimeout = remainingTimeoutMs(deadlineNanos, timeoutMs)
            // For port 443, TLS is layered over the tunnelled socket using the target host name,
            // and the handshake finishes before the request is sent.
            val stream: Socket = if (port == 443) {
                (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
                    .createSocket(socket, host, port, true).also { (it as javax.net.ssl.SSLSocket).startHandshake() }
            } else socket
            stream.getOutputStream().apply {
                write("GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n".toByteArray())
                flush()
            }
            val status = readStatusLine(stream.getInputStream())
                ?: return ProbeOut(false, "пустой ответ (${elapsedMs(t0)}ms)")
            // Example: "HTTP/1.1 204 No Content" gives 204 and success; "HTTP/1.1 404 Not Found"
            // fails; an unparsable line is reported as "HTTP ?".
            val code = status.split(' ').getOrNull(1)?.toIntOrNull()
            ProbeOut(code != null && code in 200..399, "HTTP ${code ?: "?"} (${elapsedMs(t0)}ms)")
        } catch (e: SocketTimeoutException) {
            ProbeOut(false, "timeout (${elapsedMs(t0)}ms)")
        } catch (e: Exception) {
            ProbeOut(false, "${e.javaClass.simpleName}: ${e.message ?: "—"} (${elapsedMs(t0)}ms)")
        } finally {
            // The socket is always unregistered and closed, whatever the outcome.
            sockets.unregister(socket)
            runCatching { socket.close() }
        }
    }

    /** A sidecar chain test of one carrier; null when it did not carry traffic. */
    private fun probeOneChain(
        ctx: Context,
        cand: WhitelistSubscription.Candidate,
        exitUri: String,
        port: Int,
        timeoutMs: Int,
        attempts: Int,
    ): Long? = VlessEngine.testChain(ctx, cand.uri, exitUri, port, timeoutMs, attempts.coerceIn(1, 2)).takeIf { it >= 0 }

    /** The kind of carrier, for the per-kind counts of a test pool. */
    private fun WhitelistSubscription.Candidate.bypassSelectionKey(): String =
        security.ifBlank { "none" } + "/" + type + if (isVision) "+vision" else ""

    /**
     * Reads until buf is full or the stream ends and returns the byte count; callers compare it
     * with the size they need.
     */
    private fun readFully(inp: InputStream, buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            val r = inp.read(buf, off, buf.size - off)
            if (r < 0) break
            off += r
        }
        return off
    }
}
