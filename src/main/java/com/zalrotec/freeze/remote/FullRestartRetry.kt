/*
 * Retries a service restart every 500 ms, for at most eight runs, stopping once scheduleRestart
 * succeeds or the route epoch it was built for is no longer current.
 */
package com.zalrotec.freeze.remote

class FullRestartRetry(private val expectedEpoch: Int, private val owner: AntiblockVpnService, private val reason: String) : Runnable {
    var attemptsLeft = 8

    override fun run() {
        if (VlessEngine.currentRouteEpoch() != expectedEpoch || !VlessEngine.isCurrentRoute(expectedEpoch)) return
        if (!owner.scheduleRestart(reason, expectedEpoch = expectedEpoch)) { attemptsLeft--; if (attemptsLeft > 0) owner.restartHandler.postDelayed(this, 500L) }
    }
}
