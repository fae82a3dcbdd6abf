/*
 * Logs each message at info level under the tag "369".
 */
package com.zalrotec.freeze.remote

import android.util.Log

internal object PrefetchWhitelistLogger : (String) -> Unit { override fun invoke(m: String) { Log.i("369", m) } }
