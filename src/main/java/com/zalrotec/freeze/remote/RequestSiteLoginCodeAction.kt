/*
 * Asks the activity for a site login code, passing true.
 */
package com.zalrotec.freeze.remote

internal class RequestSiteLoginCodeAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSiteLoginCode(true)
    }
}
