/*
 * Checks whether a newer build of the app is published, then downloads, verifies and installs it.
 * checkUpdate compares a remote stamp with a baseline kept in SharedPreferences and caches the
 * answer for 120 s; the stamp is either a public-resource API "modified" field or, when UPDATE_URL
 * is set, a Last-Modified header. downloadUpdate fetches the APK with retries that alternate
 * between the local SOCKS tunnel and direct connections, verifies it, and publishes it in
 * readyApk. openDownloadedInstaller installs that file through a PackageInstaller session, or the
 * system installer as a fallback. Every request goes through openFollow, which follows redirects
 * by hand under a deadline.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.zalrotec.freeze.ApkUpdateVerifier
import com.zalrotec.freeze.NetHelper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Проверка и загрузка обновлений с Яндекс Диска.
 * Логика проверки: однократный запрос → сверка modified дат.
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"

    @JvmField val BUILD_MARKER = "20260811-NET-SIM-LABEL-V1"

    /**
     * Sends one diagnostic line to VlessEngine.noteLive and to logcat. Any Throwable from the
     * first call is swallowed, so diagnostics cannot break a check or a download.
     */
    private fun updDiag(msg: String) {
        try { VlessEngine.noteLive("" + msg) } catch (_: Throwable) {}
        Log.i(TAG, "" + msg)
    }

    /**
     * Builds a log label from host, port and path only, so query strings never reach the logs. For
     * https without an explicit port it appends ":443"; for http without a port it adds nothing.
     * An unparsable URL yields "?".
     */
    private fun safeUrlLabel(url: String): String =
        try {
            val u = URL(url)
            val port = if (u.port > 0) ":" + u.port else if (u.protocol == "https") ":443" else ""
            (u.host + port + u.path)
        } catch (_: Exception) {
            "?"
        }
    val DISK_URL = ""
    /**
     * checkUpdate adds a URL-encoded public_key query built from DISK_URL to this endpoint. The
     * download branch builds its own /download variant in the same way.
     */
    private const val API_URL = "https://cloud-api.yandex.net/v1/disk/public/resources"
    /**
     * When UPDATE_URL is non-empty, both checking (checkUpdateSite) and downloading
     * (siteUpdateUrls) switch to the site branch. Otherwise both use the public-resource API.
     */
    private val UPDATE_URL = ""

    // Последний адрес, с которого обновление успешно скачалось.
    private const val KEY_LAST_OK_URL = "last_ok_download_url"

    /**
     * This is a snapshot of the last APK that passed verification, with the length and mtime
     * recorded at publish time. Every read and write goes through readyApkLock, so the
     * check-and-clear in verifiedReadyFile is atomic with respect to publishing.
     */
    @Volatile
    private var readyApk: VerifiedReadyApk? = null
    private val readyApkLock = Any()

    // Адреса обновления: основной и альтернативный (без :8443); последний
    // успешный — первым.
    private fun siteUpdateUrls(ctx: Context? = null): List<String> {
        // Without UPDATE_URL there is nothing to try. downloadUpdate only calls this inside its
        // UPDATE_URL.isNotEmpty() branch, so its modulo by candidates.size never sees an empty
        // list.
        if (UPDATE_URL.isEmpty()) return emptyList()
        val alt =
            when {
                // A URL that carries port 8443 gets an alternate with that port removed.
                UPDATE_URL.contains(":8443") -> UPDATE_URL.replace(":8443", "")
                UPDATE_URL.startsWith("") -> "" + UPDATE_URL.removePrefix("")
                UPDATE_URL != "" -> return listOf(UPDATE_URL)
                else -> ""
            }.trimEnd(*charArrayOf())
        val primary = UPDATE_URL.trimEnd(*charArrayOf())
        // The last successful URL is read only when a context is passed. checkUpdateSite calls
        // this without one, so only downloads are reordered by past success.
        val lastOk = try {
            ctx?.getSharedPreferences(PREFS, 0)?.getString(KEY_LAST_OK_URL, "") ?: ""
        } catch (_: Exception) { "" }
        // При активном хосте с :8443 первым пробуем альтернативный адрес.
        val ordered = if (AuthHelper.activeHost.contains("8443")) {
            listOf(alt, primary)
        } else {
            listOf(primary, alt)
        }
        // Moves the last successful URL to the front when it is one of the candidates, and
        // distinct() drops its later copy. Example: ordered [P, A] and lastOk = A gives [A, P, A],
        // which becomes [A, P]. A stored URL that matches neither candidate is ignored.
        val head = ordered.firstOrNull { it == lastOk }
        return (if (head != null) listOf(head) + ordered else ordered).distinct()
    }

    /**
     * Hands out the published APK only if it still exists with the exact length and mtime recorded
     * at publish time. Otherwise it forgets the publication and returns null, so a file changed or
     * removed after verification never reaches the installer.
     */
    private fun verifiedReadyFile(): File? = synchronized(readyApkLock) {
        val ready = readyApk ?: return null
        val unchanged = ready.file.isFile &&
            ready.file.length() == ready.length &&
            ready.file.lastModified() == ready.lastModified
        if (!unchanged) readyApk = null
        ready.file.takeIf { unchanged }
    }

    /**
     * This is called only after the downloaded file has passed both verifications. The recorded
     * length and mtime become the reference that verifiedReadyFile checks against.
     */
    private fun publishVerifiedReadyFile(file: File) = synchronized(readyApkLock) {
        readyApk = VerifiedReadyApk(file, file.length(), file.lastModified())
    }

    private fun clearVerifiedReadyFile() = synchronized(readyApkLock) { readyApk = null }

    /**
     * Keeps the HTTP status so isRetryableDownloadFailure can classify the failure. The message
     * reads like "Download HTTP 503".
     */
    private class UpdateHttpException(
        val statusCode: Int,
        phase: String,
    ) : IOException("$phase HTTP $statusCode")

    private fun isRetryableDownloadFailure(error: Exception): Boolean =
        if (error is UpdateHttpException) {
            /**
             * Only 408, 429 and 5xx responses are retried. Any other HTTP status, such as 404 or
             * 403, ends the download loop at once.
             */
            error.statusCode == 408 || error.statusCode == 429 || error.statusCode in 500..599
        } else {
            // Transport-level failures are retried. Every other exception is final:
            // SecurityException from verification, plain IOException for size or truncation, and
            // JSON parse errors.
            error is SocketTimeoutException ||
                error is ConnectException ||
                error is UnknownHostException ||
                error is NoRouteToHostException ||
                error is SocketException ||
                error is ProtocolException ||
                error is EOFException ||
                error is SSLException
        }

    /**
     * Returns the time left before the deadline, clamped to [1, maximumMs]. Example: 5000 ms left
     * and a maximum of 12000 gives 5000; a passed deadline gives 1, never 0, which URLConnection
     * would treat as an infinite timeout.
     */
    private fun remainingTimeoutMs(deadline: Long, maximumMs: Int): Int =
        (deadline - SystemClock.elapsedRealtime())
            .coerceIn(1L, maximumMs.toLong())
            .toInt()

    /**
     * Prefers the raw Content-Length header parsed as a Long, so sizes above Int.MAX_VALUE are
     * kept. It falls back to contentLength, which is -1 when the length is unknown.
     */
    private fun responseLength(conn: URLConnection): Long {
        conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull()?.let { return it }
        return conn.contentLength.toLong()
    }

    /**
     * SOCKS-прокси локального ядра VLESS, или null, если ядро не запущено.
     */
    private fun tunnelProxyOrNull(): Proxy? = try {
        // A proxy is returned only when the engine reports running and its port is a valid TCP
        // port (1..65535). Any Throwable from VlessEngine gives null, and callers then take the
        // direct route.
        if (VlessEngine.isRunning()) VlessEngine.liveSocksPort()
            .takeIf { it in 1..65535 }?.let {
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("", it))
            }
        else null
    } catch (_: Throwable) {
        null
    }

    /**
     * Открыть URL с ручным следованием редиректам (до 6 переходов). Допускаются
     * только http/https, переход с HTTPS на HTTP запрещён.
     *
     * [viaTunnel]=true — все запросы цепочки идут через SOCKS-прокси локального
     * ядра ([tunnelProxyOrNull]).
     */
    private fun openFollow(
        urlStr: String,
        connectMs: Int,
        readMs: Int,
        accept: String? = null,
        method: String = "GET",
        deadlineElapsedRealtime: Long? = null,
        viaTunnel: Boolean = false,
    ): HttpURLConnection {
        // The proxy is resolved once per call, so every hop of one redirect chain uses the same
        // route even if the tunnel changes midway.
        val proxy = if (viaTunnel) tunnelProxyOrNull() else null
        var cur = urlStr
        var hops = 0
        while (true) {
            var c: HttpURLConnection? = null
            try {
                // Each hop re-reads the time left. A passed deadline raises
                // SocketTimeoutException, which downloadUpdate counts as retryable, but its loop
                // then stops on the same deadline.
                val remainingMs =
                    deadlineElapsedRealtime?.let { it - SystemClock.elapsedRealtime() }
                if (remainingMs != null && remainingMs <= 0L) {
                    throw SocketTimeoutException("Update network operation deadline exceeded")
                }
                // Both timeouts are capped by the time left and kept at 1 ms or more. Example:
                // connectMs 8000 with 3000 ms left gives 3000; with no deadline the given values
                // are used unchanged.
                val effectiveConnectMs =
                    remainingMs?.let { minOf(connectMs.toLong(), it).coerceAtLeast(1L).toInt() }
                        ?: connectMs
                val effectiveReadMs =
                    remainingMs?.let { minOf(readMs.toLong(), it).coerceAtLeast(1L).toInt() }
                        ?: readMs
                // Редиректы ведём вручную, чтобы проверять схему каждого перехода.
                c = (if (proxy != null) URL(cur).openConnection(proxy) else URL(cur).openConnection())
                    as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = effectiveConnectMs
                c.readTimeout = effectiveReadMs
                // Automatic redirects are turned off so that the Location of every hop passes the
                // scheme checks below.
                c.instanceFollowRedirects = false
                c.setRequestProperty("User-Agent", "")
                if (accept != null) c.setRequestProperty("Accept", accept)
                // When NetHelper supplies an extra-CA socket factory, it replaces the default for
                // HTTPS hops. Otherwise the platform default stays.
                if (c is HttpsURLConnection) {
                    val factory = NetHelper.extraCaSocketFactory()
                    if (factory != null) c.sslSocketFactory = factory
                }
                // Reading responseCode sends the request and waits for the status line.
                val code = c.responseCode
                // A non-3xx response is returned unread, and the caller owns and must disconnect
                // it. After 6 followed hops, a further 3xx is also returned as is, so callers see
                // it as a non-2xx failure.
                if (code !in 300..399 || hops >= 6) return c
                val loc = c.getHeaderField("Location")
                // The redirect response is closed before the next hop. Setting c to null keeps the
                // catch from disconnecting it again.
                c.disconnect(); c = null
                if (loc.isNullOrEmpty()) throw IOException("redirect without Location")
                val previous = URL(cur)
                // A relative Location is resolved against the current URL, so "/file" keeps the
                // current host and scheme.
                val next = URL(previous, loc)
                val nextProtocol = next.protocol.lowercase(Locale.US)
                if (nextProtocol != "http" && nextProtocol != "https") {
                    throw IOException("unsupported redirect scheme: $nextProtocol")
                }
                // HTTPS to HTTP is refused, while HTTP to HTTPS is allowed.
                if (previous.protocol.equals("https", ignoreCase = true) &&
                    nextProtocol != "https") {
                    throw IOException("unsafe HTTPS downgrade redirect")
                }
                cur = next.toString(); hops++
            } catch (e: Exception) {
                // On any failure the open connection is closed and the original exception is
                // rethrown unchanged, so callers still see its type.
                try { c?.disconnect() } catch (_: Exception) {}
                throw e
            }
        }
    }

    /**
     * All keys below live in one private preferences file, so the clear() in checkUpdate also
     * wipes KEY_LAST_OK_URL.
     */
    private const val PREFS = "update_checker"
    /**
     * This key holds the baseline stamp that the installed build is taken to match; a remote stamp
     * that differs from it is a candidate update.
     */
    private const val KEY_KNOWN_DATE = "known_modified"
    private const val KEY_REMOTE_DATE = "remote_date"
    private const val KEY_REMOTE_LENGTH = "remote_length"
    /**
     * This key holds the stamp the user chose to skip; that exact stamp is never reported as
     * available.
     */
    private const val KEY_DISMISSED = "dismissed_date"
    /**
     * This key holds the wall-clock time of the last successful network check, in ms, which the
     * 120 s cache measures from.
     */
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * The package version and lastUpdateTime are stored to detect an upgrade, downgrade or
     * reinstall, which resets the baseline.
     */
    private const val KEY_APP_VERSION = "app_version"
    private const val KEY_APP_UPDATE_TIME = "app_update_time"
    // Интервал между сетевыми проверками (120 сек)
    private const val CHECK_INTERVAL_MS = 120_000L
    /**
     * Total budget for one check, shared by every redirect hop, route and site URL.
     */
    private const val MAX_UPDATE_CHECK_MS = 20_000L
    /**
     * Total budget for one download run, shared by all five attempts, their back-off sleeps and
     * the streaming loop.
     */
    private const val MAX_UPDATE_OPERATION_MS = 240_000L

    /**
     * Single-flight guard: downloadUpdate sets it with a compare-and-set and clears it in finally.
     */
    private val downloadInProgress = AtomicBoolean(false)

    /**
     * The length and lastModified values are captured when the file is published.
     * verifiedReadyFile compares them with the live file before returning it.
     */
    private data class VerifiedReadyApk(
        val file: File,
        val length: Long,
        val lastModified: Long,
    )

    /**
     * @param available true если удалённая версия отличается от известной и не отложена
     * @param remoteDateFormatted дата удалённого файла
     * @param remoteContentLength размер удалённого файла (-1 если неизвестен)
     * @param error текст ошибки (null если успех)
     */
    data class UpdateInfo(
        val available: Boolean,
        val remoteDateFormatted: String = "",
        val remoteContentLength: Long = -1L,
        val error: String? = null
    )

    /**
     * Проверка обновления:
     *   1. Изменилась версия или дата установки приложения — сбрасываем сохранённые данные
     *   2. Свежий результат (моложе 120 с) берём из кэша
     *   3. Нет известной даты → ставим baseline, иначе сравниваем с удалённой
     */
    fun checkUpdate(ctx: Context, forceNetwork: Boolean = false): UpdateInfo {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // If the package lookup fails, both values fall back to 0.
        val (curVersion, curUpdateTime) = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists from API 28; older releases use the deprecated int
            // versionCode.
            val ver = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION") pi.versionCode.toLong()
            }
            val updateTime = pi.lastUpdateTime
            Pair(ver, updateTime)
        } catch (_: Exception) {
            Pair(0L, 0L)
        }

        val savedVersion = sp.getLong(KEY_APP_VERSION, 0L)
        val savedUpdateTime = sp.getLong(KEY_APP_UPDATE_TIME, 0L)

        // Сверяем версию и дату обновления — если изменились, чистим все данные
        if (curVersion != savedVersion || curUpdateTime != savedUpdateTime) {
            Log.d(TAG, "App package changed; resetting update baseline")
            sp.edit()
                .clear()
                .putLong(KEY_APP_VERSION, curVersion)
                .putLong(KEY_APP_UPDATE_TIME, curUpdateTime)
                .apply()
        }

        // Кэш 120 секунд
        val lastCheck = sp.getLong(KEY_LAST_CHECK, 0L)
        val now = System.currentTimeMillis()
        // Within 120 s of the last check, and unless forceNetwork is set, the stored result is
        // reused. If the wall clock moved back, the difference is negative and also counts as
        // fresh.
        if (!forceNetwork && now - lastCheck < CHECK_INTERVAL_MS) {
            val cached = sp.getString(KEY_REMOTE_DATE, "") ?: ""
            val known = sp.getString(KEY_KNOWN_DATE, "") ?: ""
            val dismissed = sp.getString(KEY_DISMISSED, "") ?: ""
            val cachedLen = sp.getLong(KEY_REMOTE_LENGTH, -1L)
            // The cache is used only once a remote stamp is stored. After a reset it is empty, so
            // the call falls through to the network.
            if (cached.isNotEmpty()) {
                // An update is available only when a baseline exists and the remote stamp differs
                // from both the baseline and the dismissed one. Example: known "A", cached "B",
                // dismissed "B" gives false.
                val avail = known.isNotEmpty() && cached != known && cached != dismissed
                Log.d(TAG, "Cache: known=$known remote=$cached$avail")
                // The site branch stores epoch milliseconds as text, while the API branch stores
                // the ISO date string, so each uses its own formatter.
                val fmt = if (UPDATE_URL.isNotEmpty()) {
                    fmtMillis(cached.toLongOrNull() ?: 0L)
                } else {
                    fmtDate(cached)
                }
                // cachedLen stays -1 for the API branch, because only checkUpdateSite writes
                // KEY_REMOTE_LENGTH.
                return UpdateInfo(avail, fmt, cachedLen)
            }
        }

        if (UPDATE_URL.isNotEmpty()) {
            return checkUpdateSite(sp)
        }

        // Общий предел времени на проверку
        var conn: HttpURLConnection? = null
        try {
            val checkDeadline = SystemClock.elapsedRealtime() + MAX_UPDATE_CHECK_MS
            val apiUrl = "$API_URL?public_key=" +
                java.net.URLEncoder.encode(DISK_URL, "UTF-8")
            // The Accept header asks for JSON, and all hops share checkDeadline.
            conn = openFollow(apiUrl, 8000, 8000, "application/json",
                deadlineElapsedRealtime = checkDeadline)
            val code = conn.responseCode
            // Only exactly 200 counts; other 2xx codes are reported as errors too.
            if (code != 200) {
                Log.e(TAG, "API HTTP $code")
                return UpdateInfo(false, error = "HTTP $code")
            }

            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            // A missing or empty "modified" field is an error and writes nothing, so the next call
            // retries the network.
            val modified = json.optString("modified", "")
            if (modified.isEmpty()) return UpdateInfo(false, error = "No modified")

            val known = sp.getString(KEY_KNOWN_DATE, "") ?: ""
            val dismissed = sp.getString(KEY_DISMISSED, "") ?: ""

            // Первый запуск после install — ставим baseline, обновление не предлагаем
            if (known.isEmpty()) {
                sp.edit()
                    .putLong(KEY_LAST_CHECK, now)
                    .putString(KEY_KNOWN_DATE, modified)
                    .putString(KEY_REMOTE_DATE, modified)
                    .putLong(KEY_APP_VERSION, curVersion)
                    .putLong(KEY_APP_UPDATE_TIME, curUpdateTime)
                    .apply()
                Log.d(TAG, "Baseline set: $modified")
                return UpdateInfo(false, fmtDate(modified))
            }

            // The check time and remote stamp are refreshed, but the baseline is left alone; only
            // markAsUpdated or a reset moves it.
            sp.edit()
                .putLong(KEY_LAST_CHECK, now)
                .putString(KEY_REMOTE_DATE, modified)
                .apply()

            val avail = modified != known && modified != dismissed
            Log.d(TAG, "Network: known=$known remote=$modified$avail")
            return UpdateInfo(avail, fmtDate(modified))

        } catch (e: Exception) {
            Log.e(TAG, "Check failed: ${e.message}")
            return UpdateInfo(false, error = e.message)
        } finally {
            // The connection opened by openFollow is closed on every exit path, including the
            // early returns.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Отложить — не показывать пока не выйдет новая версия */
    fun dismiss(ctx: Context) {
        // The stamp from the last check becomes the dismissed one. Availability stays false until
        // a different stamp appears, and nothing happens if no remote stamp was ever stored.
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val remote = sp.getString(KEY_REMOTE_DATE, "")
        if (!remote.isNullOrEmpty()) {
            sp.edit().putString(KEY_DISMISSED, remote).apply()
        }
    }

    /** Принять обновление — запомнить текущую дату как известную */
    fun markAsUpdated(ctx: Context) {
        // The last seen remote stamp becomes the baseline, and any dismissal is dropped. Nothing
        // happens if no remote stamp is stored.
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val remote = sp.getString(KEY_REMOTE_DATE, "") ?: ""
        if (remote.isNotEmpty()) {
            sp.edit()
                .putString(KEY_KNOWN_DATE, remote)
                .remove(KEY_DISMISSED)
                .apply()
            Log.d(TAG, "Marked as updated: known=$remote")
        }
    }

    /**
     * These outcomes are shared by downloadUpdate, openDownloadedInstaller and
     * legacyInstallIntent.
     */
    enum class DownloadResult {
        READY_TO_INSTALL,
        /**
         * openDownloadedInstaller returns this value as soon as its background work has started;
         * the real outcome is reported only through onProgress.
         */
        INSTALLER_OPENED,
        MANUAL_INSTALL_REQUIRED,
        FAILED,
        ALREADY_RUNNING,
    }

    /**
     * Скачать и проверить APK обновления. Выполняет сеть — вызывать вне
     * главного потока. Одновременно идёт не более одной загрузки.
     */
    fun downloadUpdate(ctx: Context, onProgress: (String) -> Unit = {}): DownloadResult {
        // A still-valid verified file short-circuits without touching the network. Callbacks sit
        // in runCatching, so a throwing onProgress cannot change the result.
        if (verifiedReadyFile() != null) {
            runCatching { onProgress("Скачано и проверено — готово к установке") }
            return DownloadResult.READY_TO_INSTALL
        }
        // Only one caller wins the flag; concurrent callers get ALREADY_RUNNING at once.
        if (!downloadInProgress.compareAndSet(false, true)) {
            runCatching { onProgress("Загрузка обновления уже идёт") }
            return DownloadResult.ALREADY_RUNNING
        }
        // Forgets any earlier publication before update.apk may be deleted and replaced below.
        clearVerifiedReadyFile()
        return try {
            // The application context is passed on, so the long network run holds no Activity.
            downloadUpdateSingleFlight(ctx.applicationContext, onProgress)
        } catch (error: Exception) {
            // Restores the interrupt flag for the calling thread before the failure is reported.
            if (error is InterruptedException) Thread.currentThread().interrupt()
            Log.e(TAG, "Download contract failed: ${error.message}")
            runCatching { onProgress("Ошибка: ${error.message ?: "не удалось скачать обновление"}") }
            DownloadResult.FAILED
        } finally {
            // The flag is released on every exit, including exceptions from onProgress.
            downloadInProgress.set(false)
        }
    }

    /** Тело загрузки; захват и освобождение флага загрузки — в downloadUpdate(). */
    private fun downloadUpdateSingleFlight(
        ctx: Context,
        onProgress: (String) -> Unit,
    ): DownloadResult {
        val updatesDir = File(ctx.cacheDir, "updates")
        // Постоянное имя: установщик читает файл уже после выхода из функции.
        val apk = File(updatesDir, "update.apk")
        // Загружаем во временный файл; основным он становится только после
        // проверки размера и ApkUpdateVerifier.
        val part = File(updatesDir, "update.pending.apk")

        // До 5 попыток в пределах общего срока операции.
        val operationDeadlineMs = SystemClock.elapsedRealtime() + MAX_UPDATE_OPERATION_MS
        // lastErr is null only after a fully verified attempt; any value left after the loop is
        // rethrown as the final failure.
        var lastErr: Exception? = null
        try {
            if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                throw IOException("Не удалось создать каталог обновлений")
            }
            onProgress("Получаю ссылку...")
            for (attempt in 1..5) {
                // Each attempt first checks the shared deadline; once it passes, the loop stops
                // with a timeout error.
                if (SystemClock.elapsedRealtime() >= operationDeadlineMs) {
                    lastErr = SocketTimeoutException("Превышено общее время загрузки обновления")
                    break
                }
                // Нечётные попытки — через туннель (если он поднят), чётные — напрямую.
                val tunnelUp = tunnelProxyOrNull() != null
                val tunnel = tunnelUp && (attempt % 2 == 1)
                val route = if (tunnel) "через обход" else ""
                try {
                    // Removes anything left in the pending file by an earlier attempt or run
                    // before writing starts again.
                    part.delete()  // остаток предыдущей попытки
                } catch (_: Exception) {}
                try {
                    val downloadUrl: String
                    if (UPDATE_URL.isNotEmpty()) {
                        // Адреса перебираются по кругу; при поднятом туннеле каждый адрес
                        // пробуется дважды — через туннель и напрямую.
                        val candidates = siteUpdateUrls(ctx)
                        // Example with candidates [P, A]. With the tunnel up, step is 0,0,1,1,2,
                        // so P,P,A,A,P and each URL is tried on both routes. Without the tunnel,
                        // step is 0..4, giving P,A,P,A,P.
                        val step = if (tunnelUp) (attempt - 1) / 2 else attempt - 1
                        downloadUrl = candidates[step % candidates.size]
                    } else {
                        // Прямая ссылка на скачивание через API Яндекс Диска.
                        val dlApi =
                            "https://cloud-api.yandex.net/v1/disk/public/resources/download?" +
                                "public_key=" + java.net.URLEncoder.encode(DISK_URL, "UTF-8")
                        var metadataConn: HttpURLConnection? = null
                        try {
                            metadataConn = openFollow(
                                dlApi,
                                remainingTimeoutMs(operationDeadlineMs, 12000),
                                remainingTimeoutMs(operationDeadlineMs, 12000),
                                "application/json",
                                deadlineElapsedRealtime = operationDeadlineMs,
                                viaTunnel = tunnel,
                            )
                            val apiCode = metadataConn.responseCode
                            // A non-2xx API answer becomes an UpdateHttpException, so 5xx and 429
                            // are retried and 404 is not.
                            if (apiCode !in 200..299) throw UpdateHttpException(apiCode, "API")
                            val metadataBody = BufferedReader(
                                InputStreamReader(metadataConn.inputStream, Charsets.UTF_8),
                            ).use { it.readText() }
                            // The download link is the JSON "href"; if it is missing, getString
                            // throws, which ends the loop as non-retryable.
                            downloadUrl = JSONObject(metadataBody).getString("href")
                        } finally {
                            try { metadataConn?.disconnect() } catch (_: Exception) {}
                        }
                    }
                    // Предельный размер APK — 512 МБ.
                    val maxApkBytes = 512L * 1024L * 1024L

                    onProgress("Скачиваю... (попытка $attempt, $route)")
                    var dlConn: HttpURLConnection? = null
                    try {
                        // The read timeout is capped at 60 s per read, not per file; the loop
                        // below enforces the overall deadline.
                        dlConn = openFollow(
                            downloadUrl,
                            remainingTimeoutMs(operationDeadlineMs, 12000),
                            remainingTimeoutMs(operationDeadlineMs, 60000),
                            deadlineElapsedRealtime = operationDeadlineMs,
                            viaTunnel = tunnel,
                        )
                        val dlCode = dlConn.responseCode
                        if (dlCode !in 200..299) {
                            updDiag("попытка $attempt ($route): ${safeUrlLabel(downloadUrl)} -> HTTP $dlCode")
                            throw UpdateHttpException(dlCode, "Download")
                        }
                        // -1 means the server sent no usable length; the progress and truncation
                        // checks then do not apply.
                        val total = responseLength(dlConn)
                        updDiag("попытка $attempt ($route): ${safeUrlLabel(downloadUrl)} -> HTTP $dlCode, " +
                            if (total > 0) "${total / 1024}" else "длина неизвестна")
                        // A declared size over the limit is rejected before any byte is read.
                        if (total > maxApkBytes) {
                            throw IOException("APK слишком большой (${total / 1024 / 1024}")
                        }
                        dlConn.inputStream.use { inp ->
                            part.outputStream().use { out ->
                                val buf = ByteArray(65536)
                                var downloaded = 0L
                                var lastBucket = -1
                                while (true) {
                                    // The deadline is checked before every read, so a slow but
                                    // steady stream cannot outlast the operation budget.
                                    if (SystemClock.elapsedRealtime() >= operationDeadlineMs) {
                                        throw SocketTimeoutException("Превышено общее время загрузки обновления")
                                    }
                                    val n = inp.read(buf)
                                    // read returns -1 at the end of the stream, which ends the
                                    // loop.
                                    if (n <= 0) break
                                    downloaded += n
                                    // The running count also catches servers that send no length
                                    // or understate it.
                                    if (downloaded > maxApkBytes) {
                                        throw IOException("APK превысил допустимый размер")
                                    }
                                    out.write(buf, 0, n)
                                    // Progress is reported in 5% buckets. Example: total
                                    // 10,000,000 bytes and 3,200,000 downloaded gives pct 32 and
                                    // bucket 6. A message goes out only when the bucket rises, so
                                    // at most 21 messages are sent.
                                    if (total > 0) {
                                        val pct = (100L * downloaded / total).coerceIn(0L, 100L).toInt()
                                        val bucket = pct / 5
                                        if (bucket > lastBucket) {
                                            lastBucket = bucket
                                            onProgress("Скачиваю... $pct%")
                                        }
                                    }
                                }
                                out.flush()
                                // With a known length, any shortfall or excess counts as a failed
                                // download.
                                if (total > 0L && downloaded != total) {
                                    throw IOException(
                                        "Файл скачан не полностью ($downloaded$total",
                                    )
                                }
                            }
                        }
                    } finally {
                        try { dlConn?.disconnect() } catch (_: Exception) {}
                    }
                    // A file under 1 KiB is rejected before verification is called.
                    if (part.length() < 1024) throw IOException("пустой файл (${part.length()}")
                    // The pending file is verified before update.apk is touched, so a bad download
                    // never replaces the existing file.
                    val tempVerification = ApkUpdateVerifier.verify(ctx, part)
                    if (!tempVerification.valid) {
                        throw SecurityException(
                            tempVerification.error ?: "Проверка APK не пройдена",
                        )
                    }
                    // The old file is deleted first because renameTo may fail when the target
                    // exists.
                    if (apk.exists() && !apk.delete()) {
                        throw IOException("Не удалось заменить предыдущий APK")
                    }
                    // If rename fails, the file is copied instead; a failed copy removes the
                    // partial target so no half-written APK remains.
                    if (!part.renameTo(apk)) {
                        try {
                            part.copyTo(apk, overwrite = true)
                        } catch (copyError: Exception) {
                            try { apk.delete() } catch (_: Exception) {}
                            throw copyError
                        }
                    }
                    try { part.delete() } catch (_: Exception) {}
                    // The final file is verified again, because a copy may not match the checked
                    // bytes; on failure it is deleted.
                    val verification = ApkUpdateVerifier.verify(ctx, apk)
                    if (!verification.valid) {
                        try { apk.delete() } catch (_: Exception) {}
                        throw SecurityException(verification.error ?: "Проверка APK не пройдена")
                    }
                    lastErr = null
                    // Запоминаем адрес, с которого загрузка прошла успешно.
                    try {
                        if (UPDATE_URL.isNotEmpty())
                            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putString(KEY_LAST_OK_URL, downloadUrl).apply()
                    } catch (_: Exception) {}
                    updDiag("попытка $attempt ($route): скачано и проверено (${apk.length() / 1024}")
                    break
                } catch (e: Exception) {
                    // The pending file is deleted right away, so a failed attempt leaves no
                    // partial data behind.
                    lastErr = e
                    try { part.delete() } catch (_: Exception) {}  // недокачанное не оставляем
                    updDiag("попытка $attempt ($route) ПРОВАЛ: ${e.javaClass.simpleName}" +
                        (e.message?.let { ": ${it.take(160)}" } ?: "") +
                        " | повтор " + (if (isRetryableDownloadFailure(e)) "" else ""))
                    Log.w(TAG, "Download attempt $attempt failed: ${e.message}")
                    // A verification failure is final and not retried, since the same content
                    // would fail again.
                    if (e is SecurityException) break
                    // Interruption stops the loop and keeps the thread's interrupt flag set.
                    if (e is InterruptedException || Thread.currentThread().isInterrupted) {
                        Thread.currentThread().interrupt()
                        break
                    }
                    if (!isRetryableDownloadFailure(e) ||
                        SystemClock.elapsedRealtime() >= operationDeadlineMs
                    ) break
                    // The back-off grows linearly (1, 2, 3, 4 s) and is skipped after the fifth
                    // attempt. The sleep counts against the shared deadline.
                    if (attempt < 5) {
                        onProgress("Сбой, повтор ($attempt")
                        try {
                            Thread.sleep(1000L * attempt)
                        } catch (interrupted: InterruptedException) {
                            Thread.currentThread().interrupt()
                            lastErr = interrupted
                            break
                        }
                    }
                }
            }
            // Sends the last attempt's error to the outer catch, which reports it through
            // onProgress and returns FAILED.
            lastErr?.let { throw it }

            // Publication happens only here, after the loop ended with a verified file.
            publishVerifiedReadyFile(apk)
            onProgress("Скачано и проверено")
            return DownloadResult.READY_TO_INSTALL
        } catch (e: Exception) {
            // Итоговая диагностика сбоя
            try { part.delete() } catch (_: Exception) {}
            updDiag("ИТОГ: не удалось скачать — ${e.javaClass.simpleName}: ${e.message?.take(200)}")
            Log.e(TAG, "Download failed: ${e.message}")
            onProgress("Ошибка: ${e.message}")
            return DownloadResult.FAILED
        }
    }

    fun hasReadyUpdate(): Boolean = verifiedReadyFile() != null

    // ── Silent self-update via PackageInstaller session ─────────────────────
    // The APK is downloaded and signature-verified before installation starts.

    private const val ACTION_INSTALL_STATUS =
        "com.zalrotec.freeze.ACTION_UPDATE_INSTALL_STATUS"
    /**
     * This guard is held from openDownloadedInstaller until a terminal status, a session failure
     * or the fallback installer releases it.
     */
    private val selfInstallRunning = AtomicBoolean(false)

    @Volatile
    private var pendingSessionId = -1   // session awaiting a broadcast
    /**
     * This field holds the single registered status receiver, or null when none is registered.
     */
    @Volatile
    private var installStatusReceiver: BroadcastReceiver? = null

    /**
     * releaseLock = false lets registerInstallStatusReceiver replace the receiver without dropping
     * the install guard.
     */
    private fun unregisterInstallStatusReceiver(app: Context, releaseLock: Boolean = true) {
        pendingSessionId = -1
        if (releaseLock) selfInstallRunning.set(false)
        val r = installStatusReceiver ?: return
        installStatusReceiver = null
        // Unregistering a receiver that is already gone throws; that is ignored.
        try { app.unregisterReceiver(r) } catch (_: Exception) {}
    }

    private fun registerInstallStatusReceiver(
        app: Context,
        activity: Activity,
        onProgress: (String) -> Unit,
    ) {
        // Any previous receiver is removed first, so at most one receiver listens for install
        // status.
        unregisterInstallStatusReceiver(app, releaseLock = false)
        // A weak reference keeps the receiver from holding a finished Activity alive.
        val activityRef = WeakReference(activity)
        val receiver = InstallStatusReceiver(app, activityRef, onProgress)
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // The receiver is not exported, so only broadcasts from this app reach it; the
        // PendingIntent below targets this package.
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        installStatusReceiver = receiver
    }

    /** Приёмник статуса сессии PackageInstaller. */
    private class InstallStatusReceiver(
        private val app: Context,
        private val contextRef: WeakReference<Activity>,
        private val onProgress: (String) -> Unit,
    ) : BroadcastReceiver() {
        /**
         * A null intent is ignored; a missing EXTRA_STATUS is read as STATUS_FAILURE.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = intent?.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            ) ?: return
            // ApkUpdateVerifier.classifyInstallCallback decides whether the status is terminal. If
            // not, the receiver and the install guard both stay in place for the next broadcast.
            if (!ApkUpdateVerifier.classifyInstallCallback(
                    app,
                    intent,
                    status,
                    contextRef,
                    app.packageName,
                )
            ) {
                // Non-terminal status: wait for the next callback.
                updDiag("обновление: промежуточный статус PackageInstaller:$status")
                return
            }

            // Each terminal status is mapped to a user message; any unlisted code gets the generic
            // failure text.
            onProgress(
                when (status) {
                    PackageInstaller.STATUS_SUCCESS -> "Обновлено"
                    PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        "Конфликт подписи: переустановите через adb"
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "Установка отменена"
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> "Установка заблокирована"
                    PackageInstaller.STATUS_FAILURE_INVALID -> "Файл обновления повреждён"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "Недостаточно места"
                    PackageInstaller.STATUS_FAILURE_TIMEOUT -> "Система не завершила установку вовремя"
                    else -> "Не удалось установить обновление"
                },
            )
            updDiag("обновление: PackageInstaller status=$status (терминальный)")
            // A terminal status removes the receiver and releases the install guard.
            unregisterInstallStatusReceiver(app, releaseLock = true)
        }
    }

    /**
     * Установка обновления через сессию PackageInstaller. Результат приходит
     * зарегистрированному broadcast-приёмнику.
     *
     * Возвращает true, когда commit запущен; иначе абандонит сессию и
     * возвращает false (fallback на установщик системы).
     */
    private fun installViaSession(
        activity: Activity,
        apk: File,
        onProgress: (String) -> Unit,
    ): Boolean {
        val app = activity.applicationContext
        // If no PackageInstaller can be obtained, the call returns false, and
        // openDownloadedInstaller falls back to the system installer.
        val installer = try {
            app.packageManager.packageInstaller
        } catch (e: Exception) {
            updDiag("установка: PackageInstaller недоступен — ${e.javaClass.simpleName}")
            return false
        }
        // sessionId stays -1 until a session exists, so the catch abandons only a session that was
        // really created.
        var sessionId = -1
        return try {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(app.packageName)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    setInstallReason(
                        android.content.pm.PackageManager.INSTALL_REASON_USER)
                }
                // From API 31 this asks the system to skip the user confirmation prompt where it
                // allows that.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                setSize(apk.length())
            }
            sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // The APK is streamed into the session as base.apk with a 256 KiB buffer, and
                // fsync flushes it before commit.
                session.openWrite("base.apk", 0L, apk.length()).use { out ->
                    FileInputStream(apk).use { input -> input.copyTo(out, 262144) }
                    session.fsync(out)
                }
                // The receiver is registered before commit, so a fast terminal broadcast cannot be
                // missed.
                registerInstallStatusReceiver(app, activity, onProgress)
                pendingSessionId = sessionId
                // The session id is used as request code to keep PendingIntents of different
                // sessions apart. FLAG_MUTABLE lets the installer add its status extras.
                val sender = PendingIntent.getBroadcast(app, sessionId,
                    Intent(ACTION_INSTALL_STATUS).setPackage(app.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                session.commit(sender.intentSender)
            } finally {
                // The session handle is closed even when writing or commit fails; the catch then
                // abandons the session.
                try { session.close() } catch (_: Exception) {}
            }
            updDiag("установка: сессия $sessionId закоммичена (тихое обновление) [APK-SILENT-UPDATE-V1]")
            runCatching { onProgress("") }
            true
        } catch (e: Exception) {
            // After a failure the session is abandoned if it was created, and the receiver is
            // removed.
            if (sessionId >= 0) {
                try { installer.abandonSession(sessionId) } catch (_: Exception) {}
            }
            unregisterInstallStatusReceiver(app, releaseLock = true)
            updDiag("установка: сессия не удалась — ${e.javaClass.simpleName}: ${e.message?.take(160)}")
            Log.e(TAG, "PackageInstaller session failed: ${e.message}")
            false
        }
    }

    /** Открыть установщик для уже скачанного файла. Тихий self-update через
     *  сессию; при отказе — штатный fallback на диалог установки. */
    fun openDownloadedInstaller(
        ctx: Context,
        onProgress: (String) -> Unit = {},
    ): DownloadResult {
        val activity = ctx as? Activity
        val apk = verifiedReadyFile()
        // Needs a live Activity, because both the session receiver and the fallback intent are
        // tied to it.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onProgress("Скачанный APK не готов к установке")
            return DownloadResult.FAILED
        }
        if (apk == null) {
            onProgress("Скачанный APK не готов к установке")
            return DownloadResult.FAILED
        }
        // Установку запускаем только из главного потока активного окна.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            onProgress("Установщик нужно открыть из активного окна")
            return DownloadResult.FAILED
        }
        val lifecycleOwner = activity as? LifecycleOwner
        if (lifecycleOwner == null ||
            !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            onProgress("Установщик нужно открыть из активного окна")
            return DownloadResult.FAILED
        }
        // Only one install runs at a time; the guard is released by the status receiver, a session
        // failure or the fallback below.
        if (!selfInstallRunning.compareAndSet(false, true)) {
            onProgress("Установка уже идёт")
            return DownloadResult.ALREADY_RUNNING
        }
        try {
            onProgress("Готовлю обновление…")
            // Progress is posted to the main looper, because installViaSession runs on a worker
            // thread.
            val ui = Handler(Looper.getMainLooper())
            val post: (String) -> Unit = { s -> ui.post { onProgress(s) } }
            // The session copy and commit run on a daemon worker thread so file I/O stays off the
            // main thread.
            Thread({
                try {
                    // Any failure of the session attempt falls back to the
                    // system installer.
                    val ok = try {
                        // Any Throwable from the session path, not only Exception, counts as
                        // failure and triggers the fallback.
                        installViaSession(activity, apk, post)
                    } catch (e: Throwable) {
                        Log.e(TAG, "session install crashed: ${e.message}")
                        false
                    }
                    if (!ok) {
                        // Fall back to the system installer on the UI thread, then
                        // release the guard.
                        activity.runOnUiThread {
                            try {
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    legacyInstallIntent(activity, apk, post)
                                } else {
                                    post("Откройте приложение и повторите установку")
                                }
                            } finally {
                                // The guard is released once the fallback has either started the
                                // installer or given up.
                                selfInstallRunning.set(false)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    try {
                        Log.e(TAG, "self-update thread failed: ${e.message}")
                    } finally {
                        selfInstallRunning.set(false)
                    }
                }
            }, "apk-self-update").apply {
                isDaemon = true
                start()
            }
        } catch (t: Throwable) {
            selfInstallRunning.set(false)
            Log.e(TAG, "self-update launch failed: ${t.message}")
            onProgress("Не удалось начать установку")
            return DownloadResult.FAILED
        }
        // INSTALLER_OPENED means the background work has started, not that installation finished.
        return DownloadResult.INSTALLER_OPENED
    }

    private fun legacyInstallIntent(
        activity: Activity,
        apk: File,
        onProgress: (String) -> Unit,
    ): DownloadResult {
        return try {
            // getUriForFile throws when no provider with this authority covers the file; the catch
            // then asks for manual installation.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer receives a temporary read grant for the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(installIntent)
            updDiag("установка: запасной путь через системный установщик")
            onProgress("Откройте установщик")
            DownloadResult.INSTALLER_OPENED
        } catch (e: Exception) {
            Log.e(TAG, "Install intent failed: ${e.message}")
            // If the intent fails, the APK path is shown so the user can open it by hand.
            onProgress("Скачано: ${apk.absolutePath}\nОткройте файл вручную")
            DownloadResult.MANUAL_INSTALL_REQUIRED
        }
    }

    // ── Сайт-ветка: HEAD + Last-Modified ────────────────────────────────────
    // Управляется константой UPDATE_URL (пусто → проверка через API).
    // Адреса опробуются последовательно. Возвращает тот же UpdateInfo, что и
    // API-ветка — вызывающий код не разветвляется.
    private fun checkUpdateSite(sp: SharedPreferences): UpdateInfo {
        var conn: HttpURLConnection? = null
        var lastError: String? = null
        var usedUrl: String
        try {
            // One deadline covers every URL and route tried in this check.
            val checkDeadline = SystemClock.elapsedRealtime() + MAX_UPDATE_CHECK_MS
            // No context is passed, so the order ignores the last successful download URL.
            val urls = siteUpdateUrls()
            if (urls.isEmpty()) return UpdateInfo(false, error = "UPDATE_URL empty")
            // HEAD; при 405/501 — повтор через GET.
            var c: HttpURLConnection? = null
            var code = -1
            usedUrl = urls.first()
            // Если туннель поднят — сначала через него, потом напрямую.
            val modes = if (tunnelProxyOrNull() != null) listOf(true, false) else listOf(false)
            modes@ for (viaTunnel in modes) {
                for (base in urls) {
                    usedUrl = base
                    try {
                        // A HEAD request is enough, since only Last-Modified and the length are
                        // read.
                        c = openFollow(base, 8000, 8000, viaTunnel = viaTunnel,
                            method = "HEAD", deadlineElapsedRealtime = checkDeadline)
                        conn = c
                        code = c.responseCode
                        // Servers that reject HEAD with 405 or 501 get the same request as GET;
                        // its body is never read, and the finally block closes it.
                        if (code == 405 || code == 501) {
                            c.disconnect()
                            c = openFollow(base, 8000, 8000, viaTunnel = viaTunnel,
                                deadlineElapsedRealtime = checkDeadline)
                            conn = c
                            code = c.responseCode
                        }
                        // A 200 breaks out of both loops while c and conn stay open for header
                        // reads.
                        if (code == 200) {
                            val route = if (viaTunnel) "через обход" else ""
                            updDiag("проверка: ${safeUrlLabel(base)} ($route) -> HTTP 200")
                            break@modes
                        }
                        lastError = "HTTP $code"
                        try { c.disconnect() } catch (_: Exception) {}
                    } catch (e: Exception) {
                        lastError = e.message
                        val route = if (viaTunnel) "через обход" else ""
                        updDiag("проверка: ${safeUrlLabel(base)} ($route) ПРОВАЛ: ${e.javaClass.simpleName}")
                        try { c?.disconnect() } catch (_: Exception) {}
                    }
                    // Clearing both after a failed URL means the check below fails unless a later
                    // URL succeeds.
                    c = null
                    conn = null
                }
            }

            if (c != null && code == 200) {
                // The URL that answered is passed to AuthHelper.rememberAuthorityFromUrl.
                AuthHelper.rememberAuthorityFromUrl(usedUrl)
                // lastModified is 0 when the header is missing, and that is reported as an error.
                val lm = c.lastModified
                val len = responseLength(c)

                if (lm <= 0L) {
                    Log.e(TAG, "site: нет Last-Modified — /tv отдаёт не файл?")
                    return UpdateInfo(false, error = "Нет Last-Modified")
                }

                // The stamp is stored as epoch milliseconds in text form, which the cached path
                // formats with fmtMillis.
                val remote = lm.toString()
                val known = sp.getString(KEY_KNOWN_DATE, "") ?: ""
                val dismissed = sp.getString(KEY_DISMISSED, "") ?: ""
                val now = System.currentTimeMillis()

                // The first site result after a reset becomes the baseline and is never offered as
                // an update.
                if (known.isEmpty()) {
                    sp.edit()
                        .putLong(KEY_LAST_CHECK, now)
                        .putString(KEY_KNOWN_DATE, remote)
                        .putString(KEY_REMOTE_DATE, remote)
                        .putLong(KEY_REMOTE_LENGTH, len)
                        .apply()
                    Log.i(TAG, "site: baseline set: $remote (${fmtMillis(lm)}) size=$len via $usedUrl")
                    return UpdateInfo(false, fmtMillis(lm), len)
                }

                sp.edit().putString(KEY_REMOTE_DATE, remote).putLong(KEY_REMOTE_LENGTH, len).putLong(KEY_LAST_CHECK, now).apply()
                // Availability follows the same rule as the API branch: the stamp must differ from
                // both the baseline and the dismissed one.
                val avail = remote != known && remote != dismissed
                Log.i(TAG, "site: known=$known remote=$remote size=$len via=$usedUrl$avail")
                return UpdateInfo(avail, fmtMillis(lm), len)
            }

            // When every URL and route failed, the message from the last attempt is returned and
            // the cache stays untouched.
            Log.e(TAG, "site unreachable ($usedUrl): $lastError")
            return UpdateInfo(false, error = lastError ?: "unreachable")

        } catch (e: Exception) {
            Log.e(TAG, "checkUpdateSite: ${e.message}")
            return UpdateInfo(false, error = e.message)
        } finally {
            // Closes the open connection from the successful URL on every exit, including the
            // early returns.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun fmtMillis(ms: Long): String {
        // The result uses the device locale; any formatting error yields an empty string.
        return try {
            java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(ms))
        } catch (_: Exception) { "" }
    }

    /** ISO → читаемая дата */
    private fun fmtDate(iso: String): String {
        // Each pattern is tried strictly (isLenient = false) in turn; the first one that parses is
        // reformatted for display. If none matches, the trimmed input is returned unchanged.
        val value = iso.trim()
        if (value.isEmpty()) return ""

        val patterns = listOf(
            "",
            "",
            "",
            ""
        )
        for (pattern in patterns) {
            try {
                val parser = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                parser.isLenient = false
                val parsed = parser.parse(value)
                if (parsed != null) {
                    return java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                        .format(parsed)
                }
            } catch (_: Exception) {}
        }
        return value
    }
}
