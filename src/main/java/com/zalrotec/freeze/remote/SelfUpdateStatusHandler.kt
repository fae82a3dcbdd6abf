/*
 * Copies each self-update status onto the button's text, on the caller's thread.
 */
package com.zalrotec.freeze.remote

import android.widget.Button

internal class SelfUpdateStatusHandler(private val button: Button) : (String) -> Unit {
    override fun invoke(status: String) {
        button.text = status
    }
}
