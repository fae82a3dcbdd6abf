/*
 * Runs AutoFailoverMonitor end to end against ControlPlaneStandIn, local echo servers and the
 * StandIns probe targets. Each test signs up a paid user, turns the auto_failover preference on,
 * starts an owned route and the service, and waits for the monitor to be enabled. It then breaks
 * the live route and polls, with long timeouts, for the monitor to change mode. The first test
 * goes from BYPASS to DIRECT after the core process is frozen, the second from DIRECT to BYPASS
 * after the server closes and back once it listens again. tearDown closes every socket, including
 * servers appended during a test.
 */
package com.zalrotec.freeze.remote

import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The monitor the service arms, against the stand-in core and local probe targets. */
@RunWith(RobolectricTestRunner::class)
class AutoFailoverMonitorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
    private val targets = StandIns.probeTargets()
    /** The server and the white carrier are up. */
    private val servers = mutableListOf(StandIns.echoServer(4433), StandIns.echoServer(4434))

    @After
    fun tearDown() {
        StandIns.stopAll(ctx)
        targets.close()
        cp.close()
        servers.forEach { it.close() }
    }

    /** Freezes the live core: its port still takes connections, but nothing answers. */
    private fun freezeLiveCore() {
        // Picks the only descendant process whose command line names xray_config.json; single()
        // fails the test when there is none or more than one.
        val live = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("xray_config.json") }.toList().single()
        // SIGSTOP suspends the process without closing its sockets, so connections are still
        // accepted but no data flows; exit code 0 shows kill succeeded.
        assertEquals(0, ProcessBuilder("kill", "-STOP", live.pid().toString()).start().waitFor())
    }

    /** The return to DIRECT rebuilds the tunnel: the service is down for some milliseconds, then runs again. */
    private fun assertServiceRunsAgain() {
        // waitUntil returns false if the condition never held, and the vpn log becomes the failure
        // message.
        val runs = StandIns.waitUntil { AntiblockVpnService.isRunning() }
        assertTrue(File(ctx.filesDir, "vpn_log.txt").readText(), runs)
    }

    @Test
    fun aBypassThatStopsAnsweringGoesBackToALiveDirectAndIsHealthyThere() {
        StandIns.signUp(ctx, cp, "rita", "secret-5", paid = true)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
        // commit writes synchronously, so the preference is stored before the service and the
        // monitor start.
        ctx.getSharedPreferences("antiblock", 0).edit().putBoolean("auto_failover", true).commit()
        VlessEngine.allowLaunch()
        val exit = AuthHelper.getConnectionVlessUri(ctx, true)
        val carrier = "vless://66666666-2222-3333-4444-555555555555@127.0.0.1:4434?type=tcp#white"
        // The carrier on 4434 is chained in front of the exit, which is why the monitor is
        // expected to start in BYPASS.
        assertTrue(VlessEngine.startChainOwned(ctx, carrier, exit, false, emptyList(), VlessEngine.DEFAULT_RU_DOMAINS).started)
        assertTrue(AntiblockVpnService.start(ctx))
        StandIns.runStartedService(ctx)
        assertTrue(StandIns.waitUntil { AutoFailoverMonitor.enabled })
        assertEquals(AutoFailoverMonitor.Mode.BYPASS, AutoFailoverMonitor.mode)

        freezeLiveCore()
        // A frozen core sends no signal of its own, so a poll is requested with a reason string;
        // lastEvent is the failure message if DIRECT does not come within 90 s.
        AutoFailoverMonitor.requestPollCollapse("test: the route went quiet")
        assertTrue(AutoFailoverMonitor.lastEvent,
            StandIns.waitUntil(90_000) { AutoFailoverMonitor.mode == AutoFailoverMonitor.Mode.DIRECT })
        assertFalse(VlessEngine.isBypassMode())
        // The event text must report the route as DIRECT again.
        assertTrue(AutoFailoverMonitor.lastEvent.contains("снова DIRECT"))
        // The DIRECT route that replaced it answers, and the monitor's next probes count it healthy.
        assertTrue(WhitelistTester.socksProbeLight(3000, VlessEngine.liveSocksPort()))
        assertServiceRunsAgain()
    }

    @Test
    fun smartModeLeavesADeadServerForALivePoolCarrierAndReturnsWhenTheServerAnswersAgain() {
        StandIns.signUp(ctx, cp, "sima", "secret-5", paid = true)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
        val live = StandIns.carrier(4434, "live")
        // The dead carrier on 4437 is listed before the live one on 4434, so the switch must skip
        // the first to land on the second.
        cp.whitelist = listOf(StandIns.carrier(4437, "dead"), live).joinToString("\n")
        ctx.getSharedPreferences("antiblock", 0).edit().putBoolean("auto_failover", true).commit()
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, true), false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        StandIns.runStartedService(ctx)
        assertTrue(StandIns.waitUntil { AutoFailoverMonitor.enabled })
        assertEquals(AutoFailoverMonitor.Mode.DIRECT, AutoFailoverMonitor.mode)

        servers[0].close() // the server stops answering
        assertTrue(AutoFailoverMonitor.lastEvent + "\n" + VlessEngine.testLogDump(),
            StandIns.waitUntil(180_000) { AutoFailoverMonitor.mode == AutoFailoverMonitor.Mode.BYPASS && VlessEngine.isBypassMode() })
        // The carrier the live route uses is the one that answers.
        assertEquals(live, VlessEngine.captureLiveRouteSnapshot(ctx)!!.route.carrierUri)

        // ... and answers again. On Wi-Fi the monitor checks the return every 120 s and wants two
        // passes while the bypass is young, so the return may take up to about six minutes.
        servers += StandIns.echoServer(4433)
        assertTrue(AutoFailoverMonitor.diagnosticState(),
            StandIns.waitUntil(420_000) { AutoFailoverMonitor.mode == AutoFailoverMonitor.Mode.DIRECT && !VlessEngine.isBypassMode() })
        assertServiceRunsAgain()
    }
}
