/*
 * Sends one heartbeat via AuthHelper, discarding any exception it throws.
 */
package com.zalrotec.freeze.remote

internal class HeartbeatAction(private val activity: AntiblockActivity) : () -> Unit {
    override fun invoke() { try { AuthHelper.doHeartbeat(activity) } catch (_: Exception) {} }
}
