/*
 * Builds a plain-text diagnostics report for the VPN app, removes secrets from it, and can upload
 * a raw copy to the admin server. collect and collectRaw both go through collectInternal, which
 * picks either the developer report (account, route state, network probes, server pings and
 * several log tails) or a short user report based on AuthHelper access, and then always passes the
 * result through redactReport. Each section is appended to a StringBuilder and its title is
 * announced through the progress callback. The calls block on network and file I/O, so they should
 * not run on the main thread. Route epochs are read at the start and at the end of a report, so
 * results taken across a route change are flagged. uploadLatestRawToVps posts the redacted raw
 * report over the local tunnel SOCKS proxy first and the direct path second, tries every API URL
 * candidate on each, and retries once after a relogin on 401 or 403.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import com.zalrotec.freeze.BuildConfig
import com.zalrotec.freeze.NetHelper
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object FullDiagnostics {
    /**
     * Relative path handed to AuthHelper.apiUrlCandidates. postLatestDiag first appends the
     * URL-encoded auth token as a query parameter, then expands the path into full URLs.
     */
    private const val ADMIN_LATEST_DIAG_PATH = "/api/admin/latest-diag"

    /**
     * Upload cap, checked against the UTF-8 byte length of the raw report: 12 × 1024 × 1024 =
     * 12,582,912 bytes. A larger report is refused locally, before any session check or network
     * call.
     */
    private const val MAX_ADMIN_DIAG_BYTES = 12 * 1024 * 1024

    /**
     * Only shown to the user in the success message of an upload; nothing in this object requests
     * it.
     */
    const val LATEST_DIAG_VIEW_URL = "https://diag.example:8443/latest-android-diag.txt"

    /**
     * Sent in the User-Agent header of every upload request. It is an opaque label and is never
     * parsed here.
     */
    const val BUILD_MARKER = "20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2"

    /**
     * JSON endpoint read by fetchIp; only its ip, country and city fields are used.
     */
    private const val IPINFO = "https://ipinfo.io/json"

    /**
     * Полная диагностика. Для admin/dev собирает отчёт разработчика, иначе
     * пользовательский; результат всегда проходит редактирование секретов.
     */
    fun collect(
        ctx: Context,
        progress: (String) -> Unit = { if (it.isBlank()) "" else it }
    ): String = collectInternal(ctx, progress, rawLogs = false)

    /**
     * Runs the same flow as collect but with rawLogs = true. The developer report then prints log
     * dumps unchanged instead of grouping repeats, and shows the runtime ring both before and
     * after the probes. A user without developer access still gets the short user report, and
     * redaction applies in both cases.
     */
    fun collectRaw(
        ctx: Context,
        progress: (String) -> Unit = { if (it.isBlank()) "" else it }
    ): String = collectInternal(ctx, progress, rawLogs = true)

    /**
     * Returns a success flag and a message ready to show. The steps run in a fixed order: access
     * check, raw collection, size cap, session recovery, token check, upload. Because the report
     * is collected before the session check, a missing session is only reported after the full
     * collection time. Only an HTTP 401 or 403 on the first attempt triggers one relogin and a
     * second upload. A network failure (code -1) or any other status is returned as is.
     */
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
        if (diagBytes.size > MAX_ADMIN_DIAG_BYTES) {
            // The size is shown in mebibytes with one decimal: 13,000,000 bytes / 1,048,576 ≈
            // 12.4.
            val mb = diagBytes.size / (1024.0 * 1024.0)
            return false to "Ошибка: отчёт слишком большой (${"%.1f".format(Locale.US, mb)} МБ)"
        }

        // Session recovery runs after the report exists, so any token it refreshes is the one
        // postLatestDiag reads.
        if (!AuthHelper.recoverSessionIfNeeded()) {
            return false to "Ошибка: нет admin-сессии"
        }
        if (AuthHelper.token.isBlank()) {
            return false to "Ошибка: нет auth token"
        }

        progress("• POST на VPS")
        val first = postLatestDiag(diagBytes)
        // 401 and 403 are the only codes treated as a lost login. After a successful reloginSaved
        // the token is checked again and the same bytes are posted once more; the second outcome
        // is final whatever it is.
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
        // Access is checked again after collectDeveloper returns. If developer access disappears
        // while the long report is being built, that report is dropped and the user report is
        // collected and returned instead.
        val raw = if (AuthHelper.canAccessDeveloperDiagnostics()) {
            collectDeveloper(ctx, progress, rawLogs).let { report ->
                if (AuthHelper.canAccessDeveloperDiagnostics()) report else collectUser(ctx, progress)
            }
        } else {
            collectUser(ctx, progress)
        }
        // Every report returned by collect and collectRaw leaves through this one redaction step.
        // That includes the user report and all log text embedded in the developer report.
        return redactReport(raw)
    }

    /**
     * Returns a SOCKS proxy on the engine's live local port. It returns null when the engine is
     * stopped, when no port is reported, when the port is outside 1..65535, or when any of these
     * calls throws. postLatestDiag uses a non-null result as its first route.
     */
    private fun tunnelProxyOrNull(): Proxy? {
        return runCatching {
            if (!VlessEngine.isRunning()) return@runCatching null
            val port = VlessEngine.liveSocksPort() ?: return@runCatching null
            if (port !in 1..65535) return@runCatching null
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
        }.getOrNull()
    }

    private fun postLatestDiag(body: ByteArray): UploadOutcome {
        // The token is URL-encoded for the query string. An encoding failure or a blank token
        // gives a failed outcome with code -1 before any connection is opened.
        val token = runCatching { URLEncoder.encode(AuthHelper.token, "UTF-8") }.getOrElse { "" }
        if (token.isBlank()) return UploadOutcome(false, -1, "Ошибка: не удалось подготовить auth token")
        val path = ADMIN_LATEST_DIAG_PATH + "?token=$token"

        // Starts as a generic no-connection outcome, so an empty candidate list still returns a
        // message.
        var last = UploadOutcome(false, -1, "Ошибка: нет связи с сервером")

        // Сначала пробуем туннель, если он активен; прямой канал остаётся запасным путём.
        val tunnelFirst = tunnelProxyOrNull()
        // With the tunnel up, the order is tunnel then direct; otherwise only the direct route is
        // used. Each route tries every URL candidate, so two candidates and a live tunnel give up
        // to four attempts.
        val routes = if (tunnelFirst != null) listOf(tunnelFirst, null) else listOf(null as Proxy?)

        for (proxy in routes) {
            for (url in AuthHelper.apiUrlCandidates(path)) {
                val outcome = postLatestDiagOnce(url, body, proxy)
                // Success, 401, 403 and 413 count as final answers from the server. The loop
                // stops, the host that answered is stored through rememberAuthorityFromUrl, and
                // the remaining candidates and routes are skipped. Any other status, or a
                // connection error, moves on and becomes the last outcome.
                if (outcome.ok || outcome.code == 401 || outcome.code == 403 || outcome.code == 413) {
                    AuthHelper.rememberAuthorityFromUrl(url)
                    return outcome
                }
                last = outcome
            }
        }
        // Code -1 means the last attempt never received an HTTP status. The hint about enabling
        // the bypass is appended only when no tunnel route was available.
        if (last.code == -1 && tunnelFirst == null) {
            last = last.copy(
                message = last.message + " (обход выключен — включите VPN/bypass и повторите)"
            )
        }
        return last
    }

    /**
     * Performs one POST of the report to one URL on one route and maps the result to an
     * UploadOutcome. It does not throw: any failure becomes code -1 with a message naming the
     * route.
     */
    private fun postLatestDiagOnce(url: String, body: ByteArray, proxy: Proxy?): UploadOutcome {
        var conn: HttpURLConnection? = null
        return try {
            val u = URL(url)
            // Passing a Proxy sends the request through the tunnel's local SOCKS port; without
            // one, the default system path is used.
            conn = (if (proxy != null) u.openConnection(proxy) else u.openConnection()) as HttpURLConnection
            conn.requestMethod = "POST"
            // Через туннель даём больше времени на соединение и чтение.
            conn.connectTimeout = if (proxy != null) 20_000 else 12_000
            conn.readTimeout = if (proxy != null) 60_000 else 20_000
            // Redirects are not followed, so a 3xx reply comes back as a non-2xx code and is
            // reported as an HTTP error. The body is not re-posted to another host.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.doOutput = true
            // Fixed-length mode sends a Content-Length of body.size and streams without buffering.
            // The single write below must supply exactly that many bytes.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.setRequestProperty(
                "User-Agent",
                "369SeCuRe-DiagnosticUpload/$BUILD_MARKER"
            )
            conn.setRequestProperty("Cache-Control", "no-cache")
            // The same token goes into three headers. When the token is empty, none of them is set
            // and only the query parameter carries it.
            if (AuthHelper.token.isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer ${AuthHelper.token}")
                conn.setRequestProperty("X-Auth-Token", AuthHelper.token)
                conn.setRequestProperty("X-User-Token", AuthHelper.token)
            }
            // Only HTTPS connections get the extra CA socket factory from NetHelper. When it
            // returns null, the platform default stays in place.
            if (conn is HttpsURLConnection) {
                NetHelper.extraCaSocketFactory()?.let { conn.sslSocketFactory = it }
            }
            // Writing the body and closing the output stream sends the request. responseCode then
            // blocks until the status arrives or the read timeout fires.
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            val ok = code in 200..299
            // The reply body comes from the input stream on success and from the error stream
            // otherwise. A read failure leaves the text empty and does not fail the upload.
            val text = try {
                val stream = if (ok) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { it.readText().trim() }.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            if (ok) {
                return UploadOutcome(true, code, "Отправлено: $LATEST_DIAG_VIEW_URL")
            }
            // For error replies, the server text is flattened to one line, cut to 160 characters
            // and redacted before it can reach the message. For example, a 500 reply
            // "bad\nrequest" becomes "Ошибка: HTTP 500: bad request".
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
            // Disconnect runs on every path, including the early return on success, and any
            // failure it raises is ignored.
            runCatching { conn?.disconnect() }
        }
    }

    // Dump не повинен містити приватних ключів, UUID, auth token, Basic Auth password
    // або повних proxy URI.
    internal fun redactReport(report: String): String {
        // The order matters. Whole private-key blocks and whole secret proxy URIs are replaced
        // first, so later patterns never see their parts. Then come credentialed http/socks URIs,
        // Authorization headers, key=value fields, query parameters, bare UUIDs, strings matching
        // the telegramToken pattern and JWT-like strings. Each step feeds the next, and text that
        // matches nothing is returned unchanged.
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
     * Value pattern used by sensitiveField for unquoted values. It matches a run of characters
     * other than whitespace, comma, }, ], ) and line breaks, and may continue past ] or ) when
     * more such characters follow. So in `token: a]b, x` the value a]b is hidden, while `token:
     * abc}` stops before the brace.
     */
    private const val UNQUOTED_SECRET_VALUE = "[^\\s,}\\])\\r\\n]+(?:[\\])]+[^\\s,}\\])\\r\\n]+)*"

    /**
     * Matches lazily from a BEGIN … PRIVATE KEY line to the nearest END line. If the END line is
     * missing, it runs to the end of the text, so a truncated key hides everything after its
     * header. DOT_MATCHES_ALL lets the match span line breaks.
     */
    private val privateKeyBlock = Regex(
        """-----BEGIN [^-\r\n]*PRIVATE KEY-----.*?(?:-----END [^-\r\n]*PRIVATE KEY-----|\z)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * Hides the entire URI for the listed proxy schemes, up to the first whitespace, quote or
     * angle bracket, together with any user id, keys or parameters it carries. ssr? covers both ss
     * and ssr, and hysteria2? covers both spellings.
     */
    private val secretUri = Regex(
        """(?i)\b(?:vless|vmess|trojan|ssr?|hysteria2?)://[^\s"'<>]+"""
    )

    private val credentialedProxyUri = Regex(
        """(?i)\b(https?|socks5?)://[^/\s:@]+:[^@\s/]+@"""
    )

    /**
     * Keeps the header name and separator, then hides the scheme and credential up to whitespace
     * or a comma: `Authorization: Bearer abc` becomes `Authorization: <authorization-hidden>`.
     * Other schemes are left to the later patterns.
     */
    private val authorizationHeader = Regex(
        """(?i)(authorization\s*[:=]\s*)(?:bearer|basic|oauth)\s+[^\s,]+"""
    )

    // Допускаем кавычки вокруг ключа: JSON бывает `"password": "..."`,
    // а не только строгий `password: "..."`.
    private val sensitiveField = Regex(
        """(?i)([\"']?(?:uuid|user(?:name)?|pass(?:word|wd)?|auth[_-]?(?:user(?:name)?|pass(?:word|wd)?)|proxy[_-]?(?:user(?:name)?|pass(?:word|wd)?)|[a-z0-9_-]*token|api[_-]?key|private[_-]?key|secretKey|secret)[\"']?\s*[:=]\s*)(?:"[^"\r\n]*"|'[^'\r\n]*'|$UNQUOTED_SECRET_VALUE)"""
    )

    /**
     * Hides query values for the listed names up to the next & or whitespace:
     * `?uuid=x&key=y&page=2` becomes `?uuid=<secret-hidden>&key=<secret-hidden>&page=2`. Any name
     * ending in token also matches.
     */
    private val sensitiveQuery = Regex(
        """(?i)([?&](?:uuid|user(?:name)?|pass(?:word|wd)?|[a-z0-9_-]*token|api[_-]?key|secret|key)=)[^&\s]+"""
    )

    /**
     * Matches a canonical 8-4-4-4-12 hex UUID, case-insensitive, between word boundaries. It runs
     * after the field patterns, so UUIDs outside any labelled field are hidden as well.
     */
    private val uuid = Regex(
        """(?i)\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b"""
    )

    // Telegram bot token вида `123456789:AA...`.
    private val telegramToken = Regex(
        """\b\d{6,12}:[A-Za-z0-9_-]{20,}\b"""
    )

    /**
     * Matches two or three dot-separated base64url segments where the first starts with eyJ. It
     * runs last, after the telegramToken pattern.
     */
    private val jwt = Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+(?:\.[A-Za-z0-9_-]+)?\b""")

    // =========================================================================
    //  USER REPORT  —— текстовый отчёт, шаги сообщаются через progress
    // =========================================================================

    private fun collectUser(ctx: Context, progress: (String) -> Unit): String {
        val sb = StringBuilder()
        // The route epoch is captured before any probe. The final verdict compares it with epochs
        // read at the end, so a route change during the report turns the verdict into "not
        // confirmed".
        val routeEpochAtStart = VlessEngine.currentRouteEpoch()
        sb.appendLine("═══ 369 SeCuRe — ДИАГНОСТИКА ═══")
        collectUserLine(sb, "Время: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        // The package info lookup may throw; runCatching then simply leaves out the version line.
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            collectUserLine(sb, "Версия приложения: ${pi.versionName}")
        }
        collectUserLine(sb, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

        collectUserSection(sb, progress, "АККАУНТ")
        collectUserLine(sb, "Авторизация: ${if (AuthHelper.isLoggedIn) "OK" else "не выполнена"}")
        collectUserLine(sb, "Подписка: ${if (AuthHelper.subscriptionExpired) "истекла" else "активна"}")
        // Remaining time is shown only for an active subscription with a positive expiry in epoch
        // seconds, as whole days and hours. For 200,000 s left: 200,000 / 86,400 = 2, and the
        // remainder 27,200 / 3,600 = 7, giving 2д 7ч. Nothing is printed when no time is left.
        if (!AuthHelper.subscriptionExpired && AuthHelper.expiryDate > 0) {
            val left = AuthHelper.expiryDate - System.currentTimeMillis() / 1000
            if (left > 0) {
                val d = left / 86400
                val h = (left % 86400) / 3600
                collectUserLine(sb, "Осталось: ${d}д ${h}ч")
            }
        }
        // A failure falls back to "выключен" instead of breaking the section.
        val isAuto = runCatching { AuthHelper.isServerAuto(ctx) }.getOrDefault(false)
        collectUserLine(sb, "Автовыбор сервера: ${if (isAuto) "включён" else "выключен"}")

        collectUserSection(sb, progress, "VPN")
        collectUserLine(sb, "VPN-сервис: ${collectUserOk(AntiblockVpnService.isRunning)}")
        collectUserLine(sb, "VPN-движок: ${collectUserOk(VlessEngine.isRunning)}")
        collectUserLine(sb, "Режим: ${routeDisplayName()}")
        // Finds the selected server's name by id in the server list. If the list lacks that id or
        // the lookup throws, the line shows the fixed word "выбран".
        val sname = runCatching {
            val selectedId = AuthHelper.selectedServerId
            AuthHelper.getServerList().firstOrNull { it.first == selectedId }?.second
        }
            .getOrNull()?.let { AuthHelper.serverLabel(it) } ?: "выбран"
        collectUserLine(sb, "Сервер: $sname")
        val appsCount = runCatching { AntiblockVpnService.getSelectedApps(ctx).size }.getOrDefault(0)
        collectUserLine(sb, "Приложений через VPN: $appsCount")

        collectUserSection(sb, progress, "СЕТЬ")
        // 4) API + лёгкие метки
        val apiOk = runCatching {
            val t0 = System.currentTimeMillis()
            // Only the status code is used here. Any exception, including a timeout after 5000 ms,
            // makes apiOk a failure, and the next line then reports the API as unreachable.
            val code = httpGet("${AuthHelper.apiBaseUrl()}/api/public/stats", 5000).first.toInt()
            val ms = System.currentTimeMillis() - t0
            collectUserLine(sb, "API: ${if (code in 200..299) "доступен" else "ошибка HTTP $code"} (${ms}ms)")
        }
        if (apiOk.isFailure) collectUserLine(sb, "API: недоступен")
        // A leak is reported only when a direct IPv6 echo request returns something address-like
        // while the service or the engine is running. With the VPN off, working IPv6 is not
        // flagged.
        val ipv6Ok = fetchIpRaw("https://api6.ipify.org") != null
        val vpnActive = AntiblockVpnService.isRunning || VlessEngine.isRunning
        collectUserLine(
            sb,
            "IPv6-утечка: " + if (ipv6Ok && vpnActive) "ВОЗМОЖНА" else "не обнаружена"
        )

        // 5) TUN-завис: только обычная внешняя проба.
        var probeOk: Boolean? = null
        collectUserSection(sb, progress, "ТУННЕЛЬ")
        // The tunnel checks run only while the engine runs. Otherwise probeOk stays null, which
        // stableHealthyVerdict treats as unhealthy.
        if (VlessEngine.isRunning) {
            val t0 = System.currentTimeMillis()
            // A probe that throws is replaced by a failed summary carrying the exception class
            // name, so the line and probeOk are still written.
            val probeSummary = runCatching { WhitelistTester.socksProbeSummary(4000) }.getOrElse {
                WhitelistTester.ProbeSummary(0, 0, 4, 2, "сбой: ${it.javaClass.simpleName}")
            }
            probeOk = probeSummary.ok
            collectUserLine(
                sb,
                "Туннель: ${probeSummary.status} ${probeSummary.successes}/${probeSummary.total} " +
                    "(порог ${probeSummary.required}, ${System.currentTimeMillis() - t0}ms)"
            )

            // Выход в интернет проверяется через локальный SOCKS.
            val ip = runCatching {
                // fetchIp through the local diagnostics SOCKS port returns null on any failure or
                // non-200 reply. Only whether an IP came back is used; the value itself is not
                // printed.
                fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XRAY_DIAG_SOCKS_PORT)))
            }.getOrNull()
            val trafficThroughVpn = ip != null
            collectUserLine(sb, "Выход в интернет через VPN: ${collectUserOk(trafficThroughVpn)}")
            // Holds null when the active URI does not parse. Otherwise it holds whether a direct
            // TCP connect to that URI's host and port finished within 2500 ms. Null prints as НЕ
            // РАБОТАЕТ.
            val serverIp = runCatching {
                val uri = AuthHelper.getActiveVlessUri(ctx)
                val cfg = VlessEngine.parseVlessUri(uri) ?: return@runCatching null
                // simple direct TCP connect через системный socket
                val ok = runCatching {
                    Socket().use { s -> s.connect(InetSocketAddress(cfg.host, cfg.port), 2500) }
                    true
                }.getOrDefault(false)
                ok
            }.getOrNull()
            collectUserLine(sb, "Соединение с выбранным сервером: ${collectUserOk(serverIp ?: false)}")
        } else {
            collectUserLine(sb, "Туннель выключен — проверка пропущена")
        }

        // 6) Серверы: ping (TCP connect)
        collectUserSection(sb, progress, "СЕРВЕРЫ")
        // Any exception while reading the list or the cache ends the section with one failure
        // line; lines already written for earlier servers stay.
        runCatching {
            val list = AuthHelper.getServerList()
            if (list.isEmpty()) {
                collectUserLine(sb, "Список серверов не загружен")
            } else {
                for ((sid, sname, isDef) in list) {
                    val vless = AuthHelper.cachedVlessUriFor(ctx, sid)
                    val cfg = if (vless.startsWith("vless://")) VlessEngine.parseVlessUri(vless) else null
                    val mark = if (isDef) "★ " else "  "
                    if (cfg == null) {
                        collectUserLine(sb, "$mark${AuthHelper.serverLabel(sname)}: данные не загружены")
                        continue
                    }
                    // Ping time is the wall time of one TCP connect, capped by the 2500 ms
                    // timeout. A failed connect prints "недоступен" without a time.
                    val t0 = System.currentTimeMillis()
                    val pingOk = runCatching {
                        Socket().use { s -> s.connect(InetSocketAddress(cfg.host, cfg.port), 2500); true }
                    }.getOrDefault(false)
                    val pingMs = System.currentTimeMillis() - t0
                    collectUserLine(
                        sb,
                        "$mark${AuthHelper.serverLabel(sname)}: " +
                            if (pingOk) "OK ${pingMs}ms" else "недоступен"
                    )
                }
            }
        }.onFailure { collectUserLine(sb, "Не удалось проверить список серверов") }

        // The final snapshot reads the transition flag and the epoch, then the running flags, then
        // the epoch and the transition flag again. Because the state reads are bracketed this way,
        // a route change that starts or ends while the flags are read still counts as unstable.
        val transitionBeforeFinalSnapshot = VlessEngine.isRouteTransitionInProgress()
        val finalEpochBeforeState = VlessEngine.currentRouteEpoch()
        val serviceRunningAtEnd = AntiblockVpnService.isRunning
        val engineRunningAtEnd = VlessEngine.isRunning
        val finalEpochAfterState = VlessEngine.currentRouteEpoch()
        val transitionAfterFinalSnapshot = VlessEngine.isRouteTransitionInProgress()
        // Uses the same conditions as the route part of stableHealthyVerdict. It is kept
        // separately to choose which unhealthy message to print.
        val routeStableForVerdict = !transitionBeforeFinalSnapshot &&
            !transitionAfterFinalSnapshot &&
            finalEpochBeforeState == routeEpochAtStart &&
            finalEpochAfterState == finalEpochBeforeState

        // 7) Итог — простым языком, без перечисления причин/рекомендаций
        collectUserSection(sb, progress, "РЕЗУЛЬТАТ")
        val healthy = stableHealthyVerdict(
            serviceRunningAtEnd,
            engineRunningAtEnd,
            probeOk,
            routeEpochAtStart,
            finalEpochBeforeState,
            finalEpochAfterState,
            transitionBeforeFinalSnapshot,
            transitionAfterFinalSnapshot
        )
        // There are three outcomes: healthy; not confirmed when the route was unstable; otherwise
        // partially working. The unstable case is checked before the plain failure, so a switch
        // during the report is not reported as a broken VPN.
        collectUserLine(
            sb,
            if (healthy) {
                "VPN работает штатно"
            } else if (!routeStableForVerdict) {
                "Итог не подтверждён — маршрут сменился во время диагностики; повтори отчёт"
            } else {
                "VPN работает не полностью — перезапусти подключение"
            }
        )
        collectUserLine(sb, "Расширенный технический отчёт доступен только разработчику")
        // The integrity section appears only for an unstable route and shows the start epoch and
        // the first end epoch.
        if (!routeStableForVerdict) {
            collectUserSection(sb, progress, "ЦЕЛОСТНОСТЬ ОТЧЁТА")
            collectUserLine(
                sb,
                "⚠ Маршрут сменился во время диагностики: epoch $routeEpochAtStart → $finalEpochBeforeState. Повтори отчёт."
            )
        }
        sb.append("\n═══ КОНЕЦ ═══\n")
        return sb.toString()
    }

    /**
     * Selects how diagnosticHttpProbe opens its connection: bound to the physical network, or
     * through the local SOCKS port at XRAY_DIAG_SOCKS_PORT.
     */
    internal enum class ProbeRoute { PHYSICAL, XRAY_SOCKS }

    /**
     * Writes a section header into the report and passes the same title, prefixed with a bullet,
     * to progress.
     */
    private fun collectUserSection(sb: StringBuilder, progress: (String) -> Unit, t: String) {
        sb.append("\n── ").append(t).append(" ──\n")
        progress("• " + t)
    }

    private fun collectUserLine(sb: StringBuilder, s: String) {
        sb.append(s).append('\n')
    }

    private fun collectUserOk(value: Boolean): String = if (value) "OK" else "НЕ РАБОТАЕТ"

    // Полный отчёт разработчика: аккаунт, VPN, маршрут, сеть, серверы, конфиг и логи.
    private fun collectDeveloper(ctx: Context, progress: (String) -> Unit, rawLogs: Boolean): String {
        val sb = StringBuilder()
        // The epoch is read first, so the integrity check at the end covers every section,
        // including the runtime log captured next.
        val routeEpochAtStart = VlessEngine.currentRouteEpoch()
        // The runtime ring (up to 600 lines) is captured before any probe, so the probes' own
        // traffic can later be separated by runtimeRingDelta or runtimeLogDelta. Without access, a
        // placeholder is stored instead.
        val xrayRuntimeBeforeProbes = if (AuthHelper.canAccessDeveloperDiagnostics())
            VlessEngine.runtimeLogDump(600)
        else
            "(недоступно: нужен admin/dev)"
        sb.append("═══ 369 SeCuRe — ПОЛНЫЙ АНАЛИЗ ═══\n")
        collectDeveloperLine(sb, "Время: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        // This line tells the reader whether the later log sections are raw or were condensed by
        // compactRepeatedLog and compactEntryTestLog.
        collectDeveloperLine(sb, if (rawLogs) "Режим отчёта: СЫРОЙ (полные ограниченные кольца логов)" else "Режим отчёта: КОМПАКТНЫЙ (повторы сгруппированы; сырой доступен отдельной кнопкой)")
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val flavor = BuildConfig.FLAVOR.ifBlank { "main" }
            val buildType = BuildConfig.BUILD_TYPE.ifBlank { "unknown" }
            collectDeveloperLine(sb, "App: ${pi.versionName} ($flavor/$buildType, debuggable=${BuildConfig.DEBUG})  pkg=${ctx.packageName}")
        }
        collectDeveloperLine(sb, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})  ${Build.MANUFACTURER} ${Build.MODEL}")
        // Fixed build labels, printed verbatim; nothing in this object reads them back.
        collectDeveloperLine(sb, "Core builds: engine=20260811-YOUTUBE-FORCE-PROXY-V32  dialDns=APK-DIAL-DNS-FALLBACK-V1  ruDirect=APK-RU-DIRECT-IPV4-V1  auto=20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1  wlSub=20260814-WL-SUBSCRIPTION-V7|APK-WL-HUNT-FRESH-V1  service=20260802-ENGINE-EPOCH-QUEUE-V20|APK-TG-LAN-ALIAS-CELL-V2  stats=20260814-VPN-STATS-NL-V4  diag=20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2  updater=20260811-NET-SIM-LABEL-V1  api=20260812-USA4-DROP-USA3-V1  net=20260813-WIFI-PREFER-VALIDATED-V4|APK-RADIO-OFF-STOP-V2|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-TG-LAN-ALIAS-CELL-V2  wifiAuto=APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1  resurrect=APK-VPN-RESURRECT-V1")
        collectDeveloperLine(sb, "UI merged: 20260817-UI-MERGED-V18|NET-RU-DIRECT-INLINE-V1|APK-DNS-DIRECT-V1|APK-WARP-FIX-V6|APK-WARP-SERVER-V1|APPS-PICKER-EDITED-TOP-V1|APK-VPS-DEFAULT-V2|APK-RU-DIRECT-IPV4-V1|APK-ROUTE-HOTAPPLY-V1|MAIN-BTN-DEBOUNCE-V1|MAIN-DIRECT-GREEN-V2|APPS-PICKER-FOOTER-V17|APPS-DEFAULTS-V1|MAIN-SHEETS-CLEAN-V1|THEME-SECURE-FONT-V1|WIDGET-RYG-V1|APK-OUTLINE-RYG-V2|STATS-NL-GRAD-V2|NET-HINT-RYG-V1|TESSERACT-POS-V5|LOGIN-TESSERA-V1|LOGIN-SESSIONS-SHEET-V1|LOGIN-REGISTER-V1|SITE-CODE-V2|IP-LABEL-GRAD-V1|MAIN-SHEETS-REMEMBER-V2|APK-DPI-TOGGLES-V1|APK-WARP-BADGE-ROUTE-V1|APK-NO-LOCAL-WARP-PICKER-V1|APPS-PICKER-LAG-V2|APK-TRUSTED-WIFI-WIFI-ONLY-V13|APK-RADIO-OFF-STOP-V2|APK-VPN-UI-INSTANT-V1|APK-VPN-RESURRECT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-HOME-STOP-ALWAYS-V1|APK-TG-LAN-ALIAS-CELL-V2|APK-HUNT-UI-STABLE-V2  picker=20260816-APPS-PERAPP-DNS-WARP-V3|APPS-PICKER-FLASH-V1|APK-WARP-FIX-V6|APK-WARP-SERVER-V1|APPS-PICKER-EDITED-TOP-V1|APK-VPS-DEFAULT-V2|APK-RU-DIRECT-IPV4-V1|APK-DNS-DIRECT-V1|APK-ROUTE-HOTAPPLY-V1|APK-DPI-TOGGLES-V1|APK-WARP-BADGE-ROUTE-V1|APK-NO-LOCAL-WARP-PICKER-V1|APPS-PICKER-LAG-V2|APK-TRUSTED-WIFI-WIFI-ONLY-V13|APK-RADIO-OFF-STOP-V2|APK-VPN-UI-INSTANT-V1|APK-VPN-RESURRECT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-HOME-STOP-ALWAYS-V1|APK-TG-LAN-ALIAS-CELL-V2  login=LOGIN-TESSERA-V1|LOGIN-SESSIONS-SHEET-V1|LOGIN-REGISTER-V1|SITE-CODE-V2  defaults=20260814-APPS-DEFAULTS-V1  main=20260816-NET-RU-DIRECT-INLINE-V1  font=THEME-SECURE-FONT-V1  widget=WIDGET-RYG-V1|APK-VPN-UI-INSTANT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4  uiPulse=APK-VPN-UI-INSTANT-V1")

        // аккаунт
        collectDeveloperSection(sb, progress, "АККАУНТ")
        // Each section body sits in its own runCatching. An exception writes one "[err …]" line
        // and the report moves on to the next section; lines written before the failure stay.
        runCatching {
            collectDeveloperLine(sb, "Логин: ${AuthHelper.login.ifEmpty { "—" }}  dev=${AuthHelper.isDev}  loggedIn=${AuthHelper.isLoggedIn}")
            collectDeveloperLine(sb, "Подписка истекла: ${AuthHelper.subscriptionExpired}")
            // For dev accounts the expiry is not shown. Otherwise, a positive expiryDate in epoch
            // seconds gives days and hours, or "истекло". A non-positive expiry falls back to
            // expiresIn, where a negative value prints as unlimited or unknown.
            if (AuthHelper.isDev) {
                collectDeveloperLine(sb, "Осталось: ∞ (dev/admin — подписка не применяется)")
            } else {
                val exp = AuthHelper.expiryDate
                if (exp > 0) {
                    val left = exp - System.currentTimeMillis() / 1000
                    collectDeveloperLine(
                        sb,
                        "Осталось: " + if (left > 0) "${left / 86400}д ${(left % 86400) / 3600}ч" else "истекло"
                    )
                } else {
                    collectDeveloperLine(
                        sb,
                        "Осталось: " + if (AuthHelper.expiresIn < 0) "безлимит/неизвестно" else "${AuthHelper.expiresIn}s"
                    )
                }
            }
            // fold keeps the account section going when isServerAuto throws, printing "?" instead.
            collectDeveloperLine(sb, "Автовыбор сервера: " + runCatching { AuthHelper.isServerAuto(ctx) }.fold(onSuccess = { it.toString() }, onFailure = { "?" }))
        }.onFailure { collectDeveloperLine(sb, "[err account] " + it.message) }

        // состояние VPN
        collectDeveloperSection(sb, progress, "VPN СОСТОЯНИЕ")
        runCatching {
            collectDeveloperLine(sb, "Service running: " + AntiblockVpnService.isRunning())
            collectDeveloperLine(sb, "Xray running:    " + VlessEngine.isRunning())
            val tgOwned = VlessEngine.telegramOwnedLanIpv4() ?: "—"
            // True when any effective app package contains the marker word checked here, ignoring
            // case; a failure counts as false.
            val tgInTun = runCatching { AntiblockVpnService.getEffectiveApps(ctx).any { it.contains("telegram", ignoreCase = true) } }.getOrDefault(false)
            // Mostly fixed text; only tunAlias, tgInTun and ownedLan are live values.
            collectDeveloperLine(sb, "Telegram SOCKS: 127.0.0.1:10808 lan=192.168.1.1:10809 in=telegram-socks-in+telegram-socks-lan-in lanListen=0.0.0.0:10809 tunAlias=${AntiblockVpnService.getTelegramLanAliasOnTun()} tgInTun=$tgInTun tunRedirect=tg-lan-tun-redirect out=proxy-telegram ownedLan=$tgOwned tunSocks=127.0.0.1:10818 [APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2]")
            collectDeveloperLine(sb, "Режим:           " + routeDisplayName())
            collectDeveloperLine(sb, "Статус xray:     " + VlessEngine.getStatusText().ifEmpty { "—" })
            if (VlessEngine.isChainMode()) {
                collectDeveloperLine(sb, "  Белый вход: " + VlessEngine.getChainEntryLabel())
                collectDeveloperLine(sb, "  Exit:       " + VlessEngine.getChainExitLabel())
            } else if (VlessEngine.isWhiteDirectMode()) {
                collectDeveloperLine(sb, "  Аварийный маршрут: WHITE_DIRECT (без собственного exit)")
            }
            val selectedApps = runCatching { AntiblockVpnService.getSelectedApps(ctx) }.getOrDefault(emptySet())
            collectDeveloperLine(sb, "Приложений в обходе: " + selectedApps.size)
            val smartDnsServices =
                runCatching { AntiblockVpnService.getSmartDnsServices(ctx) }.getOrDefault(emptySet())
            val smartDnsProvider = AiSmartDnsPolicy.providerDisplayName(
                runCatching { AntiblockVpnService.getSmartDnsProviderId(ctx) }.getOrDefault("auto")
            )
            // Gives one state per supported service, labelled by its service name with dots
            // trimmed, or else by the last package segment. The state is "dev/admin" when per-app
            // DNS strategy is not allowed, "VPS" when no SmartDNS services are chosen or this
            // package is not among them, and "DIRECT" when it is.
            val smartDnsStates = AiSmartDnsPolicy.supportedServices.joinToString(" ") { pkg ->
                val short = AiSmartDnsPolicy.serviceFor(pkg)?.trim('.') ?: pkg.substringAfterLast('.')
                short + "=" + if (!AuthHelper.canAccessPerAppDnsStrategy()) "dev/admin"
                else if (smartDnsServices.isEmpty()) "VPS"
                else if (smartDnsServices.contains(pkg)) "DIRECT" else "VPS"
            }
            collectDeveloperLine(sb, "AI methods: provider=$smartDnsProvider $smartDnsStates build=APK-DNS-DIRECT-V1")
            val dnsLanes = runCatching { VpnAppRoutePolicy.dnsPackages(ctx).size }.getOrDefault(0)
            val vpsLanes = runCatching { VpnAppRoutePolicy.vpsPackages(ctx).size }.getOrDefault(0)
            val warpLanes = runCatching { VpnAppRoutePolicy.warpPackages(ctx).size }.getOrDefault(0)
            // refreshReadyFlag is called first, so lastOutboundReady reflects the current state;
            // any failure reports not ready.
            val warpReady = runCatching { WarpAccount.refreshReadyFlag(ctx); WarpAccount.lastOutboundReady }.getOrDefault(false)
            val warpErr = WarpAccount.lastError.ifBlank { "—" }
            val muxLive = UidLaneMux.isRunning
            val warpPkgs = runCatching { VpnAppRoutePolicy.warpPackages(ctx).joinToString(",").ifBlank { "—" } }.getOrDefault("—")
            val muxDiag = runCatching { UidLaneMux.muxDiagLine() }.getOrDefault("—")
            collectDeveloperLine(sb, "Per-app lanes: dns=$dnsLanes vps=$vpsLanes warp=$warpLanes warpReady=$warpReady warpErr=$warpErr mux=$muxLive warpPkgs=$warpPkgs dnsBuild=APK-DNS-DIRECT-V1 warpBuild=APK-NO-LOCAL-WARP-PICKER-V1 hotApply=APK-ROUTE-HOTAPPLY-V1 muxDiag=$muxDiag")

            val ruDirectDomains = runCatching { RuDirectDomains.load(ctx).size }.getOrDefault(0)
            collectDeveloperLine(sb, "RU-direct editor: domains=$ruDirectDomains build=NET-RU-DIRECT-INLINE-V1")
            // A missing snapshot prints defaults: fragment, doh3 and ech false, fingerprint
            // chrome.
            val dpi = runCatching { VpnDialFlags.snapshot(ctx) }.getOrNull()
            collectDeveloperLine(
                sb,
                "DPI/TLS: fragment=${dpi?.fragmentEnabled ?: false} utls=${dpi?.utlsFingerprint ?: "chrome"} doh3=${dpi?.doh3Enabled ?: false} ech=${dpi?.echEnabled ?: false} [APK-FRAGMENT-V1/APK-UTLS-V1/APK-ECH-DOH3-V1/APK-DPI-TOGGLES-V1]"
            )
            val geminiRaw = selectedApps.contains("com.google.android.apps.bard")
            val googleRaw = selectedApps.contains("com.google.android.googlequicksearchbox")
            collectDeveloperLine(sb, "Gemini bundle: gemini=$geminiRaw google=$googleRaw build=20260731-GEMINI-IMMEDIATE-PERSIST-V9")
            // Reads the app's own preferences directly. A route state counts as applied when it is
            // present, not blank and not the literal not-applied.
            val asp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val geminiRouteState = asp.getString("gemini_vps_route_state_v8", null)
            val geminiRouteApplied = !geminiRouteState.isNullOrBlank() && geminiRouteState != "not-applied"
            collectDeveloperLine(sb, "Gemini VPS route: build=20260731-GEMINI-VPS-NL-ROUTES-V8 state=${if (geminiRouteApplied) "applied" else "not-applied"}")
            collectDeveloperLine(sb, "App picker icons: build=APPS-PICKER-LAG-V2")
            val defaultsPrefs = ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
            val defaultsApplied = defaultsPrefs.getBoolean("defaults_applied_v1", false)
            val defaultsOffered = defaultsPrefs.getStringSet("defaults_offered_packages_v1", emptySet())?.size ?: 0
            collectDeveloperLine(sb, "App defaults: build=20260814-APPS-DEFAULTS-V1 applied=$defaultsApplied offered=$defaultsOffered")
            collectDeveloperLine(sb, "Умный обход: pref=${asp.getBoolean("auto_failover", false)}  monitor=${AutoFailoverMonitor.enabled}  mode=${AutoFailoverMonitor.mode}")
            TrustedWifiAutoVpn.diagnosticsLines(ctx).forEach { collectDeveloperLine(sb, it) }
            VpnResurrect.diagnosticsLines(ctx).forEach { collectDeveloperLine(sb, it) }
            // The defaults here (mode 11, flags false) are what gets printed when a key was never
            // written.
            collectDeveloperLine(sb, "Bypass prefs: mode=${asp.getInt("mode", 11)} sticky=${asp.getBoolean("bypass_mode_sticky", false)} session=${asp.getBoolean("bypass_session_active", false)} manual=${asp.getBoolean("bypass_manual_forced", false)}")
            collectDeveloperLine(sb, "Auto state:       " + AutoFailoverMonitor.diagnosticState())
            collectDeveloperLine(sb, "Whitelist pool:   " + WhitelistSubscription.poolDiagnostics(ctx) + " " + AutoFailoverMonitor.whiteHuntCounters())
            collectDeveloperLine(sb, "Auto history (переживает перезапуск):")
            val historyDump = AutoFailoverMonitor.historyDump(ctx)
            // In the compact report, history is reduced to at most 36 distinct lines, and repeated
            // monitor-enable lines are only counted, via historyNoiseCategory.
            collectDeveloperLine(sb, if (rawLogs) historyDump else compactRepeatedLog(historyDump, maxLines = 36, noiseClassifier = ::historyNoiseCategory))
            collectDeveloperLine(sb, "Recovery state:   " + AntiblockVpnService.getRecoveryState())
        }.onFailure { collectDeveloperLine(sb, "[err vpn] " + it.message) }

        // Маршрут, под которым сейчас работает ядро. Расхождение saved vs runtime
        // означает, что переключатель ещё не применён к живому Xray.
        collectDeveloperSection(sb, progress, "АКТИВНЫЙ МАРШРУТ / TUN")
        // Compares the saved bypass_russia toggle with the value the running engine uses. A
        // mismatch is flagged only while the engine runs.
        runCatching {
            val asp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val savedMode = asp.getInt("mode", 11)
            val savedBypassRu = asp.getBoolean("bypass_russia", false)
            val runtimeBypassRu = VlessEngine.runtimeBypassRussia()
            val mismatch = VlessEngine.isRunning() && savedBypassRu != runtimeBypassRu
            collectDeveloperLine(sb, "Engine runtime: " + VlessEngine.diagnosticRouteState())
            collectDeveloperLine(sb, "Saved mode: ${savedModeDisplayName(savedMode)} ($savedMode)")
            collectDeveloperLine(sb, "РФ напрямую: saved=$savedBypassRu runtime=$runtimeBypassRu" + if (mismatch) "  ⚠ MISMATCH: переключатель ещё не применён к живому Xray" else "")
            // Unlike the VPN section, these calls are not guarded one by one, so a single
            // exception ends this whole section with one [err runtime] line.
            val selectedApps = AntiblockVpnService.getSelectedApps(ctx)
            collectDeveloperLine(
                sb,
                "Per-app: selected=${selectedApps.size} ownPackageSelected=${selectedApps.contains(ctx.packageName)}"
            )
            val smartDnsServices = AntiblockVpnService.getSmartDnsServices(ctx)
            collectDeveloperLine(
                sb,
                "Per-app service method: provider=${AiSmartDnsPolicy.providerDisplayName(AntiblockVpnService.getSmartDnsProviderId(ctx))} " +
                    if (smartDnsServices.isEmpty()) "all=VPS"
                    else smartDnsServices.sorted().joinToString(prefix = "SmartDNS[", postfix = "]")
            )
            // The physical network snapshot drives both this line and the link lookup. With no
            // network, getLinkProperties is skipped and interface, MTU and DNS print as none or
            // n/a.
            val physical = NetworkState.snapshot(ctx)
            collectDeveloperLine(
                sb,
                "Physical network: handle=${physical.network?.networkHandle ?: "none"} transport=${physical.transport} internet=${physical.hasInternetCapability} validated=${physical.validated} wifiRadio=${if (physical.wifiRadioOn) "on" else "off"} mobile=${if (physical.mobileDataOn) "on" else "off"} airplane=${physical.airplane} radiosKilled=${physical.userKilledRadios}${if (physical.altWifiConnected) " altWifi=yes" else ""}"
            )
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val linkProperties = physical.network?.let(cm::getLinkProperties)
            val linkMtu = linkProperties?.mtu
            val linkDns = linkProperties?.dnsServers
                ?.joinToString(",") { it.hostAddress }
                ?: "none"
            collectDeveloperLine(
                sb,
                "Link: interface=${linkProperties?.interfaceName ?: "none"} mtu=${linkMtuDisplay(linkMtu)} dns=$linkDns"
            )
            // The native counters are optional; any failure prints "unavailable".
            val nativeStats = runCatching { TunBridge.getStats() }.getOrNull()
            collectDeveloperLine(sb, "tun2socks native counters: ${nativeStats?.joinToString(prefix = "[", postfix = "]") ?: "unavailable"}")
        }.onFailure { collectDeveloperLine(sb, "[err runtime] " + errorSummary(it)) }

        // сеть / прямой IP
        collectDeveloperSection(sb, progress, "СЕТЬ / API")
        // Prints the status line for any code. The first 400 characters of the body are added only
        // for a non-empty 200 reply, with newlines turned into spaces.
        runCatching {
            collectDeveloperLine(sb, "API host: " + AuthHelper.activeHost)
            val t0 = System.currentTimeMillis()
            val (code, body) = httpGet(AuthHelper.apiBaseUrl() + "/api/public/stats", 5000)
            val ms = System.currentTimeMillis() - t0
            collectDeveloperLine(sb, "api/public/stats: HTTP $code за ${ms}ms")
            if (code == 200 && body.isNotEmpty()) collectDeveloperLine(sb, "  " + body.take(400).replace("\n", " "))
        }.onFailure { collectDeveloperLine(sb, "api/public/stats: FAIL — ${it.javaClass.simpleName} ${it.message}") }
        // fetchIp(null) uses no proxy; a null result prints as "no answer".
        val directIp = fetchIp(null)
        collectDeveloperLine(sb, "Реальный IP (без прокси): " + (directIp ?: "нет ответа"))
        val directIpv6 = fetchIpRaw("https://api6.ipify.org")
        collectDeveloperLine(sb, "Реальный IPv6 (прямой): " + (directIpv6 ?: "нет / IPv6 не течёт"))
        // The IPv6 warning needs both a direct IPv6 answer and a running service or engine, the
        // same rule as in the user report.
        if (directIpv6 != null && (AntiblockVpnService.isRunning() || VlessEngine.isRunning())) {
            collectDeveloperLine(sb, "  ⚠ IPv6 виден при ВКЛ VPN → возможна утечка IPv6 мимо туннеля (см. ENABLE_IPV6_TUNNEL)")
        }

        // проверка туннеля
        collectDeveloperSection(sb, progress, "ТУННЕЛЬ")
        if (VlessEngine.isRunning()) {
            val t0 = System.currentTimeMillis()
            val probe = runCatching { WhitelistTester.socksProbeSummary(4000) }
                .getOrElse {
                    WhitelistTester.ProbeSummary(0, 0, 4, 2, "сбой: ${it.javaClass.simpleName}")
                }
            val elapsed = System.currentTimeMillis() - t0
            collectDeveloperLine(
                sb,
                "socksProbe сквозь туннель: ${probe.status} ${probe.successes}/${probe.total} (порог ${probe.required}, ${elapsed}ms)"
            )
            collectDeveloperLine(sb, "  " + probe.detail)
            // Gets the exit IP through the local diagnostics SOCKS port, using fetchIp's longer
            // 8-second proxy timeout.
            val tunnelIp = fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XRAY_DIAG_SOCKS_PORT)))
            collectDeveloperLine(sb, "Exit IP через туннель :10818: " + (tunnelIp ?: "нет ответа (выход не отвечает)"))
            val warpPkgs = runCatching { VpnAppRoutePolicy.warpPackages(ctx) }.getOrDefault(emptySet())
            // The exit on port 10813 is checked only when VpnAppRoutePolicy.warpPackages returns
            // at least one package.
            if (warpPkgs.isNotEmpty()) {
                val warpIp = fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10813)))
                collectDeveloperLine(sb, "Exit IP WARP :10813: " + (warpIp ?: "нет ответа") + " pkgs=" + warpPkgs.joinToString() + " probe=" + if (WarpAccount.lastOutboundReady) "keys" else WarpAccount.lastError.ifBlank { "no-keys" })
            }
            // Makes a TCP connect to the exit's host and port without going through the tunnel.
            // Any exception in this block is swallowed and prints nothing.
            runCatching {
                val exitUri = AuthHelper.getActiveVlessUri(ctx)
                val exitCfg = VlessEngine.parseVlessUri(exitUri)
                if (exitCfg == null) {
                    collectDeveloperLine(sb, "Прямой TCP до exit: нет валидной exit-ссылки")
                } else {
                    val t0Exit = System.currentTimeMillis()
                    val ok = runCatching { Socket().use { s -> s.connect(InetSocketAddress(exitCfg.host, exitCfg.port), 2500) }; true }.getOrDefault(false)
                    collectDeveloperLine(sb, "Прямой TCP до exit ${exitCfg.host}:${exitCfg.port}: ${if (ok) "OK" else "НЕ ВСТАЁТ"} (${System.currentTimeMillis() - t0Exit}ms)")
                }
            }
        } else {
            collectDeveloperLine(sb, "Туннель выключен — пробы пропущены.")
        }

        // DEV: параллельные пробы физической сети и Xray SOCKS
        collectDeveloperSection(sb, progress, "DEV ROUTE PROBES (физическая сеть vs Xray SOCKS)")
        // This note matches what diagnosticHttpProbe does: it reads a single byte and requests
        // fixed URLs that carry no account data.
        collectDeveloperLine(sb, "Тела HTTP-ответов не сохраняются; запросы фиксированы и не содержат данных аккаунта.")
        val probeTargets = listOf(
            Triple("Yandex root", "yandex.ru", "https://yandex.ru/"),
            Triple("Yandex search", "yandex.ru", "https://yandex.ru/search/?text=369-diagnostic"),
            Triple("Foreign control", "www.google.com", "https://www.google.com/generate_204")
        )
        // Three threads serve up to six HTTP probes. Each task is bounded by its connect and read
        // timeouts, and awaitProbe bounds each wait at 14 seconds.
        val pool = Executors.newFixedThreadPool(3)
        try {
            // DNS is resolved here on the calling thread, one target after another, while the HTTP
            // probes are submitted. The tunnel probe is submitted only if the engine runs;
            // otherwise null marks it as skipped.
            val futures = probeTargets.map { (label, host, url) ->
                val dnsProbe = diagnosticDns(ctx, label, host)
                val physicalProbe = pool.submit<String> { diagnosticHttpProbe(ctx, label, url, ProbeRoute.PHYSICAL) }
                val tunnelProbe = if (VlessEngine.isRunning()) {
                    pool.submit<String> { diagnosticHttpProbe(ctx, label, url, ProbeRoute.XRAY_SOCKS) }
                } else {
                    null
                }
                Triple(dnsProbe, physicalProbe, tunnelProbe)
            }
            var futureIndex = 0
            // Results are written in target order (DNS, then physical, then tunnel), whichever
            // probe finished first.
            while (futureIndex < futures.size) {
                val (dnsProbe, physicalProbe, tunnelProbe) = futures[futureIndex]
                collectDeveloperLine(sb, dnsProbe)
                collectDeveloperLine(sb, awaitProbe(physicalProbe))
                collectDeveloperLine(sb, tunnelProbe?.let { awaitProbe(it) } ?: "XRAY_SOCKS: SKIP (Xray stopped)")
                futureIndex += 1
            }
        } finally {
            // shutdownNow interrupts any probe still running after the waits, including after an
            // exception in the loop.
            pool.shutdownNow()
        }

        collectDeveloperSection(sb, progress, "ВСЕ СЕРВЕРЫ (TCP)")
        // The same TCP ping as in the user report, but the line adds the server id, host and port,
        // and shows the elapsed time on failure too.
        runCatching {
            val servers = AuthHelper.getServerList()
            if (servers.isEmpty()) collectDeveloperLine(sb, "(список пуст — залогинься/обнови данные)")
            for ((id, name, def) in servers) {
                val star = if (def) "★" else " "
                val uri = AuthHelper.cachedVlessUriFor(ctx, id)
                val cfg = if (uri.startsWith("vless://")) VlessEngine.parseVlessUri(uri) else null
                if (cfg == null) {
                    collectDeveloperLine(sb, "  $star ${AuthHelper.serverLabel(name)} [$id]: нет ссылки в кэше")
                    continue
                }
                val t0 = System.currentTimeMillis()
                val ok = runCatching {
                    Socket().use { it.connect(InetSocketAddress(cfg.host, cfg.port), 2500) }
                    true
                }.getOrDefault(false)
                val ms = System.currentTimeMillis() - t0
                collectDeveloperLine(
                    sb,
                    "  $star ${AuthHelper.serverLabel(name)} [$id] ${cfg.host}:${cfg.port} → " +
                        if (ok) "OK ${ms}ms" else "НЕ ВСТАЁТ (${ms}ms)"
                )
            }
        }.onFailure { collectDeveloperLine(sb, "[err servers] " + it.message) }

        // трасса движка
        collectDeveloperSection(sb, progress, "ТРАССА ДВИЖКА")
        runCatching {
            collectDeveloperLine(sb, VlessEngine.traceDump())
        }.onFailure { collectDeveloperLine(sb, "[err trace] " + it.message) }

        // ПРОВЕРКА ВХОДОВ — почему каждый вход не прошёл.
        collectDeveloperSection(sb, progress, "ПРОВЕРКА ВХОДОВ (почему каждый не прошёл)")
        // Raw mode prints the entry test log as stored. Otherwise compactEntryTestLog summarizes
        // the failure reasons and keeps only the latest events and failures.
        runCatching {
            val dumpedLog = VlessEngine.testLogDump()
            collectDeveloperLine(sb, if (rawLogs) dumpedLog else compactEntryTestLog(dumpedLog))
        }.onFailure { collectDeveloperLine(sb, "[err testlog] " + it.message) }

        // конфиг ядра (последний, uuid скрыты)
        collectDeveloperSection(sb, progress, "КОНФИГ ЯДРА (последний, uuid скрыты)")
        // A blank dump means the core has not produced a config yet.
        runCatching {
            val cfg = VlessEngine.getLastConfigDump()
            collectDeveloperLine(sb, if (cfg.isBlank()) "(ядро ещё не запускалось)" else cfg)
        }.onFailure { collectDeveloperLine(sb, "[err config] " + it.message) }

        // Second capture of the ring, taken after all probes, server pings and dumps. Its
        // difference from the first capture holds the lines written in the meantime, including
        // those caused by this report.
        val xrayRuntimeAfterProbes = if (AuthHelper.canAccessDeveloperDiagnostics())
            VlessEngine.runtimeLogDump(600)
        else
            "(недоступно)"

        // Raw mode prints the whole "before" ring and then only the new part of the "after" ring,
        // via runtimeRingDelta. Compact mode condenses both with compactXrayRuntimeLog, and the
        // "after" side keeps only lines not already in the "before" ring.
        if (rawLogs) {
            collectDeveloperSection(sb, progress, "XRAY RUNTIME LOG ДО диагностических проб (кольцо до 600 строк)")
            collectDeveloperLine(sb, xrayRuntimeBeforeProbes)
            val afterRing = runtimeRingDelta(xrayRuntimeBeforeProbes, xrayRuntimeAfterProbes)
            collectDeveloperSection(sb, progress, afterRing.header)
            collectDeveloperLine(sb, afterRing.body)
        } else {
            collectDeveloperSection(sb, progress, "XRAY RUNTIME — КЛЮЧЕВОЕ ДО диагностических проб")
            collectDeveloperLine(sb, compactXrayRuntimeLog(xrayRuntimeBeforeProbes, maxLines = 72))
            collectDeveloperSection(sb, progress, "XRAY RUNTIME — НОВОЕ ПОСЛЕ диагностических проб")
            val delta = runtimeLogDelta(xrayRuntimeBeforeProbes, xrayRuntimeAfterProbes)
            collectDeveloperLine(sb, if (delta.isBlank()) "(новых строк нет)" else compactXrayRuntimeLog(delta, maxLines = 56))
        }

        // логи ядра и сервиса — хвосты файлов
        collectDeveloperSection(sb, progress, "XRAY ERROR LOG (хвост)")
        // Each file tail is bounded first by bytes and then by lines (here 16,000 bytes and 180
        // lines) before compaction, and developerLogTail also redacts it.
        val xrayErrorLog = developerLogTail(ctx, "xray_error.log", 180, 16_000)
        collectDeveloperLine(sb, if (rawLogs) xrayErrorLog else compactRepeatedLog(xrayErrorLog, maxLines = 60))
        collectDeveloperSection(sb, progress, "TUN2SOCKS NATIVE LOG (хвост)")
        val tunNativeLog = developerLogTail(ctx, "tun2socks_native.log", 180, 14_000)
        collectDeveloperLine(sb, if (rawLogs) tunNativeLog else compactRepeatedLog(tunNativeLog, maxLines = 60))
        collectDeveloperSection(sb, progress, "VPN SERVICE LOG (хвост)")
        val serviceLog = developerLogTail(ctx, "vpn_log.txt", 220, 20_000)
        collectDeveloperLine(sb, if (rawLogs) serviceLog else compactRepeatedLog(serviceLog, maxLines = 90, noiseClassifier = ::serviceNoiseCategory))

        // The integrity section appears when the epoch has changed since the start or a transition
        // is still running.
        val routeEpochAtEnd = VlessEngine.currentRouteEpoch()
        val routeTransitionAtEnd = VlessEngine.isRouteTransitionInProgress()
        if (routeEpochAtEnd != routeEpochAtStart || routeTransitionAtEnd) {
            collectDeveloperSection(sb, progress, "ЦЕЛОСТНОСТЬ ОТЧЁТА")
            collectDeveloperLine(
                sb,
                "⚠ Маршрут сменился во время диагностики: epoch $routeEpochAtStart → $routeEpochAtEnd. " +
                    (if (routeTransitionAtEnd) "Переход ещё выполняется. " else "") +
                    "Часть результатов относится к разным маршрутам; повтори отчёт после стабилизации."
            )
        }

        sb.append("\n═══ КОНЕЦ ═══\n")
        return sb.toString()
    }

    /**
     * Used for both the connect and the read timeout of each diagnostic HTTP probe, so one probe
     * can block for roughly twice this value.
     */
    private const val DIAG_HTTP_TIMEOUT_MS = 5500

    /**
     * Upper bound on waiting for one probe future in awaitProbe. A probe still queued behind
     * others may spend part of this wait just getting started.
     */
    private const val DIAG_PROBE_WALL_TIMEOUT_SEC = 14L

    /**
     * Local SOCKS port used for the tunnel exit-IP check and for the XRAY_SOCKS route probes.
     */
    private const val XRAY_DIAG_SOCKS_PORT = 10818

    /**
     * Opaque label sent in the User-Agent of the diagnostic probes.
     */
    private const val DIAG_VERSION = "20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2"

    private fun collectDeveloperSection(sb: StringBuilder, progress: (String) -> Unit, t: String) {
        sb.append("\n── ").append(t).append(" ──\n")
        progress("• $t")
    }

    private fun collectDeveloperLine(sb: StringBuilder, s: String) {
        sb.append(s).append('\n')
    }

    /**
     * Maps VlessEngine's route kind string to a display name; any kind not listed shows as
     * stopped.
     */
    private fun routeDisplayName(): String {
        return when (VlessEngine.diagnosticRouteKind()) {
            "WHITE_DIRECT" -> "прямой белый вход"
            "DIRECT_SOCKS" -> "прямой внешний SOCKS"
            "CHAIN" -> "CHAIN (обход через белый вход)"
            "VLESS_VPS" -> "DIRECT (VLESS/VPS)"
            else -> "остановлен"
        }
    }

    /**
     * Maps the saved integer mode to a route name. Codes 4, 10 and 11 all map to VLESS_VPS, and
     * any code not listed is UNKNOWN.
     */
    private fun savedModeDisplayName(mode: Int): String = when (mode) {
        4, 10, 11 -> "VLESS_VPS"
        12 -> "DIRECT_SOCKS"
        13 -> "CHAIN"
        else -> "UNKNOWN"
    }

    /**
     * Resolves through the physical network when the snapshot has one, otherwise through the
     * default resolver, and returns one report line. For example, two IPv4 answers and one IPv6
     * answer print A=2 AAAA=1, with up to six distinct addresses and any %scope suffix cut off. An
     * exception becomes a FAIL line with a redacted cause chain.
     */
    internal fun diagnosticDns(ctx: Context, label: String, host: String): String = try {
        val network = NetworkState.snapshot(ctx).network
        val addrs = network?.getAllByName(host) ?: InetAddress.getAllByName(host)
        val a = addrs.count { it is Inet4Address }
        val aaaa = addrs.count { it is Inet6Address }
        val sample = addrs.distinctBy { it.hostAddress }.take(6)
            .joinToString(",") { it.hostAddress?.substringBefore('%') ?: it.javaClass.simpleName }
        "DNS $label: A=$a AAAA=$aaaa [$sample] via=${if (network != null) "physical-bound" else "default"}"
    } catch (t: Throwable) {
        "DNS $label: FAIL ${errorSummary(t)}"
    }

    /**
     * Returns one report line and does not throw. Timing uses elapsedRealtime: headers= is the
     * time until the status arrived, and total= also includes reading one body byte. finalHost is
     * read from the connection URL, which shows where any redirects ended.
     */
    internal fun diagnosticHttpProbe(ctx: Context, label: String, address: String, route: ProbeRoute): String {
        val started = SystemClock.elapsedRealtime()
        var conn: HttpURLConnection? = null
        val routeLabel: String
        return try {
            val url = URL(address)
            conn = when (route) {
                ProbeRoute.PHYSICAL -> {
                    val network = NetworkState.snapshot(ctx).network
                    // Without a physical network the probe falls back to a default connection; the
                    // label records which case applied.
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
            // Redirects are followed here, unlike in the upload, so finalHost can differ from the
            // target host.
            conn.instanceFollowRedirects = true
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "369SeCuRe-Diagnostic/$DIAG_VERSION")
            conn.setRequestProperty("Cache-Control", "no-cache")

            val code = conn.responseCode
            val headersMs = SystemClock.elapsedRealtime() - started
            val body = try {
                // Statuses 200..399 read the input stream and all others the error stream. If
                // neither can be opened, body is null and firstByte ends up -1.
                if (code in 200..399) conn.inputStream else conn.errorStream
            } catch (_: Throwable) {
                null
            }
            val firstByte = try {
                // Only one byte is read before the stream is closed, so response bodies are never
                // stored.
                body?.use { stream -> stream.read() }
            } catch (_: Throwable) {
                null
            } ?: -1
            val totalMs = SystemClock.elapsedRealtime() - started
            "$routeLabel $label: HTTP $code headers=${headersMs}ms total=${totalMs}ms firstByte=${if (firstByte >= 0) "yes" else "no/empty"} finalHost=${conn.url.host}"
        } catch (t: Throwable) {
            // routeLabel may not be assigned yet when the exception happens, so the catch uses
            // route.name instead.
            val totalMs = SystemClock.elapsedRealtime() - started
            "${route.name} $label: FAIL ${totalMs}ms ${errorSummary(t)}"
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Waits up to 14 seconds. On a timeout, an interruption or a probe exception, the future is
     * cancelled with interruption and a FAIL line replaces the result.
     */
    private fun awaitProbe(future: Future<String>): String = try {
        future.get(DIAG_PROBE_WALL_TIMEOUT_SEC, TimeUnit.SECONDS)
    } catch (t: Throwable) {
        future.cancel(true)
        "PROBE: FAIL/timeout ${errorSummary(t)}"
    }

    // Walks up to four levels of the cause chain, stopping on self-referencing causes.
    private fun errorSummary(error: Throwable): String {
        // Example: a SocketTimeoutException "connect timed out" wrapped in an IOException "fetch
        // failed" gives "IOException: fetch failed <- SocketTimeoutException: connect timed out".
        // Each message is flattened to one line and cut at 240 characters, a blank message leaves
        // just the class name, and the joined text goes through redactReport.
        val parts = ArrayList<String>(4)
        var current: Throwable? = error
        while (current != null && parts.size < 4) {
            val rawMessage = current.message
                ?.replace(Regex("[\\r\\n\\t]+"), " ")
                ?.take(240)
                ?.takeIf { it.isNotBlank() }
            parts.add(current.javaClass.simpleName + (rawMessage?.let { ": $it" } ?: ""))
            val next = current.cause
            current = if (next === current) null else next
        }
        return redactReport(parts.joinToString(" <- "))
    }

    /**
     * Compaction preset for core runtime logs. Lines classified by xrayNoiseCategory are only
     * counted; everything else is grouped by its normalized text.
     */
    internal fun compactXrayRuntimeLog(raw: String, maxLines: Int = 72): String =
        compactRepeatedLog(raw, maxLines, ::xrayNoiseCategory)

    /**
     * Condenses a log into a counted summary. Noise lines are tallied by category. Other lines are
     * grouped by normalizeLogLine, keeping the newest sample, a count and the last position.
     * Groups are ordered by last position, and at most max(maxLines, 8) of the newest groups are
     * printed. Example: the lines "a 10ms", one noise line, "a 12ms" and "b" give the header
     * "исходных строк 4, ключевых 2, повторов/шума 2", one noise bullet, then "a 12ms  [повтор
     * ×2]" and "b".
     */
    private fun compactRepeatedLog(
        raw: String,
        maxLines: Int,
        noiseClassifier: ((String) -> String?)? = null,
    ): String {
        val lines = raw.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
        // Empty or whitespace-only input prints "(пусто)". A lone line wrapped in parentheses is
        // passed through as is, so a placeholder does not get a summary header.
        if (lines.isEmpty()) return "(пусто)"
        if (lines.size == 1 && lines[0].startsWith("(") && lines[0].endsWith(")")) return lines[0]

        val noiseCounts = LinkedHashMap<String, Int>()
        val repeated = LinkedHashMap<String, RepeatedLogLine>()
        lines.forEachIndexed { index, line ->
            val noiseKind = noiseClassifier?.invoke(line)
            if (noiseKind != null) {
                noiseCounts[noiseKind] = (noiseCounts[noiseKind] ?: 0) + 1
                return@forEachIndexed
            }
            // Lines whose normalized keys are equal land in one group, even when their timestamps,
            // ports or durations differ.
            val key = normalizeLogLine(line)
            val previous = repeated[key]
            if (previous == null) {
                repeated[key] = RepeatedLogLine(line, 1, index)
            } else {
                previous.sample = line
                previous.count += 1
                previous.lastIndex = index
            }
        }

        val ordered = repeated.values.sortedBy { it.lastIndex }
        // A maxLines below 8 is raised to 8, so even a tiny limit keeps eight groups.
        val safeMax = maxLines.coerceAtLeast(8)
        val keptRepeated = ordered.takeLast(safeMax)
        val hiddenDistinct = (ordered.size - keptRepeated.size).coerceAtLeast(0)
        val hiddenNoise = noiseCounts.values.sum()
        // The suppressed count covers every noise line plus each repeat beyond the first in each
        // group. Older distinct groups that were cut off are reported separately as hidden.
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

    // Helpers of the FullDiagnostics object that classify and condense Xray log lines for
    // diagnostic reports, and the ring-buffer overlap check.

    fun xrayNoiseCategory(line: String): String? {
        // Returns a noise category label, or null to keep the line. Error and warning markers and
        // the listed failure phrases are checked first, so such a line is never hidden, even if it
        // also matches a noise pattern below.
        val lower = line.lowercase()
        if (lower.contains("[error]") ||
            lower.contains("[warning]") ||
            lower.contains("failed to lookup") ||
            lower.contains("failed to process outbound") ||
            lower.contains("all retry attempts failed") ||
            lower.contains("failed to find an available destination")
        ) return null
        // The first matching branch wins. The :53 rule needs both the port text and an
        // accepted-UDP or new-UDP-connection phrase, so other lines mentioning :53 are kept.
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

    /**
     * Noise categories for the service log: repeated per-app add confirmations, full package lists
     * and repeated package detection are only counted. Any other line returns null and is kept.
     */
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

    /**
     * In the history log, only the monitor-enabled phrase counts as noise.
     */
    fun historyNoiseCategory(line: String): String? {
        val lower = line.lowercase()
        return when {
            "мониторинг включён" in lower -> "повторные включения/перевооружения монитора"
            else -> null
        }
    }

    /**
     * Summarizes the entry test log. Each line is trimmed and shortened, then split into failures
     * and other events by isEntryFailureLine, and failure reasons are tallied in first-seen order.
     * Only the last maxEvents events and the last maxFailures failures are printed, at least 12
     * and 6. Example: 100 lines with 30 failures print "событий 100, отказов 30", the last 42 of
     * 70 events and the last 18 of 30 failures, plus the footer because 100 > 60.
     */
    internal fun compactEntryTestLog(raw: String, maxFailures: Int = 18, maxEvents: Int = 42): String {
        val lines = raw.lineSequence()
            .map { shortenEntryLine(it.trim()) }
            .filter { it.isNotBlank() }
            .toList()
        if (lines.isEmpty()) return "(проверок входов ещё не было)"
        // A lone line starting with a parenthesis is treated as a placeholder and returned as is.
        // Unlike compactRepeatedLog, it does not need to end with a closing parenthesis.
        if (lines.size == 1 && lines[0].startsWith("(")) return lines[0]

        val failures = lines.filter(::isEntryFailureLine)
        val successesAndInfo = lines.filterNot(::isEntryFailureLine)
        val reasons = LinkedHashMap<String, Int>()
        failures.forEach { line ->
            val reason = entryFailureReason(line)
            reasons[reason] = (reasons[reason] ?: 0) + 1
        }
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
            // Events and failures do not overlap, so the footer appears exactly when some lines
            // are shown in neither tail.
            if (lines.size > eventTail.size + failureTail.size) {
                append("[старые подробности сгруппированы; доступны в «Сыром анализе»]\n")
            }
        }.trimEnd()
    }

    /**
     * Compared in lower case, a line is a failure if it contains any listed phrase or the word "
     * fail " with spaces around it, or ends with " fail".
     */
    private fun isEntryFailureLine(line: String): Boolean {
        val lower = line.lowercase()
        return "цепочка не тащит трафик" in lower ||
            "трафик не пош" in lower ||
            "не отозвался" in lower ||
            ": ✗" in lower ||
            " fail " in lower ||
            lower.endsWith(" fail")
    }

    /**
     * The first matching branch decides, so a line mentioning both tls and timeout counts as
     * TLS/Reality. Lines that match nothing go to "другое".
     */
    private fun entryFailureReason(line: String): String {
        val lower = line.lowercase()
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
     * A null, zero or negative MTU prints n/a.
     */
    private fun linkMtuDisplay(mtu: Int?): String =
        mtu?.takeIf { it > 0 }?.toString() ?: "n/a"

    /**
     * Core banner and config-read lines become a fixed sentence that keeps any label before the
     * marker. For example, "node1 | infra/conf/serial: Reading config" becomes "node1 — ядро
     * запустилось, но сквозного ответа нет". Every line is then capped at 700 characters plus an
     * ellipsis.
     */
    private fun shortenEntryLine(line: String): String {
        val lower = line.lowercase()
        val short = if ("xray, penetrates everything" in lower || "infra/conf/serial: reading config" in lower) {
            val marker = line.indexOf("Xray ", ignoreCase = true).takeIf { it >= 0 }
                ?: line.indexOf("infra/conf/serial", ignoreCase = true).takeIf { it >= 0 }
            val label = marker?.let { line.substring(0, it).trimEnd(' ', '|', '—', '-') }.orEmpty()
            if (label.isBlank()) "ядро Xray запустилось, но сквозного ответа нет" else "$label — ядро запустилось, но сквозного ответа нет"
        } else {
            line
        }
        return if (short.length <= 700) short else short.take(700) + "…"
    }

    /**
     * Returns the non-blank lines of a ring dump untrimmed, so later comparison is exact text
     * equality.
     */
    private fun ringLines(text: String): List<String> =
        text.lineSequence().filter { it.isNotBlank() }.toList()

    // Length of the longest suffix of beforeLines that is also a prefix of afterLines.
    private fun runtimeRingOverlap(beforeLines: List<String>, afterLines: List<String>): Int {
        if (beforeLines.isEmpty() || afterLines.isEmpty()) return 0
        // Starts are tried from the oldest line, so the first match found is the longest overlap.
        // Example: for before a,b,c and after b,c,d, start 0 fails on a vs b, and start 1 matches
        // b,c and returns 2.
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

    // Чистое: дельта кольца «от before до after» — строки after без общего с before участка.
    internal fun runtimeLogDelta(before: String, after: String): String {
        // An empty after ring gives an empty delta, and an empty before ring gives the whole after
        // ring. Otherwise the overlap is dropped from the after ring; with no overlap, the whole
        // after ring is returned.
        val base = ringLines(before)
        val live = ringLines(after)
        if (live.isEmpty()) return ""
        if (base.isEmpty()) return live.joinToString("\n")
        return live.drop(runtimeRingOverlap(base, live)).joinToString("\n")
    }

    /**
     * Header and body of the raw-mode "after" block. The header already carries the counts, so the
     * caller prints both as they are.
     */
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
        /**
         * Four cases: an empty after ring; an empty before ring, which prints the whole after
         * ring; no overlap, which also prints the whole ring; and an overlap, where either nothing
         * is new or only the lines after the overlap are printed. Example: before a,b,c and after
         * b,c,d,e give drop 2, fresh 2 and the body d,e.
         */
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
                val fresh = afterLines.size - drop
                when {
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
        // Access is checked again here, so no log file is read without developer access, even when
        // this method is reached directly.
        if (!AuthHelper.canAccessDeveloperDiagnostics()) return "(недоступно: нужен admin/dev)"
        val file = java.io.File(ctx.filesDir, name)
        // A missing, non-regular or empty file prints "(пусто)".
        if (!file.isFile || file.length() == 0L) return "(пусто)"
        return try {
            // Reads only the last min(length, maxBytes) bytes; a 50,000-byte file with maxBytes
            // 16,000 is read from offset 34,000. The cut may split a line, or a multi-byte
            // character, at the start of the window. The next step drops that first partial line,
            // but when the window holds no newline at all, the whole window is kept.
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
                // Blank lines are dropped before the last maxLines are taken, and the result is
                // redacted before it leaves the method.
                val tail = bounded.takeLast(maxLines).joinToString("\n")
                redactReport(if (tail.isBlank()) "(пусто)" else tail)
            }
        } catch (t: Throwable) { "[err $name] ${errorSummary(t)}" }
    }

    /** Минимальный GET — код + тело (пустое, если прочитать не удалось). Вне main thread. */
    private fun httpGet(url: String, timeoutMs: Int, proxy: java.net.Proxy? = null): Pair<Int, String> {
        // The connection is opened before the try, so a malformed URL or a failure to open
        // propagates to the caller. fetchIp, fetchIpRaw and the report sections each catch it.
        val c = (if (proxy != null) URL(url).openConnection(proxy) else URL(url).openConnection()) as HttpURLConnection
        try {
            c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
            c.setRequestProperty("User-Agent", "curl/8")
            val code = c.responseCode
            val body = try {
                // Non-2xx statuses read the error stream. A body read error still returns the
                // status, with an empty body.
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (_: Exception) { "" }
            return code to body
        } finally { c.disconnect() }
    }

    /** «ip  (country, city)» или null — запрос через прокси [onTunnel] или напрямую. */
    private fun fetchIp(onTunnel: java.net.Proxy?): String? = try {
        // Proxied requests get 8000 ms and direct ones 5000 ms. The result is null for a non-200
        // status, a blank body, a missing ip field, invalid JSON or any exception. Country and
        // city are appended only when present.
        val (code, body) = httpGet(IPINFO, if (onTunnel != null) 8000 else 5000, onTunnel)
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
        // Accepts a 200 reply whose trimmed body is non-empty, at most 45 characters long and free
        // of "<", which rules out HTML pages. The text is not otherwise checked to be an address.
        if (code == 200 && t.isNotEmpty() && t.length <= 45 && '<' !in t) t else null
    } catch (_: Exception) { null }

    // «Стабильно здоров»: сервис и ядро работают, туннель здоров, переходов не было и эпоха не менялась.
    internal fun stableHealthyVerdict(serviceRunning: Boolean, engineRunning: Boolean, tunnelHealthy: Boolean?,
                                      startEpoch: Int, endEpoch: Int, epochAfterState: Int,
                                      transitionBeforeSnapshot: Boolean, transitionAfterSnapshot: Boolean): Boolean =
        serviceRunning && engineRunning && tunnelHealthy == true &&
            !transitionBeforeSnapshot && !transitionAfterSnapshot && startEpoch == endEpoch && endEpoch == epochAfterState

    /**
     * Mutable so compactRepeatedLog can update a group in place: sample is the newest raw line,
     * count is the group size, and lastIndex is the position of its newest line in the filtered
     * input.
     */
    private data class RepeatedLogLine(
        var sample: String,
        var count: Int,
        var lastIndex: Int,
    )

    /**
     * Result of one upload attempt: code is the HTTP status, or -1 when no status was received or
     * the token could not be prepared.
     */
    private data class UploadOutcome(
        val ok: Boolean,
        val code: Int,
        val message: String,
    )
}
