package com.zalrotec.freeze.remote

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Button
import com.zalrotec.freeze.BuildConfig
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
    /** The default server (VPS2) is up. */
    private val exitServer = StandIns.echoServer(4433)

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
        AndroidKeyStoreStandIn.install()
        StandIns.signUp(ctx, cp, "vera", "secret-3", paid = true)
        // A paid sign-up must leave the subscription active.
        assertFalse(AuthHelper.subscriptionExpired)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
    }

    @After
    fun tearDown() {
        StandIns.stopAll(ctx)
        cp.close()
        exitServer.close()
    }

    /** "Режим сети" → "Выбрать белый вход вручную", [link] typed and "Подключить". */
    private fun pickCarrierByHand(main: Activity, link: String) {
        Ui.startingWith(main, "Режим сети")!!.performClick()
        // The sheet's manual-carrier button opens a second dialog holding a single text field.
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
            .first { it.text == "Выбрать белый вход вручную" }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        Ui.all(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(link)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the positive button posted before the caller checks
        // the screen.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    @Test
    fun connectFromTheSwitchBringsTheRouteUpThroughTheCoreAndTheServiceAndDisconnectStopsIt() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        // The switch click must lead to a queued service start; once it runs, the engine is up.
        Ui.vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { shadowOf(ctx).peekNextStartedService() != null })
        val service = StandIns.runStartedService(ctx)
        assertTrue(VlessEngine.isRunning())
        // An echo server on its own port checks that bytes go both ways through the engine's socks
        // port.
        StandIns.echoServer().use { echo ->
            assertEquals("hi", StandIns.throughSocks(VlessEngine.liveSocksPort(), echo.localPort, "hi"))
        }
        // The switch label must reach Включён, with its current text as the failure message.
        assertTrue(main.btnVpn.text.toString(), StandIns.waitUntil { main.btnVpn.text == "Включён" })
        // The control plane must have recorded a vpn_connect event.
        assertTrue(cp.events.contains("vpn_connect"))

        Ui.vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { !AntiblockVpnService.isRunning() && !VlessEngine.isRunning() })
        service.onDestroy()
        assertTrue(AntiblockVpnService.wasUserStopped(ctx))
        // After the stop nothing listens on the socks port the engine used.
        assertFalse(StandIns.portOpen(VlessEngine.liveSocksPort()))
    }

    @Test
    fun anExpiredSubscriptionDoesNotConnectFromTheSwitchNorThroughAWhiteCarrier() {
        // Signing up again without paid = true replaces the paid login from setUp and leaves the
        // subscription expired.
        StandIns.signUp(ctx, cp, "gleb", "secret-4")
        assertTrue(AuthHelper.subscriptionExpired)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.vpnSwitch(main).performClick()
        // The switch springs back off, and the error line starts with the expiry message.
        assertFalse(Ui.vpnSwitch(main).isChecked)
        assertTrue(main.errText.text.startsWith("Подписка истекла"))
        assertFalse(VlessEngine.isRunning())

        // The error line is cleared so the next check proves the carrier path writes it again.
        main.errText.text = ""
        pickCarrierByHand(main, "vless://66666666-2222-3333-4444-555555555555@127.0.0.1:4434?type=tcp#white")
        // A condition that is never true makes waitUntil a fixed 1 s wait for any background
        // attempt to finish.
        StandIns.waitUntil(1000) { false }
        assertTrue(main.errText.text.startsWith("Подписка истекла"))
        assertFalse(VlessEngine.isRunning())
        // No service start may have been queued.
        assertEquals(null, shadowOf(ctx).peekNextStartedService())
    }

    @Test
    fun aStaleConnectGenerationDoesNotOverwriteTheStatus() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        main.xrayText.text = "текущий статус"
        val epoch = VlessEngine.currentRouteEpoch()
        // -1L is not the current generation, so neither the connect action nor the line handler
        // may touch the status text or advance the route epoch.
        VpnConnectAction(main, -1L, ctx.getSharedPreferences("antiblock", 0))()
        ReconnectAfterServerChangeLineHandler(main, -1L)("старая строка")
        // A fixed 300 ms wait gives any posted update time to land before the checks.
        StandIns.waitUntil(300) { false }
        assertEquals("текущий статус", main.xrayText.text.toString())
        assertEquals(epoch, VlessEngine.currentRouteEpoch())
    }

    @Test
    fun theServerDialogPicksAServer() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Сервер: ")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // serverLabel gives the label shown for NL; picking it sets nl as a fixed server and turns
        // auto off.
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
        // Smart bypass starts off and turning it on stores auto_failover as true.
        assertEquals("Умный обход: выкл", smart.text.toString())
        smart.performClick()
        assertTrue(ctx.getSharedPreferences("antiblock", 0).getBoolean("auto_failover", false))
        assertEquals("Умный обход: вкл", smart.text.toString())
        // Picking the whitelist mode stores mode 13, against a default of 11 when read, turns
        // smart bypass back off, and the mode button's text follows.
        Ui.all(sheet).filterIsInstance<Button>().first { it.text == "Обход по белым спискам" }.performClick()
        assertEquals(13, ctx.getSharedPreferences("antiblock", 0).getInt("mode", 11))
        assertEquals("Умный обход: выкл", smart.text.toString())
        assertEquals("Режим сети: белые списки", Ui.startingWith(main, "Режим сети")!!.text.toString())
    }

    @Test
    fun theWebsiteCodeIsRequestedAgainAndCountsDownOnceThenCopied() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        // Returns the text of a shown TextView of six digits, a dot and seconds, such as 123456 ·
        // 90с, or null while none is shown.
        val code = { Ui.views(main).firstNotNullOfOrNull { (it as? android.widget.TextView)?.text?.toString()?.takeIf { t -> it.isShown && t.matches(Regex("\\d{6} · \\d+с")) } } }
        Ui.click(main, "Код для входа на сайт")
        assertTrue(StandIns.waitUntil { code()?.endsWith(" · 90с") == true })
        val first = code()
        Ui.click(main, "Код для входа на сайт")
        // The second request must show a different code, counting from 90 s again.
        assertTrue(StandIns.waitUntil { code() != first && code()?.endsWith(" · 90с") == true })
        // Advancing the main looper by 10 s must move the count from 90 to 80 exactly once, so the
        // second request does not leave two countdowns ticking.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(code(), code()!!.endsWith(" · 80с"))
        Ui.click(main, "Копировать")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds only the six digits, without the seconds.
        assertTrue(clip.matches(Regex("\\d{6}")))
    }

    @Test
    fun theRouteCheckShowsTheRouteAndTheTunnel() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.click(main, "Проверить маршрут")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // With no core running, the dialog reports the tunnel as not started and the route as
        // STOPPED.
        assertTrue(StandIns.waitUntil {
            Ui.all(dialog).filterIsInstance<android.widget.TextView>().any { it.text.contains("Туннель: ядро не запущено") }
        })
        assertTrue(Ui.all(dialog).filterIsInstance<android.widget.TextView>().any { it.text.contains("Маршрут: STOPPED") })
    }

    /** Presses the update button and waits for the check; returns what the button says. */
    private fun checkForUpdate(btn: Button): String {
        // The button is disabled while the check runs, and its text once enabled again is the
        // result.
        btn.performClick()
        assertTrue(StandIns.waitUntil(20_000) { btn.isEnabled })
        return btn.text.toString()
    }

    private fun answerUpdateOffer(which: Int) {
        val offer = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(offer.isShowing)
        offer.getButton(which).performClick()
    }

    /** The app installed signed with "app-key"; the first check of the served build sets the baseline. Returns the update button. */
    private fun updateBaseline(hosts: com.zalrotec.freeze.stubs.PublicHostsStandIn): Button {
        // Serves build VERSION_CODE + 1 signed with app-key and makes the installed app report the
        // same signer, so only the version and the file time decide later checks.
        val (first, key) = StandIns.updateApk(BuildConfig.VERSION_CODE + 1, "app-key")
        com.zalrotec.freeze.stubs.PackageManagerStandIn.installedSigner(ctx, key)
        hosts.updateFile = first
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val btn = Ui.views(main).filterIsInstance<Button>().first { it.text.contains("бновлен") }
        // The first check only records the baseline, so it reports no updates.
        assertEquals("Обновлений нет", checkForUpdate(btn))
        return btn
    }

    /** The source serves build [versionCode] signed with [alias], made later than the baseline; the check offers it. */
    private fun offerLater(hosts: com.zalrotec.freeze.stubs.PublicHostsStandIn, btn: Button, versionCode: Int, alias: String) {
        // The new file's modification time is set one minute past the baseline's, so the check
        // sees it as made later.
        val later = hosts.updateFile!!.lastModified() + 60_000
        hosts.updateFile = StandIns.updateApk(versionCode, alias).first.apply { setLastModified(later) }
        assertEquals("Доступно обновление", checkForUpdate(btn))
    }

    @Test
    fun aNewerBuildIsOfferedPostponedThenDownloadedVerifiedAndInstalled() = StandIns.probeTargets().use { hosts ->
        val btn = updateBaseline(hosts)
        // VERSION_CODE + 2 is offered and postponed with the negative button.
        offerLater(hosts, btn, BuildConfig.VERSION_CODE + 2, "app-key")
        answerUpdateOffer(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Обновлений нет", checkForUpdate(btn)) // a postponed version is not offered again

        // A later VERSION_CODE + 3 is offered and accepted.
        offerLater(hosts, btn, BuildConfig.VERSION_CODE + 3, "app-key")
        answerUpdateOffer(android.content.DialogInterface.BUTTON_POSITIVE)
        // Downloaded, verified, and the install session committed: the button's progress clears.
        assertTrue(StandIns.waitUntil(30_000) { btn.text.isEmpty() })
        // The last installer session is answered with STATUS_SUCCESS, after which the button must
        // read Обновлено.
        assertTrue(com.zalrotec.freeze.stubs.PackageManagerStandIn.answerLastSession(ctx, android.content.pm.PackageInstaller.STATUS_SUCCESS))
        assertTrue(StandIns.waitUntil { btn.text == "Обновлено" })
    }

    @Test
    fun aBuildSignedWithAnotherKeyOrOlderThanTheAppIsRefusedAndNotInstalled() = StandIns.probeTargets().use { hosts ->
        val btn = updateBaseline(hosts)
        // Each entry pairs a build, a version code and a signing key, with the refusal text the
        // button must show: one build is older than the app, the other newer but signed with
        // other-key.
        for ((build, refusal) in listOf(
            (BuildConfig.VERSION_CODE - 1 to "app-key") to "Версия APK старее установленной",
            (BuildConfig.VERSION_CODE + 2 to "other-key") to "Подпись APK не совпадает с установленным приложением")) {
            offerLater(hosts, btn, build.first, build.second)
            answerUpdateOffer(android.content.DialogInterface.BUTTON_POSITIVE)
            assertTrue(btn.text.toString(), StandIns.waitUntil(30_000) { btn.text == "Ошибка: $refusal" })
            // A refused build leaves no ready update and opens no installer session.
            assertFalse(UpdateChecker.hasReadyUpdate())
            assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test
    fun theTvScannerReadsAQrCodeFromTheCameraAndTheMainScreenShowsIt() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        // Opens the scanner from the network-mode sheet and checks that the launched activity is
        // TvQrScanActivity.
        val openScanner = {
            Ui.startingWith(main, "Режим сети")!!.performClick()
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
                .first { it.text == "Телевизор: сканировать QR" }.performClick()
            shadowOf(main).nextStartedActivityForResult.also { assertEquals(TvQrScanActivity::class.java.name, it.intent.component!!.className) }
        }
        // Refused: the scanner says so and closes.
        val refused = Robolectric.buildActivity(TvQrScanActivity::class.java, openScanner().intent).setup().get()
        // Request code 42 answered with CAMERA denied must show the toast and close the scanner.
        refused.onRequestPermissionsResult(42, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals("Для сканирования QR нужен доступ к камере", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)

        // With the permission granted, a second scanner is opened from the same sheet.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.CAMERA)
        val request = openScanner()
        val scan = Robolectric.buildActivity(TvQrScanActivity::class.java, request.intent).setup().get()
        assertTrue(StandIns.waitUntil { com.zalrotec.freeze.stubs.CameraStandIn.bound().size == 2 })
        val stride = 208 // rows padded, as camera planes are
        // Builds a 200 x 200 luma frame in rows of 208 bytes: padding bytes and white modules get
        // -1, black modules 0, so a null matrix gives a blank frame. For i = 415 the column is 415
        // % 208 = 207, a padding byte, so it is -1; for i = 209 it reads module (1, 1).
        val frame = { matrix: com.google.zxing.common.BitMatrix? ->
            ByteArray(stride * 200) { i -> if (i % stride < 200 && matrix?.get(i % stride, i / stride) == true) 0 else -1 }
        }
        // A blank frame is accepted but decodes nothing, so after a fixed 1 s wait the scanner is
        // still open.
        assertTrue(com.zalrotec.freeze.stubs.CameraStandIn.deliver(frame(null), 200, 200, stride))
        StandIns.waitUntil(1000) { false }
        assertFalse(scan.isFinishing)
        // A real QR code for tv-pair:XYZ789 is rendered with ZXing at the frame's size.
        val qr = com.google.zxing.qrcode.QRCodeWriter().encode("tv-pair:XYZ789", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200)
        assertTrue(com.zalrotec.freeze.stubs.CameraStandIn.deliver(frame(qr), 200, 200, stride))
        assertTrue(StandIns.waitUntil { scan.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The scanner's result code and intent are handed to the main screen by hand, which then
        // shows the decoded text.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("QR с телевизора: tv-pair:XYZ789", Ui.startingWith(main, "QR с телевизора")!!.text.toString())
    }

    @Test
    fun anAdminSwitchesTheVpnSchemeFromTheMainScreen() {
        // markDev marks vera on the control plane, and logging in again picks the change up.
        cp.markDev("vera")
        assertTrue(AuthHelper.doLogin(ctx, "vera", "secret-3").ok)
        val legacyLink = AuthHelper.getConnectionVlessUri(ctx, false)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        (Ui.text(main, "Схема: v2").parent as android.view.View).performClick()
        assertTrue(StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "V2 включён" })
        assertEquals("v2", AuthHelper.vpnScheme)
        val v2Link = AuthHelper.getConnectionVlessUri(ctx, false)
        assertTrue(v2Link.startsWith("vless://"))
        // The v2 link must differ from the legacy one taken before the switch.
        assertNotEquals(legacyLink, v2Link)
    }

    @Test
    fun aSchemeTheServerAssignsMovesTheRunningRouteOntoItAndTheMainScreenShowsIt() {
        cp.markDev("vera")
        assertTrue(AuthHelper.doLogin(ctx, "vera", "secret-3").ok)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        // A scheme counts as shown when its label is drawn in the screen's GREEN.
        val shown = { scheme: String -> Ui.text(main, "Схема: $scheme").currentTextColor == main.GREEN }
        assertTrue(shown("legacy"))
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        StandIns.runStartedService(ctx)
        cp.assignScheme("vera", "v2")
        AuthHelper.stopHeartbeat()
        AuthHelper.startHeartbeat() // the next beat carries the assignment
        // The wait covers both the applied scheme and the label colour, up to 20 s.
        assertTrue(StandIns.waitUntil(20_000) { AuthHelper.appliedVpnScheme == "v2" && shown("v2") })
        assertFalse(shown("legacy"))
        // The running route must have moved onto the cached link for v2 without the test
        // restarting it.
        val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route.exitUri
        assertEquals(AuthHelper.getCachedVlessUri(ctx), live)
        assertTrue(VlessEngine.isRunning())
        // Traffic still passes through the socks port after the move.
        StandIns.echoServer().use { echo ->
            assertEquals("v2", StandIns.throughSocks(VlessEngine.liveSocksPort(), echo.localPort, "v2"))
        }
    }

    private fun pickServer(main: Activity, name: String) {
        Ui.startingWith(main, "Сервер: ")!!.performClick()
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.RadioButton>()
            .first { it.text == AuthHelper.serverLabel(name) }.performClick()
    }

    /**
     * Null when no route is live.
     */
    private fun liveExit(): String? = VlessEngine.captureLiveRouteSnapshot(ctx)?.route?.exitUri

    @Test
    fun theServerWarpRouteRunsTheWarpEntryOfTheServerListAndAServerChangeLeavesIt() {
        val links = ctx.getSharedPreferences("antiblock", 0)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        pickServer(main, "WARP (сервер)")
        assertTrue(WarpRemoteRoute.isSelected())
        Ui.vpnSwitch(main).performClick()
        assertTrue(StandIns.waitUntil { shadowOf(ctx).peekNextStartedService() != null })
        StandIns.runStartedService(ctx)
        // The live exit is the link stored under vless_uri_warp.
        assertEquals(links.getString("vless_uri_warp", null), liveExit())

        pickServer(main, "NL")
        // Changing the server while connected moves the live exit, and picking the warp entry
        // again restores it; the service is still running at the end.
        assertTrue(StandIns.waitUntil { liveExit() == links.getString("vless_uri_nl", null) })
        pickServer(main, "WARP (сервер)")
        assertTrue(StandIns.waitUntil { liveExit() == links.getString("vless_uri_warp", null) })
        assertTrue(AntiblockVpnService.isRunning())
    }

    @Test
    fun appsOnTheWarpLaneGoThroughTheLocalWarpAccountOrTheVpsWithoutOne() {
        // The package's VPS flag is turned off before the engine writes its config.
        VpnAppRoutePolicy.setVpsEnabled(ctx, "org.telegram.messenger", false)
        // Reads the written xray_config.json and returns the first routing rule whose inboundTag
        // list mentions lane-warp.
        val warpRule = {
            val rules = org.json.JSONObject(File(ctx.filesDir, "xray_config.json").readText()).getJSONObject("routing").getJSONArray("rules")
            (0 until rules.length()).map { rules.getJSONObject(it) }.first { it.optJSONArray("inboundTag")?.toString()?.contains("lane-warp") == true }
        }
        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        // No account yet and the WARP API cannot be reached here: the lane falls back to the VPS and says why.
        assertEquals("proxy", warpRule().getString("outboundTag"))
        assertTrue(WarpAccount.lastError, WarpAccount.lastError.startsWith("WARP register"))

        // A stored account with a 44-character key and an address makes the next start send the
        // lane to the warp outbound.
        SensitivePrefs.setWarpAccountJson(ctx, org.json.JSONObject().put("secretKey", "k".repeat(44)).put("address", "172.16.0.2/32").toString())
        assertTrue(VlessEngine.startOwned(ctx, AuthHelper.getConnectionVlessUri(ctx, false), false).started)
        assertEquals("warp", warpRule().getString("outboundTag"))
        assertTrue(WarpAccount.lastOutboundReady)
    }

    @Test
    fun aWhiteCarrierPickedByHandCarriesTheChainToTheServerAndTheServiceComesUp() {
        val targets = StandIns.probeTargets()
        val carrierServer = StandIns.echoServer(4434)
        try {
            val carrier = "vless://66666666-2222-3333-4444-555555555555@127.0.0.1:4434?type=tcp#white"
            val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
            pickCarrierByHand(main, "https://not-a-carrier.example/")
            assertEquals("Это не ссылка vless://", main.errText.text.toString())
            pickCarrierByHand(main, carrier)
            assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
            StandIns.runStartedService(ctx)
            assertEquals("", main.errText.text.toString()) // the earlier attempt's error goes once the route is up
            val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route
            // The route is a CHAIN, the picked carrier in front and the account's exit behind it,
            // with bypass mode on.
            assertEquals(VlessEngine.Kind.CHAIN, live.kind)
            assertEquals(carrier, live.carrierUri)
            assertEquals(AuthHelper.getConnectionVlessUri(ctx, false), live.exitUri)
            assertTrue(VlessEngine.isBypassMode())
        } finally {
            targets.close()
            carrierServer.close()
        }
    }

    @Test
    fun theWhitelistDialogRefreshesThePoolFromTheMirrorTrustingABundledCa() {
        // Three lines with one malformed: the refresh must accept two and reject one, and the pool
        // text reports lines=3 accepted=2 rejected=1.
        cp.whitelist = listOf(StandIns.carrier(4437, "wl-1"), "vless://broken-line", StandIns.carrier(4438, "wl-2")).joinToString("\n")
        // A CA the app bundles (assets/extra_ca) is trusted beside the system's; the mirror is fetched through it.
        val bundled = File("target/stubs/standin.cer").inputStream().use { java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // The certificate from target/stubs/standin.cer is added to NetHelper's extra CAs, after
        // which an extra socket factory must exist.
        com.zalrotec.freeze.NetHelper.installExtraCaCerts(listOf(bundled as java.security.cert.X509Certificate))
        assertNotNull(com.zalrotec.freeze.NetHelper.extraCaSocketFactory())
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        Ui.startingWith(main, "Режим сети")!!.performClick()
        Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "Белые списки" }.performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The pool line is found by its text before the refresh, taken from poolDiagnostics.
        val pool = Ui.all(dialog).filterIsInstance<android.widget.TextView>().first { it.text.toString() == WhitelistSubscription.poolDiagnostics(ctx) }
        val refresh = Ui.all(dialog).filterIsInstance<Button>().first { it.text == "Обновить список" }
        refresh.performClick()
        // Waits up to 60 s for the button to be enabled again and the pool line to report 2.
        assertTrue(StandIns.waitUntil(60_000) { refresh.isEnabled && pool.text.startsWith("Пул: 2") })
        assertTrue(pool.text.toString(), pool.text.contains("строк=3 принято=2 отсеяно=1"))
    }

    @Test
    fun whitelistModeSkipsADeadPoolCarrierAndCarriesTheChainThroughALiveOne() {
        val targets = StandIns.probeTargets()
        val live = StandIns.echoServer(4438)
        try {
            // The dead carrier on 4437 comes first and the live one on 4438 second; mode 13 is
            // stored before the screen opens so the switch starts in that mode.
            cp.whitelist = listOf(StandIns.carrier(4437, "dead"), StandIns.carrier(4438, "live")).joinToString("\n")
            ctx.getSharedPreferences("antiblock", 0).edit().putInt("mode", 13).commit()
            val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
            Ui.vpnSwitch(main).performClick()
            // The start is awaited for up to 120 s, with the status line as the failure message.
            assertTrue(main.xrayText.text.toString(), StandIns.waitUntil(120_000) { shadowOf(ctx).peekNextStartedService() != null })
            StandIns.runStartedService(ctx)
            val route = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route
            // The error line and the engine's log dump are the failure message if the route is not
            // a chain.
            assertEquals(main.errText.text.toString() + "\n" + VlessEngine.testLogDump(), VlessEngine.Kind.CHAIN, route.kind)
            assertEquals(StandIns.carrier(4438, "live"), route.carrierUri)
        } finally {
            targets.close()
            live.close()
        }
    }

    @Test
    fun theAutoPickTakesTheServerThatAnswersAndRotatesWhenNoneDoes() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val pickAuto = {
            Ui.startingWith(main, "Сервер: ")!!.performClick()
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.RadioButton>()
                .first { it.text == "Авто (быстрейший)" }.performClick()
        }
        // NL is picked first so auto has a previous pick, then the default server on 4433 is
        // closed.
        pickServer(main, "NL")
        exitServer.close()
        // Only VPS2b (the stand-in's second port) answers.
        java.net.ServerSocket(4434, 50, java.net.InetAddress.getByName("127.0.0.1")).use {
            pickAuto()
            assertTrue(StandIns.waitUntil { AuthHelper.selectedServerId == "vps2b" })
        }
        // Auto stays selected even though it settled on vps2b.
        assertTrue(AuthHelper.isServerAuto(ctx))
        pickServer(main, "NL")
        pickAuto() // nothing answers: the one after the last pick
        assertTrue(StandIns.waitUntil { AuthHelper.selectedServerId == "vps2" })
    }

    @Test
    fun theWhiteCarrierAloneCarriesTheBypassWithoutTheServer() {
        val targets = StandIns.probeTargets()
        val carrierServer = StandIns.echoServer(4435)
        try {
            val carrier = "vless://77777777-2222-3333-4444-555555555555@127.0.0.1:4435?type=tcp#white"
            val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
            // Chooses the white-direct entry in the network-mode sheet.
            val bypassDirect = {
                Ui.startingWith(main, "Режим сети")!!.performClick()
                Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>()
                    .first { it.text == "Белый вход напрямую (без VPS)" }.performClick()
            }
            // No carrier and an empty list: the search fails and its last step leaves the status line.
            bypassDirect()
            assertTrue(StandIns.waitUntil(30_000) { main.errText.text.startsWith("Список белых входов пуст") })
            assertEquals("", main.xrayText.text.toString())

            // A manual carrier on 4435 gives the second search a route to use.
            SensitivePrefs.setManualChainUri(ctx, carrier)
            bypassDirect()
            assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
            // Before the service runs, the status line starts with Xray: and is drawn in GREEN.
            assertTrue(main.xrayText.text.toString(), main.xrayText.text.startsWith("Xray: "))
            assertEquals(main.GREEN, main.xrayText.currentTextColor)
            StandIns.runStartedService(ctx)
            val live = VlessEngine.captureLiveRouteSnapshot(ctx)!!.route
            // The live route is WHITE_DIRECT and uses the manual carrier.
            assertEquals(VlessEngine.Kind.WHITE_DIRECT, live.kind)
            assertEquals(carrier, live.carrierUri)
            assertTrue(VlessEngine.isWhiteDirectMode())
        } finally {
            targets.close()
            carrierServer.close()
        }
    }
}
