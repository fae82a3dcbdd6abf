/*
 * Another no-argument callback that also calls showRouteCheck.
 */
package com.zalrotec.freeze.remote

internal class ShowRouteCheckSecondAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.showRouteCheck()
    }
}
