package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.zalrotec.freeze.BuildConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Builds the plain-text diagnostics report. Each section is wrapped on its own, so one failing
 * source adds an error line and the rest of the report is still built.
 */
object FullDiagnostics {
    private enum class ProbeRoute { PHYSICAL, XRAY_SOCKS }

    /**
     * Writes a section header into the report and sends the same title to the progress callback,
     * so the screen follows the section being collected.
     */
    private fun collectUserSection(sb: StringBuilder, progress: (String) -> Unit, t: String) {
        sb.append("\n── ").append(t).append(" ──\n")
        progress("• " + t)
    }

    private fun collectUserLine(sb: StringBuilder, s: String) {
        sb.append(s).append('\n')
    }

    /**
     * Turns a check result into the user-facing OK / not-working label.
     */
    private fun collectUserOk(value: Boolean): String = if (value) "OK" else "НЕ РАБОТАЕТ"

    // Полный отчёт разработчика: аккаунт, VPN, маршрут, сеть, серверы, конфиг и логи.
    private fun collectDeveloper(ctx: Context, progress: (String) -> Unit, rawLogs: Boolean): String {
        val sb = StringBuilder()
        // The route epoch is read before any probe runs. At the end it is compared with the epoch
        // again, so the report can say whether its results span more than one route.
        val routeEpochAtStart = VlessEngine.currentRouteEpoch()
        // The Xray runtime ring is captured before any probe runs. The later delta can then
        // separate lines caused by the diagnostics themselves from lines that were already there.
        // It is only read for developer or admin accounts.
        val xrayRuntimeBeforeProbes = if (AuthHelper.canAccessDeveloperDiagnostics())
            VlessEngine.runtimeLogDump(600)
        else
            "(недоступно: нужен admin/dev)"
        sb.append("═══ 369 SeCuRe — ПОЛНЫЙ АНАЛИЗ ═══\n")
        collectDeveloperLine(sb, "Время: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        collectDeveloperLine(sb, if (rawLogs) "Режим отчёта: СЫРОЙ (полные ограниченные кольца логов)" else "Режим отчёта: КОМПАКТНЫЙ (повторы сгруппированы; сырой доступен отдельной кнопкой)")
        // There is no onFailure here, so if package info cannot be read the App line is just left
        // out.
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // A blank flavor or build type is shown as "main" or "unknown", never as an empty
            // field.
            val flavor = BuildConfig.FLAVOR.ifBlank { "main" }
            val buildType = BuildConfig.BUILD_TYPE.ifBlank { "unknown" }
            collectDeveloperLine(sb, "App: ${pi.versionName} ($flavor/$buildType, debuggable=${BuildConfig.DEBUG})  pkg=${ctx.packageName}")
        }
        collectDeveloperLine(sb, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})  ${Build.MANUFACTURER} ${Build.MODEL}")
        collectDeveloperLine(sb, "Core builds: engine=20260811-YOUTUBE-FORCE-PROXY-V32  dialDns=APK-DIAL-DNS-FALLBACK-V1  ruDirect=APK-RU-DIRECT-IPV4-V1  auto=20260814-AUTO-WHITE-HUNT-V58|APK-RADIO-OFF-STOP-V2|APK-NO-IDLE-WHITE-V1|APK-SMART-BYPASS-JAM-V1|APK-SMART-BYPASS-FIX-V2|APK-SMART-RETURN-V1|APK-WL-HUNT-FRESH-V1|APK-LIVE-COMMIT-V1|APK-POLL-BACKOFF-V1|APK-LASTGOOD-PERSIST-V1|APK-MASS-QUAR-GUARD-V1|APK-ADAPTIVE-BUDGET-V2|APK-LIVE-PATH-SOFT-V1|APK-DIAG-TRACE-V1|APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-FAST-BG-PARALLEL-V1|APK-QUAR-RATIO-V1|APK-POLL-SMOOTH-V2|APK-FAST-DETECT-V1|APK-NET-GONE-V1|APK-RESERVE-WARM-V1|APK-POOL-REFRESH-ASYNC-V1|APK-DPI-SIG-V1|APK-RESERVE-ONCE-V1|APK-PROMOTE-SIDECAR-V1|APK-PARK-REAP-V1|APK-FLAKY-DUP-V1|APK-WATCH-HEARTBEAT-V1|APK-UPD-DIAG-V1|APK-BYPASS-STICKY-FAIL-V1|APK-LIVE-REPEAT-BAN-V1|APK-DETECT-ETA-V1|APK-UPD-VIA-TUNNEL-V1|APK-RESERVE-WARM-ACTIVE-V1|APK-INCIDENT-ETA-V1|APK-DIAG-VIA-TUNNEL-V1|APK-MULTI-XRAY-LATCH-TTL-V1|APK-LIVE-GATE-V2|APK-LIVE-RESCUE-V1|APK-LIVE-CHAIN-STRICT-V1|APK-ROLLBACK-WHY-V1|APK-PRECOMMIT-FAST-V1|APK-COMMIT-TIMING-V1|APK-HUNT-UI-STABLE-V2|APK-RESERVE-DEPTH-V1  wlSub=20260814-WL-SUBSCRIPTION-V7|APK-WL-HUNT-FRESH-V1  service=20260802-ENGINE-EPOCH-QUEUE-V20|APK-TG-LAN-ALIAS-CELL-V2  stats=20260814-VPN-STATS-NL-V4  diag=20260826-ADMIN-DUMP-VPS-V4|APK-DIAG-VIA-TUNNEL-V2|APK-TG-SOCKS-DUAL-INBOUND-V1|APK-TG-LAN-ALIAS-CELL-V2  updater=20260811-NET-SIM-LABEL-V1  api=20260812-USA4-DROP-USA3-V1  net=20260813-WIFI-PREFER-VALIDATED-V4|APK-RADIO-OFF-STOP-V2|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-TG-LAN-ALIAS-CELL-V2  wifiAuto=APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1  resurrect=APK-VPN-RESURRECT-V1")
        collectDeveloperLine(sb, "UI merged: 20260817-UI-MERGED-V18|NET-RU-DIRECT-INLINE-V1|APK-DNS-DIRECT-V1|APK-WARP-FIX-V6|APK-WARP-SERVER-V1|APPS-PICKER-EDITED-TOP-V1|APK-VPS-DEFAULT-V2|APK-RU-DIRECT-IPV4-V1|APK-ROUTE-HOTAPPLY-V1|MAIN-BTN-DEBOUNCE-V1|MAIN-DIRECT-GREEN-V2|APPS-PICKER-FOOTER-V17|APPS-DEFAULTS-V1|MAIN-SHEETS-CLEAN-V1|THEME-SECURE-FONT-V1|WIDGET-RYG-V1|APK-OUTLINE-RYG-V2|STATS-NL-GRAD-V2|NET-HINT-RYG-V1|TESSERACT-POS-V5|LOGIN-TESSERA-V1|LOGIN-SESSIONS-SHEET-V1|LOGIN-REGISTER-V1|SITE-CODE-V2|IP-LABEL-GRAD-V1|MAIN-SHEETS-REMEMBER-V2|APK-DPI-TOGGLES-V1|APK-WARP-BADGE-ROUTE-V1|APK-NO-LOCAL-WARP-PICKER-V1|APPS-PICKER-LAG-V2|APK-TRUSTED-WIFI-WIFI-ONLY-V13|APK-RADIO-OFF-STOP-V2|APK-VPN-UI-INSTANT-V1|APK-VPN-RESURRECT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-HOME-STOP-ALWAYS-V1|APK-TG-LAN-ALIAS-CELL-V2|APK-HUNT-UI-STABLE-V2  picker=20260816-APPS-PERAPP-DNS-WARP-V3|APPS-PICKER-FLASH-V1|APK-WARP-FIX-V6|APK-WARP-SERVER-V1|APPS-PICKER-EDITED-TOP-V1|APK-VPS-DEFAULT-V2|APK-RU-DIRECT-IPV4-V1|APK-DNS-DIRECT-V1|APK-ROUTE-HOTAPPLY-V1|APK-DPI-TOGGLES-V1|APK-WARP-BADGE-ROUTE-V1|APK-NO-LOCAL-WARP-PICKER-V1|APPS-PICKER-LAG-V2|APK-TRUSTED-WIFI-WIFI-ONLY-V13|APK-RADIO-OFF-STOP-V2|APK-VPN-UI-INSTANT-V1|APK-VPN-RESURRECT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-HOME-STOP-ALWAYS-V1|APK-TG-LAN-ALIAS-CELL-V2  login=LOGIN-TESSERA-V1|LOGIN-SESSIONS-SHEET-V1|LOGIN-REGISTER-V1|SITE-CODE-V2  defaults=20260814-APPS-DEFAULTS-V1  main=20260816-NET-RU-DIRECT-INLINE-V1  font=THEME-SECURE-FONT-V1  widget=WIDGET-RYG-V1|APK-VPN-UI-INSTANT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4  uiPulse=APK-VPN-UI-INSTANT-V1")

        // аккаунт
        collectDeveloperSection(sb, progress, "АККАУНТ")
        runCatching {
            collectDeveloperLine(sb, "Логин: ${AuthHelper.getLogin().ifEmpty { "—" }}  dev=${AuthHelper.isDev}  loggedIn=${AuthHelper.isLoggedIn}")
            collectDeveloperLine(sb, "Подписка истекла: ${AuthHelper.subscriptionExpired}")
            if (AuthHelper.isDev) {
                collectDeveloperLine(sb, "Осталось: ∞ (dev/admin — подписка не применяется)")
            } else {
                val exp = AuthHelper.getExpiryDate()
                if (exp > 0) {
                    // The expiry is in epoch seconds, which is why the current time is divided by
                    // 1000. Example: left = 90061 s gives 90061 / 86400 = 1 day, and the remaining
                    // 3661 s / 3600 = 1 hour, so it prints "1д 1ч".
                    val left = exp - System.currentTimeMillis() / 1000
                    collectDeveloperLine(
                        sb,
                        "Осталось: " + if (left > 0) "${left / 86400}д ${(left % 86400) / 3600}ч" else "истекло"
                    )
                } else {
                    // With no expiry date, the report falls back to the expires-in value. A
                    // negative value is shown as unlimited or unknown, and anything else is shown
                    // as raw seconds.
                    collectDeveloperLine(
                        sb,
                        "Осталось: " + if (AuthHelper.getExpiresIn() < 0) "безлимит/неизвестно" else "${AuthHelper.getExpiresIn()}s"
                    )
                }
            }
            // This has its own runCatching, so a failure here prints "?" and does not abort the
            // whole account section.
            collectDeveloperLine(sb, "Автовыбор сервера: " + runCatching { AuthHelper.isServerAuto(ctx) }.fold(onSuccess = { it.toString() }, onFailure = { "?" }))
        }.onFailure { collectDeveloperLine(sb, "[err account] " + it.message) }

        // состояние VPN
        collectDeveloperSection(sb, progress, "VPN СОСТОЯНИЕ")
        runCatching {
            collectDeveloperLine(sb, "Service running: " + AntiblockVpnService.isRunning())
            collectDeveloperLine(sb, "Xray running:    " + VlessEngine.isRunning())
            val tgOwned = VlessEngine.telegramOwnedLanIpv4() ?: "—"
            val tgInTun = runCatching { AntiblockVpnService.getEffectiveApps(ctx).any { it.contains("telegram", ignoreCase = true) } }.getOrDefault(false)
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
            // Per-service DNS lane. Accounts without per-app DNS access show "dev/admin". An empty
            // service set means every service goes to VPS. Otherwise only the listed packages are
            // DIRECT.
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
            // The ready flag is refreshed before it is read, so the report shows current WARP key
            // state and not a stale flag.
            val warpReady = runCatching { WarpAccount.refreshReadyFlag(ctx); WarpAccount.lastOutboundReady }.getOrDefault(false)
            val warpErr = WarpAccount.lastError.ifBlank { "—" }
            val muxLive = UidLaneMux.isRunning()
            val warpPkgs = runCatching { VpnAppRoutePolicy.warpPackages(ctx).joinToString(",").ifBlank { "—" } }.getOrDefault("—")
            val muxDiag = runCatching { UidLaneMux.muxDiagLine() }.getOrDefault("—")
            collectDeveloperLine(sb, "Per-app lanes: dns=$dnsLanes vps=$vpsLanes warp=$warpLanes warpReady=$warpReady warpErr=$warpErr mux=$muxLive warpPkgs=$warpPkgs dnsBuild=APK-DNS-DIRECT-V1 warpBuild=APK-NO-LOCAL-WARP-PICKER-V1 hotApply=APK-ROUTE-HOTAPPLY-V1 muxDiag=$muxDiag")

            val ruDirectDomains = runCatching { RuDirectDomains.load(ctx).size }.getOrDefault(0)
            collectDeveloperLine(sb, "RU-direct editor: domains=$ruDirectDomains build=NET-RU-DIRECT-INLINE-V1")
            val dpi = runCatching { VpnDialFlags.snapshot(ctx) }.getOrNull()
            collectDeveloperLine(
                sb,
                "DPI/TLS: fragment=${dpi?.fragmentEnabled ?: false} utls=${dpi?.utlsFingerprint ?: "chrome"} doh3=${dpi?.doh3Enabled ?: false} ech=${dpi?.echEnabled ?: false} [APK-FRAGMENT-V1/APK-UTLS-V1/APK-ECH-DOH3-V1/APK-DPI-TOGGLES-V1]"
            )
            val geminiRaw = selectedApps.contains("com.google.android.apps.bard")
            val googleRaw = selectedApps.contains("com.google.android.googlequicksearchbox")
            collectDeveloperLine(sb, "Gemini bundle: gemini=$geminiRaw google=$googleRaw build=20260731-GEMINI-IMMEDIATE-PERSIST-V9")
            val asp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val geminiRouteState = asp.getString("gemini_vps_route_state_v8", null)
            // A missing key, a blank value and the literal "not-applied" all count as not applied.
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
            // The mode default of 11 is the same as the saved-mode default in the route section,
            // so both lines agree when the pref is unset.
            collectDeveloperLine(sb, "Bypass prefs: mode=${asp.getInt("mode", 11)} sticky=${asp.getBoolean("bypass_mode_sticky", false)} session=${asp.getBoolean("bypass_session_active", false)} manual=${asp.getBoolean("bypass_manual_forced", false)}")
            collectDeveloperLine(sb, "Auto state:       " + AutoFailoverMonitor.diagnosticState())
            collectDeveloperLine(sb, "Whitelist pool:   " + WhitelistSubscription.poolDiagnostics(ctx) + " " + AutoFailoverMonitor.whiteHuntCounters())
            collectDeveloperLine(sb, "Auto history (переживает перезапуск):")
            val historyDump = AutoFailoverMonitor.historyDump(ctx)
            // In compact mode, repeated history lines are grouped and the output is capped at 36
            // lines. Raw mode prints the whole dump.
            collectDeveloperLine(sb, if (rawLogs) historyDump else compactRepeatedLog(historyDump, maxLines = 36, labelFor = ::historyRepeatLabel))
            collectDeveloperLine(sb, "Recovery state:   " + AntiblockVpnService.getRecoveryState())
        }.onFailure { collectDeveloperLine(sb, "[err vpn] " + it.message) }

        // Маршрут, под которым сейчас работает ядро. Расхождение saved vs runtime
        // означает, что переключатель ещё не применён к живому Xray.
        collectDeveloperSection(sb, progress, "АКТИВНЫЙ МАРШРУТ / TUN")
        runCatching {
            val asp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val savedMode = asp.getInt("mode", 11)
            val savedBypassRu = asp.getBoolean("bypass_russia", true)
            val runtimeBypassRu = VlessEngine.runtimeBypassRussia()
            // A mismatch is only reported while Xray is running. A stopped engine has no live
            // config that could differ from the saved toggle.
            val mismatch = VlessEngine.isRunning() && savedBypassRu != runtimeBypassRu
            collectDeveloperLine(sb, "Engine runtime: " + VlessEngine.diagnosticRouteState())
            collectDeveloperLine(sb, "Saved mode: ${savedModeDisplayName(savedMode)} ($savedMode)")
            collectDeveloperLine(sb, "РФ напрямую: saved=$savedBypassRu runtime=$runtimeBypassRu" + if (mismatch) "  ⚠ MISMATCH: переключатель ещё не применён к живому Xray" else "")
            // The calls in this section are not guarded one by one. The first exception skips the
            // rest of the section and is reported through errorSummary.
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
            val physical = NetworkState.snapshot(ctx)
            collectDeveloperLine(
                sb,
                "Physical network: handle=${physical.network?.networkHandle ?: "none"} transport=${physical.transport} internet=${physical.hasInternetCapability} validated=${physical.validated} wifiRadio=${if (physical.wifiRadioOn) "on" else "off"} mobile=${if (physical.mobileDataOn) "on" else "off"} airplane=${physical.airplane} radiosKilled=${physical.userKilledRadios}${if (physical.altWifiConnected) " altWifi=yes" else ""}"
            )
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // If there is no physical network there are no link properties, so the interface, MTU
            // and DNS fields fall back to "none".
            val linkProperties = physical.network?.let(cm::getLinkProperties)
            val linkMtu = linkProperties?.mtu
            val linkDns = linkProperties?.dnsServers
                ?.joinToString(",") { it.hostAddress }
                ?: "none"
            collectDeveloperLine(
                sb,
                "Link: interface=${linkProperties?.interfaceName ?: "none"} mtu=${linkMtuDisplay(linkMtu)} dns=$linkDns"
            )
            val nativeStats = runCatching { TunBridge.getStats() }.getOrNull()
            // If the native counters cannot be read, the line says "unavailable" and the section
            // is not aborted.
            collectDeveloperLine(sb, "tun2socks native counters: ${nativeStats?.joinToString(prefix = "[", postfix = "]") ?: "unavailable"}")
        }.onFailure { collectDeveloperLine(sb, "[err runtime] " + errorSummary(it)) }

        // сеть / прямой IP
        collectDeveloperSection(sb, progress, "СЕТЬ / API")
        runCatching {
            collectDeveloperLine(sb, "API host: " + AuthHelper.getActiveHost())
            val t0 = System.currentTimeMillis()
            val (code, body) = httpGet(AuthHelper.apiBaseUrl() + "/api/public/stats", 5000)
            val ms = System.currentTimeMillis() - t0
            collectDeveloperLine(sb, "api/public/stats: HTTP $code за ${ms}ms")
            // The body is only shown for a 200 response. It is cut to 400 characters and its
            // newlines are flattened, so it stays on one report line.
            if (code == 200 && body.isNotEmpty()) collectDeveloperLine(sb, "  " + body.take(400).replace("\n", " "))
        }.onFailure { collectDeveloperLine(sb, "api/public/stats: FAIL — ${it.javaClass.simpleName} ${it.message}") }
        // No proxy is passed here, so this is reported as the real address seen without the
        // tunnel.
        val directIp = fetchIp(null)
        collectDeveloperLine(sb, "Реальный IP (без прокси): " + (directIp ?: "нет ответа"))
        val directIpv6 = fetchIpRaw("https://api6.ipify.org")
        collectDeveloperLine(sb, "Реальный IPv6 (прямой): " + (directIpv6 ?: "нет / IPv6 не течёт"))
        // An IPv6 answer on the direct path while the service or Xray is up is flagged as a
        // possible IPv6 path outside the tunnel.
        if (directIpv6 != null && (AntiblockVpnService.isRunning() || VlessEngine.isRunning())) {
            collectDeveloperLine(sb, "  ⚠ IPv6 виден при ВКЛ VPN → возможна утечка IPv6 мимо туннеля (см. ENABLE_IPV6_TUNNEL)")
        }

        // проверка туннеля
        collectDeveloperSection(sb, progress, "ТУННЕЛЬ")
        if (VlessEngine.isRunning()) {
            val t0 = System.currentTimeMillis()
            // If the probe throws, a fallback summary carrying the exception class is used, so the
            // result line keeps the same shape.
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
            // 10818 is the same SOCKS port listed as tunSocks in the Telegram line above.
            val tunnelIp = fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10818)))
            collectDeveloperLine(sb, "Exit IP через туннель :10818: " + (tunnelIp ?: "нет ответа (выход не отвечает)"))
            val warpPkgs = runCatching { VpnAppRoutePolicy.warpPackages(ctx) }.getOrDefault(emptySet())
            // The WARP exit on 10813 is only probed when at least one package is routed to WARP.
            if (warpPkgs.isNotEmpty()) {
                val warpIp = fetchIp(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10813)))
                collectDeveloperLine(sb, "Exit IP WARP :10813: " + (warpIp ?: "нет ответа") + " pkgs=" + warpPkgs.joinToString() + " probe=" + if (WarpAccount.lastOutboundReady) "keys" else WarpAccount.lastError.ifBlank { "no-keys" })
            }
            runCatching {
                val exitUri = AuthHelper.getActiveVlessUri(ctx)
                val exitCfg = VlessEngine.parseVlessUri(exitUri)
                if (exitCfg == null) {
                    collectDeveloperLine(sb, "Прямой TCP до exit: нет валидной exit-ссылки")
                } else {
                    val t0Exit = System.currentTimeMillis()
                    // Each attempt is a bare TCP connect with a 2.5 s timeout. The socket is
                    // closed by use. Any exception counts as a failure and prints "НЕ ВСТАЁТ".
                    val ok = runCatching { Socket().use { s -> s.connect(InetSocketAddress(exitCfg.host, exitCfg.port), 2500) }; true }.getOrDefault(false)
                    collectDeveloperLine(sb, "Прямой TCP до exit ${exitCfg.host}:${exitCfg.port}: ${if (ok) "OK" else "НЕ ВСТАЁТ"} (${System.currentTimeMillis() - t0Exit}ms)")
                }
            }
        } else {
            collectDeveloperLine(sb, "Туннель выключен — пробы пропущены.")
        }

        // DEV: параллельные пробы физической сети и Xray SOCKS
        collectDeveloperSection(sb, progress, "DEV ROUTE PROBES (физическая сеть vs Xray SOCKS)")
        collectDeveloperLine(sb, "Тела HTTP-ответов не сохраняются; запросы фиксированы и не содержат данных аккаунта.")
        val probeTargets = listOf(
            Triple("Yandex root", "yandex.ru", "https://yandex.ru/"),
            Triple("Yandex search", "yandex.ru", "https://yandex.ru/search/?text=369-diagnostic"),
            Triple("Foreign control", "www.google.com", "https://www.google.com/generate_204")
        )
        // Three threads, while up to six HTTP probes may be submitted, so at most three run at
        // once. The DNS probe runs synchronously on the calling thread while the futures are being
        // built.
        val pool = Executors.newFixedThreadPool(3)
        try {
            val futures = probeTargets.map { (label, host, url) ->
                val dnsProbe = diagnosticDns(ctx, label, host)
                val physicalProbe = pool.submit<String> { diagnosticHttpProbe(ctx, label, url, ProbeRoute.PHYSICAL) }
                // Xray is checked again for each target. If it stops partway through, the
                // remaining targets get no tunnel probe.
                val tunnelProbe = if (VlessEngine.isRunning()) {
                    pool.submit<String> { diagnosticHttpProbe(ctx, label, url, ProbeRoute.XRAY_SOCKS) }
                } else {
                    null
                }
                Triple(dnsProbe, physicalProbe, tunnelProbe)
            }
            var futureIndex = 0
            // Results are awaited in target order, so the report order is fixed whatever order the
            // probes finish in.
            while (futureIndex < futures.size) {
                val (dnsProbe, physicalProbe, tunnelProbe) = futures[futureIndex]
                collectDeveloperLine(sb, dnsProbe)
                collectDeveloperLine(sb, awaitProbe(physicalProbe))
                // A null future means Xray was not running when this target was scheduled.
                collectDeveloperLine(sb, tunnelProbe?.let { awaitProbe(it) } ?: "XRAY_SOCKS: SKIP (Xray stopped)")
                futureIndex += 1
            }
        } finally {
            // shutdownNow runs in finally, so unfinished probes are interrupted even if awaiting
            // one of them throws.
            pool.shutdownNow()
        }

        collectDeveloperSection(sb, progress, "ВСЕ СЕРВЕРЫ (TCP)")
        runCatching {
            val servers = AuthHelper.getServerList()
            if (servers.isEmpty()) collectDeveloperLine(sb, "(список пуст — залогинься/обнови данные)")
            for ((id, name, def) in servers) {
                // The star marks the default server.
                val star = if (def) "★" else " "
                val uri = AuthHelper.cachedVlessUriFor(ctx, id)
                val cfg = if (uri.startsWith("vless://")) VlessEngine.parseVlessUri(uri) else null
                if (cfg == null) {
                    collectDeveloperLine(sb, "  $star ${AuthHelper.serverLabel(name)} [$id]: нет ссылки в кэше")
                    continue
                }
                val t0 = System.currentTimeMillis()
                val ok = runCatching {
                    // Same 2.5 s bare TCP check as the active exit. A failure of any kind shows as
                    // not connecting, along with the time spent.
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
        runCatching {
            val dumpedLog = VlessEngine.testLogDump()
            collectDeveloperLine(sb, if (rawLogs) dumpedLog else compactEntryTestLog(dumpedLog))
        }.onFailure { collectDeveloperLine(sb, "[err testlog] " + it.message) }

        // конфиг ядра (последний, uuid скрыты)
        collectDeveloperSection(sb, progress, "КОНФИГ ЯДРА (последний, uuid скрыты)")
        runCatching {
            val cfg = VlessEngine.getLastConfigDump()
            collectDeveloperLine(sb, if (cfg.isBlank()) "(ядро ещё не запускалось)" else cfg)
        }.onFailure { collectDeveloperLine(sb, "[err config] " + it.message) }

        // The second snapshot is taken after all probes and log reads, so the delta covers
        // everything the diagnostics caused.
        val xrayRuntimeAfterProbes = if (AuthHelper.canAccessDeveloperDiagnostics())
            VlessEngine.runtimeLogDump(600)
        else
            "(недоступно)"

        if (rawLogs) {
            collectDeveloperSection(sb, progress, "XRAY RUNTIME LOG ДО диагностических проб (кольцо до 600 строк)")
            collectDeveloperLine(sb, xrayRuntimeBeforeProbes)
            // Raw mode prints the full earlier ring. The ring delta helper then supplies both the
            // header and the body for the later part.
            val afterRing = runtimeRingDelta(xrayRuntimeBeforeProbes, xrayRuntimeAfterProbes)
            collectDeveloperSection(sb, progress, afterRing.header)
            collectDeveloperLine(sb, afterRing.body)
        } else {
            collectDeveloperSection(sb, progress, "XRAY RUNTIME — КЛЮЧЕВОЕ ДО диагностических проб")
            collectDeveloperLine(sb, compactXrayRuntimeLog(xrayRuntimeBeforeProbes, maxLines = 72))
            collectDeveloperSection(sb, progress, "XRAY RUNTIME — НОВОЕ ПОСЛЕ диагностических проб")
            // Compact mode prints only the lines added since the first snapshot. An empty delta
            // gets a placeholder so the section is never left blank.
            val delta = runtimeLogDelta(xrayRuntimeBeforeProbes, xrayRuntimeAfterProbes)
            collectDeveloperLine(sb, if (delta.isBlank()) "(новых строк нет)" else compactXrayRuntimeLog(delta, maxLines = 56))
        }

        // логи ядра и сервиса — хвосты файлов
        collectDeveloperSection(sb, progress, "XRAY ERROR LOG (хвост)")
        val xrayErrorLog = developerLogTail(ctx, "xray_error.log", 180, 16_000)
        // Compact mode groups repeated lines and caps the output at 60 lines. Raw mode prints the
        // tail as read.
        collectDeveloperLine(sb, if (rawLogs) xrayErrorLog else compactRepeatedLog(xrayErrorLog, maxLines = 60))
        collectDeveloperSection(sb, progress, "TUN2SOCKS NATIVE LOG (хвост)")
        val tunNativeLog = developerLogTail(ctx, "tun2socks_native.log", 180, 14_000)
        collectDeveloperLine(sb, if (rawLogs) tunNativeLog else compactRepeatedLog(tunNativeLog, maxLines = 60))
        collectDeveloperSection(sb, progress, "VPN SERVICE LOG (хвост)")
        val serviceLog = developerLogTail(ctx, "vpn_log.txt", 220, 20_000)
        // The service log gets the largest cap of the three logs, and its own labeller for
        // repeated lines.
        collectDeveloperLine(sb, if (rawLogs) serviceLog else compactRepeatedLog(serviceLog, maxLines = 90, labelFor = ::serviceLogLabel))

        val routeEpochAtEnd = VlessEngine.currentRouteEpoch()
        val routeTransitionAtEnd = VlessEngine.isRouteTransitionInProgress()
        // The integrity warning appears only if the epoch moved or a route change is still in
        // progress when the report ends. Otherwise all sections describe one route.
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
}
