/*
 * Applies a loaded icon to a row's ImageView only while the activity is alive; a recycled row
 * whose tag no longer equals the loaded package drops the stale result.
 */
package com.zalrotec.freeze.remote

import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView

internal class BindAppIconAction(
    private val activity: AntiblockActivity,
    private val iconView: ImageView,
) : (String, Drawable?) -> Unit {
    override fun invoke(loaded: String, d: Drawable?) {
        if (activity.isFinishing || activity.isDestroyed || iconView.tag != loaded) return
        if (d != null) iconView.setImageDrawable(d) else Log.w("369", "AppPicker[APPS-PICKER-LAG-V2]: icon failed for $loaded")
    }
}
