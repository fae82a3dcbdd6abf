/*
 * Wraps the activity's copySiteCode call as a no-argument callback that needs no other state.
 */
package com.zalrotec.freeze.remote

internal class CopySiteCodeAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.copySiteCode()
    }
}
