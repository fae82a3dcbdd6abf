package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Probe timeouts learned per network: p95 of the recent successful probe times × 2.5, kept in
 * [floor, ceiling]. A network that DPI cut in the last two minutes gets the floor, since waiting
 * longer does not get past a cut.
 */
object AdaptiveProbeBudget {
    private const val P95_MULT = 2.5
    private const val SAMPLE_MAX = 24
    private const val DPI_RESET_HOLD_MS = 120_000L

    @Volatile private var appCtx: Context? = null
    private val samples = ConcurrentHashMap<String, ArrayDeque<Long>>()
    private val dpiResetAt = ConcurrentHashMap<String, Long>()
    private val elapsedRe = Regex("\\((\\d+)ms\\)")

    fun bind(ctx: Context) {
        if (appCtx == null) appCtx = ctx.applicationContext
    }

    /** The transport of the physical network ("wifi", "cell", …), "unknown" before [bind]. */
    fun currentNet(): String = appCtx?.let { runCatching { NetworkState.snapshot(it).transport }.getOrNull() } ?: "unknown"

    /** [p95] is the caller's own sliding p95; this object's samples answer when it has none. */
    fun budgetMs(transport: String, floorMs: Int, ceilingMs: Int, p95: (String) -> Long?): Int {
        val ceiling = maxOf(floorMs, ceilingMs)
        val cutAt = dpiResetAt[transport]
        if (cutAt != null && SystemClock.elapsedRealtime() - cutAt < DPI_RESET_HOLD_MS) return floorMs
        val learned = p95(transport) ?: p95Of(transport) ?: return floorMs
        return (learned * P95_MULT).toLong().coerceIn(floorMs.toLong(), ceiling.toLong()).toInt()
    }

    private fun p95Of(transport: String): Long? {
        val list = samples[transport]?.let { synchronized(it) { it.sorted() } }
        if (list.isNullOrEmpty()) return null
        return list[((list.size - 1) * 0.95).toInt()]
    }

    fun recordSample(transport: String, elapsedMs: Long, timedOut: Boolean) {
        if (timedOut || elapsedMs < 0) return
        val q = samples.getOrPut(transport) { ArrayDeque() }
        synchronized(q) {
            q.addLast(elapsedMs)
            while (q.size > SAMPLE_MAX) q.removeFirst()
        }
    }

    /** A late success or a reset carries the network's real round trip; it widens the budget. */
    fun observeProbeDetail(net: String, elapsedMs: Long, detail: String, ok: Boolean, late: Boolean) {
        if (ok || late || isRstLatencyDetail(detail)) recordSample(net, elapsedMs, false)
    }

    /** A TLS handshake cut by a reset or close: the signature of DPI. */
    fun isDpiCutDetail(detail: String): Boolean {
        val d = detail.lowercase(Locale.ROOT)
        val tls = "ssl" in d || "tls" in d || "handshake" in d
        return tls && ("reset" in d || "closed" in d || "abort" in d)
    }

    /** A plain TCP reset with its elapsed time: the time is a round trip, not a timeout. */
    fun isRstLatencyDetail(detail: String): Boolean {
        val d = detail.lowercase(Locale.ROOT)
        if (isDpiCutDetail(detail) || "timeout" in d || "deadline" in d) return false
        return ("connection reset" in d || "broken pipe" in d) && elapsedRe.containsMatchIn(d)
    }

    fun recordDpiReset(net: String) {
        dpiResetAt[net] = SystemClock.elapsedRealtime()
    }
}
