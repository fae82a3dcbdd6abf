/*
 * Picks the next automatic server, then applies it on the UI thread and reconnects after a short
 * delay. The generation number captured at construction guards both the apply step and the
 * reconnect step. If the activity's selection generation has changed, or auto mode was switched
 * off in the meantime, the pick is dropped. In that case only the UI is refreshed.
 */
package com.zalrotec.freeze.remote

import android.content.Context

internal class HandleServerSelectAction(private val appCtx: Context, private val activity: AntiblockActivity, private val selectionGeneration: Long, private val preserveBypass: Boolean) : () -> Unit {
    override fun invoke() {
        val choice = AuthHelper.pickNextAutoServer(appCtx)
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // Nothing is touched once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return
                if (activity.serverSelectionGeneration != selectionGeneration || !AuthHelper.isServerAuto(activity)) {
                    activity.refreshUI()
                    return
                }
                AuthHelper.setServer(activity, choice)
                activity.cancelConnectionAttemptForRouteStop()
                activity.refreshUI()
                activity.uiHandler.postDelayed(object : Runnable {
                    override fun run() {
                        // The guard is checked again because the generation or auto mode can
                        // change during the 300 ms wait.
                        if (activity.serverSelectionGeneration != selectionGeneration || !AuthHelper.isServerAuto(activity)) return
                        activity.preserveChainOnNextConnect = preserveBypass
                        activity.onConnect(true)
                    }

                }, 300L)
            }

        })
    }

}
