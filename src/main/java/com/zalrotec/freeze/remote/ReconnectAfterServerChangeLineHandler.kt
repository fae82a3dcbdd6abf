/*
 * Puts each line into the activity's status text in yellow on the UI thread, for the connection
 * with this generation.
 */
package com.zalrotec.freeze.remote

internal class ReconnectAfterServerChangeLineHandler(
    private val activity: VpnMainActivity,
    private val generation: Long
) : (String) -> Unit {

    override fun invoke(line: String) {
        activity.runOnUiThread {
            // A generation that isConnectionCurrent no longer accepts makes the line a no-op.
            if (!activity.isConnectionCurrent(generation)) return@runOnUiThread
            activity.xrayText.text = line
            activity.xrayText.setTextColor(activity.YELLOW)
        }
    }
}
