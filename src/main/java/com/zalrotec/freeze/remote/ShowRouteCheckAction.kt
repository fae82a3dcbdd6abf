/*
 * Wraps the activity's showRouteCheck as a no-argument callback.
 */
package com.zalrotec.freeze.remote

internal class ShowRouteCheckAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.showRouteCheck()
    }
}
