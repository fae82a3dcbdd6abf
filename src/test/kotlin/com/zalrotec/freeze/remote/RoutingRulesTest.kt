/*
 * Checks, without any UI, which local lane port UidLaneMux picks for a uid from the choices stored
 * through AntiblockVpnService and VpnAppRoutePolicy, and how AdaptiveProbeBudget turns recorded
 * probe times into a timeout between a floor and a ceiling.
 */
package com.zalrotec.freeze.remote

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the lanes and the probe timeouts rest on. */
@RunWith(RobolectricTestRunner::class)
class RoutingRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun eachAppGetsTheLaneItsDnsAndVpsChoicesSayAndHelpersFollowWarp() {
        // Each uid maps to one package; uid 10104's package is left out of the selection below.
        val pm = shadowOf(ctx.packageManager)
        pm.setPackagesForUid(10101, "org.example.reader")
        pm.setPackagesForUid(10102, "org.example.chat")
        pm.setPackagesForUid(10103, "com.google.android.gms")
        pm.setPackagesForUid(10104, "org.example.unchosen")
        AntiblockVpnService.setSelectedApps(ctx, setOf("org.example.reader", "org.example.chat", "com.google.android.gms"))
        // The ports are read once and compared by role, so the test holds whatever numbers they
        // are.
        val p = UidLaneMux.currentLanePorts()

        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.example.reader", true)
        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.example.chat", true)
        // VPS on with DNS off gives the plain proxy lane.
        assertEquals(p.proxy, UidLaneMux.lanePortForUid(ctx, 10101))
        VpnAppRoutePolicy.setDnsEnabled(ctx, "org.example.reader", true)
        // VPS and DNS both on give the DNS-over-VPS lane.
        assertEquals(p.dnsVps, UidLaneMux.lanePortForUid(ctx, 10101))
        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.example.reader", false) // off the VPS means WARP
        assertEquals(p.warpDns, UidLaneMux.lanePortForUid(ctx, 10101))
        // Changing one app's choices leaves another app's lane as it was.
        assertEquals(p.proxy, UidLaneMux.lanePortForUid(ctx, 10102))
        // A shared helper, or an app not chosen, takes WARP with the DNS of the app that uses it.
        assertEquals(p.warpDns, UidLaneMux.lanePortForUid(ctx, 10103))
        assertEquals(p.warpDns, UidLaneMux.lanePortForUid(ctx, 10104))
        // An unknown owner takes the lane every chosen app shares, and the proxy when they differ.
        assertEquals(p.proxy, UidLaneMux.lanePortForUid(ctx, -1))
        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.example.chat", false)
        VpnAppRoutePolicy.setDnsEnabled(ctx, "org.example.chat", true)
        // All three chosen apps now sit on WARP with DNS, so the unknown owner follows them.
        assertEquals(p.warpDns, UidLaneMux.lanePortForUid(ctx, -1))
    }

    @Test
    fun theProbeBudgetIsTheLearnedP95TimesTwoAndAHalfKeptBetweenFloorAndCeiling() {
        // A lookup that knows no value, so only the recorded samples count.
        val none: (String) -> Long? = { null }
        // With no samples the budget is the floor of 800 ms.
        assertEquals(800, AdaptiveProbeBudget.budgetMs("rules-net", 800, 3000, none))
        AdaptiveProbeBudget.recordSample("rules-net", 600, timedOut = false)
        AdaptiveProbeBudget.recordSample("rules-net", 90_000, timedOut = true)
        // Only the 600 ms sample counts, since the timed-out one is left out: 600 × 2.5 = 1500,
        // inside 800 to 3000.
        assertEquals(1500, AdaptiveProbeBudget.budgetMs("rules-net", 800, 3000, none))
        // A value from the lookup wins over the samples: 5000 × 2.5 = 12500, cut to the 3000
        // ceiling.
        assertEquals(3000, AdaptiveProbeBudget.budgetMs("rules-net", 800, 3000) { 5_000L })
        // 100 × 2.5 = 250, raised to the 800 floor; the 1500 from the samples is not used.
        assertEquals(800, AdaptiveProbeBudget.budgetMs("rules-net", 800, 3000) { 100L })
        // A DPI cut on the network holds it at the floor.
        AdaptiveProbeBudget.recordDpiReset("rules-net")
        // The floor holds even though the samples alone give 1500.
        assertEquals(800, AdaptiveProbeBudget.budgetMs("rules-net", 800, 3000, none))
        assertEquals(true, AdaptiveProbeBudget.isDpiCutDetail("SSLHandshakeException: connection reset"))
        assertEquals(true, AdaptiveProbeBudget.isRstLatencyDetail("Connection reset (412ms)"))
        // A reset reported together with a timeout does not count as a reset latency.
        assertEquals(false, AdaptiveProbeBudget.isRstLatencyDetail("timeout, connection reset (412ms)"))
    }
}
