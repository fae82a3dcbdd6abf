/*
 * Launches AntiblockActivity with the intent extra focus_sheet set to "more".
 */
package com.zalrotec.freeze.remote

import android.content.Intent

internal class OpenMoreSheetAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, AntiblockActivity::class.java)
                .putExtra("focus_sheet", "more")
        )
    }
}
