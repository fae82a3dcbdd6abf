package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object FullDiagnostics {

    private const val DIAG_HTTP_TIMEOUT_MS = 5500
    private const val DIAG_PROBE_WALL_TIMEOUT_SEC = 14L
    private const val XRAY_DIAG_SOCKS_PORT = 10818
    private const val DIAG_VERSION = "20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2"

    private enum class ProbeRoute {
        PHYSICAL,
        XRAY_SOCKS,
    }

    private fun collectDeveloperSection(sb: StringBuilder, progress: (String) -> Unit, t: String) {
        sb.append("\n── ").append(t).append(" ──\n")
        progress("• $t")
    }

    private fun collectDeveloperLine(sb: StringBuilder, s: String) {
        sb.append(s).append('\n')
    }

    private fun routeDisplayName(): String {
        return when (VlessEngine.diagnosticRouteKind()) {
            "WHITE_DIRECT" -> "прямой белый вход"
            "DIRECT_SOCKS" -> "прямой внешний SOCKS"
            "CHAIN" -> "CHAIN (обход через белый вход)"
            "VLESS_VPS" -> "DIRECT (VLESS/VPS)"
            else -> "остановлен"
        }
    }

    private fun savedModeDisplayName(mode: Int): String = when (mode) {
        4, 10, 11 -> "VLESS_VPS"
        12 -> "DIRECT_SOCKS"
        13 -> "CHAIN"
        else -> "UNKNOWN"
    }

    private fun diagnosticDns(ctx: Context, label: String, host: String): String = try {
        val network = NetworkState.snapshot(ctx).network
        val addrs = network?.getAllByName(host) ?: InetAddress.getAllByName(host)
        val a = addrs.count { it is Inet4Address }
        val aaaa = addrs.count { it is Inet6Address }
        // Up to six unique addresses are shown. The IPv6 scope suffix after '%' is dropped.
        val sample = addrs.distinctBy { it.hostAddress }.take(6)
            .joinToString(",") { it.hostAddress?.substringBefore('%') ?: it.javaClass.simpleName }
        "DNS $label: A=$a AAAA=$aaaa [$sample] via=${if (network != null) "physical-bound" else "default"}"
    } catch (t: Throwable) {
        "DNS $label: FAIL ${errorSummary(t)}"
    }

    private fun diagnosticHttpProbe(ctx: Context, label: String, address: String, route: ProbeRoute): String {
        val started = SystemClock.elapsedRealtime()
        var conn: HttpURLConnection? = null
        val routeLabel: String
        return try {
            val url = URL(address)
            conn = when (route) {
                ProbeRoute.PHYSICAL -> {
                    val network = NetworkState.snapshot(ctx).network
                    routeLabel = if (network != null) "PHYSICAL(bound)" else "PHYSICAL(default-fallback)"
                    (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
                }
                ProbeRoute.XRAY_SOCKS -> {
                    routeLabel = "XRAY_SOCKS(:$XRAY_DIAG_SOCKS_PORT)"
                    val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XRAY_DIAG_SOCKS_PORT))
                    url.openConnection(proxy) as HttpURLConnection
                }
            }
            conn.connectTimeout = DIAG_HTTP_TIMEOUT_MS
            conn.readTimeout = DIAG_HTTP_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "369SeCuRe-Diagnostic/$DIAG_VERSION")
            conn.setRequestProperty("Cache-Control", "no-cache")

            val code = conn.responseCode
            val headersMs = SystemClock.elapsedRealtime() - started
            val body = try {
                // For codes outside 200..399, HttpURLConnection throws from inputStream, so the
                // error stream is read instead. Either one may come back null.
                if (code in 200..399) conn.inputStream else conn.errorStream
            } catch (_: Throwable) {
                null
            }
            // Reading a single byte proves the body arrived without downloading it. A null stream,
            // an empty body or a read failure all give -1 and are reported as "no/empty".
            val firstByte = try {
                body?.use { stream -> stream.read() }
            } catch (_: Throwable) {
                null
            } ?: -1
            val totalMs = SystemClock.elapsedRealtime() - started
            "$routeLabel $label: HTTP $code headers=${headersMs}ms total=${totalMs}ms firstByte=${if (firstByte >= 0) "yes" else "no/empty"} finalHost=${conn.url.host}"
        } catch (t: Throwable) {
            val totalMs = SystemClock.elapsedRealtime() - started
            "${route.name} $label: FAIL ${totalMs}ms ${errorSummary(t)}"
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Connect and read timeouts add up to 11 s, under the 14 s wait. A probe that is still stuck
     * past that is cancelled with interrupt.
     */
    private fun awaitProbe(future: Future<String>): String = try {
        future.get(DIAG_PROBE_WALL_TIMEOUT_SEC, TimeUnit.SECONDS)
    } catch (t: Throwable) {
        future.cancel(true)
        "PROBE: FAIL/timeout ${errorSummary(t)}"
    }

    // Walks up to four levels of the cause chain, stopping on self-referencing causes.
    private fun errorSummary(error: Throwable): String {
        val parts = ArrayList<String>(4)
        var current: Throwable? = error
        while (current != null && parts.size < 4) {
            // Tabs and line breaks are folded into one space and the text is cut to 240
            // characters, so each cause stays on one report line. A blank message leaves only the
            // class name.
            val rawMessage = current.message
                ?.replace(Regex("[\\r\\n\\t]+"), " ")
                ?.take(240)
                ?.takeIf { it.isNotBlank() }
            parts.add(current.javaClass.simpleName + (rawMessage?.let { ": $it" } ?: ""))
            val next = current.cause
            // Only a cause that points straight back to itself is caught here. A longer cycle ends
            // at the four-part cap instead.
            current = if (next === current) null else next
        }
        return redactReport(parts.joinToString(" <- "))
    }

    internal fun compactXrayRuntimeLog(raw: String, maxLines: Int = 72): String =
        compactRepeatedLog(raw, maxLines, ::xrayRuntimeNoise)

    private fun compactRepeatedLog(
        raw: String,
        maxLines: Int,
        noiseClassifier: ((String) -> String?)? = null,
    ): String {
        val lines = raw.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
        if (lines.isEmpty()) return "(пусто)"
        // A lone parenthesised line, such as a placeholder, is returned as is instead of getting a
        // summary header.
        if (lines.size == 1 && lines[0].startsWith("(") && lines[0].endsWith(")")) return lines[0]

        val noiseCounts = LinkedHashMap<String, Int>()
        val repeated = LinkedHashMap<String, RepeatedLogLine>()
        lines.forEachIndexed { index, line ->
            val noiseKind = noiseClassifier?.invoke(line)
            if (noiseKind != null) {
                noiseCounts[noiseKind] = (noiseCounts[noiseKind] ?: 0) + 1
                return@forEachIndexed
            }
            val key = normalizeLogLine(line)
            val previous = repeated[key]
            if (previous == null) {
                repeated[key] = RepeatedLogLine(line, 1, index)
            } else {
                // The latest occurrence becomes the sample, and lastIndex moves the group forward
                // in the output order.
                previous.sample = line
                previous.count += 1
                previous.lastIndex = index
            }
        }

        // Groups are ordered by last occurrence and the newest are kept. maxLines is floored at 8,
        // so with 100 groups and maxLines 72, 28 older ones are counted as hidden.
        val ordered = repeated.values.sortedBy { it.lastIndex }
        val safeMax = maxLines.coerceAtLeast(8)
        val keptRepeated = ordered.takeLast(safeMax)
        val hiddenDistinct = (ordered.size - keptRepeated.size).coerceAtLeast(0)
        val hiddenNoise = noiseCounts.values.sum()
        // Every noise line counts, and each group adds its repeats past the first. A line seen 5
        // times adds 4.
        val suppressedLines = hiddenNoise + ordered.sumOf { (it.count - 1).coerceAtLeast(0) }
        return buildString {
            append("Сжато: исходных строк ")
            append(lines.size)
            append(", ключевых ")
            append(keptRepeated.size)
            append(", повторов/шума ")
            append(suppressedLines)
            append('\n')
            noiseCounts.forEach { (label, count) ->
                append("  • ")
                append(label)
                append(": ×")
                append(count)
                append('\n')
            }
            if (hiddenDistinct > 0) {
                append("  • более старых уникальных строк скрыто: ")
                append(hiddenDistinct)
                append('\n')
            }
            keptRepeated.forEach { item ->
                append(item.sample)
                if (item.count > 1) {
                    append("  [повтор ×")
                    append(item.count)
                    append(']')
                }
                append('\n')
            }
        }.trimEnd()
    }

    private fun normalizeLogLine(line: String): String =
        line
            .replace(Regex("""^\d{4}/\d{2}/\d{2}\s+\d{2}:\d{2}:\d{2}(?:\.\d+)?\s*"""), "")
            .replace(Regex("""^\d{2}:\d{2}:\d{2}(?:\.\d+)?\s+"""), "")
            .replace(Regex("""\[\d{3,}\]"""), "[*]")
            .replace(Regex("""127\.0\.0\.1:\d+"""), "127.0.0.1:*")
            .replace(Regex("""\b\d+(?:\.\d+)?ms\b"""), "*ms")
            .trim()
}
