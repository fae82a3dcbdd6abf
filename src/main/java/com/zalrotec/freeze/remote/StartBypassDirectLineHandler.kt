/*
 * Shows each line in the activity's status text in yellow on the UI thread, for this handler's
 * generation only.
 */
package com.zalrotec.freeze.remote

internal class StartBypassDirectLineHandler(
    private val activity: VpnMainActivity,
    private val generation: Long
) : (String) -> Unit {

    override fun invoke(line: String) {
        activity.runOnUiThread {
            // Output for a generation that isConnectionCurrent rejects is ignored.
            if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
            activity.xrayText.text = line
            activity.xrayText.setTextColor(activity.YELLOW)
        }
    }
}
