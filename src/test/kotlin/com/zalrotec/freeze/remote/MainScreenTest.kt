package com.zalrotec.freeze.remote

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import com.zalrotec.freeze.stubs.AndroidKeyStoreStandIn
import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The jobs of the main screen, through its controls, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var cp: ControlPlaneStandIn

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
        AndroidKeyStoreStandIn.install()
        StandIns.signUp(ctx, cp, "vera", "secret-3", paid = true)
        assertFalse(AuthHelper.subscriptionExpired)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
    }

    @After
    fun tearDown() {
        AntiblockVpnService.stop(ctx)
        VlessEngine.stop()
        AutoFailoverMonitor.disarm()
        AuthHelper.stopHeartbeat()
        cp.close()
    }

    private fun vpnSwitch(a: Activity) = Ui.views(a).filterIsInstance<SwitchCompat>().first { it.text == "VPN" }

    @Test
    fun connectFromTheSwitchBringsTheRouteUpThroughTheCoreAndTheServiceAndDisconnectStopsIt() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { shadowOf(ctx).peekNextStartedService() != null })
        val service = StandIns.runStartedService(ctx)
        assertTrue(VlessEngine.isRunning())
        StandIns.echoServer().use { echo ->
            assertEquals("hi", StandIns.throughSocks(VlessEngine.liveSocksPort(), echo.localPort, "hi"))
        }
        main.refreshVpn()
        assertEquals("Включён", main.btnVpn.text.toString())
        assertTrue(cp.events.contains("vpn_connect"))

        vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { !AntiblockVpnService.isRunning() && !VlessEngine.isRunning() })
        service.onDestroy()
        assertTrue(AntiblockVpnService.wasUserStopped(ctx))
        assertFalse(StandIns.portOpen(VlessEngine.liveSocksPort()))
    }

    @Test
    fun anExpiredSubscriptionDoesNotConnect() {
        StandIns.signUp(ctx, cp, "gleb", "secret-4")
        assertTrue(AuthHelper.subscriptionExpired)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        vpnSwitch(main).performClick()
        assertFalse(vpnSwitch(main).isChecked)
        assertTrue(main.errText.text.startsWith("Подписка истекла"))
        assertFalse(VlessEngine.isRunning())
    }

    @Test
    fun aStaleConnectGenerationDoesNotOverwriteTheStatus() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        main.xrayText.text = "текущий статус"
        val epoch = VlessEngine.currentRouteEpoch()
        VpnConnectAction(main, -1L, ctx.getSharedPreferences("antiblock", 0))()
        ReconnectAfterServerChangeLineHandler(main, -1L)("старая строка")
        StandIns.waitUntil(300) { false }
        assertEquals("текущий статус", main.xrayText.text.toString())
        assertEquals(epoch, VlessEngine.currentRouteEpoch())
    }

    @Test
    fun theServerDialogPicksAServer() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Сервер: ")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        Ui.all(dialog.window!!.decorView).filterIsInstance<android.widget.RadioButton>().first { it.text == AuthHelper.serverLabel("NL") }.performClick()
        assertEquals("nl", AuthHelper.selectedServerId)
        assertFalse(AuthHelper.isServerAuto(ctx))
        assertEquals("Сервер: NL", Ui.startingWith(main, "Сервер: ")!!.text.toString())
    }

    @Test
    fun theModeSheetSwitchesTheNetworkMode() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Режим сети")!!.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val smart = Ui.all(sheet).filterIsInstance<Button>().first { it.text.startsWith("Умный обход") }
        assertEquals("Умный обход: выкл", smart.text.toString())
        smart.performClick()
        assertTrue(ctx.getSharedPreferences("antiblock", 0).getBoolean("auto_failover", false))
        assertEquals("Умный обход: вкл", smart.text.toString())
        Ui.all(sheet).filterIsInstance<Button>().first { it.text == "Обход по белым спискам" }.performClick()
        assertEquals(13, ctx.getSharedPreferences("antiblock", 0).getInt("mode", 11))
        assertEquals("Умный обход: выкл", smart.text.toString())
        assertEquals("Режим сети: белые списки", Ui.startingWith(main, "Режим сети")!!.text.toString())
    }

    @Test
    fun theWebsiteCodeIsRequestedAndCopied() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.click(main, "Код для входа на сайт")
        assertTrue(StandIns.waitUntil { Ui.views(main).any { it.isShown && (it as? android.widget.TextView)?.text?.matches(Regex("\\d{6} · 90с")) == true } })
        Ui.click(main, "Копировать")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.matches(Regex("\\d{6}")))
    }

    @Test
    fun theRouteCheckShowsTheRouteAndTheTunnel() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.click(main, "Проверить маршрут")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(StandIns.waitUntil {
            Ui.all(dialog).filterIsInstance<android.widget.TextView>().any { it.text.contains("Туннель: ядро не запущено") }
        })
        assertTrue(Ui.all(dialog).filterIsInstance<android.widget.TextView>().any { it.text.contains("Маршрут: STOPPED") })
    }

    @Test
    fun theSelfUpdateCheckReportsItsResult() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val btn = Ui.text(main, "Проверить обновление")
        btn.performClick()
        assertTrue(StandIns.waitUntil(20_000) { btn.isEnabled })
        assertNotEquals("Проверить обновление", btn.text.toString())
    }

    @Test
    fun aQrScannedFromTheTvComesBackToTheMainScreen() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Режим сети")!!.performClick()
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
            .first { it.text == "Телевизор: сканировать QR" }.performClick()
        val scan = shadowOf(main).nextStartedActivityForResult
        assertNotNull(scan)
        assertEquals(TvQrScanActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("qr", "tv-pair:ABC123"))
        assertEquals("QR с телевизора: tv-pair:ABC123", Ui.startingWith(main, "QR с телевизора")!!.text.toString())
    }

    @Test
    fun anAdminSwitchesTheVpnSchemeFromTheMainScreen() {
        cp.markDev("vera")
        assertTrue(AuthHelper.doLogin(ctx, "vera", "secret-3").ok)
        val legacyLink = AuthHelper.getConnectionVlessUri(ctx, false)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        (Ui.text(main, "Схема: v2").parent as android.view.View).performClick()
        assertTrue(StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "V2 включён" })
        assertEquals("v2", AuthHelper.vpnScheme)
        val v2Link = AuthHelper.getConnectionVlessUri(ctx, false)
        assertTrue(v2Link.startsWith("vless://"))
        assertNotEquals(legacyLink, v2Link)
    }

    @Test
    fun aSchemeTheServerAssignsMovesTheRunningRouteOntoIt() {
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        StandIns.runStartedService(ctx)
        cp.assignScheme("vera", "v2")
        AuthHelper.stopHeartbeat()
        AuthHelper.startHeartbeat() // the next beat carries the assignment
        assertTrue(StandIns.waitUntil(20_000) { AuthHelper.appliedVpnScheme == "v2" })
        val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route.exitUri
        assertEquals(AuthHelper.getCachedVlessUri(ctx), live)
        assertTrue(VlessEngine.isRunning())
        StandIns.echoServer().use { echo ->
            assertEquals("v2", StandIns.throughSocks(VlessEngine.liveSocksPort(), echo.localPort, "v2"))
        }
    }

    private fun pickServer(main: Activity, name: String) {
        Ui.startingWith(main, "Сервер: ")!!.performClick()
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.RadioButton>()
            .first { it.text == AuthHelper.serverLabel(name) }.performClick()
    }

    private fun liveExit(): String? = VlessEngine.captureLiveRouteSnapshot(ctx)?.route?.exitUri

    @Test
    fun theServerWarpRouteRunsTheWarpEntryOfTheServerListAndAServerChangeLeavesIt() {
        val links = ctx.getSharedPreferences("antiblock", 0)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        pickServer(main, "WARP (сервер)")
        assertTrue(WarpRemoteRoute.isSelected())
        vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { shadowOf(ctx).peekNextStartedService() != null })
        StandIns.runStartedService(ctx)
        assertEquals(links.getString("vless_uri_warp", null), liveExit())

        pickServer(main, "NL")
        assertTrue(StandIns.waitUntil { liveExit() == links.getString("vless_uri_nl", null) })
        pickServer(main, "WARP (сервер)")
        assertTrue(StandIns.waitUntil { liveExit() == links.getString("vless_uri_warp", null) })
        assertTrue(AntiblockVpnService.isRunning())
    }

    @Test
    fun appsOnTheWarpLaneGoThroughTheLocalWarpAccountOrTheVpsWithoutOne() {
        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.telegram.messenger", false)
        val warpRule = {
            val rules = org.json.JSONObject(File(ctx.filesDir, "xray_config.json").readText()).getJSONObject("routing").getJSONArray("rules")
            (0 until rules.length()).map { rules.getJSONObject(it) }.first { it.optJSONArray("inboundTag")?.toString()?.contains("lane-warp") == true }
        }
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        // No account yet and the WARP API cannot be reached here: the lane falls back to the VPS and says why.
        assertEquals("proxy", warpRule().getString("outboundTag"))
        assertTrue(WarpAccount.lastError, WarpAccount.lastError.startsWith("WARP register"))

        SensitivePrefs.setWarpAccountJson(ctx, org.json.JSONObject().put("secretKey", "k".repeat(44)).put("address", "172.16.0.2/32").toString())
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        assertEquals("warp", warpRule().getString("outboundTag"))
        assertTrue(WarpAccount.lastOutboundReady)
    }

    @Test
    fun aWhiteCarrierPickedByHandCarriesTheChainToTheServerAndTheServiceComesUp() {
        val targets = StandIns.probeTargets()
        try {
            val carrier = "vless://66666666-2222-3333-4444-555555555555@127.0.0.1:4434?type=tcp#white"
            val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
            Ui.startingWith(main, "Режим сети")!!.performClick()
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
                .first { it.text == "Выбрать белый вход вручную" }.performClick()
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            Ui.all(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(carrier)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
            StandIns.runStartedService(ctx)
            val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route
            assertEquals(VlessEngine.Kind.CHAIN, live.kind)
            assertEquals(carrier, live.carrierUri)
            assertEquals(AuthHelper.getConnectionVlessUri(ctx, false), live.exitUri)
            assertTrue(VlessEngine.isBypassMode())
        } finally {
            targets.stop(0)
        }
    }

    @Test
    fun theWhitelistDialogShowsThePoolAndRefreshesIt() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Режим сети")!!.performClick()
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "Белые списки" }.performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val pool = Ui.all(dialog).filterIsInstance<android.widget.TextView>().first { it.text.toString() == WhitelistSubscription.poolDiagnostics(ctx) }
        val refresh = Ui.all(dialog).filterIsInstance<Button>().first { it.text == "Обновить список" }
        refresh.performClick()
        // The mirrors are out of reach here: the pool stays empty and the dialog says so.
        assertTrue(StandIns.waitUntil(60_000) { refresh.isEnabled && pool.text.startsWith("Пул: 0") })
    }

    @Test
    fun theAutoPickTakesTheServerThatAnswersAndRotatesWhenNoneDoes() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val pickAuto = {
            Ui.startingWith(main, "Сервер: ")!!.performClick()
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.RadioButton>()
                .first { it.text == "Авто (быстрейший)" }.performClick()
        }
        pickServer(main, "NL")
        // Only VPS2b (the stand-in's second port) answers.
        java.net.ServerSocket(4434, 50, java.net.InetAddress.getByName("127.0.0.1")).use {
            pickAuto()
            assertTrue(StandIns.waitUntil { AuthHelper.selectedServerId == "vps2b" })
        }
        assertTrue(AuthHelper.isServerAuto(ctx))
        pickServer(main, "NL")
        pickAuto() // nothing answers: the one after the last pick
        assertTrue(StandIns.waitUntil { AuthHelper.selectedServerId == "vps2" })
    }

    @Test
    fun theWhiteCarrierAloneCarriesTheBypassWithoutTheServer() {
        val targets = StandIns.probeTargets()
        try {
            val carrier = "vless://77777777-2222-3333-4444-555555555555@127.0.0.1:4435?type=tcp#white"
            SensitivePrefs.setManualChainUri(ctx, carrier)
            val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
            Ui.startingWith(main, "Режим сети")!!.performClick()
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
                .first { it.text == "Белый вход напрямую (без VPS)" }.performClick()
            assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
            StandIns.runStartedService(ctx)
            val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route
            assertEquals(VlessEngine.Kind.WHITE_DIRECT, live.kind)
            assertEquals(carrier, live.carrierUri)
            assertTrue(VlessEngine.isWhiteDirectMode())
        } finally {
            targets.stop(0)
        }
    }
}
