package com.zalrotec.freeze.remote

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hot transport transition for a remotely assigned "scheme".
 *
 * Switches the running core (and the TUN, if it was up) to the cached VLESS
 * config of the assigned scheme. On failure the route that was live before the
 * transition is restored; if that cannot be handed to the VPN service, the
 * service fails closed.
 */
object RemoteSchemeCoordinator {

    private const val TAG = "RemoteScheme"

    /** Package-scoped broadcast sent after a transition attempt, carrying the
     *  scheme and whether it was applied.
     */
    const val ACTION_SCHEME_APPLIED = "com.zalrotec.freeze.remote.SCHEME_APPLIED"

    /**
     * Held for the whole of apply and cleared only in its finally block, so at most one transition
     * runs at a time across all callers.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * @param previousScheme the scheme that was live before this transition —
     *        used only to short-circuit a no-op (same scheme re-dispatched).
     * @return true if the running core/TUN was restarted onto [desiredScheme]'s
     *         cached config (or there was nothing running to restart at all),
     *         false if the transition was rejected (already in flight),
     *         deferred, cancelled or failed.
     */
    fun apply(ctx: Context, previousScheme: String, desiredScheme: String): Boolean {
        // A re-dispatch of the live scheme counts as success without taking the guard, touching
        // the core or sending a broadcast.
        if (previousScheme == desiredScheme) return true
        // Reject re-entrancy first — a second "scheme" command arriving
        // mid-transition must not start a parallel stop/start.
        if (!inFlight.compareAndSet(false, true)) return false

        val app = ctx.applicationContext
        val hadTun = AntiblockVpnService.isRunning()
        val hadCore = VlessEngine.isRunning()
        // Read before the snapshot is taken. It guards the stop below and is the last fallback
        // epoch for rollback.
        val expectedEpoch = VlessEngine.currentRouteEpoch()

        // Snapshot of the live route for rollback, taken only when a core runs.
        val snapshot = if (hadCore) VlessEngine.captureLiveRouteSnapshot(app) else null
        // Declared outside the try so the catch block can pass whatever progress was made to
        // rollback.
        var startedEpoch: Int? = null
        var owned = false
        var wlEpoch: Int? = null
        var baseEpoch: Int? = null
        var ok = false

        try {
            // Nothing is running, so there is nothing to swap; the assignment simply takes effect
            // for the next start.
            if (!hadTun && !hadCore) {
                notifyApplied(app, desiredScheme, ok = true)
                return true
            }

            if (!sessionStillWanted(hadTun, app)) {
                Log.i(TAG, "Transition cancelled: the user stopped protection")
                return false
            }

            // Another connect or whitelist handoff is already in progress —
            // let that win.
            if (AuthHelper.isConnecting || WhitelistBypass.isBusy()) {
                Log.w(TAG, "Transition deferred: another connect is in progress")
                return false
            }
            AuthHelper.isConnecting = true
            // Lets the finally block reset isConnecting only when this call set it, never when
            // another connect owns it.
            owned = true

            val prefs = app.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val vless = AuthHelper.getCachedVlessUri(app)
            if (!vless.startsWith("vless://")) {
                Log.e(TAG, "No cached VLESS for assigned scheme $desiredScheme")
                return false
            }

            // Stop the running core only if the route epoch is still the one
            // seen on entry, so a route started by a newer connect/handoff is
            // not torn down.
            val stoppedEpoch: Int
            if (hadCore) {
                val stopped = VlessEngine.stopIfCurrentRoute(expectedEpoch)
                if (stopped == null) {
                    Log.w(TAG, "Transition cancelled: route ownership changed before stop")
                    return false
                }
                stoppedEpoch = stopped
            } else {
                // With no core, the current epoch becomes the base that the new start must still
                // match.
                stoppedEpoch = VlessEngine.currentRouteEpoch()
            }
            baseEpoch = stoppedEpoch

            try {
                // Pause between stopping the old core and starting the new one. An interrupt
                // restores the thread's interrupt flag and puts the old route back.
                Thread.sleep(250)
            } catch (ie: InterruptedException) {
                Thread.currentThread().interrupt()
                recoverPreviousRoute(
                    hadCore,
                    startedEpoch,
                    wlEpoch,
                    baseEpoch,
                    expectedEpoch,
                    snapshot,
                    hadTun,
                    app,
                    reason = "remote scheme transition interrupted"
                )
                return false
            }

            // The user may have stopped protection meanwhile. Do not resurrect
            // either a whitelist bridge or a core after that decision.
            if (!sessionStillWanted(hadTun, app)) return false

            val russia = prefs.getBoolean("bypass_russia", false)
            val mode = prefs.getInt("mode", 11)
            // Mode 13 routes through the whitelist bypass.
            val useWl = mode == 13

            if (useWl) {
                val wl = WhitelistBypass.connect(app, vless, russia) { m ->
                    Log.i(TAG, m)
                }
                ok = wl.ok
                startedEpoch = wl.routeEpoch
                if (!ok) {
                    // If connect reports no epoch, the epoch from the stop step stands in. wlEpoch
                    // is recorded only when no core runs and that epoch is still current, which is
                    // the only case where the direct-core fallback below may start.
                    val whitelistEpoch = startedEpoch ?: stoppedEpoch
                    if (!VlessEngine.isRunning() && VlessEngine.isCurrentRoute(whitelistEpoch)) {
                        wlEpoch = whitelistEpoch
                    }
                }
            } else {
                val started = VlessEngine.startOwned(app, vless, russia, expectedRouteEpoch = stoppedEpoch)
                ok = started.started
                startedEpoch = started.routeEpoch
            }

            // The user stopped protection during the start, so only the route this call started is
            // torn down.
            if (!sessionStillWanted(hadTun, app)) {
                // routeEpoch prevents this stop from crossing onto a newer owner.
                startedEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
                return false
            }

            // The whitelist route failed but left the route unclaimed, so a plain core is tried
            // against the same epoch.
            if (!ok && useWl && wlEpoch != null && sessionStillWanted(hadTun, app)) {
                val direct = VlessEngine.startOwned(app, vless, russia, expectedRouteEpoch = wlEpoch)
                ok = direct.started
                startedEpoch = direct.routeEpoch
            }
            val epoch = startedEpoch
            // A start that reported success is still rejected if its epoch has already been
            // superseded.
            if (!ok || epoch == null || !VlessEngine.isCurrentRoute(epoch)) {
                Log.e(TAG, "Core restart failed: ${VlessEngine.statusText}")
                recoverPreviousRoute(
                    hadCore,
                    startedEpoch,
                    wlEpoch,
                    baseEpoch,
                    expectedEpoch,
                    snapshot,
                    hadTun,
                    app,
                    reason = "remote scheme core restart failed"
                )
                notifyApplied(app, desiredScheme, ok = false)
                return false
            }

            if (!sessionStillWanted(hadTun, app)) {
                VlessEngine.stopIfCurrentRoute(epoch)
                return false
            }

            // Handoff only if a TUN was up at entry and is still up now.
            if (hadTun && AntiblockVpnService.isRunning()) {
                // Hand the new core's route epoch to the running VPN service.
                val accepted = AntiblockVpnService.notifyEngineChanged(
                    app,
                    reason = "remote scheme transition",
                    enableShaping = false,
                    startedEpoch = epoch
                )
                if (!accepted) {
                    recoverPreviousRoute(
                        hadCore,
                        startedEpoch,
                        wlEpoch,
                        baseEpoch,
                        expectedEpoch,
                        snapshot,
                        hadTun,
                        app,
                        reason = "remote scheme handoff was not accepted"
                    )
                    notifyApplied(app, desiredScheme, ok = false)
                    return false
                }
            }

            if (hadTun && !AntiblockVpnService.isRunning()) {
                // The VPN service went down during the swap: start it from the
                // main thread and give it a short, bounded window to come up.
                Handler(Looper.getMainLooper()).post {
                    if (sessionStillWanted(hadTun, app) && VlessEngine.isCurrentRoute(epoch)) {
                        runCatching { AntiblockVpnService.start(app) }
                    }
                }
                // Polls every 100 ms for up to 5 000 ms, about 50 checks. A cancellation or
                // ownership change ends the wait without rollback or broadcast.
                val deadline = System.currentTimeMillis() + 5_000
                while (!AntiblockVpnService.isRunning() && System.currentTimeMillis() < deadline) {
                    if (!sessionStillWanted(hadTun, app)) return false
                    if (!VlessEngine.isCurrentRoute(epoch)) return false
                    try {
                        Thread.sleep(100)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        recoverPreviousRoute(
                            hadCore,
                            startedEpoch,
                            wlEpoch,
                            baseEpoch,
                            expectedEpoch,
                            snapshot,
                            hadTun,
                            app,
                            reason = "remote scheme TUN recovery interrupted"
                        )
                        return false
                    }
                }
                if (!AntiblockVpnService.isRunning()) {
                    Log.e(TAG, "TUN did not recover after transport swap")
                    recoverPreviousRoute(
                        hadCore,
                        startedEpoch,
                        wlEpoch,
                        baseEpoch,
                        expectedEpoch,
                        snapshot,
                        hadTun,
                        app,
                        reason = "remote scheme TUN did not recover"
                    )
                    notifyApplied(app, desiredScheme, ok = false)
                    return false
                }
            }

            Log.i(TAG, "Remote scheme applied: $previousScheme -> $desiredScheme")
            notifyApplied(app, desiredScheme, ok = true)
            return true
        } catch (t: Throwable) {
            Log.e(TAG, "Remote transition failed", t)
            // After the user has stopped protection, nothing is restored; only the route this call
            // started is stopped.
            if (sessionStillWanted(hadTun, app)) {
                recoverPreviousRoute(
                    hadCore,
                    startedEpoch,
                    wlEpoch,
                    baseEpoch,
                    expectedEpoch,
                    snapshot,
                    hadTun,
                    app,
                    reason = "remote scheme transition failed"
                )
            } else {
                startedEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            }
            notifyApplied(app, desiredScheme, ok = false)
            return false
        } finally {
            // Always runs, including on the early returns, so neither flag stays stuck.
            if (owned) AuthHelper.isConnecting = false
            inFlight.set(false)
        }
    }

    /**
     * Without a TUN at entry this is always true; with one, it turns false once the user has
     * stopped the service.
     */
    private fun sessionStillWanted(hadTun: Boolean, app: Context): Boolean =
        !hadTun || !AntiblockVpnService.wasUserStopped(app)

    /**
     * Put the route that was live before the transition back in service.
     *
     * Only acts while the current route epoch is still the one this
     * transition owns. The restored route is handed to the VPN service (or the
     * service is started); when that is rejected, or the route cannot be
     * restored at all while the TUN runs, the service fails closed.
     */
    private fun recoverPreviousRoute(
        hadCore: Boolean,
        startedEpoch: Int?,
        wlEpoch: Int?,
        baseEpoch: Int?,
        initialEpoch: Int,
        snapshot: VlessEngine.LiveRouteSnapshot?,
        hadTun: Boolean,
        app: Context,
        reason: String
    ): Boolean {
        // With no core before the transition, there is no route to put back.
        if (!hadCore || !sessionStillWanted(hadTun, app)) return false
        val beforeRestartEpoch = VlessEngine.currentRouteEpoch()
        // The most recent epoch this transition knew of is checked. With startedEpoch and wlEpoch
        // both null and baseEpoch 7, rollback proceeds only while 7 is still the current route.
        val failedEpoch = startedEpoch ?: wlEpoch ?: baseEpoch ?: initialEpoch
        // A newer epoch means another owner has taken over the route.
        if (!VlessEngine.isCurrentRoute(failedEpoch)) {
            Log.w(TAG, "Rollback skipped: route ownership changed")
            return false
        }
        // If a snapshot exists but restoring it returns null, the elvis operator falls through to
        // a silent restart. Both paths are keyed to the epoch read just before the restore.
        val restoredEpoch = snapshot?.let {
            VlessEngine.restoreLiveRouteSnapshot(it, beforeRestartEpoch)
        } ?: VlessEngine.restartSilentOwned(beforeRestartEpoch).takeIf { it.started }?.routeEpoch
        if (restoredEpoch != null && VlessEngine.isRunning() && VlessEngine.isCurrentRoute(restoredEpoch)) {
            // Without a TUN, a running core on the restored epoch is a complete rollback.
            if (!hadTun) return true
            if (AntiblockVpnService.isRunning()) {
                if (AntiblockVpnService.notifyEngineChanged(
                        app,
                        reason = "remote scheme rollback",
                        enableShaping = false,
                        startedEpoch = restoredEpoch)
                ) return true
            } else if (runCatching { AntiblockVpnService.start(app) }.getOrDefault(false)) {
                return true
            }
            // The service did not accept the restored route: fail closed.
            AntiblockVpnService.failClosedAfterRejectedHandoff(
                app, restoredEpoch, "$reason: rollback handoff rejected")
            return false
        }

        // The route could not be restored. With a live TUN, report the current
        // route as failed to the VPN service, and fail closed if that report
        // is rejected.
        if (hadTun && AntiblockVpnService.isRunning()) {
            // The epoch is read fresh, so the failure report names the route that is live now.
            val currentEpoch = VlessEngine.currentRouteEpoch()
            val dispatched = AntiblockVpnService.notifyRouteFailure(
                app, currentEpoch, reason)
            if (!dispatched) {
                AntiblockVpnService.failClosedAfterRejectedHandoff(
                    app, currentEpoch, "$reason: fail-closed dispatch rejected")
            }
        }
        return false
    }

    private fun notifyApplied(ctx: Context, scheme: String, ok: Boolean) {
        // Best effort: a failing widget update must not stop the broadcast,
        // and neither failure may escape.
        runCatching { AntiblockWidget.updateAll(ctx) }
        // Package-scoped, so only this app's receivers get the result.
        runCatching {
            ctx.sendBroadcast(
                Intent(ACTION_SCHEME_APPLIED)
                    .setPackage(ctx.packageName)
                    .putExtra("scheme", scheme)
                    .putExtra("ok", ok)
            )
        }
    }
}
