/*
 * Holds volatile flags that writers set and views read: whether bypass is active, and a
 * monotonic-clock deadline for the Smart Boost animation. It also keeps the application context
 * passed to rememberContext.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.os.SystemClock

/** The UI state that ConnectButton and GlobeAnimView animate from, published by the monitor. */
object VpnUiPulse {
    /** The views animate a boost over its last 2.5 s. */
    private const val SMART_BOOST_MS = 2_500L

    @Volatile var bypassActive: Boolean = false
        private set
    /** elapsedRealtime deadline of the Smart Boost aurora. */
    @Volatile var smartBoostUntilElapsed: Long = 0L
        private set
    @Volatile private var appCtx: Context? = null

    fun rememberContext(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    fun notifyBypassActive(active: Boolean) {
        bypassActive = active
    }

    fun notifySmartBoost() {
        // Each call sets the deadline to now plus 2,500 ms and does not add to an earlier
        // deadline. For example, elapsedRealtime 10,000 gives 12,500, and a call at 11,000 moves
        // it to 13,500.
        smartBoostUntilElapsed = SystemClock.elapsedRealtime() + SMART_BOOST_MS
    }
}
