package com.zalrotec.freeze.remote

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

object AutoFailoverMonitor {
@Volatile private var deterministicNegativeQuarantines = 0
/** Сколько det-negative входов пропущено storm-guard'ом без карантина. */
@Volatile private var massDetNegStormSkips = 0
@Volatile private var observedNetworkKey = ""
private val deterministicNegativeRunning = AtomicBoolean(false)
private val recentDetNegAtMsLock = Any()
    /**
     * Время det-negative провалов: окно 2с, не больше 30 записей.
     */
    private val recentDetNegAtMs = ArrayDeque<Long>()
/** Повторы live mismatch по входу (backoff карантина). */
private val liveMismatchHistory = ConcurrentHashMap<String, LongArray>()
/** Маршрут кандидата в белый live-probe. */
internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }
/**
 * Фоново перепроверяет детерминированные отказы пачки входов и карантинит их на 10 минут,
 * если провалы не похожи на сетевой storm (по доле в пачке и по числу за окно 2с).
 */
private fun classifyDeterministicNegativesAsync(
    context: Context,
    routeKind: WhiteRouteKind,
    targetExitUri: String,
    batch: List<String>,
    expectedGen: Int,
    networkKeyAtStart: String
) {
    // Only one classification runs at a time. A call made while another is running is dropped, not
    // queued. The finally block below releases the flag.
    if (!deterministicNegativeRunning.compareAndSet(false, true)) return
    val ctx = context.applicationContext
    thread(name = "vn-det-negative-quarantine", isDaemon = true) {
        var quarantined = 0
        try {
            val deadline = System.currentTimeMillis() + 8_000L
            val confirmed = ArrayList<Pair<String, String>>(batch.size)
            for (uri in batch) {
                // Stops scanning at the 8s deadline or when the generation or network key changes,
                // so results from a stale network are never applied.
                if (System.currentTimeMillis() >= deadline || !isCurrentGeneration(expectedGen) ||
                    observedNetworkKey != networkKeyAtStart) break
                // недавно live-доказанный вход не считаем мёртвым
                val trustMs = liveCarrierTrustRemainingMs(ctx, uri, routeKind)
                if (trustMs > 0L) continue
                if (isWhiteQuarantined(ctx, uri, exitUri = targetExitUri)) continue
                val reason = deterministicNegativeReason(uri) ?: continue
                confirmed.add(uri to reason)
            }
            if (confirmed.isEmpty()) return@thread
            val now = System.currentTimeMillis()
            // окно последних провалов: сколько их за 2с и как давно был самый старый из них
            val (windowCount, windowSpanMs) = synchronized(recentDetNegAtMsLock) {
                // Drops entries older than 2s, adds one timestamp per confirmed failure, then caps
                // the deque at 30. Example: 2 confirmed now plus one from 1.5s ago gives
                // windowCount 3 and span 1500ms, which counts as an absolute storm.
                while (recentDetNegAtMs.isNotEmpty() && now - recentDetNegAtMs.first() > 2_000L) {
                    recentDetNegAtMs.removeFirst()
                }
                repeat(confirmed.size) { recentDetNegAtMs.addLast(now) }
                while (recentDetNegAtMs.size > 30) {
                    recentDetNegAtMs.removeFirst()
                }
                val count = recentDetNegAtMs.count { now - it <= 2_000L }
                val oldest = recentDetNegAtMs.firstOrNull { now - it <= 2_000L }
                count to (if (oldest == null) 0L else now - oldest)
            }
            val spanSec = String.format(Locale.US, "%.1f", windowSpanMs.coerceAtLeast(0L) / 1000.0)
            // At least half the batch failed. Example: 2 of 4 gives 4 >= 4, so it is a ratio
            // storm.
            val ratioStorm = batch.isNotEmpty() && confirmed.size * 2 >= batch.size && windowSpanMs <= 2_000L
            val absoluteStorm = confirmed.size >= 3 || windowCount >= 3
            // Checked before the storm rules. A single-entry batch never gets the 10-minute
            // quarantine here, whatever the recheck finds.
            if (batch.size == 1 && confirmed.size == 1) {
                // одиночный провал: не карантиним сразу, ждём и перепроверяем
                val sole = confirmed[0]
                massDetNegStormSkips++
                event("QUAR-GUARD: wave det-fail 1/1 за ${spanSec}s -> defer+recheck (no 10m), settle (stormSkip=$massDetNegStormSkips)")
                pauseFor(2_500L, "APK-QUAR-RATIO-V1 wave1 settle")
                if (!isCurrentGeneration(expectedGen) || observedNetworkKey != networkKeyAtStart) return@thread
                if (liveCarrierTrustRemainingMs(ctx, sole.first, routeKind) > 0L) return@thread
                if (isWhiteQuarantined(ctx, sole.first, exitUri = targetExitUri)) return@thread
                val stillNeg = deterministicNegativeReason(sole.first)
                if (stillNeg == null) {
                    event("QUAR-GUARD: wave1 recheck OK — quarantine skip")
                } else {
                    event("QUAR-GUARD: wave1 recheck still fail ($stillNeg) — skip 10m, memo/soft only (stormSkip=$massDetNegStormSkips)")
                }
                return@thread
            }
            if (!ratioStorm && !absoluteStorm) {
                event("QUAR-GUARD: wave det-fail ${confirmed.size}/${batch.size} за ${spanSec}s -> no-storm, quarantine")
                for ((uri, reason) in confirmed) {
                    if (!isCurrentGeneration(expectedGen) || observedNetworkKey != networkKeyAtStart) break
                    quarantineWhiteEntry(ctx, uri,
                        "V52 детерминированный отказ: $reason", targetExitUri, false, 600_000L)
                    quarantined++
                }
            } else {
                // Every confirmed entry counts as skipped, because none of them is quarantined in
                // a storm.
                massDetNegStormSkips += confirmed.size
                val why = when {
                    ratioStorm && absoluteStorm -> "ratio≥50%+abs"
                    ratioStorm -> "ratio≥50%"
                    else -> "abs≥3"
                }
                event("QUAR-GUARD: wave det-fail ${confirmed.size}/${batch.size} за ${spanSec}s -> storm ($why), skip, retry after settle (stormSkip=$massDetNegStormSkips)")
                pauseFor(2_500L, "APK-MASS-QUAR-GUARD-V1 network settle")
                return@thread
            }
        } catch (e: Exception) {
            // сбой проверки не роняет поток; уже поставленные карантины учитываются ниже
        } finally {
            // The flag is released before the summary below, so a new run may start while this one
            // is still logging.
            deterministicNegativeRunning.set(false)
        }
        // Reached only on the no-storm path or after an exception. The early returns inside the
        // lambda skip it, and a partial count is still reported.
        if (quarantined > 0) {
            deterministicNegativeQuarantines += quarantined
            event("V52: мгновенный карантин $quarantined из ${batch.size} проваленных входов " +
                "(нет DNS / connection refused) на ${formatSearchDuration(600_000L)}")
        }
    }
}
/**
 * Backoff карантина live mismatch: 1-й раз 75с, 2-й 5м, 3-й и далее 30м.
 * Возвращает длительность карантина и номер попытки.
 */
private fun liveMismatchQuarantineMs(carrierUri: String): Pair<Long, Int> {
    // If fingerprinting throws, the raw URI becomes the key.
    val key = try { VlessEngine.carrierFingerprint(carrierUri) } catch (e: Throwable) { carrierUri }
    val now = System.currentTimeMillis()
    // slot: [lastTs, count]
    val slot = liveMismatchHistory.compute(key) { _, prev ->
        val keep = prev != null && now - prev[0] <= 1_800_000L
        val next = if (keep) prev!! else longArrayOf(now, 0L)
        next[1] += 1L
        next[0] = now
        next
    } ?: longArrayOf(now, 1L)
    // дешёвая уборка старых слотов (вне окна), чтобы map не росла
    if (liveMismatchHistory.size > 128) {
        for ((k, v) in liveMismatchHistory) {
            if (now - (v.getOrNull(0) ?: 0L) > 1_800_000L) {
                liveMismatchHistory.remove(k)
            }
        }
    }
    val count = (slot.getOrNull(1) ?: 1L).toInt()
    val ms = when {
        count >= 3 -> 1_800_000L
        count == 2 -> 300_000L
        else -> 75_000L
    }
    return ms to count
}
/**
 * Мягкий карантин входа при live path mismatch; длительность растёт с повторами.
 */
private fun softQuarantineLivePathMismatch(ctx: Context, carrierUri: String, reason: String, scopedExitUri: String) {
    val (durationMs, count) = liveMismatchQuarantineMs(carrierUri)
    // Logged only for repeats. The first mismatch gets the 75s quarantine without a log entry.
    if (count > 1) {
        event("LIVE-REPEAT: вход проваливает live ${count}-й раз за полчаса — карантин ${durationMs / 60_000L}м вместо 75с")
    }
    quarantineWhiteEntry(ctx, carrierUri,
        "APK-LIVE-PATH-SOFT-V1: $reason (TUN/UidLaneMux ≠ sidecar; soft ${durationMs / 1000L}с, попытка $count)",
        exitUri = scopedExitUri,
        durationMs = durationMs)
}
}
