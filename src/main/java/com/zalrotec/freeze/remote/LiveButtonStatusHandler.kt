/*
 * Sets the held button's text to each status string on the caller's thread, so callers must
 * already be on the UI thread.
 */
package com.zalrotec.freeze.remote

import android.widget.Button

internal class LiveButtonStatusHandler(private val liveButton: Button) : (String) -> Unit {
    override fun invoke(status: String) { liveButton.text = status }
}
