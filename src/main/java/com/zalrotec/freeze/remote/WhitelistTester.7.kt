package com.zalrotec.freeze.remote

import java.io.InputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WhitelistTester {

    // Tracks the sockets of running probes so an outer cancel can close them.
    // A socket registered after cancellation is closed at once and rejected.
    private class ProbeSocketRegistry {
        private val cancelled = AtomicBoolean(false)
        private val sockets = ConcurrentHashMap.newKeySet<Socket>()

        fun register(socket: Socket): Boolean {
            if (cancelled.get()) {
                runCatching { socket.close() }
                return false
            }
            sockets += socket
            // Checked again after adding, because a cancel between the first check and the add may
            // have snapshotted the set without this socket; the socket is then removed and closed
            // here instead.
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

        fun cancelAndClose() {
            // The flag is set before the snapshot, so any register that runs afterwards sees it
            // and closes its own socket.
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
         * With required 0 the run is OK even with no successes. PARTIAL means at least one but
         * fewer than required.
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
        val remainingNanos = deadlineNanos - System.nanoTime()
        if (remainingNanos <= 0L) return 1500.coerceAtLeast(1)
        // Truncates toward zero: 0.4 ms left gives 0, raised to 1. With 900 ms left and timeoutMs
        // 5000 this gives 900. A timeoutMs of 0 or less caps the result at 1.
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos)
            .coerceAtLeast(1L)
            .coerceAtMost(timeoutMs.coerceAtLeast(1).toLong())
            .toInt()
    }

    // Reads one line (at most 200 bytes) without the line break; null if nothing was read.
    private fun readStatusLine(inp: InputStream): String? {
        val sb = StringBuilder()
        val one = ByteArray(1)
        var guard = 0
        // The limit counts every byte read, including '\r' and the final '\n'.
        while (guard++ < 200) {
            val r = inp.read(one)
            if (r < 0) break
            val c = one[0].toInt().toChar()
            if (c == '\n') break
            if (c != '\r') sb.append(c)
        }
        // A line holding only "\r\n" also yields null.
        if (sb.isEmpty()) return null
        return sb.toString()
    }

    enum class LiveRescueDecision {
        ACCEPT_STRICT,
        ACCEPT_SOFT_WHITE_DIRECT,
        REJECT_CHAIN_PARTIAL,
        REJECT_UNSTABLE,
    }

    data class ProbeOut(val ok: Boolean, val detail: String)

    /**
     * Blocks until buf is full or the stream ends. A result below buf.size means end of stream.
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
