/*
 * Undoes a failed VPN start on the UI: clears the start time and the toggle lock, resyncs the top
 * button, shows the error and refreshes, unless canTouchSettingsUi is false.
 */
package com.zalrotec.freeze.remote

class VpnStartFailureRunnable(private val owner: AntiblockActivity, private val activity: AntiblockActivity, private val e: Exception) : Runnable {
    override fun run() { if (!owner.canTouchSettingsUi()) return; activity.connectStartedAt = 0L; activity.vpnToggleLocked = false; activity.syncTopConnectVisual(); activity.showErr("Не удалось запустить защищённое подключение: " + (e.message ?: e.javaClass.simpleName)); activity.refreshUI() }
}
