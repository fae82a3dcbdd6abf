/*
 * Picks the next auto server with the given context, then on the UI thread either applies that
 * pick and reconnects or refreshes the VPN view instead. The generation captured at construction
 * is compared with the activity's current one to decide which.
 */
package com.zalrotec.freeze.remote

import android.content.Context

internal class OnServerChosenTask(
    private val appCtx: Context,
    private val activity: VpnMainActivity,
    private val selectionGeneration: Long
) : () -> Unit {

    override fun invoke() {
        val picked = AuthHelper.pickNextAutoServer(appCtx)
        activity.runOnUiThread {
            // A finishing or destroyed activity gets no update at all.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            // A changed generation, or auto mode being off, means the pick is discarded and only
            // refreshVpn runs.
            if (activity.serverSelectionGeneration == selectionGeneration && AuthHelper.isServerAuto(activity)) {
                AuthHelper.setServer(activity, picked)
                activity.reconnectAfterServerChange()
            } else {
                activity.refreshVpn()
            }
        }
    }
}
