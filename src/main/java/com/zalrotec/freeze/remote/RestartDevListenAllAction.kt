/*
 * Silently restarts the engine route owned by the given epoch, then tells a running VPN service
 * how it went. If the restart started and its epoch is still current, the service is asked to
 * restart its tunnel on that route. If the service rejects that handoff, it is made to fail closed
 * for the epoch. If the restart did not start or its epoch is stale, a running service gets a
 * route-failure notice instead.
 */
package com.zalrotec.freeze.remote

import android.content.Context

internal class RestartDevListenAllAction(private val ownedEpoch: Int, private val appCtx: Context) : () -> Unit {
    override fun invoke() {
        try {
            val outcome: VlessEngine.RouteStartOutcome = VlessEngine.restartSilentOwned(ownedEpoch)
            val liveEpoch = outcome.routeEpoch
            if (outcome.started && liveEpoch != null && VlessEngine.isCurrentRoute(liveEpoch)) {
                if (AntiblockVpnService.isRunning()) {
                    if (!AntiblockVpnService.notifyEngineChanged(appCtx,
                            reason = "изменён DEV listenAll",
                            restartTunnel = true,
                            routeEpoch = liveEpoch)) {
                        AntiblockVpnService.failClosedAfterRejectedHandoff(appCtx,
                            liveEpoch,
                            "DEV listenAll handoff rejected")
                    }
                }
            } else if (AntiblockVpnService.isRunning()) {
                // Falls back to the engine's current route epoch when the attempt reports no owned
                // epoch.
                val failedEpoch = outcome.attemptOwnedEpoch ?: VlessEngine.currentRouteEpoch()
                AntiblockVpnService.notifyRouteFailure(appCtx,
                    failedEpoch,
                    "не удалось применить DEV listenAll")
            }
        } catch (_: Exception) {
            // A failed silent restart is ignored here.
        }
    }

}
