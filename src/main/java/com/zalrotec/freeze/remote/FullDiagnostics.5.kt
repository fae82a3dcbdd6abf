package com.zalrotec.freeze.remote

// Helpers of the FullDiagnostics object that classify and condense Xray log lines for
// diagnostic reports, and the ring-buffer overlap check.
object FullDiagnostics {

    /**
     * Returns a noise group label for a line, or null when the line should stay visible. Error,
     * warning and failure lines are kept before any pattern is tested, so a closed-pipe line
     * tagged [error] is never grouped as noise.
     */
    fun xrayNoiseCategory(line: String): String? {
        val lower = line.lowercase()
        if (lower.contains("[error]") ||
            lower.contains("[warning]") ||
            lower.contains("failed to lookup") ||
            lower.contains("failed to process outbound") ||
            lower.contains("all retry attempts failed") ||
            lower.contains("failed to find an available destination")
        ) return null
        // The first matching branch wins, so a line that fits several groups is counted only in
        // the earliest one.
        return when {
            lower.contains("failed to handle udp input > io: read/write on closed pipe") ->
                "закрытые UDP-сокеты (безопасный сетевой шум)"
            lower.contains("proxy/socks: client udp connection") ||
                lower.contains("proxy/dns: handling dns traffic") ||
                (lower.contains(":53") &&
                    (lower.contains(" accepted udp:") || lower.contains("establishing new connection for udp:"))) ||
                lower.contains(" cache hit:") || lower.contains(" got answer:") ->
                "служебные DNS-запросы/ответы"
            lower.contains("proxy/freedom: dialing") || lower.contains("proxy/freedom: connection opened") ||
                lower.contains("proxy: copyrawconn splice") -> "успешные DIRECT-соединения"
            lower.contains("transport/internet/tcp: dialing tcp") ||
                lower.contains("proxy/vless/outbound: tunneling request") ||
                lower.contains("common/mux: dispatching request") -> "штатные попытки/запросы VLESS"
            lower.contains("connection ends >") &&
                (lower.contains("context canceled") || lower.contains("closed pipe") ||
                    lower.contains("broken pipe") || lower.contains("connection reset by peer")) ->
                "закрытие клиентом старых соединений"
            lower.contains("xray, penetrates everything") || lower.contains("infra/conf/serial: reading config") -> "баннер/чтение конфига Xray"
            else -> null
        }
    }

    fun serviceNoiseCategory(line: String): String? {
        val lower = line.lowercase()
        return when {
            "addallowedapplication ok:" in lower -> "успешное добавление per-app пакетов"
            "effective apps:" in lower ||
                "tun apps:" in lower ||
                "selected apps:" in lower ||
                "routed apps:" in lower -> "повторные полные перечни пакетов"
            "telegram_package:" in lower -> "повторное определение пакета Telegram"
            else -> null
        }
    }

    fun historyNoiseCategory(line: String): String? {
        val lower = line.lowercase()
        return when {
            "мониторинг включён" in lower -> "повторные включения/перевооружения монитора"
            else -> null
        }
    }

    internal fun compactEntryTestLog(raw: String, maxFailures: Int = 18, maxEvents: Int = 42): String {
        val lines = raw.lineSequence()
            .map { shortenEntryLine(it.trim()) }
            .filter { it.isNotBlank() }
            .toList()
        // A single line in parentheses is a placeholder message and is returned unchanged.
        if (lines.isEmpty()) return "(проверок входов ещё не было)"
        if (lines.size == 1 && lines[0].startsWith("(")) return lines[0]

        val failures = lines.filter(::isEntryFailureLine)
        val successesAndInfo = lines.filterNot(::isEntryFailureLine)
        // LinkedHashMap keeps reasons in the order they first appear, so the summary lists them
        // that way.
        val reasons = LinkedHashMap<String, Int>()
        failures.forEach { line ->
            val reason = entryFailureReason(line)
            reasons[reason] = (reasons[reason] ?: 0) + 1
        }
        // Callers cannot shrink the tails below 6 failures and 12 events.
        val failureTail = failures.takeLast(maxFailures.coerceAtLeast(6))
        val eventTail = successesAndInfo.takeLast(maxEvents.coerceAtLeast(12))

        return buildString {
            append("Сводка подбора: событий ").append(lines.size)
                .append(", отказов ").append(failures.size).append('\n')
            if (reasons.isNotEmpty()) {
                append("Причины отказов:")
                reasons.forEach { (reason, count) -> append(" ").append(reason).append(" ×").append(count).append(';') }
                append('\n')
            }
            append("Ключевой ход подбора (последние ").append(eventTail.size).append("):\n")
            eventTail.forEach { append(it).append('\n') }
            if (failures.isNotEmpty()) {
                append("Последние отказы (").append(failureTail.size).append(" из ").append(failures.size).append("):\n")
                failureTail.forEach { append(it).append('\n') }
            }
            // Every line is either a failure or an event, so this footer appears exactly when
            // either tail was cut. For example, 50 events and 3 failures with the defaults show 42
            // + 3 = 45 of 53 lines.
            if (lines.size > eventTail.size + failureTail.size) {
                append("[старые подробности сгруппированы; доступны в «Сыром анализе»]\n")
            }
        }.trimEnd()
    }

    private fun isEntryFailureLine(line: String): Boolean {
        val lower = line.lowercase()
        return "цепочка не тащит трафик" in lower ||
            "трафик не пош" in lower ||
            "не отозвался" in lower ||
            ": ✗" in lower ||
            " fail " in lower ||
            lower.endsWith(" fail")
    }

    private fun entryFailureReason(line: String): String {
        val lower = line.lowercase()
        // Checks run in order, so a line that mentions both TLS and a timeout counts as
        // TLS/Reality.
        return when {
            "reality" in lower || "tls" in lower || "certificate" in lower -> "TLS/Reality"
            "dns" in lower || "lookup" in lower -> "DNS"
            "refused" in lower || "не отозвался" in lower || "connectexception" in lower -> "соединение"
            "timeout" in lower || "timed out" in lower || "не успела" in lower -> "таймаут"
            "цепочка не тащит" in lower || "трафик не пош" in lower -> "нет сквозного HTTPS"
            else -> "другое"
        }
    }

    /**
     * Null, zero and negative values all show as "n/a".
     */
    private fun linkMtuDisplay(mtu: Int?): String =
        mtu?.takeIf { it > 0 }?.toString() ?: "n/a"

    private fun shortenEntryLine(line: String): String {
        val lower = line.lowercase()
        val short = if ("xray, penetrates everything" in lower || "infra/conf/serial: reading config" in lower) {
            val marker = line.indexOf("Xray ", ignoreCase = true).takeIf { it >= 0 }
                ?: line.indexOf("infra/conf/serial", ignoreCase = true).takeIf { it >= 0 }
            // The text before the banner becomes the label. For "entry-2 | Xray …" the label is
            // "entry-2"; a banner at the start of the line gives the generic text.
            val label = marker?.let { line.substring(0, it).trimEnd(' ', '|', '—', '-') }.orEmpty()
            if (label.isBlank()) "ядро Xray запустилось, но сквозного ответа нет" else "$label — ядро запустилось, но сквозного ответа нет"
        } else {
            line
        }
        // The result is at most 701 characters: 700 plus the ellipsis.
        return if (short.length <= 700) short else short.take(700) + "…"
    }

    /**
     * Blank lines are dropped so they do not affect the overlap match.
     */
    private fun ringLines(text: String): List<String> =
        text.lineSequence().filter { it.isNotBlank() }.toList()

    // Length of the longest suffix of beforeLines that is also a prefix of afterLines.
    private fun runtimeRingOverlap(beforeLines: List<String>, afterLines: List<String>): Int {
        if (beforeLines.isEmpty() || afterLines.isEmpty()) return 0
        // Candidates run from longest to shortest, so the first match is the longest one. For
        // [a,b,c] and [b,c,d], length 3 fails and length 2 gives 2.
        for (start in 0 until beforeLines.size) {
            val length = beforeLines.size - start
            if (length <= afterLines.size) {
                var same = true
                for (i in 0 until length) {
                    if (beforeLines[start + i] != afterLines[i]) {
                        same = false
                        break
                    }
                }
                if (same) return length
            }
        }
        return 0
    }
}
