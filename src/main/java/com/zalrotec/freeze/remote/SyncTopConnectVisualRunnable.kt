/*
 * Re-enables the top connect button and applies the activity's current connect state, doing
 * nothing when canTouchSettingsUi is false.
 */
package com.zalrotec.freeze.remote

class SyncTopConnectVisualRunnable(private val owner: AntiblockActivity, private val activity: AntiblockActivity) : Runnable {
    override fun run() { if (!owner.canTouchSettingsUi()) return; activity.topConnectButton?.apply { isEnabled = true; setState(activity.topConnectState()) } }
}
