/*
 * Closes any open bottom sheet, then starts the TV QR scanner through the activity's result
 * launcher.
 */
package com.zalrotec.freeze.remote

import android.content.Intent

internal class OpenTvQrScanAction(private val activity: VpnMainActivity) : () -> Unit {
    override fun invoke() {
        // Exceptions from dismiss are swallowed, so the scanner launch still runs.
        try { activity.openBottomSheet?.dismiss() }
        catch (e: Exception) {}
        activity.tvQrLauncher.launch(Intent(activity, TvQrScanActivity::class.java))
    }
}
