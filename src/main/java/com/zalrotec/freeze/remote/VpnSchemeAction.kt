/*
 * Applies a VPN scheme choice, then shows the returned message in a toast. On success it rebuilds
 * the VPN screen and forces a server reload; otherwise it re-enables the tapped views.
 */
package com.zalrotec.freeze.remote

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class VpnSchemeAction(
    private val activity: VpnMainActivity,
    private val value: String,
    private val view: TextView,
    private val layout: LinearLayout
) : () -> Unit {
    override fun invoke() {
        val r = AuthHelper.setVpnScheme(activity, value)
        activity.runOnUiThread {
            Toast.makeText(activity, r.second, Toast.LENGTH_LONG).show()
            if (r.first) {
                activity.buildVpnScreen()
                activity.ensureServersLoaded(true)
                activity.refreshVpn()
            } else {
                view.isEnabled = true
                layout.isEnabled = true
            }
        }
    }
}
