/*
 * Holds the failover monitor's context, coroutine scope and node event bus, together with its
 * timing and cache limits and two enums: the white route kinds and the timing modes of a white
 * search.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class AutoFailoverMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val bus: NodeEventBus,
) {

    companion object {
        private const val TAG: String = "FreezeMonitor"
        private const val DECISION_TAG: String = "RouteDecision"
        /**
         * 45,000 ms is 45 seconds.
         */
        private const val CYCLE_COOLDOWN_MS: Long = 45_000
        /**
         * These two set a 5 to 10 second delay window, so the minimum must stay at or below the
         * maximum.
         */
        private const val CHANGE_DELAY_MIN_MS: Long = 5_000
        private const val CHANGE_DELAY_MAX_MS: Long = 10_000
        /**
         * Unlike the neighbouring constants, these two are counts of attempts and failures, not
         * milliseconds.
         */
        private const val SYSTEM_GUARD_MAX_ATTEMPTS: Int = 5
        private const val FAST_MAX_FAILURES: Int = 1
        private const val WHITE_CHAIN_INTERNET_RETRY_MS: Long = 4_000L
        private const val WHITE_DIRECT_URIPROBE_TIMEOUT_MS: Long = 300L
        private const val WHITE_DIRECT_MONITOR_ADMIT_MS: Long = 500L
        /**
         * 20 * 60 * 1000L is 1,200,000 ms, or twenty minutes. The L suffix keeps the product a
         * Long.
         */
        private const val PROFILE_PROBE_RESULT_CACHE_TTL_MS_INTERNAL: Long = 20 * 60 * 1000L
        /**
         * At most 256 entries, next to the twenty-minute lifetime above.
         */
        private const val PROFILE_PROBE_RESULT_CACHE_MAX_SIZE: Int = 256
        /**
         * Unlike the other millisecond limits, this one is an Int, not a Long.
         */
        private const val WHITE_BACKGROUND_IURL_TIMEOUT_MS: Int = 3000
    }

    enum class WhiteRouteKind {
        CHAIN,
        WHITE_DIRECT,
    }

    /**
     * Private, so only this class can use these modes, while WhiteRouteKind is public.
     */
    private enum class WhiteSearchTimingMode {
        NONE,
        REMAINING,
        USUAL
    }


}
