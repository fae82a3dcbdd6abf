/*
 * Shows each progress line in the activity's status text in yellow, switching to the UI thread
 * first.
 */
package com.zalrotec.freeze.remote

internal class ManualPickCarrierLineHandler(
    private val activity: VpnMainActivity,
    private val generation: Long
) : (String) -> Unit {

    override fun invoke(line: String) {
        activity.runOnUiThread {
            // Lines are dropped once isConnectionCurrent rejects the generation captured at
            // construction.
            if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
            activity.xrayText.text = line
            activity.xrayText.setTextColor(activity.YELLOW)
        }
    }
}
