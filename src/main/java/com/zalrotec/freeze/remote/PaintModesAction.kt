/*
 * Forwards to invokePaintModes with the preferences, the button holder and the activity.
 */
package com.zalrotec.freeze.remote

import android.content.SharedPreferences
import android.widget.Button
import kotlin.jvm.internal.Ref

internal class PaintModesAction(
    private val abp: SharedPreferences,
    private val btnSmart: Ref.ObjectRef<Button>,
    private val activity: VpnMainActivity
) : () -> Unit {
    override fun invoke() {
        _showNetworkBottomSheet2.invokePaintModes(abp, btnSmart, activity)
    }
}
