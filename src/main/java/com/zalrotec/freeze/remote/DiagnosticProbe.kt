package com.zalrotec.freeze.remote

import android.content.Context

/**
 * The streaming route probe of the diagnostics panel: DNS, then HTTP over the physical network
 * and over the core's SOCKS port for each target, then the tunnel's probe summary, line by line.
 */
object DiagnosticProbe {
    private val TARGETS = listOf(
        "yandex" to "https://yandex.ru/",
        "google" to "https://www.google.com/generate_204",
        "369" to "${AuthHelper.apiBaseUrl()}/api/public/stats",
    )

    fun run(ctx: Context, emit: (String) -> Unit) {
        emit("Проверка маршрута: двигатель=${VlessEngine.diagnosticRouteKind()} VPN=${AntiblockVpnService.isRunning}")
        for ((label, url) in TARGETS) {
            if (Thread.currentThread().isInterrupted) return
            emit(FullDiagnostics.diagnosticDns(ctx, label, java.net.URL(url).host))
            emit(FullDiagnostics.diagnosticHttpProbe(ctx, label, url, FullDiagnostics.ProbeRoute.PHYSICAL))
            if (VlessEngine.isRunning()) {
                emit(FullDiagnostics.diagnosticHttpProbe(ctx, label, url, FullDiagnostics.ProbeRoute.XRAY_SOCKS))
            }
        }
        if (VlessEngine.isRunning()) {
            val summary = WhitelistTester.socksProbeSummary(4000)
            emit("Туннель: ${summary.status} ${summary.successes}/${summary.total} ${summary.detail}")
        } else {
            emit("Туннель: ядро не запущено")
        }
        emit("Проверка маршрута завершена")
    }
}
