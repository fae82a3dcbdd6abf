package com.zalrotec.freeze.remote

import android.content.Context
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

object FullDiagnostics {

    // Чистое: дельта кольца «от before до after» — строки after без общего с before участка.
    internal fun runtimeLogDelta(before: String, after: String): String {
        val base = ringLines(before)
        val live = ringLines(after)
        if (live.isEmpty()) return ""
        // With no earlier lines, every line counts as new.
        if (base.isEmpty()) return live.joinToString("\n")
        return live.drop(runtimeRingOverlap(base, live)).joinToString("\n")
    }

    data class RuntimeRingReport(
        /** Готовая шапка — клеится в итог как есть. */
        val header: String,
        /** Тело: только «после» — новые строки или одна заглушка; в репорт НЕ дублируем pre-кольцо. */
        val body: String,
    )

    // Блок «ПОСЛЕ»: шапка со счётчиками и строки кольца, которых ещё не было в блоке «ДО».
    internal fun runtimeRingDelta(before: String, after: String): RuntimeRingReport {
        val beforeLines = ringLines(before)
        val afterLines = ringLines(after)
        return when {
            afterLines.isEmpty() -> RuntimeRingReport(
                "XRAY RUNTIME LOG ПОСЛЕ проб (кольцо пусто)",
                "(пусто)",
            )
            beforeLines.isEmpty() -> RuntimeRingReport(
                "XRAY RUNTIME LOG ПОСЛЕ проб (блок «ДО» пуст — печатаю кольцо целиком: ${afterLines.size} строк)",
                afterLines.joinToString("\n"),
            )
            else -> {
                val drop = runtimeRingOverlap(beforeLines, afterLines)
                // Example: 10 lines after the probes with 7 shared gives 3 fresh lines.
                val fresh = afterLines.size - drop
                when {
                    // An empty overlap with a non-empty "before" block means there is no anchor,
                    // so the whole ring is printed.
                    drop == 0 -> RuntimeRingReport(
                        "XRAY RUNTIME LOG ПОСЛЕ проб (пересечения с блоком «ДО» нет — кольцо прокрутилось целиком " +
                            "или ядро перезапустилось; печатаю полностью: ${afterLines.size} строк)",
                        afterLines.joinToString("\n"),
                    )
                    fresh == 0 -> RuntimeRingReport(
                        "XRAY RUNTIME LOG ПОСЛЕ проб (новых строк нет; общих с блоком «ДО»: $drop)",
                        "(кольцо не изменилось — всё уже напечатано в блоке «ДО»)",
                    )
                    else -> RuntimeRingReport(
                        "XRAY RUNTIME LOG ПОСЛЕ проб (только новые строки: $fresh; общих с блоком «ДО»: $drop)",
                        afterLines.drop(drop).joinToString("\n"),
                    )
                }
            }
        }
    }

    // Хвост developer-лога из filesDir: последние maxBytes байт, не более maxLines строк, с редакцией.
    private fun developerLogTail(ctx: Context, name: String, maxLines: Int, maxBytes: Int): String {
        // The access check runs before any file is touched.
        if (!AuthHelper.canAccessDeveloperDiagnostics()) return "(недоступно: нужен admin/dev)"
        val file = java.io.File(ctx.filesDir, name)
        // A missing file and an empty file both give the same placeholder.
        if (!file.isFile || file.length() == 0L) return "(пусто)"
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val take = minOf(raf.length(), maxBytes.toLong()).toInt()
                raf.seek(raf.length() - take)
                val buf = ByteArray(take)
                raf.readFully(buf)
                val s = String(buf, Charsets.UTF_8)
                // Если взяли с середины файла — отбрасываем первую обрезанную строку.
                val whole = if (file.length() > buf.size) s.substringAfter('\n', s) else s
                val bounded = whole.lineSequence()
                    .filter { it.isNotBlank() }
                    .toList()
                // Blank lines are removed before maxLines is applied, so they never use up the
                // line budget.
                val tail = bounded.takeLast(maxLines).joinToString("\n")
                redactReport(if (tail.isBlank()) "(пусто)" else tail)
            }
        } catch (t: Throwable) { "[err $name] ${errorSummary(t)}" }
    }

    /** Минимальный GET — код + тело (пустое, если прочитать не удалось). Вне main thread. */
    private fun httpGet(url: String, timeoutMs: Int, proxy: java.net.Proxy? = null): Pair<Int, String> {
        val c = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        try {
            c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
            c.setRequestProperty("User-Agent", "curl/8")
            // Reading responseCode opens the connection. Any exception from it reaches the caller,
            // and finally still runs disconnect.
            val code = c.responseCode
            val body = try {
                // For non-2xx codes, inputStream throws in HttpURLConnection, so the error body
                // comes from errorStream. That stream may be null, which gives an empty body.
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (_: Exception) { "" }
            return code to body
        } finally { c.disconnect() }
    }

    /** «ip  (country, city)» или null — запрос через прокси [onTunnel] или напрямую. */
    private fun fetchIp(onTunnel: java.net.Proxy?): String? = try {
        // Requests through the tunnel get 8000 ms and direct requests get 5000 ms.
        val (code, body) = httpGet("https://ipinfo.io/json", if (onTunnel != null) 8000 else 5000, onTunnel)
        if (code == 200 && body.isNotBlank()) {
            val o = org.json.JSONObject(body)
            val ip = o.optString("ip", "")
            if (ip.isEmpty()) null else {
                val country = o.optString("country", "")
                val city = o.optString("city", "")
                ip + (if (country.isEmpty()) "" else "  (" + country +
                    (if (city.isEmpty()) "" else ", $city") + ")")
            }
        } else null
    } catch (_: Exception) { null }

    /** Сырое тело-IP по [url]; null, если не похоже на IP. */
    private fun fetchIpRaw(url: String): String? = try {
        val (code, body) = httpGet(url, 5000)
        val t = body.trim()
        // 45 characters is the longest text form of an IPv6 address. A '<' means an HTML page was
        // returned instead of a bare address.
        if (code == 200 && t.isNotEmpty() && t.length <= 45 && '<' !in t) t else null
    } catch (_: Exception) { null }

    // «Стабильно здоров»: сервис и ядро работают, туннель здоров, переходов не было и эпоха не менялась.
    internal fun stableHealthyVerdict(serviceRunning: Boolean, engineRunning: Boolean, tunnelHealthy: Boolean?,
                                      startEpoch: Int, endEpoch: Int, epochAfterState: Int,
                                      transitionBeforeSnapshot: Boolean, transitionAfterSnapshot: Boolean): Boolean =
        serviceRunning && engineRunning && tunnelHealthy == true &&
            !transitionBeforeSnapshot && !transitionAfterSnapshot && startEpoch == endEpoch && endEpoch == epochAfterState

    private enum class ProbeRoute {
        PHYSICAL,
        XRAY_SOCKS,
    }

    private data class RepeatedLogLine(
        var sample: String,
        var count: Int,
        var lastIndex: Int,
    )

    private data class UploadOutcome(
        val ok: Boolean,
        val code: Int,
        val message: String,
    )
}
