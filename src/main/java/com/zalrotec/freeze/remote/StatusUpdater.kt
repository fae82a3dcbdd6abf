/*
 * Posts a status message to the UI thread in yellow, dropping it if its connection generation is
 * no longer current.
 */
package com.zalrotec.freeze.remote

internal class StatusUpdater(private val activity: AntiblockActivity,
                            private val generation: Long) : (String) -> Unit {
    override fun invoke(msg: String) {
        activity.runOnUiThread {
            if (activity.isConnectionCurrent(generation)) {
                activity.xrayStatus.text = msg
                activity.xrayStatus.setTextColor(activity.YELLOW)
            }
        }
    }
}
