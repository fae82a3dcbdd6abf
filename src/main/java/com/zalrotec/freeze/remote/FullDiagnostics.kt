package com.zalrotec.freeze.remote

import android.content.Context
import com.zalrotec.freeze.NetHelper
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

object FullDiagnostics {
    private const val ADMIN_LATEST_DIAG_PATH = "/api/admin/latest-diag"
    private const val MAX_ADMIN_DIAG_BYTES = 12 * 1024 * 1024
    const val LATEST_DIAG_VIEW_URL = "https://diag.example:8443/latest-android-diag.txt"
    const val BUILD_MARKER = "20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2"

    private const val IPINFO = "https://ipinfo.io/json"

    /**
     * Полная диагностика. Для admin/dev собирает отчёт разработчика, иначе
     * пользовательский; результат всегда проходит редактирование секретов.
     */
    fun collect(
        ctx: Context,
        progress: (String) -> Unit = { if (it.isBlank()) "" else it }
    ): String = collectInternal(ctx, progress, rawLogs = false)

    fun collectRaw(
        ctx: Context,
        progress: (String) -> Unit = { if (it.isBlank()) "" else it }
    ): String = collectInternal(ctx, progress, rawLogs = true)

    fun uploadLatestRawToVps(
        ctx: Context,
        progress: (String) -> Unit = { if (it.isBlank()) "" else it }
    ): Pair<Boolean, String> {
        if (!AuthHelper.canAccessDeveloperDiagnostics()) {
            return false to "Ошибка: доступ только для admin/dev"
        }

        progress("• Сбор сырого анализа")
        val raw = collectRaw(ctx, progress)
        val diagBytes = raw.toByteArray(Charsets.UTF_8)
        // 12 MiB is 12,582,912 bytes; a 13,000,000-byte report fails here as "12.4 МБ" before any
        // session or network work.
        if (diagBytes.size > MAX_ADMIN_DIAG_BYTES) {
            val mb = diagBytes.size / (1024.0 * 1024.0)
            return false to "Ошибка: отчёт слишком большой (${"%.1f".format(Locale.US, mb)} МБ)"
        }

        if (!AuthHelper.recoverSessionIfNeeded()) {
            return false to "Ошибка: нет admin-сессии"
        }
        if (AuthHelper.token.isBlank()) {
            return false to "Ошибка: нет auth token"
        }

        progress("• POST на VPS")
        val first = postLatestDiag(diagBytes)
        // Only one retry, and only for auth rejections; other failures are returned as they are.
        if (!first.ok && (first.code == 401 || first.code == 403)) {
            progress("• Повтор после перелогина")
            if (!AuthHelper.reloginSaved(ctx)) return false to first.message
            if (AuthHelper.token.isBlank()) return false to "Ошибка: нет auth token после перелогина"
            val second = postLatestDiag(diagBytes)
            return second.ok to second.message
        }
        return first.ok to first.message
    }

    private fun collectInternal(
        ctx: Context,
        progress: (String) -> Unit,
        rawLogs: Boolean
    ): String {
        // The permission is checked again after the developer report is built; if access was lost
        // during collection, the user report is returned instead, so developer data never leaves
        // without the right.
        val raw = if (AuthHelper.canAccessDeveloperDiagnostics()) {
            collectDeveloper(ctx, progress, rawLogs).let { report ->
                if (AuthHelper.canAccessDeveloperDiagnostics()) report else collectUser(ctx, progress)
            }
        } else {
            collectUser(ctx, progress)
        }
        return redactReport(raw)
    }

    private fun tunnelProxyOrNull(): Proxy? {
        return runCatching {
            // Any failure while asking the engine yields null, which means a direct-only upload.
            if (!VlessEngine.isRunning()) return@runCatching null
            val port = VlessEngine.liveSocksPort() ?: return@runCatching null
            if (port !in 1..65535) return@runCatching null
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
        }.getOrNull()
    }

    private fun postLatestDiag(body: ByteArray): UploadOutcome {
        // The token travels in the query string too, so it must be URL-encoded; an empty result
        // stops the upload before any request.
        val token = runCatching { URLEncoder.encode(AuthHelper.token, "UTF-8") }.getOrElse { "" }
        if (token.isBlank()) return UploadOutcome(false, -1, "Ошибка: не удалось подготовить auth token")
        val path = ADMIN_LATEST_DIAG_PATH + "?token=$token"

        var last = UploadOutcome(false, -1, "Ошибка: нет связи с сервером")

        // Сначала пробуем туннель, если он активен; прямой канал остаётся запасным путём.
        val tunnelFirst = tunnelProxyOrNull()
        // With a live tunnel, every candidate URL is tried through it first, then all of them
        // again directly.
        val routes = if (tunnelFirst != null) listOf(tunnelFirst, null) else listOf(null as Proxy?)

        for (proxy in routes) {
            for (url in AuthHelper.apiUrlCandidates(path)) {
                val outcome = postLatestDiagOnce(url, body, proxy)
                // These codes are answers from the server itself that another route or host would
                // not change, so the loop stops and that host is remembered; 404, other codes and
                // connection errors move on to the next candidate.
                if (outcome.ok || outcome.code == 401 || outcome.code == 403 || outcome.code == 413) {
                    AuthHelper.rememberAuthorityFromUrl(url)
                    return outcome
                }
                last = outcome
            }
        }
        // The hint is added only when no attempt got an HTTP answer and no tunnel was available.
        if (last.code == -1 && tunnelFirst == null) {
            last = last.copy(
                message = last.message + " (обход выключен — включите VPN/bypass и повторите)"
            )
        }
        return last
    }

    private fun postLatestDiagOnce(url: String, body: ByteArray, proxy: Proxy?): UploadOutcome {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL(url)
            conn = (if (proxy != null) u.openConnection(proxy) else u.openConnection()) as HttpURLConnection
            conn.requestMethod = "POST"
            // Через туннель даём больше времени на соединение и чтение.
            conn.connectTimeout = if (proxy != null) 20_000 else 12_000
            conn.readTimeout = if (proxy != null) 60_000 else 20_000
            // A redirect comes back as a 3xx failure and the next candidate is tried, so the token
            // is never resent to the redirect target.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.doOutput = true
            // The body size is known up front, so it is streamed with a fixed Content-Length
            // instead of being buffered or chunked.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.setRequestProperty(
                "User-Agent",
                "369SeCuRe-DiagnosticUpload/$BUILD_MARKER"
            )
            conn.setRequestProperty("Cache-Control", "no-cache")
            if (AuthHelper.token.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer ${AuthHelper.token}")
                conn.setRequestProperty("X-Auth-Token", AuthHelper.token)
                conn.setRequestProperty("X-User-Token", AuthHelper.token)
            }
            if (conn is HttpsURLConnection) {
                NetHelper.extraCaSocketFactory()?.let { conn.sslSocketFactory = it }
            }
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            val ok = code in 200..299
            val text = try {
                val stream = if (ok) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText().trim() }.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            if (ok) {
                return UploadOutcome(true, code, "Отправлено: $LATEST_DIAG_VIEW_URL")
            }
            // Server error text can echo request data, so it is flattened to one line, cut to 160
            // characters and redacted before it reaches the message.
            val short = redactReport(text.replace(Regex("[\\r\\n\\t]+"), " ").take(160))
            val msg = when (code) {
                401, 403 -> "Ошибка: нет доступа (HTTP $code)"
                404 -> "Ошибка: endpoint не найден (HTTP 404)"
                413 -> "Ошибка: сервер отклонил размер отчёта (HTTP 413)"
                else -> "Ошибка: HTTP $code" + if (short.isBlank()) "" else ": $short"
            }
            UploadOutcome(false, code, msg)
        } catch (t: Throwable) {
            val via = if (proxy != null) "через обход" else "напрямую"
            UploadOutcome(false, -1, "Ошибка ($via): ${errorSummary(t)}")
        } finally {
            // Runs on every path, including early returns and exceptions.
            runCatching { conn?.disconnect() }
        }
    }

    // Dump не повинен містити приватних ключів, UUID, auth token, Basic Auth password
    // або повних proxy URI.
    internal fun redactReport(report: String): String {
        // Order matters: key blocks and whole proxy URIs go first, then labelled fields, so
        // `"uuid": "..."` becomes `<secret-hidden>` before the bare UUID pattern runs, and JWTs
        // are matched last on what remains.
        val withoutPrivateKeys = privateKeyBlock
            .replace(report, "<private-key-hidden>")
        val withoutSecretUris = secretUri
            .replace(withoutPrivateKeys, "<credential-uri-hidden>")
        val withoutProxyCredentials = credentialedProxyUri
            .replace(withoutSecretUris) { "${it.groupValues[1]}://<credentials-hidden>@" }
        val withoutAuthorization = authorizationHeader
            .replace(withoutProxyCredentials) { "${it.groupValues[1]}<authorization-hidden>" }
        val withoutFields = sensitiveField
            .replace(withoutAuthorization) { "${it.groupValues[1]}<secret-hidden>" }
        val withoutQuery = sensitiveQuery
            .replace(withoutFields) { "${it.groupValues[1]}<secret-hidden>" }
        val withoutUuid = uuid
            .replace(withoutQuery, "<uuid-hidden>")
        val withoutTelegramToken = telegramToken
            .replace(withoutUuid, "<telegram-token-hidden>")
        return jwt.replace(withoutTelegramToken, "<jwt-hidden>")
    }

    /**
     * An unquoted value ends at whitespace, comma, `}`, `]` or `)`, but `]`/`)` followed by more
     * text stays inside it: in `pass=ab)cd)` the part `ab)cd` is hidden and the final `)` is kept.
     */
    private const val UNQUOTED_SECRET_VALUE = "[^\\s,}\\])\\r\\n]+(?:[\\])]+[^\\s,}\\])\\r\\n]+)*"

    /**
     * With `\z`, a BEGIN line with no END hides everything to the end of the report.
     */
    private val privateKeyBlock = Regex(
        """-----BEGIN [^-\r\n]*PRIVATE KEY-----.*?(?:-----END [^-\r\n]*PRIVATE KEY-----|\z)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    private val secretUri = Regex(
        """(?i)\b(?:vless|vmess|trojan|ssr?|hysteria2?)://[^\s"'<>]+"""
    )
    private val credentialedProxyUri = Regex(
        """(?i)\b(https?|socks5?)://[^/\s:@]+:[^@\s/]+@"""
    )
    private val authorizationHeader = Regex(
        """(?i)(authorization\s*[:=]\s*)(?:bearer|basic|oauth)\s+[^\s,]+"""
    )
    // Допускаем кавычки вокруг ключа: JSON бывает `"password": "..."`,
    // а не только строгий `password: "..."`.
    private val sensitiveField = Regex(
        """(?i)([\"']?(?:uuid|user(?:name)?|pass(?:word|wd)?|auth[_-]?(?:user(?:name)?|pass(?:word|wd)?)|proxy[_-]?(?:user(?:name)?|pass(?:word|wd)?)|[a-z0-9_-]*token|api[_-]?key|private[_-]?key|secretKey|secret)[\"']?\s*[:=]\s*)(?:"[^"\r\n]*"|'[^'\r\n]*'|$UNQUOTED_SECRET_VALUE)"""
    )
    private val sensitiveQuery = Regex(
        """(?i)([?&](?:uuid|user(?:name)?|pass(?:word|wd)?|[a-z0-9_-]*token|api[_-]?key|secret|key)=)[^&\s]+"""
    )
    private val uuid = Regex(
        """(?i)\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b"""
    )
    // Telegram bot token вида `123456789:AA...`.
    private val telegramToken = Regex(
        """\b\d{6,12}:[A-Za-z0-9_-]{20,}\b"""
    )
    private val jwt = Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+(?:\.[A-Za-z0-9_-]+)?\b""")

}
