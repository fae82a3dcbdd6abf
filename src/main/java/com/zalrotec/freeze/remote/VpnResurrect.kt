/*
 * Restarts the VPN after the process or service died, but only when the saved service state says
 * it was active, the feature switch is on, the user did not stop it and the service is not already
 * running. It runs through trusted Wi-Fi's start pipeline on a background thread. The outcome text
 * is kept in lastAttempt for diagnosticsLines.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import kotlin.concurrent.thread

/**
 * Brings back a VPN that was on, and not stopped by the user, after the process or the service
 * died (a kill, an update, a reboot), through the same start pipeline as trusted Wi-Fi.
 */
object VpnResurrect {
    private const val TAG = "VpnResurrect"
    private const val PREFS = "vpn_resurrect"
    private const val KEY_ENABLED = "enabled"

    /**
     * Holds a dash until the first attempt. install writes it either on the calling thread, when
     * trusted Wi-Fi blocks the start, or on the vpn-resurrect thread. It is volatile so
     * diagnosticsLines sees the latest text.
     */
    @Volatile private var lastAttempt = "—"

    /**
     * Defaults to true, so the feature stays on until setEnabled(false) has been stored.
     */
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    /** The switch of the main screen. */
    fun setEnabled(ctx: Context, on: Boolean) {
        // apply() writes to disk asynchronously, but enabled reads the in-memory value at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /** The service left "active" behind without a user stop: start again. */
    fun install(app: Context) {
        val ctx = app.applicationContext
        val state = ctx.getSharedPreferences("antiblock_vpn_state", Context.MODE_PRIVATE)
        val wasActive = state.getBoolean("active", false)
        // Any one of these conditions ends the call without touching lastAttempt, so diagnostics
        // keep the previous outcome.
        if (!enabled(ctx) || !wasActive || AntiblockVpnService.wasUserStopped(ctx) || AntiblockVpnService.isRunning) return
        val why = TrustedWifiAutoVpn.autoStartBlockReason(ctx)
        // A non-empty reason means trusted Wi-Fi refuses an automatic start, so the reason is
        // recorded and nothing runs.
        if (why.isNotEmpty()) {
            lastAttempt = "пропущен: $why"
            return
        }
        // The pipeline runs off the caller's thread as a daemon, so the thread does not keep the
        // JVM alive.
        thread(name = "vpn-resurrect", isDaemon = true) {
            val ok = try {
                TrustedWifiAutoVpn.runConnectPipeline(ctx, TrustedWifiAutoVpn.actionGen.get())
            } catch (e: Exception) {
                Log.w(TAG, "resurrect failed: ${e.javaClass.simpleName}")
                false
            }
            lastAttempt = if (ok) "VPN поднят снова" else "не удалось"
            Log.i(TAG, lastAttempt)
        }
    }

    fun diagnosticsLines(ctx: Context): List<String> = listOf(
        "VpnResurrect: enabled=${enabled(ctx)} lastAttempt=$lastAttempt " +
            "userStopped=${AntiblockVpnService.wasUserStopped(ctx)}",
    )
}
