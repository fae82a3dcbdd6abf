package com.zalrotec.freeze.remote

class AntiblockActivityShowErrPostSettingsUi1(
    private val outerActivity: AntiblockActivity,
    private val activity: AntiblockActivity,
    private val msg: String,
) : Runnable {
    override fun run() {
        // Posted work can run after the settings UI is gone. It does nothing in that case.
        if (!outerActivity.canTouchSettingsUi()) return
        activity.errorText.text = msg
        activity.errorText.setTextColor(activity.RED)
    }
}
