/*
 * Drives a Quick Settings tile from a state that currentState derives from four signals: whether
 * AntiblockVpnService is running, whether LocalProxy is running, the widget activity's pending
 * start, and this class's shared stopPending flag. While the tile is listening, VpnStateRegistry
 * callbacks post updateTile to the main thread, and updateTile redraws only when the derived state
 * differs from the last one drawn. A tap, after unlocking if the device is locked, turns the state
 * into an action. START launches WidgetVpnConnectActivity and collapses the panel, STOP stops the
 * service on a background thread, and WAIT only redraws.
 */
package com.zalrotec.freeze.remote

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import android.widget.Toast

import com.zalrotec.freeze.R

import core.LocalProxy
import core.VpnAction
import core.VpnState
import core.VpnStateRegistry

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

class VpnTileService : TileService() {

    /**
     * Registry callbacks are posted through this main-looper handler, so tile updates run on the
     * main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * True only between onStartListening and onStopListening or onDestroy. updateTile does nothing
     * outside that window.
     */
    var listening = false
    /**
     * Null means nothing has been drawn yet, which forces the next updateTile to push every tile
     * field.
     */
    var lastState: VpnState? = null
    val stateListener: () -> Unit = { handler.post { updateTile() } }
    val refreshRunnable = Runnable { updateTile() }

    companion object {

        @JvmField
        val stopPending = AtomicBoolean(false)

        /**
         * Вычисляет текущее состояние VPN; если VPN и прокси расходятся,
         * возвращает PARTIAL.
         */
        @JvmStatic
        fun currentState(): VpnState {
            val running   = AntiblockVpnService.isRunning
            val proxyOn   = LocalProxy.isRunning
            val pendingStart = WidgetVpnConnectActivity.connectState.pendingStart.get() != 0L
            // Order decides overlaps. stopPending beats everything, and a pending start counts
            // only while the service is not yet running. Running with the proxy off, or the proxy
            // on with the service stopped, gives PARTIAL.
            return when {
                stopPending.get()         -> VpnState.STOPPING
                pendingStart && !running  -> VpnState.STARTING
                running && proxyOn        -> VpnState.ON
                !running && !proxyOn      -> VpnState.OFF
                else                      -> VpnState.PARTIAL
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        listening = true
        lastState = null // форс обновления всех tile data
        VpnStateRegistry.addListener(stateListener)
        handler.removeCallbacks(refreshRunnable)
        // The first refresh runs synchronously, so the tile shows the current state as soon as
        // listening starts.
        refreshRunnable.run()
    }

    override fun onStopListening() {
        listening = false
        handler.removeCallbacks(refreshRunnable)
        VpnStateRegistry.removeListener(stateListener)
        lastState = null // забываем предыдущее состояние — следующий listen форсит refresh
        super.onStopListening()
    }

    override fun onDestroy() {
        listening = false
        handler.removeCallbacks(refreshRunnable)
        VpnStateRegistry.removeListener(stateListener)
        lastState = null
        super.onDestroy()
    }

    fun updateTile() {
        if (!listening) return
        val tile = qsTile ?: return
        val state = currentState()
        if (lastState == state) return          // нечего перерисовывать

        val labelText = when (state) {
            VpnState.OFF      -> "Выключен"
            VpnState.STARTING -> "Подключение…"
            VpnState.ON       -> "Включён"
            VpnState.PARTIAL  -> "VPN не готов — выключить"
            VpnState.STOPPING -> "Выключение…"
        }

        // The label is fixed. The state text goes into the content description, and into the
        // subtitle only on Android Q and later, where tiles support a subtitle.
        tile.label = "369 SeCuRe"
        tile.contentDescription = "369 SeCuRe: $labelText"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_vpn_tile)
        // PARTIAL is drawn as active, and a tap on it maps to STOP. The transitional states are
        // drawn unavailable.
        tile.state = when (state) {
            VpnState.OFF                         -> Tile.STATE_INACTIVE
            VpnState.STARTING, VpnState.STOPPING -> Tile.STATE_UNAVAILABLE
            VpnState.ON, VpnState.PARTIAL        -> Tile.STATE_ACTIVE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = labelText
        }
        tile.updateTile()
        // The cache is updated only after the tile has been pushed.
        lastState = state
    }

    fun toggleVpn() {
        val state = currentState()
        val action = when (state) {
            VpnState.OFF                         -> VpnAction.START
            VpnState.ON, VpnState.PARTIAL        -> VpnAction.STOP
            VpnState.STARTING, VpnState.STOPPING -> VpnAction.WAIT
        }
        Log.i("VpnTile", "APK-QS-TILE-COLD-START-V1 action=$action")
        when (action) {
            VpnAction.START -> {
                // Старт VPN выполняет Activity; шторка сворачивается при её запуске.
                val launch = Intent(this, WidgetVpnConnectActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Android 14 and later take the PendingIntent overload of
                        // startActivityAndCollapse. Older releases use the deprecated Intent
                        // overload.
                        startActivityAndCollapse(
                            PendingIntent.getActivity(
                                this,
                                36924,
                                launch,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        startActivityAndCollapse(launch)
                    }
                } catch (e: Exception) {
                    // If the launch throws, the user is asked by toast to open the app instead,
                    // and no state is changed.
                    Log.w("VpnTile", "APK-QS-TILE-COLD-START-V1 start failed: ${e.javaClass.simpleName}")
                    Toast.makeText(
                        this,
                        "Откройте 369 SeCuRe для подключения VPN",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            VpnAction.STOP -> {
                // stopPending → VpnState.STOPPING (статус «Выключение…»),
                // пока сервис останавливается. Двойной тап не запускает
                // второй stop.
                if (stopPending.compareAndSet(false, true)) {
                    // The immediate redraw shows STOPPING before the background thread starts.
                    updateTile()
                    // The thread captures the application context, not the service itself.
                    val appContext = applicationContext
                    thread(isDaemon = true, name = "tile-vpn-stop") {
                        try {
                            appContext.stopService(Intent(appContext, AntiblockVpnService::class.java))
                        } finally {
                            // The flag is cleared even if stopService throws, and the redraw is
                            // posted back to the main thread.
                            stopPending.set(false)
                            handler.post { updateTile() }
                        }
                    }
                }
            }
            VpnAction.WAIT -> {
                // Переходное состояние — отвечаем визуально, без действий.
                updateTile()
            }
        }
    }

    override fun onClick() {

        // Если экран залочен, действие выполняется только после разблокировки
        // через unlockAndRun.
        super.onClick()
        // On a locked device, toggleVpn runs only after the user unlocks, inside unlockAndRun.
        if (isLocked) {
            unlockAndRun { toggleVpn() }
            return
        }
        toggleVpn()
    }
}
