/*
 * Shows msg in red in the activity's error text, doing nothing when canTouchSettingsUi returns
 * false.
 */
package com.zalrotec.freeze.remote

class ShowErrorRunnable(
    private val activity: AntiblockActivity,
    private val msg: String,
) : Runnable {
    override fun run() {
        if (!activity.canTouchSettingsUi()) return
        activity.errorText.text = msg
        activity.errorText.setTextColor(activity.RED)
    }
}
