/*
 * Launches the SSID permission request only when ssidPermissionsToRequest returns a non-empty
 * list.
 */
package com.zalrotec.freeze.remote

internal class RequestSsidPermissionsAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        val perms = TrustedWifiAutoVpn.ssidPermissionsToRequest()
        if (perms.isNotEmpty())
            activity.ssidPermLauncher.launch(perms)
    }
}
