/*
 * Switches the connection to the server given by srvId, then reports the result on the activity's
 * UI thread. If srvId is the WARP route, or WARP is already selected, it starts WARP and stops
 * there. Otherwise it gets a VLESS link and starts it either through WhitelistBypass, which can
 * fall back to the previous live route, or directly through VlessEngine. A started route's epoch
 * must be adopted by the activity for this generation. Before each stage the task checks
 * isConnectionCurrent(generation), so a newer selection makes this one quietly give up. On the UI
 * thread, a running VPN service gets a route handoff; otherwise VPN permission or start is
 * requested.
 */
package com.zalrotec.freeze.remote

internal class HandleServerSelectTask(
    private val activity: AntiblockActivity,
    private val srvId: String,
    private val bypass: Boolean,
    private val ruDomains: List<String>,
    private val connectionBaseEpoch: Int,
    private val generation: Long,
    private val preserveBypass: Boolean,
    private val custom: List<String>
) : () -> Unit {
        override operator fun invoke() {
                // Read once here and passed to getConnectionVlessUri; the WhitelistBypass call
                // asks NetworkState again, so the two answers can differ.
                val hasAccess = NetworkState.canUseControlPlane(activity)
                var ok: Boolean
                var routeEpochResult: Int? = null

                // keptPrevious means the new route failed but an older route is still live;
                // rebuiltPrevious is set only when WhitelistBypass rebuilt that older route, and
                // only then does it get a service handoff.
                var keptPrevious = false
                var rebuiltPrevious = false
                // Because of the OR, any srvId goes down the WARP path while WARP is the current
                // selection.
                if (WarpRemoteRoute.isId(srvId) || WarpRemoteRoute.isSelected()) {
                    val outcome = WarpRemoteRoute.startOwned(activity, bypass, ruDomains,
                        connectionBaseEpoch)
                    // A started route whose epoch the activity refuses for this generation is
                    // abandoned without touching the UI.
                    if (outcome.started
                        && !activity.adoptConnectionRoute(generation, outcome.routeEpoch)
                    ) {
                        return
                    }
                    if (!activity.isConnectionCurrent(generation)) return
                    activity.runOnUiThread {
                        // Checked again because the generation can change between posting this
                        // block and running it.
                        if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
                        if (outcome.started) {
                            activity.xrayStatus.text = "Xray: ${VlessEngine.statusText}"
                            activity.xrayStatus.setTextColor(activity.GREEN)
                            activity.errorText.text = ""
                            if (AntiblockVpnService.isRunning) {
                                // Туннель УЖЕ поднят — переключаем на WARP через сервис.
                                val liveEpoch = outcome.routeEpoch ?: return@runOnUiThread
                                val handedOff = activity.handoffConnectionRouteToService(
                                    generation,
                                    liveEpoch,
                                    WarpRemoteRoute.marker(activity),
                                    "смена на WARP (сервер)"
                                )
                                if (handedOff) {
                                    AuthHelper.reportEvent("vpn_connect")
                                } else {
                                    activity.showErr("Маршрут не принят сервисом — защита остановлена")
                                }
                            } else {
                                // Nothing is tunnelled yet, so the same action asks for VPN
                                // permission or starts the service.
                                activity.requestVpnPermissionOrStart(generation)
                            }
                        } else {
                            activity.xrayStatus.text = "WARP (сервер) не поднялся"
                            activity.xrayStatus.setTextColor(activity.RED)
                            activity.showErr(VlessEngine.statusText)
                        }
                        activity.refreshUI()
                    }
                    return
                }
                val auto = AuthHelper.isServerAuto(activity)
                val link = AuthHelper.getConnectionVlessUri(activity, hasAccess, auto)
                if (!activity.isConnectionCurrent(generation)) return
                // Any other result, including an empty string, counts as no link.
                if (!link.startsWith("vless://")) {
                    activity.runOnUiThread {
                        if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
                        activity.xrayStatus.text = "Нет VLESS ссылки"
                        activity.xrayStatus.setTextColor(activity.RED)
                        activity.refreshUI()
                    }
                    return
                }
                // Текущий живой маршрут, который можно оставить включённым, если новый не поднимется.
                val startBase = if (VlessEngine.isRunning() && VlessEngine.isCurrentRoute(connectionBaseEpoch)) connectionBaseEpoch else null
                if (!activity.isConnectionCurrent(generation)) return
                val startedEpoch = startBase
                if (preserveBypass) {
                    VlessEngine.allowLaunch()
                    // allowLaunch is called first, so the engine may start during this connect.
                    val result = WhitelistBypass.connect(
                        activity,
                        link,
                        bypass,
                        custom,
                        ruDomains,
                        allowNetworkRefresh = NetworkState.canUseControlPlane(activity),
                        preserveExistingRoute = startedEpoch != null
                    )
                    ok = result.ok
                    routeEpochResult = result.routeEpoch
                    // First fallback: WhitelistBypass reports a restored epoch that is still the
                    // engine's current route, so it is used and marked as rebuilt.
                    if (!ok && result.restoredRouteEpoch?.let { VlessEngine.isCurrentRoute(it) } == true) {
                        ok = true
                        keptPrevious = true
                        rebuiltPrevious = true
                        routeEpochResult = result.restoredRouteEpoch
                    } else if (!ok && startedEpoch?.let {
                            VlessEngine.isRunning() && VlessEngine.isCurrentRoute(it)
                        } == true) {
                        ok = true
                        keptPrevious = true
                        routeEpochResult = startedEpoch
                    }
                } else {
                    // This path has no fallback, so a failed start leaves ok false.
                    val outcome = VlessEngine.startOwned(activity, link, bypass, custom, ruDomains,
                        connectionBaseEpoch)
                    ok = outcome.started
                    routeEpochResult = outcome.routeEpoch
                }
                val okFinal = ok
                // Only a successful result is adopted; a failure skips adoption and goes straight
                // to the error UI.
                if (okFinal
                    && !activity.adoptConnectionRoute(generation, routeEpochResult)
                ) {
                    return
                }
                if (!activity.isConnectionCurrent(generation)) return
                // Snapshots are taken so the UI lambda sees the values as of this point.
                val keptPreviousFinal = keptPrevious
                val rebuiltPreviousFinal = rebuiltPrevious
                val linkFinal = link
                activity.runOnUiThread {
                    if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
                    if (okFinal) {
                        // Оставленный прежний маршрут не запоминается как новый рабочий VLESS.
                        if (!keptPreviousFinal) AuthHelper.rememberWorkingVless(activity, linkFinal, AuthHelper.selectedServerId)
                        activity.xrayStatus.text = "Xray: ${VlessEngine.statusText}"
                        activity.xrayStatus.setTextColor(activity.GREEN)
                        activity.errorText.text =
                            if (keptPreviousFinal) "Новый рабочий маршрут не найден — прежний оставлен включённым" else ""
                        if (keptPreviousFinal) {
                            // A route that was kept but not rebuilt gets no handoff; only the
                            // warning text and refreshUI apply.
                            if (rebuiltPreviousFinal && AntiblockVpnService.isRunning) {
                                // A null epoch leaves the lambda before refreshUI.
                                val localRouteEpoch = routeEpochResult ?: return@runOnUiThread
                                if (!activity.handoffConnectionRouteToService(
                                        generation,
                                        localRouteEpoch,
                                        linkFinal,
                                        "transactional rollback после смены VPS"
                                    )
                                ) {
                                    activity.showErr("Откат не принят VPN-сервисом — защита остановлена")
                                }
                            }
                            activity.refreshUI()
                        } else if (AntiblockVpnService.isRunning) {
                            // Туннель УЖЕ поднят — переключаем на новый сервер через сервис.
                            val localRouteEpoch = routeEpochResult ?: return@runOnUiThread
                            val handedOff = activity.handoffConnectionRouteToService(
                                generation,
                                localRouteEpoch,
                                linkFinal,
                                "смена VPS"
                            )
                            if (handedOff) {
                                AuthHelper.reportEvent("vpn_connect")
                            } else {
                                activity.showErr("Маршрут не принят сервисом — защита остановлена")
                            }
                            activity.refreshUI()
                        } else {
                            // Защиты ещё нет — поднимаем TUN тем же кликом (разрешение VPN).
                            activity.requestVpnPermissionOrStart(generation)
                        }
                    } else {
                        activity.xrayStatus.text = "Xray ошибка"
                        activity.xrayStatus.setTextColor(activity.RED)
                        activity.showErr(VlessEngine.statusText
                            .ifEmpty { "Не удалось переподключиться — трафик заблокирован" })
                        activity.refreshUI()
                    }
                }
        }
}
