/*
 * Starts the VPN from a home-screen widget. onCreate runs a chain of checks and asks for VPN
 * permission if needed. Each failed check ends through failAndFinish, which shows a toast, or
 * through finishQuiet, which shows nothing. launchConnectWorker then does the slow work on a
 * daemon thread: it chooses a route, starts the engine and then the service, and posts the result
 * back to the main thread. While a start is running, connectState.pendingStart holds a timestamp
 * and VpnStateRegistry is notified. finishQuiet clears that timestamp and notifies again, so each
 * start path must end in finishQuiet.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import core.VpnStateRegistry
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Старт VPN с виджета: Activity при необходимости запрашивает разрешение VPN
 * и сразу завершается. Коннект выполняется в фоновом потоке.
 */
class WidgetVpnConnectActivity : Activity() {

    /**
     * The worker thread posts its toasts and finish calls here so they run on the main looper, not
     * on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on the first finishQuiet call. It stops a later success or failure post from resetting
     * state or calling finish a second time.
     */
    @Volatile
    private var finished = false

    /**
     * The checks run in a fixed order: login, subscription, app selection, engine presence,
     * network, already running, then permission. Each failed check finishes the activity, and any
     * exception becomes a toast with the message or the class name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Zero animations here and in finish keep the activity's opening and closing free of
            // transitions.
            overridePendingTransition(0, 0)

            AuthHelper.init(this)
            if (!AuthHelper.isLoggedIn) {
                failAndFinish("Сначала войдите в 369 SeCuRe")
                return
            }
            if (AuthHelper.subscriptionExpired) {
                failAndFinish("Подписка истекла — vpnservice.example/account")
                return
            }

            val apps = AntiblockVpnService.getEffectiveApps(this)
            // An empty app list is accepted only when whole-device routing is on.
            if (apps.isEmpty() && !AntiblockVpnService.shouldRouteWholeDevice(this)) {
                failAndFinish("Сначала выберите приложения в 369 SeCuRe → Прил.")
                return
            }
            if (!VlessEngine.isInstalled(this)) {
                failAndFinish("Xray не найден в APK")
                return
            }
            // No network and an already-running VPN both finish without a toast, but the widget's
            // connecting mark is still cleared.
            if (NetworkState.abortManualVpnStartIfNoNet(this)) {
                AntiblockWidget.markConnectFinished(this)
                finishQuiet()
                return
            }
            if (AntiblockVpnService.isRunning && VlessEngine.isRunning()) {
                AntiblockWidget.markConnectFinished(this)
                finishQuiet()
                return
            }

            // prepare returns null once permission is granted, so the worker starts at once.
            // Otherwise the system dialog's answer arrives in onActivityResult under
            // REQ_VPN_PREPARE.
            val prep = VpnService.prepare(this)
            if (prep != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(prep, REQ_VPN_PREPARE)
            } else {
                launchConnectWorker()
            }
        } catch (e: Exception) {
            failAndFinish(e.message ?: e.javaClass.simpleName)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode != REQ_VPN_PREPARE) return
        if (resultCode == RESULT_OK) {
            launchConnectWorker()
        } else {
            failAndFinish("Нужно разрешение VPN")
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun launchConnectWorker() {
        val appCtx = applicationContext
        val abPrefs = getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // The start time is set and listeners are notified before the thread starts, so observers
        // see a start in progress. finishQuiet resets the value to 0.
        connectState.pendingStart.set(System.currentTimeMillis())
        VpnStateRegistry.notifyChanged()
        thread(name = "widget-vpn-connect", isDaemon = true) {
            try {
                // Network is checked again on the worker, because time may have passed in the
                // permission dialog.
                if (NetworkState.shouldRefuseManualVpnStart(appCtx)) {
                    failAndFinish("нет сети — VPN не включаю")
                    return@thread
                }

                VlessEngine.allowLaunch()
                val allowNetwork = NetworkState.canUseControlPlane(appCtx)

                // The server only rotates in auto mode with the control plane allowed. If picking
                // throws, the result is "", the blank check fails, and the current server is kept.
                if (AuthHelper.isServerAuto(appCtx) && allowNetwork) {
                    val nextId = try {
                        AuthHelper.pickNextAutoServer(appCtx)
                    } catch (e: Exception) {
                        ""
                    }
                    if (nextId.isNotBlank()) AuthHelper.setServer(appCtx, nextId)
                }

                val bypassRu = abPrefs.getBoolean("bypass_russia", false)
                // Any one of four settings turns on the bridge. For example, mode 13 with all
                // three booleans false still chooses the bridge. The default mode of 11 keeps a
                // missing setting from doing so.
                val useBypassBridge = abPrefs.getBoolean("bypass_session_active", false) ||
                    abPrefs.getBoolean("bypass_manual_forced", false) ||
                    abPrefs.getInt("mode", 11) == 13 ||
                    abPrefs.getBoolean("bypass_mode_sticky", false)

                val remoteWarpSelected = WarpRemoteRoute.isSelected()
                // With the remote route selected, uri is that route's marker, not a VLESS link.
                // Server probing is allowed only in auto mode.
                val uri = if (remoteWarpSelected) {
                    WarpRemoteRoute.marker(appCtx)
                } else {
                    AuthHelper.getConnectionVlessUri(
                        appCtx,
                        allowNetwork = allowNetwork,
                        allowServerProbe = AuthHelper.isServerAuto(appCtx),
                    )
                }
                // The error text depends on allowNetwork: a failed fetch when the network was
                // usable, or no stored link when it was not.
                if (!remoteWarpSelected && uri.isEmpty()) {
                    failAndFinish(
                        if (allowNetwork) "Не удалось получить VLESS-ссылку"
                        else "Нет сохранённой VLESS-ссылки"
                    )
                    return@thread
                }

                // allowLaunch runs before every start attempt, fallbacks included. If the bridge
                // fails, a direct engine start is tried. If the direct start fails, the result of
                // restoring the last runtime config decides.
                val started = if (remoteWarpSelected) {
                    VlessEngine.allowLaunch()
                    WarpRemoteRoute.startOwned(appCtx, bypassRu).started
                } else if (useBypassBridge) {
                    VlessEngine.allowLaunch()
                    val bres = WhitelistBypass.connect(appCtx, uri, bypassRu, allowNetworkRefresh = allowNetwork)
                    bres.ok || run {
                        VlessEngine.allowLaunch()
                        VlessEngine.startOwned(appCtx, uri, bypassRu).started
                    }
                } else {
                    val owned = VlessEngine.startOwned(appCtx, uri, bypassRu)
                    owned.started || run {
                        VlessEngine.allowLaunch()
                        VlessEngine.restoreLastRuntimeConfig(appCtx)
                    }
                }
                if (!started) {
                    failAndFinish(VlessEngine.getStatusText().ifEmpty { "Не удалось запустить Xray" })
                    return@thread
                }

                // The uri is stored only after the engine has started, and before the service is
                // asked to start.
                AuthHelper.rememberWorkingVless(appCtx, uri, AuthHelper.selectedServerId)
                if (!AntiblockVpnService.start(appCtx)) {
                    failAndFinish("Сервис защиты не принял запуск")
                    return@thread
                }
                TrustedWifiAutoVpn.noteManualStart(appCtx)
                AuthHelper.reportEvent("vpn_connect")

                // On success the widget mark is cleared, a short toast is shown and the activity
                // finishes, all on the main thread.
                mainHandler.post {
                    AntiblockWidget.markConnectFinished(appCtx)
                    Toast.makeText(
                        appCtx,
                        "369 SeCuRe: подключение…",
                        Toast.LENGTH_SHORT,
                    ).show()
                    finishQuiet()
                }
            } catch (e: Exception) {
                failAndFinish(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Posting to the main thread lets both onCreate and the worker call this. Errors from the
     * widget or the toast are swallowed so finishQuiet still runs and clears pendingStart.
     */
    private fun failAndFinish(msg: String) {
        mainHandler.post {
            try {
                AntiblockWidget.markConnectFinished(applicationContext)
                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // ошибки обновления виджета и показа тоста игнорируются
            }
            finishQuiet()
        }
    }

    /**
     * Only the first call has any effect. finish is skipped if the activity is already finishing.
     */
    private fun finishQuiet() {
        if (finished) return
        finished = true
        connectState.pendingStart.set(0L)
        VpnStateRegistry.notifyChanged()
        if (!isFinishing) finish()
    }

    /** A start in flight: pendingStart holds when it began (0 = none); the tile shows it. */
    object connectState {
        /**
         * This object is shared by every instance of the activity. A second launch overwrites the
         * start time, and whichever instance finishes first resets it to 0.
         */
        val pendingStart = AtomicLong(0L)
    }

    companion object {
        const val BUILD = "WIDGET-RYG-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4"
        private const val REQ_VPN_PREPARE = 3691
    }
}
