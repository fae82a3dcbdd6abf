/*
 * Runs the VPN service under Robolectric. setUp installs the core, lets VlessEngine launch and
 * registers one installed package. Each test sets the consent result through ShadowVpnService,
 * starts an owned engine route and then the service, and runs the queued service start with
 * StandIns.runStartedService. Assertions read the service's vpn_log.txt and tun2socks.yml from
 * filesDir to check per-app routing and the mux port. tearDown stops the service before the engine
 * after every test.
 */
package com.zalrotec.freeze.remote

import android.content.Intent
import android.content.pm.PackageInfo
import com.zalrotec.freeze.stubs.ShadowTunBuilder
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AntiblockVpnServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Exit route for the engine: the loopback on port 4433 over TCP with TLS, tagged exit.
     */
    private val exit = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:4433?type=tcp&security=tls&sni=127.0.0.1#exit"

    @Before
    fun setUp() {
        StandIns.installCore(ctx)
        VlessEngine.allowLaunch()
        // Only this package is registered, so the second name in the selection below takes the
        // not-installed path.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
    }

    @After
    fun tearDown() {
        AntiblockVpnService.stop(ctx)
        VlessEngine.stop()
    }

    @Test
    fun withoutConsentStartRefuses() {
        // A non-null prepare result means the consent screen would still have to be shown, so
        // start must return false.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        assertFalse(AntiblockVpnService.start(ctx))
    }

    @Test
    fun startBringsUpTheSelectedAppsOnTheTunAndTun2socksOnTheMuxAndStopTearsItDown() {
        // A null prepare result means consent is already given.
        ShadowVpnService.setPrepareResult(null)
        AntiblockVpnService.setSelectedApps(ctx, setOf("org.telegram.messenger", "not.installed.app"))
        assertTrue(VlessEngine.startOwned(ctx, exit, false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        // start only records the service intent; runStartedService creates and starts the service
        // and returns the instance, which the test destroys by hand later.
        val service = StandIns.runStartedService(ctx)

        // The log is the failure message, with "no log" when the service never wrote it.
        assertTrue(File(ctx.filesDir, "vpn_log.txt").let { if (it.exists()) it.readText() else "no log" }, AntiblockVpnService.isRunning())
        assertTrue(UidLaneMux.isRunning)
        assertTrue(ShadowTunBuilder.device().exists())
        val log = File(ctx.filesDir, "vpn_log.txt").readText()
        assertTrue(log, log.contains("addAllowedApplication ok: org.telegram.messenger"))
        assertFalse(log, log.contains("addAllowedApplication ok: not.installed.app"))
        // tun2socks must forward into the UidLaneMux port.
        assertTrue(File(ctx.filesDir, "tun2socks.yml").readText().contains("port: ${UidLaneMux.PORT}"))
        assertTrue(AutoFailoverMonitor.enabled)

        AntiblockVpnService.stop(ctx)
        // The looper is idled so anything stop posted runs, then onDestroy is called by hand; the
        // running flags are checked only after both.
        ShadowLooper.idleMainLooper()
        service.onDestroy()
        assertFalse(AntiblockVpnService.isRunning())
        assertFalse(UidLaneMux.isRunning)
        assertFalse(VlessEngine.isRunning())
        assertTrue(AntiblockVpnService.wasUserStopped(ctx))
    }

    @Test
    fun aRejectedHandOffFailsClosed() {
        ShadowVpnService.setPrepareResult(null)
        AntiblockVpnService.setSelectedApps(ctx, setOf("org.telegram.messenger"))
        val first = VlessEngine.startOwned(ctx, exit, false)
        assertTrue(AntiblockVpnService.start(ctx))
        StandIns.runStartedService(ctx)
        // A second owned start gives a newer route epoch, which makes the first one stale.
        val newer = VlessEngine.startOwned(ctx, exit, false)
        assertTrue(newer.started)

        // The superseded epoch is refused; failing closed stops the route but keeps the TUN.
        assertFalse(AntiblockVpnService.notifyEngineChanged(ctx, exit, "test", false, first.routeEpoch!!))
        // Failing closed is accepted only with the current epoch.
        assertTrue(AntiblockVpnService.failClosedAfterRejectedHandoff(ctx, newer.routeEpoch!!, "test"))
        assertFalse(VlessEngine.isRunning())
        assertTrue(AntiblockVpnService.isRunning())
        assertTrue(AntiblockVpnService.getRecoveryState().startsWith("fail-closed"))
    }
}
