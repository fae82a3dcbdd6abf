package com.zalrotec.freeze.remote

import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref.IntRef

object WhitelistTester {

    /** Отмечает эндпоинт завершённым; false, если он уже был отмечен. */
    private fun noteDone(
        doneKeys: HashSet<String>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int,
        key: String,
        latencyMs: Long? = null
    ): Boolean {
        // The set makes completion idempotent, so an endpoint finished by a timeout, a DNS failure
        // or a connect is counted in progress only once. Latency is stored only for successes, so
        // the third progress value is the number of reachable endpoints.
        if (!doneKeys.add(key)) return false
        if (latencyMs != null) {
            latencyMap[key] = latencyMs
        }
        completed.element++
        try {
            // Listener exceptions are swallowed so a failing progress callback cannot abort the
            // scan loop.
            onProgress(completed.element, total, latencyMap.size)
        } catch (_: Exception) {
        }
        return true
    }

    private fun closeAttempt(openChannels: IntRef, sk: SelectionKey?, pend: Pend) {
        if (sk != null) {
            try {
                sk.cancel()
            } catch (_: Exception) {
            }
        }
        val ch = pend.channel
        // Clearing the field before closing makes a repeated call a no-op, so the open-channel
        // count is decremented at most once per channel.
        pend.channel = null
        if (ch != null) {
            try {
                ch.close()
            } catch (_: Exception) {
            }
            if (openChannels.element > 0) openChannels.element--
        }
    }

    /** Перебирает адреса эндпоинта, пока один не начнёт неблокирующий connect. */
    private fun startNextAddress(
        doneKeys: HashSet<String>,
        perEndpointNanos: Long,
        scanDeadlineNanos: Long,
        openChannels: IntRef,
        socketWindow: Int,
        peakChannels: IntRef,
        startedTcpKeys: HashSet<String>,
        startedTcp: IntRef,
        pend: Pend,
        selector: Selector,
        active: HashMap<SelectionKey, Pend>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        while (pend.addrIdx < pend.addrs.size && !doneKeys.contains(pend.key)) {
            val nowNanos = System.nanoTime()
            // startedNanos is set once when the Pend is built, so all addresses of an endpoint
            // share one time budget. A timed-out endpoint is finished without latency.
            if (nowNanos - pend.startedNanos >= perEndpointNanos) {
                noteDone(doneKeys, latencyMap, completed, onProgress, total, pend.key)
                return
            }
            // Interrupt or scan deadline returns without marking the endpoint done, so it stays
            // uncounted.
            if (Thread.currentThread().isInterrupted ||
                nowNanos >= scanDeadlineNanos
            ) return
            // Callers must leave a free slot. refillChannels checks the window before each call,
            // and failConnectedAttempt closes the old channel first.
            if (openChannels.element >= socketWindow) {
                throw IllegalStateException("NIO channel window overflow")
            }
            val ch = SocketChannel.open()
            openChannels.element++
            peakChannels.element = maxOf(peakChannels.element, openChannels.element)
            // Counts endpoints, not attempts: retries on further addresses of the same key do not
            // increment it.
            if (startedTcpKeys.add(pend.key)) startedTcp.element++
            pend.channel = ch
            try {
                ch.configureBlocking(false)
            } catch (e: Exception) {
                closeAttempt(openChannels, null, pend)
                throw e
            }
            val immediate = try {
                // A synchronous connect failure moves straight to the next address instead of
                // failing the endpoint.
                ch.connect(InetSocketAddress(pend.addrs[pend.addrIdx], pend.port))
            } catch (_: Exception) {
                closeAttempt(openChannels, null, pend)
                pend.addrIdx++
                continue
            }
            // A connect that completes at once counts as success with the latency measured so far.
            if (immediate) {
                val lat = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pend.startedNanos)
                closeAttempt(openChannels, null, pend)
                noteDone(doneKeys, latencyMap, completed, onProgress, total, pend.key, lat)
                return
            }
            try {
                // The channel stays open and counted in openChannels until the selector reports it
                // and the key is handled.
                val sk = ch.register(selector, SelectionKey.OP_CONNECT)
                active[sk] = pend
                return
            } catch (e: Exception) {
                closeAttempt(openChannels, null, pend)
                throw e
            }
        }
        // Every address failed, so the endpoint is finished without latency.
        if (!doneKeys.contains(pend.key)) {
            noteDone(doneKeys, latencyMap, completed, onProgress, total, pend.key)
        }
    }

    private fun refillChannels(
        ready: ArrayDeque<DnsResult>,
        openChannels: IntRef,
        socketWindow: Int,
        scanDeadlineNanos: Long,
        doneKeys: HashSet<String>,
        perEndpointNanos: Long,
        peakChannels: IntRef,
        startedTcpKeys: HashSet<String>,
        startedTcp: IntRef,
        selector: Selector,
        active: HashMap<SelectionKey, Pend>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        while (ready.isNotEmpty() && openChannels.element < socketWindow &&
            !Thread.currentThread().isInterrupted &&
            System.nanoTime() < scanDeadlineNanos
        ) {
            val r = ready.removeFirst()
            val k = tcpEndpointKey(r.candidate)
            // Endpoints with a repeated key, or already finished ones, are skipped without opening
            // a channel.
            if (doneKeys.contains(k)) continue
            startNextAddress(
                doneKeys, perEndpointNanos, scanDeadlineNanos, openChannels, socketWindow,
                peakChannels, startedTcpKeys, startedTcp,
                Pend(k, r.candidate.port, r.addrs, 0, System.nanoTime(), null),
                selector, active, latencyMap, completed, onProgress, total
            )
        }
    }

    private fun submitDns(
        dnsQueue: ArrayDeque<WhitelistSubscription.Candidate>,
        dnsPending: LinkedHashMap<Future<DnsResult>, WhitelistSubscription.Candidate>,
        dnsInFlightCap: Int,
        scanDeadlineNanos: Long,
        dnsEcs: ExecutorCompletionService<DnsResult>,
        dnsFailed: IntRef,
        perEndpointNanos: Long,
        doneKeys: HashSet<String>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        while (dnsQueue.isNotEmpty() && dnsPending.size < dnsInFlightCap &&
            !Thread.currentThread().isInterrupted &&
            System.nanoTime() < scanDeadlineNanos
        ) {
            val c = dnsQueue.removeFirst()
            val fut = try {
                dnsEcs.submit(Callable {
                    val nowNanos = System.nanoTime()
                    // The remaining time is kept at least 1 ns. With a 3 s per-endpoint budget and
                    // 1 s left in the scan, the lookup deadline is now + 1 s.
                    val dnsRemain = (scanDeadlineNanos - nowNanos).coerceAtLeast(1L)
                    val dnsDl = minOf(perEndpointNanos, dnsRemain) + nowNanos
                    val addrs = try {
                        // At most two addresses are tried per endpoint.
                        resolveHostAddresses(c.host, dnsDl).toList().take(2)
                    } catch (_: InterruptedException) {
                        // The interrupt flag is restored so the worker thread still sees the
                        // interruption.
                        Thread.currentThread().interrupt()
                        emptyList()
                    } catch (_: Exception) {
                        emptyList()
                    }
                    DnsResult(c, addrs)
                })
            } catch (_: RejectedExecutionException) {
                // A rejected submission counts as a DNS failure, but only if the endpoint was not
                // already finished.
                if (noteDone(doneKeys, latencyMap, completed, onProgress, total, tcpEndpointKey(c))) {
                    dnsFailed.element++
                }
                continue
            }
            dnsPending[fut] = c
        }
    }

    private fun consumeDns(
        dnsPending: LinkedHashMap<Future<DnsResult>, WhitelistSubscription.Candidate>,
        fut: Future<DnsResult>,
        ready: ArrayDeque<DnsResult>,
        dnsFailed: IntRef,
        doneKeys: HashSet<String>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        // A future that is no longer pending was already consumed and is ignored.
        val submitted = dnsPending.remove(fut) ?: return
        val r = try {
            fut.get()
        } catch (_: Exception) {
            null
        }
        // If get() threw, the candidate recorded at submission is used, so the endpoint is still
        // finished.
        val candidate = r?.candidate ?: submitted
        val addrs = r?.addrs ?: emptyList()
        if (addrs.isNotEmpty()) {
            ready.addLast(DnsResult(candidate, addrs))
        } else if (noteDone(doneKeys, latencyMap, completed, onProgress, total, tcpEndpointKey(candidate))) {
            // без addrs канал не откроется — локальный DNS-фейл считаем
            dnsFailed.element++
        }
    }

    private fun drainDns(
        dnsEcs: ExecutorCompletionService<DnsResult>,
        dnsPending: LinkedHashMap<Future<DnsResult>, WhitelistSubscription.Candidate>,
        ready: ArrayDeque<DnsResult>,
        dnsFailed: IntRef,
        doneKeys: HashSet<String>,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        while (true) {
            // A non-blocking poll drains only the lookups that have already completed.
            val fut = dnsEcs.poll() ?: break
            consumeDns(dnsPending, fut, ready, dnsFailed, doneKeys, latencyMap, completed, onProgress, total)
        }
    }

    private fun failConnectedAttempt(
        pend: Pend,
        sk: SelectionKey,
        active: HashMap<SelectionKey, Pend>,
        openChannels: IntRef,
        doneKeys: HashSet<String>,
        perEndpointNanos: Long,
        scanDeadlineNanos: Long,
        socketWindow: Int,
        peakChannels: IntRef,
        startedTcpKeys: HashSet<String>,
        startedTcp: IntRef,
        selector: Selector,
        latencyMap: HashMap<String, Long>,
        completed: IntRef,
        onProgress: (Int, Int, Int) -> Unit,
        total: Int
    ) {
        // The key is removed from active before closing so a closed channel is never looked up
        // again. Closing also frees the window slot that the next attempt needs.
        active.remove(sk)
        closeAttempt(openChannels, sk, pend)
        pend.addrIdx++
        startNextAddress(
            doneKeys, perEndpointNanos, scanDeadlineNanos, openChannels, socketWindow,
            peakChannels, startedTcpKeys, startedTcp,
            pend, selector, active, latencyMap, completed, onProgress, total
        )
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
        // The sort is stable. Priority URIs come first, then priority hosts, then original order.
        // These entries therefore use up the two-per-host quota before the others.
        val ordered = cands.withIndex()
            .sortedWith(
                compareBy(
                    { !priorityUris.contains(it.value.uri) },
                    { !priorityHosts.contains(it.value.host) },
                    { it.index }
                )
            )
            .map { it.value }
        val hostCnt = HashMap<String, Int>()
        val seenUris = HashSet<String>()
        val capped = ArrayList<WhitelistSubscription.Candidate>(cands.size)
        val overflow = ArrayList<WhitelistSubscription.Candidate>()
        for (c in ordered) {
            // Duplicate URIs are dropped, and only the first occurrence after sorting is kept.
            if (!seenUris.add(c.uri)) continue
            val n = hostCnt[c.host] ?: 0
            // Example: host A with a1, a2, a3 sends a3 to overflow. It is reached only if the
            // output is still below the limit after all capped candidates.
            if (n >= 2) {
                overflow.add(c)
            } else {
                hostCnt[c.host] = n + 1
                capped.add(c)
            }
        }
        val out = ArrayList<WhitelistSubscription.Candidate>(limit)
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
                // Priority-URI candidates were already added in the previous pass.
                if (c.uri in priorityUris) continue
                if (priorityHosts.contains(c.host)) {
                    out.add(c)
                    if (out.size >= limit) return out
                }
            }
        }
        val innerTaken = out.map { it.uri }.toHashSet()
        val rest = capped.filter { it.uri !in innerTaken }
        // Сначала российские операторы, затем остальные.
        appendRoundRobin(out, limit, rest.filter { WhitelistSubscription.isRussianCarrier(it) })
        if (out.size < limit) {
            appendRoundRobin(out, limit, rest.filter { !WhitelistSubscription.isRussianCarrier(it) })
        }
        if (out.size < limit) {
            val overflowLeft = overflow.filter { it.uri !in out.map { e -> e.uri }.toHashSet() }
            appendRoundRobin(out, limit, overflowLeft.filter { WhitelistSubscription.isRussianCarrier(it) })
            if (out.size < limit) {
                appendRoundRobin(out, limit, overflowLeft.filter { !WhitelistSubscription.isRussianCarrier(it) })
            }
        }
        return out
    }

}
