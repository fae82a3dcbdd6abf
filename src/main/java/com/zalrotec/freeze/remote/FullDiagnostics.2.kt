package com.zalrotec.freeze.remote

import android.content.Context
import android.os.Build
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FullDiagnostics {

    // =========================================================================
    //  USER REPORT  —— текстовый отчёт, шаги сообщаются через progress
    // =========================================================================

    private fun collectUser(ctx: Context, progress: (String) -> Unit): String {
        val sb = StringBuilder()
        // Captured before any probe, so a route switch at any point during the slow network checks
        // below can be detected at the end.
        val routeEpochAtStart = VlessEngine.currentRouteEpoch()
        sb.appendLine("═══ 369 SeCuRe — ДИАГНОСТИКА ═══")
        collectUserLine(sb, "Время: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        // If package info cannot be read, the version line is left out.
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            collectUserLine(sb, "Версия приложения: ${pi.versionName}")
        }
        collectUserLine(sb, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

        collectUserSec(sb, progress, "АККАУНТ")
        collectUserLine(sb, "Авторизация: ${if (AuthHelper.isLoggedIn) "OK" else "не выполнена"}")
        collectUserLine(sb, "Подписка: ${if (AuthHelper.subscriptionExpired) "истекла" else "активна"}")
        if (!AuthHelper.subscriptionExpired && AuthHelper.expiryDate > 0) {
            // `expiryDate` is in epoch seconds. For example, 90000 s left gives 1д 1ч.
            val left = AuthHelper.expiryDate - System.currentTimeMillis() / 1000
            if (left > 0) {
                val d = left / 86400
                val h = (left % 86400) / 3600
                collectUserLine(sb, "Осталось: ${d}д ${h}ч")
            }
        }
        val isAuto = runCatching { AuthHelper.isServerAuto(ctx) }.getOrDefault(false)
        collectUserLine(sb, "Автовыбор сервера: ${if (isAuto) "включён" else "выключен"}")

        collectUserSec(sb, progress, "VPN")
        collectUserLine(sb, "VPN-сервис: ${collectUserOk(AntiblockVpnService.isRunning)}")
        collectUserLine(sb, "VPN-движок: ${collectUserOk(VlessEngine.isRunning)}")
        collectUserLine(sb, "Режим: ${routeDisplayName()}")
        val sname = runCatching {
            val selectedId = AuthHelper.selectedServerId
            AuthHelper.serverList.firstOrNull { it.first == selectedId }?.second
        }
            .getOrNull()?.let { AuthHelper.serverLabel(it) } ?: "выбран"
        collectUserLine(sb, "Сервер: $sname")
        val appsCount = runCatching { AntiblockVpnService.getSelectedApps(ctx).size }.getOrDefault(0)
        collectUserLine(sb, "Приложений через VPN: $appsCount")

        collectUserSec(sb, progress, "СЕТЬ")
        // 4) API + лёгкие метки
        val apiOk = runCatching {
            val t0 = System.currentTimeMillis()
            val code = httpGet("${AuthHelper.apiBaseUrl()}/api/public/stats", 5000).first.toInt()
            val ms = System.currentTimeMillis() - t0
            collectUserLine(sb, "API: ${if (code in 200..299) "доступен" else "ошибка HTTP $code"} (${ms}ms)")
        }
        // Any exception, including a non-numeric status, is reported as unavailable.
        if (apiOk.isFailure) collectUserLine(sb, "API: недоступен")
        // A leak is flagged only when IPv6 is reachable while the VPN is up. With the VPN off,
        // IPv6 is expected.
        val ipv6Ok = fetchIpRaw("https://api6.ipify.org") != null
        val vpnActive = AntiblockVpnService.isRunning || VlessEngine.isRunning
        collectUserLine(
            sb,
            "IPv6-утечка: " + if (ipv6Ok && vpnActive) "ВОЗМОЖНА" else "не обнаружена"
        )

        // 5) TUN-завис: только обычная внешняя проба.
        var probeOk: Boolean? = null
        collectUserSec(sb, progress, "ТУННЕЛЬ")
        if (VlessEngine.isRunning) {
            val t0 = System.currentTimeMillis()
            // If the probe throws, it counts as zero of four successes against a threshold of two,
            // so `ok` is false.
            val probeSummary = runCatching { WhitelistTester.socksProbeSummary(4000) }.getOrElse {
                WhitelistTester.ProbeSummary(
                    successes = 0,
                    total = 4,
                    required = 2,
                    ok = false,
                    status = "сбой: ${it.javaClass.simpleName}"
                )
            }
            probeOk = probeSummary.ok
            collectUserLine(
                sb,
                "Туннель: ${probeSummary.status} ${probeSummary.successes}/${probeSummary.total} " +
                    "(порог ${probeSummary.required}, ${System.currentTimeMillis() - t0}ms)"
            )

            // Выход в интернет проверяется через локальный SOCKS.
            val ip = runCatching {
                // Any exception, like a null result, counts as no exit through the tunnel.
                fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10818)))
            }.getOrNull()
            val trafficThroughVpn = ip != null
            collectUserLine(sb, "Выход в интернет через VPN: ${collectUserOk(trafficThroughVpn)}")
            val serverIp = runCatching {
                val uri = AuthHelper.getActiveVlessUri(ctx)
                // An unparsable URI yields null, which the report line treats as "not connected".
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
        collectUserSec(sb, progress, "СЕРВЕРЫ")
        // One failure aborts the rest of the list. Lines already written stay, and a single
        // failure line is appended.
        runCatching {
            val list = AuthHelper.serverList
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
                    val t0 = System.currentTimeMillis()
                    // A failed connect can take up to the 2500 ms timeout. Elapsed time is shown
                    // only on success.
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

        // The transition flag and epoch are read both before and after the service/engine flags. A
        // route change while those flags are being read then shows up as a mismatch, so a
        // half-switched state is not judged.
        val transitionBeforeFinalSnapshot = VlessEngine.isRouteTransitionInProgress()
        val finalEpochBeforeState = VlessEngine.currentRouteEpoch()
        val serviceRunningAtEnd = AntiblockVpnService.isRunning
        val engineRunningAtEnd = VlessEngine.isRunning
        val finalEpochAfterState = VlessEngine.currentRouteEpoch()
        val transitionAfterFinalSnapshot = VlessEngine.isRouteTransitionInProgress()
        // The verdict counts as stable only if no transition was seen and the epoch still equals
        // the one captured at the start.
        val routeStableForVerdict = !transitionBeforeFinalSnapshot &&
            !transitionAfterFinalSnapshot &&
            finalEpochBeforeState == routeEpochAtStart &&
            finalEpochAfterState == finalEpochBeforeState

        // 7) Итог — простым языком, без перечисления причин/рекомендаций
        collectUserSec(sb, progress, "РЕЗУЛЬТАТ")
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
        // A healthy verdict wins. An unhealthy one during a route change is reported as
        // unconfirmed rather than as a failure.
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
        if (!routeStableForVerdict) {
            collectUserSec(sb, progress, "ЦЕЛОСТНОСТЬ ОТЧЁТА")
            collectUserLine(
                sb,
                "⚠ Маршрут сменился во время диагностики: epoch $routeEpochAtStart → $finalEpochBeforeState. Повтори отчёт."
            )
        }
        sb.append("\n═══ КОНЕЦ ═══\n")
        return sb.toString()
    }
}
