/*
 * Shows self-update status on a button held only through weak references, so this callback keeps
 * neither the activity nor the button alive. Each status is posted to the UI thread and applied
 * only if both references are still set.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import java.lang.ref.WeakReference

internal class SelfUpdateWeakStatusHandler(
    private val activityRef: WeakReference<VpnMainActivity>,
    private val buttonRef: WeakReference<Button>
) : (String) -> Unit {
    override fun invoke(status: String) {
        // If the activity is already gone, there is nothing to post to.
        val callbackActivity = activityRef.get() ?: return
        callbackActivity.runOnUiThread {
            // Read again after the thread hop, since the activity may have been collected or
            // finished in between.
            val activity = activityRef.get() ?: return@runOnUiThread
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            val liveButton = buttonRef.get() ?: return@runOnUiThread
            liveButton.text = status
        }
    }
}
