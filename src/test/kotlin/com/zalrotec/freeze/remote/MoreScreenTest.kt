/*
 * Drives the more screen of AntiblockActivity under Robolectric through its buttons, checkboxes
 * and dialogs. It checks the effects in the stored app choices, the lanes of VpnAppRoutePolicy,
 * the config the core is started with and the records the ControlPlaneStandIn keeps. Before each
 * test, setUp registers and logs in a user against a new ControlPlaneStandIn, and each test then
 * builds a fresh activity. Views are found by their visible text, hint or content description, so
 * a changed label breaks these lookups. Work the screen does off the test thread is awaited with
 * StandIns.waitUntil, which also runs the main looper between checks.
 */
package com.zalrotec.freeze.remote

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The "more" screen's app picker, RU-direct editor and diagnostics, through its controls. */
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    /**
     * The Robolectric application, used by the screen, the stores and the package manager in every
     * test.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A new instance for each test, closed in tearDown.
     */
    private lateinit var cp: ControlPlaneStandIn

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
        // Leaves an unpaid, verified user logged in; tests that need more mark the account and log
        // in again.
        StandIns.signUp(ctx, cp, "dina", "secret-5")
    }

    @After
    fun tearDown() {
        // Stops any heartbeat the login may have started before the control plane it talks to is
        // closed.
        AuthHelper.stopHeartbeat()
        cp.close()
    }

    /**
     * Every view under the most recently shown dialog; this throws when no dialog has been shown,
     * so call it only after an action opened one.
     */
    private fun dialogViews() = Ui.all(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun pickingAnAppChangesTheServiceSelectionAndItsDnsLane() {
        val app = ComponentName("org.example.reader", "org.example.reader.Main")
        // A launcher activity is registered so the package has an entry the picker can list as a
        // row.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(app)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test clicks.
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Прил.: какие приложения идут через VPN")
        // A lambda rather than a value, so the row is looked up again before each use, since the
        // dialog's views can change after a click.
        val row = { appRow("org.example.reader") }
        // The list fills only after the looper runs, so the row is awaited instead of read at
        // once.
        assertTrue(StandIns.waitUntil { row() != null })
        // Each row has exactly one checkbox; single() fails the test if the layout ever has more.
        Ui.all(row()!!).filterIsInstance<CheckBox>().single().performClick()
        assertEquals(setOf("org.example.reader"), AntiblockVpnService.getSelectedApps(ctx))
        assertTrue("org.example.reader" in VpnAppRoutePolicy.vpsPackages(ctx))

        // With the box checked, the row's DNS button moves the app onto the DNS lane, and the
        // dialog then shows its lane as VPS with Smart DNS.
        Ui.all(row()!!).filterIsInstance<Button>().first { it.text == "DNS" }.performClick()
        assertTrue("org.example.reader" in VpnAppRoutePolicy.dnsPackages(ctx))
        assertTrue(StandIns.waitUntil { dialogViews().filterIsInstance<TextView>().any { it.text == "через VPS · Smart DNS" } })

        // Unchecking clears both the selection and the DNS choice, so a later pick starts without
        // DNS.
        Ui.all(row()!!).filterIsInstance<CheckBox>().single().performClick()
        assertTrue(AntiblockVpnService.getSelectedApps(ctx).isEmpty())
        assertFalse("org.example.reader" in VpnAppRoutePolicy.dnsPackages(ctx))
    }

    @Test
    fun uncheckingAnAppDropsItsStoredSmartDnsServiceAndAfterDnsWasTurnedOffItComesBackOnTheVps() {
        // Picking this package stores a Smart DNS service for it and turns its DNS lane on, as the
        // asserts below show.
        installLauncherApp("com.anthropic.claude")
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Прил.: какие приложения идут через VPN")
        pickApp("com.anthropic.claude")
        assertTrue("claude" in AntiblockVpnService.getSmartDnsServices(ctx))
        // DNS was on after the pick, so this click turns it off.
        Ui.all(appRow("com.anthropic.claude")!!).filterIsInstance<Button>().first { it.text == "DNS" }.performClick()
        assertFalse("com.anthropic.claude" in VpnAppRoutePolicy.dnsPackages(ctx))
        // The second pick unchecks the box; with DNS already off, the stored Smart DNS service is
        // dropped as well.
        pickApp("com.anthropic.claude")
        assertFalse("claude" in AntiblockVpnService.getSmartDnsServices(ctx))
        // Picked a third time, the package comes back on the VPS lane only, without DNS.
        pickApp("com.anthropic.claude")
        assertTrue("com.anthropic.claude" in VpnAppRoutePolicy.vpsPackages(ctx))
        assertFalse("com.anthropic.claude" in VpnAppRoutePolicy.dnsPackages(ctx))
    }

    @Test
    fun theTopButtonConnectsAndTheRuEditorsDomainsGoDirectOnlyWithTheRuSwitchOn() {
        // The account is marked paid and logs in again, then the core, VPN consent and a validated
        // network are prepared so the top button can connect.
        cp.markPaid("dina")
        assertTrue(AuthHelper.doLogin(ctx, "dina", "secret-5").ok)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "RU-домены напрямую")
        // Input with spaces and capitals is stored trimmed and lower-cased, as the assert on
        // bank.example shows.
        dialogViews().filterIsInstance<EditText>().first { it.hint == "Добавить домен, например bank.ru" }.setText(" Bank.Example ")
        dialogViews().filterIsInstance<Button>().first { it.text == "Добавить" }.performClick()
        assertTrue("bank.example" in RuDirectDomains.load(ctx))
        // The label must match the stored list's size, whatever entries the list held before the
        // addition.
        val count = RuDirectDomains.load(ctx).size
        assertEquals("Доменов: $count", dialogViews().filterIsInstance<TextView>().first { it.text.startsWith("Доменов") }.text.toString())
        // Each call connects and disconnects anew, so it reads the config written for the switch's
        // state at that moment.
        val ruRule = { connectWithTheTopButtonAndReadTheRuRule(screen) }
        val ruSwitch = Ui.text(screen, "РФ напрямую") as android.widget.CompoundButton
        assertFalse(ruSwitch.isChecked)
        ruSwitch.performClick()
        // With the switch on, the core's rule holding domain:ru also carries the added domain.
        assertTrue(ruRule()!!.contains("domain:bank.example"))
        ruSwitch.performClick()
        // With the switch off, no rule holding domain:ru is written at all.
        assertEquals(null, ruRule())

        // Each domain row has a delete button whose content description names its domain.
        dialogViews().filterIsInstance<Button>().first { it.contentDescription == "Удалить bank.example" }.performClick()
        assertFalse("bank.example" in RuDirectDomains.load(ctx))
        assertEquals(count - 1, RuDirectDomains.load(ctx).size)
    }

    @Test
    fun diagnosticsCollectsAReportIntoThePanel() {
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        val btn = Ui.views(screen).filterIsInstance<Button>().first { it.text == "Диагностика" }
        btn.performClick()
        // The button stays disabled while the report is built; its return to enabled marks the
        // end, allowed up to 30 seconds.
        assertTrue(StandIns.waitUntil(30_000) { btn.isEnabled })
        // The report panel is the only selectable text view on the screen; single() fails if
        // another appears.
        val panel = Ui.views(screen).filterIsInstance<TextView>().filter { it.isTextSelectable }.single()
        assertTrue(panel.text.toString(), panel.text.contains("VPN"))
        assertTrue(panel.text.contains("Версия приложения: ${com.zalrotec.freeze.BuildConfig.VERSION_NAME}"))
    }

    /** Connects with the top button, returns the core's RU direct rule (null without one) and disconnects with it. */
    private fun connectWithTheTopButtonAndReadTheRuRule(screen: AntiblockActivity): List<String>? {
        // The same view, found by its content description, both connects and, on the second click,
        // disconnects.
        val top = Ui.views(screen).first { it.contentDescription == "Подключить" }
        top.performClick()
        // The click only queues the start of the VPN service under Robolectric, so
        // StandIns.runStartedService has to run it.
        assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
        val service = StandIns.runStartedService(ctx)
        assertTrue(VlessEngine.isRunning())
        // The rules are read from the config file in the app's files directory while the core is
        // still running.
        val rules = org.json.JSONObject(File(ctx.filesDir, "xray_config.json").readText()).getJSONObject("routing").getJSONArray("rules")
        // The RU direct rule is the first whose domain array holds domain:ru; rules without a
        // domain array are passed over.
        val ru = (0 until rules.length()).map { rules.getJSONObject(it) }.firstOrNull { r ->
            r.optJSONArray("domain")?.let { d -> (0 until d.length()).any { d.getString(it) == "domain:ru" } } == true
        }
        // Disconnects; once both the service and the core report stopped, the service object is
        // destroyed by hand, so the next call starts from a clean state.
        top.performClick()
        assertTrue(StandIns.waitUntil { !AntiblockVpnService.isRunning() && !VlessEngine.isRunning() })
        service.onDestroy()
        // null when no rule held domain:ru.
        return ru?.getJSONArray("domain")?.let { d -> (0 until d.length()).map { d.getString(it) } }
    }

    private fun installLauncherApp(pkg: String) {
        val app = ComponentName(pkg, "$pkg.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(app)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The row is the package label's grandparent, so this relies on the label sitting two levels
     * down in each row; null until that row exists.
     */
    private fun appRow(pkg: String) =
        dialogViews().filterIsInstance<TextView>().firstOrNull { it.text == pkg }?.parent?.parent as? android.view.ViewGroup

    private fun pickApp(pkg: String) {
        // Waits for the row, then toggles its checkbox: an unpicked app gets picked and a picked
        // one unpicked.
        assertTrue(StandIns.waitUntil { appRow(pkg) != null })
        Ui.all(appRow(pkg)!!).filterIsInstance<CheckBox>().single().performClick()
    }

    @Test
    fun geminiBringsTheGoogleAppAndItsNlRoutesAndTelegramOffersTheLocalProxy() {
        listOf("com.google.android.apps.bard", "com.google.android.googlequicksearchbox", "org.telegram.messenger").forEach(::installLauncherApp)
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Прил.: какие приложения идут через VPN")
        pickApp("com.google.android.apps.bard")
        // Picking only the first package selects both the first and the second.
        assertEquals(setOf("com.google.android.apps.bard", "com.google.android.googlequicksearchbox"), AntiblockVpnService.getSelectedApps(ctx))
        // The routes reach the ControlPlaneStandIn asynchronously, so their count is awaited
        // before their contents are compared.
        assertTrue(StandIns.waitUntil { cp.domainRoutes.size == AntiblockActivity.GEMINI_VPS_ROUTE_DOMAINS.size })
        // Every domain in GEMINI_VPS_ROUTE_DOMAINS is routed with the suffix ->nl.
        assertEquals(AntiblockActivity.GEMINI_VPS_ROUTE_DOMAINS.map { "$it->nl" }.toSet(), cp.domainRoutes.toSet())

        // Kept so the picker can be told apart from the dialog the next pick opens.
        val picker = ShadowDialog.getLatestDialog()
        pickApp("org.telegram.messenger")
        // Picking the third package opens a separate alert rather than only ticking the box.
        val hint = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(hint !== picker)
        // Accepting the alert leads to a dialog that names the local proxy's port.
        hint.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIns.waitUntil {
            Ui.all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().any { it.text.contains("порт 10808") }
        })
    }

    /**
     * Clicks the diagnostics button with text [label], waits up to 60 seconds for it to be enabled
     * again and returns the report panel's text.
     */
    private fun runDiagnostics(screen: AntiblockActivity, label: String): String {
        val btn = Ui.views(screen).filterIsInstance<Button>().first { it.text == label }
        btn.performClick()
        assertTrue(StandIns.waitUntil(60_000) { btn.isEnabled })
        return Ui.views(screen).filterIsInstance<TextView>().single { it.isTextSelectable }.text.toString()
    }

    @Test
    fun rawProbeAndTheAdminUploadRunFromTheDiagnosticsPanel() {
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        assertTrue(runDiagnostics(screen, "Raw").isNotBlank())
        val probe = runDiagnostics(screen, "Проба")
        // With no core running, the probe says the tunnel's core is not started and still ends
        // with its completion line.
        assertTrue(probe, probe.contains("Туннель: ядро не запущено") && probe.trimEnd().endsWith("Проверка маршрута завершена"))
        // An ordinary user's screen has no upload button.
        assertFalse(Ui.views(screen).any { (it as? Button)?.text == "На VPS" })

        // A second account, marked dev on the ControlPlaneStandIn, gets the upload button on a
        // newly built activity.
        StandIns.signUp(ctx, cp, "admin", "secret-0")
        cp.markDev("admin")
        assertTrue(AuthHelper.doLogin(ctx, "admin", "secret-0").ok)
        val admin = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(admin, "На VPS")
        // A toast confirms the upload; the ControlPlaneStandIn then holds exactly one report.
        assertTrue(StandIns.waitUntil(60_000) { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Отправлено" })
        assertEquals(1, cp.diagnostics.size)
    }
}
