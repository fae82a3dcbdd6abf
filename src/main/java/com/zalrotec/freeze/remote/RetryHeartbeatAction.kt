/*
 * Retries the heartbeat via AuthHelper, ignoring any exception it throws.
 */
package com.zalrotec.freeze.remote

internal class RetryHeartbeatAction(private val activity: AntiblockActivity) : () -> Unit {
    override fun invoke() { try { AuthHelper.doHeartbeat(activity) } catch (_: Exception) {} }
}
