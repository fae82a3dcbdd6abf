/*
 * Runs VlessEngine against a core installed by StandIns, with an echo server listening on the exit
 * port. The tests check that a started route relays traffic through its SOCKS port, that route
 * epochs guard starts and stops, and that a user stop blocks launches until allowLaunch. They also
 * check how VLESS links are parsed and fingerprinted. setUp reinstalls the core and lifts any
 * launch block, and tearDown stops the engine, so each test starts from nothing.
 */
package com.zalrotec.freeze.remote

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VlessEngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val exit = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:4433?type=tcp&security=reality" +
        "&sni=127.0.0.1&fp=chrome&pbk=AbCdEf&sid=0a1b&flow=xtls-rprx-vision#exit"
    /**
     * JUnit creates a new test instance for every test, so this opens port 4433 again each time,
     * and tearDown must close it for the next test to bind the port.
     */
    private val exitServer = StandIns.echoServer(4433)

    @Before
    fun setUp() {
        StandIns.installCore(ctx)
        VlessEngine.allowLaunch()
    }

    @After
    fun tearDown() {
        VlessEngine.stop()
        exitServer.close()
    }

    @Test
    fun startOwnedRunsTheCoreWhoseSocksPortRelaysAndStopIfCurrentRouteStopsIt() {
        StandIns.echoServer().use { echo ->
            val outcome = VlessEngine.startOwned(ctx, exit, false)
            assertTrue(VlessEngine.statusText, outcome.started)
            assertTrue(VlessEngine.isRunning())
            assertEquals("VLESS_VPS", VlessEngine.diagnosticRouteKind())
            // The word sent to the echo server through the engine's SOCKS port must come back
            // unchanged, which shows that the port relays traffic.
            assertEquals("ping", StandIns.throughSocks(VlessEngine.liveSocksPort(), echo.localPort, "ping"))

            // A stop that carries the epoch the start returned is accepted, and the epoch it
            // returns still passes isCurrentRoute after the stop.
            val stopped = VlessEngine.stopIfCurrentRoute(outcome.routeEpoch!!)
            assertNotNull(stopped)
            assertTrue(VlessEngine.isCurrentRoute(stopped!!))
            assertFalse(VlessEngine.isRunning())
            assertFalse(StandIns.portOpen(VlessEngine.liveSocksPort()))
        }
    }

    @Test
    fun aStartGuardedByAStaleEpochIsRefusedAndTouchesNothing() {
        val first = VlessEngine.startOwned(ctx, exit, false)
        assertTrue(first.started)
        // One below the current epoch stands for a superseded route: if the first start got epoch
        // 5, this guard is 4.
        val stale = first.routeEpoch!! - 1
        val refused = VlessEngine.startOwned(ctx, exit, false, expectedRouteEpoch = stale)
        assertFalse(refused.started)
        // baseAccepted false marks a refusal made before anything else was done. The user-stop
        // case below instead reports the base as accepted with nothing started.
        assertFalse(refused.baseAccepted)
        assertTrue(VlessEngine.isCurrentRoute(first.routeEpoch!!))
        assertTrue(VlessEngine.isRunning())
        // A stop for a superseded epoch is refused as well.
        assertNull(VlessEngine.stopIfCurrentRoute(stale))
    }

    @Test
    fun aUserStopBlocksLaunchesUntilAllowed() {
        VlessEngine.stop()
        val blocked = VlessEngine.startOwned(ctx, exit, false)
        assertFalse(blocked.started)
        assertTrue(blocked.baseAccepted)
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, exit, false).started)
    }

    @Test
    fun parseVlessUriReadsARealityLinkAndRefusesABrokenOne() {
        val cfg = VlessEngine.parseVlessUri(exit)!!
        assertEquals("127.0.0.1", cfg.host)
        assertEquals(4433, cfg.port)
        assertEquals("reality", cfg.security)
        assertEquals("AbCdEf", cfg.pbk)
        assertEquals("xtls-rprx-vision", cfg.flow)
        // Each of these lacks something parseVlessUri needs: a host with a port, a numeric port,
        // or the vless scheme.
        assertNull(VlessEngine.parseVlessUri("vless://no-host-here"))
        assertNull(VlessEngine.parseVlessUri("vless://id@host:notaport?type=tcp"))
        assertNull(VlessEngine.parseVlessUri("https://example.org/"))
    }

    @Test
    fun carrierFingerprintIgnoresTheLabelAndTheParameterOrder() {
        val reordered = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:4433?flow=xtls-rprx-vision&sid=0a1b" +
            "&pbk=AbCdEf&fp=chrome&sni=127.0.0.1&security=reality&type=tcp#other"
        assertEquals(VlessEngine.carrierFingerprint(exit), VlessEngine.carrierFingerprint(reordered))
        assertTrue(VlessEngine.carrierFingerprint("").isNotBlank())
        // The port counts toward the fingerprint, unlike the label after # and the order of the
        // query parameters.
        assertFalse(VlessEngine.carrierFingerprint(exit) == VlessEngine.carrierFingerprint(exit.replace("4433", "4434")))
    }
}
