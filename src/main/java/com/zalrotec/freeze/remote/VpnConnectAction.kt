/*
 * Runs one VPN connect attempt tied to a generation number, and stops quietly at each check once
 * the activity reports that generation is no longer current. It may rotate to the next auto
 * server, reads mode flags from the given preferences and gets a VLESS link or a WARP marker. It
 * then starts exactly one of three routes: remote WARP, whitelist bypass with a plain VLESS
 * fallback, or plain VLESS with a fallback to the last working runtime config. A started route
 * must be adopted for this generation before the attempt goes on. Every view update is posted to
 * the UI thread and checks the generation again.
 */
package com.zalrotec.freeze.remote

import android.content.SharedPreferences

class VpnConnectAction(
    private val activity: VpnMainActivity,
    private val generation: Long,
    private val abPrefs: SharedPreferences
) : () -> Unit {
    override fun invoke() {
        // Network availability is read once and reused for server picking, link lookup and bypass
        // refresh, so all these steps agree even if connectivity changes during the attempt.
        val allowNetworkCalls = NetworkState.canUseControlPlane(activity)
        if (!activity.isConnectionCurrent(generation)) return
        var startServerUrl: String
        if (AuthHelper.isServerAuto(activity) && allowNetworkCalls) {
            // A failed pick becomes an empty string, which the blank check below skips, so the
            // previously set server stays in place.
            startServerUrl = try {
                AuthHelper.pickNextAutoServer(activity)
            } catch (e: Exception) {
                ""
            }
            if (!activity.isConnectionCurrent(generation)) return
            if (startServerUrl.isNotBlank()) AuthHelper.setServer(activity, startServerUrl)
        }
        val bypass = abPrefs.getBoolean("bypass_russia", false)
        val vpnMode = abPrefs.getInt("mode", 11)
        // Any one of these four conditions selects the bypass path, but remote WARP still wins
        // because its branch is tested first.
        val useBypass = activity.forceBypassSession ||
            abPrefs.getBoolean("bypass_session_active", false) ||
            abPrefs.getBoolean("bypass_manual_forced", false) ||
            vpnMode == 13
        val remoteWarp = WarpRemoteRoute.isSelected()
        // The WARP route needs no VLESS link, so a marker stands in and the empty-link check below
        // does not apply to it.
        val vlessUri = if (remoteWarp) WarpRemoteRoute.marker(activity)
        else AuthHelper.getConnectionVlessUri(activity, allowNetworkCalls, AuthHelper.isServerAuto(activity))
        if (!activity.isConnectionCurrent(generation)) return
        if (!remoteWarp && vlessUri.isEmpty()) {
            activity.runOnUiThread {
                if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
                activity.connecting = false
                // With network allowed, an empty link means fetching failed; without network, it
                // means no link was ever cached.
                activity.errText.text = if (allowNetworkCalls) "Не удалось получить VLESS-ссылку. Перелогинься на рабочем интернете."
                else "Нет сохранённой VLESS-ссылки. Один раз подключись на рабочем Wi‑Fi — дальше VPN сможет стартовать офлайн."
                activity.errText.setTextColor(activity.RED)
                activity.renderVpnSwitchChecked(false)
                activity.refreshVpn()
            }
            return
        }
        var ok = false
        // Every branch below assigns this before it is read; it stays null when a fallback restore
        // fails.
        var routeEpoch: Int?
        var bypassErr: String? = null
        var bypassSearchContinues = false
        var restoredOldConfig = false
        if (remoteWarp) {
            activity.runOnUiThread {
                if (activity.isConnectionCurrent(generation)) {
                    activity.xrayText.text = "Запуск WARP (сервер)…"
                    activity.xrayText.setTextColor(activity.YELLOW)
                }
            }
            val outcome = WarpRemoteRoute.startOwned(activity, bypass)
            ok = outcome.started
            routeEpoch = outcome.routeEpoch
            // If adoption is refused, the attempt returns without touching the UI.
            if (ok && !activity.adoptConnectionRoute(generation, routeEpoch)) return
        } else if (useBypass) {
            VlessEngine.allowLaunch()
            activity.runOnUiThread {
                if (activity.isConnectionCurrent(generation)) {
                    activity.xrayText.text = if (allowNetworkCalls) "Обход глушения: ищу белый вход…"
                    else "Обход глушения: работаю только с аварийным кэшем…"
                    activity.xrayText.setTextColor(activity.YELLOW)
                }
            }
            // The callback shows each progress message from the bypass search in xrayText, guarded
            // by the generation.
            val res = WhitelistBypass.connect(activity, vlessUri, bypass, allowNetworkRefresh = allowNetworkCalls) { msg ->
                activity.runOnUiThread { if (activity.isConnectionCurrent(generation)) { activity.xrayText.text = msg; activity.xrayText.setTextColor(activity.YELLOW) } }
            }
            ok = res.ok
            routeEpoch = res.routeEpoch
            if (ok && !activity.adoptConnectionRoute(generation, routeEpoch)) return
            if (!ok) {
                bypassErr = res.error ?: "Не найден рабочий белый вход"
                activity.runOnUiThread {
                    if (activity.isConnectionCurrent(generation)) {
                        activity.xrayText.text = "Текущий пул исчерпан — сохраняю защиту и продолжаю поиск…"
                        activity.xrayText.setTextColor(activity.YELLOW)
                    }
                }
                // When the bypass search fails, a plain VLESS route is started with the same link,
                // and bypassSearchContinues is set whether or not that start succeeded.
                VlessEngine.allowLaunch()
                val outcome = VlessEngine.startOwned(activity, vlessUri, bypass)
                ok = outcome.started
                routeEpoch = outcome.routeEpoch
                if (ok && !activity.adoptConnectionRoute(generation, routeEpoch)) return
                bypassSearchContinues = true
            }
        } else {
            activity.runOnUiThread {
                if (activity.isConnectionCurrent(generation)) {
                    activity.xrayText.text = "Запуск Xray из локального кэша…"
                    activity.xrayText.setTextColor(activity.YELLOW)
                }
            }
            val outcome = VlessEngine.startOwned(activity, vlessUri, bypass)
            ok = outcome.started
            routeEpoch = outcome.routeEpoch
            // The restore runs only for a still-current attempt on a thread that has not been
            // interrupted, so a cancelled attempt never brings back an old config.
            if (!ok && activity.isConnectionCurrent(generation) && !java.lang.Thread.currentThread().isInterrupted) {
                // Fall back to the last runtime config that worked
                VlessEngine.allowLaunch()
                ok = VlessEngine.restoreLastRuntimeConfig(activity.applicationContext)
                restoredOldConfig = ok
                // The epoch is taken only after a successful restore; otherwise it stays null.
                routeEpoch = VlessEngine.currentRouteEpoch().takeIf { ok }
            }
            if (ok && !activity.adoptConnectionRoute(generation, routeEpoch)) return
        }
        if (!activity.isConnectionCurrent(generation)) return
        if (ok) {
            // Only a link that produced a running route is remembered; a restored old config is not that link.
            if (restoredOldConfig) AuthHelper.refreshVlessInBackground(activity)
            else activity.rememberAndRefreshControlPlane(vlessUri)
        }
        activity.runOnUiThread {
            if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
            activity.btnVpn.setTextColor(activity.TXT2)
            if (ok) {
                activity.xrayText.text = "Xray: ${VlessEngine.getStatusText()}"
                activity.xrayText.setTextColor(activity.GREEN)
                // Success after the plain fallback still shows a yellow note that the bypass
                // search is ongoing.
                activity.errText.text = if (bypassSearchContinues) "Рабочий белый вход пока не найден — защищённый маршрут сохранён, монитор продолжает поиск" else ""
                if (bypassSearchContinues) activity.errText.setTextColor(activity.YELLOW)
                activity.requestVpnPermissionOrStart(generation)
            } else if (useBypass && bypassSearchContinues) {
                activity.xrayText.text = "Kill switch: рабочий вход ищется в фоне"
                activity.xrayText.setTextColor(activity.YELLOW)
                activity.errText.text = "${bypassErr} — монитор продолжает полный перебор"
                activity.errText.setTextColor(activity.YELLOW)
                activity.requestVpnPermissionOrStart(generation)
            } else {
                // Only a full failure clears connecting, re-enables the toggle and unchecks the
                // switch.
                activity.connecting = false
                activity.setVpnToggleEnabled(true)
                activity.xrayText.text = ""
                // The error shown is the bypass error if there is one, else the engine status
                // text, else a fixed message.
                activity.errText.text = bypassErr ?: VlessEngine.getStatusText().ifEmpty { "Не удалось запустить Xray" }
                activity.errText.setTextColor(activity.RED)
                activity.renderVpnSwitchChecked(false)
                activity.refreshVpn()
            }
        }
    }
}
