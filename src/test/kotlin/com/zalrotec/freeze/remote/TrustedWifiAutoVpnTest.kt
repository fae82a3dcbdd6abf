/*
 * Drives TrustedWifiAutoVpn under Robolectric against a local ControlPlaneStandIn. Each test signs
 * an account up, sets the active network's transport with StandIns.online, and then polls with
 * StandIns.waitUntil for the expected service start, engine state or cancel reason. setUp and
 * tearDown wrap every test so that the feature switch, a left-over manual stop and running
 * services do not leak into the next one.
 */
package com.zalrotec.freeze.remote

import android.Manifest
import android.net.NetworkCapabilities
import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Automatic start away from home and stop at home, through the network events App installs. */
@RunWith(RobolectricTestRunner::class)
class TrustedWifiAutoVpnTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var cp: ControlPlaneStandIn

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
        StandIns.vpnReady(ctx)
        TrustedWifiAutoVpn.noteManualStart(ctx) // no manual stop left over from another test
    }

    @After
    fun tearDown() {
        TrustedWifiAutoVpn.setEnabled(ctx, false)
        StandIns.stopAll(ctx)
        // The control-plane server holds its port until it is closed, so without this the next
        // setUp would fail to bind the same port.
        cp.close()
    }

    /**
     * paid decides whether the account comes out expired, which is what separates the starting
     * case from the refused one.
     */
    private fun logIn(login: String, paid: Boolean) = StandIns.signUp(ctx, cp, login, "secret-9", paid)

    @Test
    fun awayTheVpnStartsByItselfAndAtHomeTheVpnItStartedStops() {
        logIn("nina", paid = true)
        // Cellular, so the device counts as away from home when the feature is switched on.
        StandIns.online(ctx, NetworkCapabilities.TRANSPORT_CELLULAR)
        TrustedWifiAutoVpn.setEnabled(ctx, true)
        // Robolectric only records a started service, so the test checks that the request was made
        // and then has StandIns.runStartedService create and run the service.
        assertTrue(StandIns.waitUntil(30_000, advanceMs = 250) { shadowOf(ctx).peekNextStartedService() != null })
        val service = StandIns.runStartedService(ctx)
        assertTrue(StandIns.waitUntil { TrustedWifiAutoVpn.vpnStartedByTrustedWifi })
        assertTrue(VlessEngine.isRunning())

        // The transport changes first, so the event handled next finds Wi-Fi as the active
        // network.
        StandIns.online(ctx, NetworkCapabilities.TRANSPORT_WIFI)
        core.WifiUtils.handleEvent(ctx, "wifi-network")
        assertTrue(StandIns.waitUntil(10_000, advanceMs = 250) { !AntiblockVpnService.isRunning() && !VlessEngine.isRunning() })
        service.onDestroy()
        assertFalse(TrustedWifiAutoVpn.vpnStartedByTrustedWifi)
    }

    @Test
    fun withTheSubscriptionExpiredItDoesNotStartAndSaysWhy() {
        logIn("oleg", paid = false)
        StandIns.online(ctx, NetworkCapabilities.TRANSPORT_CELLULAR)
        TrustedWifiAutoVpn.setEnabled(ctx, true)
        assertTrue(StandIns.waitUntil(30_000, advanceMs = 250) { TrustedWifiAutoVpn.lastAutostartCancelWhy.contains("подписка истекла") })
        // A condition that is never true just lets 500 ms go by, which gives the toast time to
        // appear before its text is read.
        StandIns.waitUntil(500) { false }
        assertEquals("Автостарт VPN: подписка истекла", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ctx).peekNextStartedService())
        assertFalse(VlessEngine.isRunning())
    }

    @Test
    fun aVpnThatWasOnWhenTheProcessDiedComesBackAtTheNextStart() {
        logIn("pavel", paid = true)
        StandIns.online(ctx)
        // Marks the VPN as having been on, as a process that died mid-session would leave it, for
        // VpnResurrect.install to find.
        ctx.getSharedPreferences("antiblock_vpn_state", 0).edit().putBoolean("active", true).commit()
        VpnResurrect.install(ctx)
        assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
        StandIns.runStartedService(ctx).onDestroy()
    }

    @Test
    fun theMainScreenSwitchesAutoStartOnAndAsksForTheWifiNamePermission() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.click(main, main.getString(com.zalrotec.freeze.R.string.trusted_wifi_hint_off))
        assertTrue(TrustedWifiAutoVpn.enabled(ctx))
        Ui.click(main, "Разрешить имя Wi-Fi")
        // Robolectric records the permission request instead of showing a dialog; Android requires
        // fine location to read a Wi-Fi network's name.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
