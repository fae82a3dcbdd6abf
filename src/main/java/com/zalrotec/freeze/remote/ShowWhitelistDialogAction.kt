/*
 * Wraps the activity's showWhitelistDialog as a no-argument callback.
 */
package com.zalrotec.freeze.remote

internal class ShowWhitelistDialogAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.showWhitelistDialog()
    }
}
