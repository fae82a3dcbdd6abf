package com.zalrotec.freeze.remote

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object WhitelistTester {

    @Throws(IOException::class)
    private fun rankByTcpNio(
        representatives: List<WhitelistSubscription.Candidate>,
        perConnectTimeoutMs: Int,
        parallelism: Int,
        onProgress: (completed: Int, total: Int, endpointsReady: Int) -> Unit
    ): Map<String, Long> {
        // Одна TCP-попытка, зарегистрированная в selector.
        class Pend(val key: String, val channel: SocketChannel?, val startedNanos: Long) {
            var closed = false
        }

        // Результат DNS для одного кандидата.
        class DnsResult(val candidate: WhitelistSubscription.Candidate, val addrs: List<InetAddress>)

        if (representatives.isEmpty()) return emptyMap()

        // The cap of 6 wins after the first clamp, so the number of concurrent DNS lookups is
        // always between 1 and 6.
        val dnsWorkers = parallelism.coerceIn(1, 64).coerceAtMost(6)
        val connectTimeoutMs = perConnectTimeoutMs.coerceAtLeast(1)
        val total = representatives.size
        // Общий бюджет рассчитан на число волн, которых хватает и DNS-окну, и окну сокетов,
        // но не превышает 30 секунд.
        val channelWindow = minOf(256, total)
        val dnsWaves = (total + dnsWorkers - 1) / dnsWorkers
        val tcpWaves = (total + channelWindow - 1) / channelWindow
        val waves = maxOf(dnsWaves, tcpWaves).coerceAtLeast(1)
        // Example: 10 endpoints, 6 DNS workers and a 1000 ms timeout give 2 DNS waves and 1 socket
        // wave, so 2 * 1500 + 500 = 3500 ms. With 1000 endpoints the result hits the 30 s cap.
        val budgetMs = (waves * (connectTimeoutMs + 500L) + 500L).coerceAtMost(30_000L)
        val started = System.nanoTime()
        val deadlineNanos = started + TimeUnit.MILLISECONDS.toNanos(budgetMs)
        val connectTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(connectTimeoutMs.toLong())
        val endpointLatency = HashMap<String, Long>(total)
        val finishedKeys = HashSet<String>(total)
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
        val activeKeys = HashMap<SelectionKey, Pend>(channelWindow)
        val dnsReady = ArrayDeque<DnsResult>(channelWindow)
        val dnsPending = ArrayDeque<WhitelistSubscription.Candidate>(total)
        val dnsExecutor = ExecutorCompletionService<DnsResult>(probePool(dnsWorkers))
        val dnsJobs = LinkedHashMap<Future<DnsResult>, WhitelistSubscription.Candidate>(dnsWorkers)

        fun noteDone(key: String, latencyMs: Long? = null): Boolean {
            // Each endpoint key is counted once. If two representatives share a key, completed can
            // stay below total, and the loop then ends through the idle check or the deadline.
            if (!finishedKeys.add(key)) return false
            if (latencyMs != null) {
                val previous = endpointLatency[key]
                // If a key is reported more than once, the smallest latency is kept.
                if (previous == null || latencyMs < previous) endpointLatency[key] = latencyMs
            }
            completed++
            try {
                onProgress(completed, total, endpointLatency.size)
            } catch (_: Exception) {
            }
            return true
        }

        fun closeAttempt(key: SelectionKey, pend: Pend) {
            // This makes closing idempotent, so openChannels is decremented only once per attempt.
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
            while (
                !Thread.currentThread().isInterrupted &&
                dnsJobs.size < dnsWorkers &&
                dnsPending.isNotEmpty() &&
                System.nanoTime() < deadlineNanos
            ) {
                val item = dnsPending.removeFirst()
                try {
                    // A failed lookup becomes an empty list, which consumeDns counts as dnsFailed.
                    // If the executor rejects the task, the endpoint fails right away.
                    dnsJobs[dnsExecutor.submit {
                        DnsResult(
                            item,
                            try {
                                FastDns.resolveAllA("rank", item.host, timeBudgetNanos = connectTimeoutNanos)
                            } catch (_: Exception) {
                                emptyList()
                            }
                        )
                    }] = item
                } catch (_: Exception) {
                    if (noteDone(tcpEndpointKey(item))) dnsFailed++
                }
            }
        }

        fun consumeDns(future: Future<DnsResult>) {
            // The job is removed before get(), so its DNS slot is freed even when get() throws.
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

        fun drainDns() {
            while (true) {
                val future = dnsExecutor.poll() ?: break
                consumeDns(future)
            }
        }

        // Открывает новые TCP-попытки из готовых DNS-результатов, пока есть место в окне сокетов.
        fun refillChannels() {
            while (
                dnsReady.isNotEmpty() &&
                openChannels < channelWindow &&
                !Thread.currentThread().isInterrupted &&
                System.nanoTime() < deadlineNanos
            ) {
                val result = dnsReady.removeFirst()
                val candidate = result.candidate
                val epKey = tcpEndpointKey(candidate)
                // Skips endpoints that are already finished, or whose key has already started a
                // TCP attempt.
                if (finishedKeys.contains(epKey) || !startedTcpKeys.add(epKey)) continue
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
                    // A non-blocking connect can finish at once. The channel is then closed and
                    // timed without ever being registered.
                    if (newChannel.connect(InetSocketAddress(address, candidate.port))) {
                        newChannel.close()
                        noteDone(epKey, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos))
                        continue
                    }
                    val pend = Pend(epKey, newChannel, startedNanos)
                    activeKeys[newChannel.register(selector, SelectionKey.OP_CONNECT, pend)] = pend
                    // openChannels counts only channels registered with the selector, which is
                    // what the window limits.
                    openChannels++
                    maxOpenChannels = maxOf(maxOpenChannels, openChannels)
                } catch (_: Exception) {
                    try {
                        newChannel?.close()
                    } catch (_: Exception) {
                    }
                    noteDone(epKey)
                }
            }
        }

        fun failConnectedAttempt(key: SelectionKey, pend: Pend) {
            activeKeys.remove(key)
            closeAttempt(key, pend)
            noteDone(pend.key)
        }

        // IP-литералы разрешаются сразу, остальные хосты уходят в очередь DNS.
        for (c in representatives) {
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
            submitDns()
            while (true) {
                if (completed >= total || Thread.currentThread().isInterrupted) break
                drainDns()
                val now = System.nanoTime()
                // Timed-out keys are collected first, because closing them while iterating would
                // modify activeKeys.
                val timedOutKeys = mutableListOf<SelectionKey>()
                // Connect timeouts are enforced here, not by the selector. The 50 ms wait cap
                // keeps this check frequent.
                for (active in activeKeys) {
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
                // Nothing is queued or in flight, so the loop stops even if some endpoints were
                // never counted.
                if (activeKeys.isEmpty() && dnsReady.isEmpty() && dnsJobs.isEmpty() && dnsPending.isEmpty()) break

                val remainingTotal = TimeUnit.NANOSECONDS.toMillis((deadlineNanos - System.nanoTime()).coerceAtLeast(1L)).coerceAtLeast(1L)
                // Example: a 2000 ms timeout with 10 s left gives a 50 ms wait.
                val waitMillis = minOf(50L, remainingTotal, connectTimeoutMs.toLong()).coerceAtLeast(1L)
                // With no sockets open the selector has nothing to report, so the loop waits for a
                // DNS result instead.
                if (activeKeys.isEmpty() && dnsJobs.isNotEmpty()) {
                    val finishedDns = try {
                        dnsExecutor.poll(waitMillis, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag cleared by poll, so the checks below and the
                        // final log still see it.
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
                    // Selected keys must be removed by hand, or they would be reported again on
                    // the next select.
                    it.remove()
                    if (Thread.currentThread().isInterrupted) break
                    // Keys already closed by the timeout pass are no longer in activeKeys and are
                    // skipped.
                    val pend = activeKeys[sk] ?: continue
                    if (!sk.isValid || !sk.isConnectable) {
                        failConnectedAttempt(sk, pend)
                        continue
                    }
                    val connected = try {
                        // A false result means the connect is still pending. The key stays
                        // registered until it connects or times out.
                        pend.channel?.finishConnect() == true
                    } catch (e: Exception) {
                        failConnectedAttempt(sk, pend)
                        continue
                    }
                    if (connected) {
                        activeKeys.remove(sk)
                        val latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pend.startedNanos)
                        // The connection is closed straight after it succeeds, because only its
                        // latency is kept.
                        closeAttempt(sk, pend)
                        noteDone(pend.key, latency)
                    }
                }
            }
        } catch (e: Exception) {
            // The exception name is recorded for the log in finally, then rethrown.
            connectException = e.javaClass.simpleName
            throw e
        } finally {
            // DNS tasks still running are cancelled with interruption, so they do not outlive the
            // scan.
            for (key in dnsJobs.keys) {
                if (!key.isDone) key.cancel(true)
            }
            dnsJobs.clear()
            // A copy is iterated because entries are removed inside the loop.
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
        // Only endpoints that connected appear here. Failed, timed-out and unreached endpoints are
        // absent.
        return endpointLatency
    }

}
