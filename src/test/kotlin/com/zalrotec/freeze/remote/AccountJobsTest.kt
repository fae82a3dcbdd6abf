/*
 * Drives account flows end to end against the control plane cp. Each test builds a screen, types
 * into fields found by label, clicks buttons by text, and polls with StandIns.waitUntil until the
 * expected text or AuthHelper state appears. assertTrue fails whenever waitUntil gives false.
 * setUp creates a new cp from a keystore file for every test. tearDown stops the AuthHelper
 * heartbeat before closing cp.
 */
package com.zalrotec.freeze.remote

import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Register, confirm the code, log out and in, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var cp: ControlPlaneStandIn

    @Before
    fun setUp() {
        // A PKCS#12 file, resolved relative to the working directory.
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
    }

    @After
    fun tearDown() {
        AuthHelper.stopHeartbeat()
        cp.close()
    }

    @Test
    fun registerConfirmTheCodeThenLogOutAndLogInWithAWrongThenTheRightPassword() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks.
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Регистрация")
        Ui.field(screen, "Логин").setText("anna")
        Ui.field(screen, "Пароль").setText("secret-1")
        Ui.field(screen, "Email").setText("anna@mail.example")
        Ui.click(screen, "Создать аккаунт")
        // Registration succeeded once the status line reports that the code was sent to the typed
        // address.
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Код отправлен на anna@mail.example") != null })

        // The code is read from cp for this login, so it is the one cp issued.
        Ui.field(screen, "Код из письма").setText(cp.codeFor("anna"))
        Ui.click(screen, "Подтвердить")
        // A logged-in screen shows a line starting with the login followed by " · ".
        assertTrue(StandIns.waitUntil { AuthHelper.isLoggedIn && Ui.startingWith(screen, "anna · ") != null })
        // The account is unpaid until someone pays: the screen offers the payment.
        assertTrue(AuthHelper.subscriptionExpired)
        assertTrue(Ui.views(screen).any { it.isShown && (it as? android.widget.Button)?.text == "Оплатить / продлить" })

        // Logs out, then tries a wrong password: the error shows up and the session stays logged
        // out.
        Ui.click(screen, "Выйти")
        assertTrue(StandIns.waitUntil { !AuthHelper.isLoggedIn && Ui.views(screen).any { it.isShown && (it as? android.widget.Button)?.text == "Войти" } })
        Ui.field(screen, "Логин").setText("anna")
        Ui.field(screen, "Пароль").setText("wrong-pass")
        Ui.click(screen, "Войти")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Неверный логин или пароль") != null })
        assertFalse(AuthHelper.isLoggedIn)

        // Only the password is retyped, because the login field still holds its value.
        Ui.field(screen, "Пароль").setText("secret-1")
        Ui.click(screen, "Войти")
        assertTrue(StandIns.waitUntil { AuthHelper.isLoggedIn })
        assertEquals("anna", AuthHelper.login)
    }

    @Test
    fun aWrongCodeIsRefusedAndTheAccountCannotLogInUnconfirmed() {
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Регистрация")
        Ui.field(screen, "Логин").setText("boris")
        Ui.field(screen, "Пароль").setText("secret-2")
        Ui.field(screen, "Email").setText("boris@mail.example")
        Ui.click(screen, "Создать аккаунт")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Код отправлен на") != null })
        // A code that cp did not issue.
        Ui.field(screen, "Код из письма").setText("000000")
        Ui.click(screen, "Подтвердить")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Неверный код") != null })
        assertFalse(AuthHelper.isLoggedIn)

        // Calls doLogin directly with the right password of the unconfirmed account: the result is
        // not ok and asks for verification.
        val login = AuthHelper.doLogin(screen, "boris", "secret-2")
        assertFalse(login.ok)
        assertTrue(login.needsVerification)
    }

    @Test
    fun theSavedSessionOfAnUnpaidAccountBeatsAfterARestartAndTheBeatStopsTheVpn() {
        val ctx = RuntimeEnvironment.getApplication()
        // Signs up, then simulates a restart by stopping the heartbeat and running App.onCreate
        // again on the same application, which still holds the saved session.
        StandIns.signUp(ctx, cp, "ilya", "secret-6")
        // The process ends and starts again with the saved session: the app and its launcher.
        AuthHelper.stopHeartbeat()
        (ctx as com.zalrotec.freeze.App).onCreate()
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val vpnSwitch = Ui.vpnSwitch(main)
        StandIns.vpnReady(ctx)
        VlessEngine.allowLaunch()
        // The engine starts on a local vless link before the service starts, and runStartedService
        // returns the service object for later cleanup.
        assertTrue(VlessEngine.startOwned(ctx, "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:4433?type=tcp#exit", false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        val service = StandIns.runStartedService(ctx)
        assertTrue(StandIns.waitUntil { vpnSwitch.isChecked && main.btnVpn.text == "Включён" })

        // The saved session's next beat (60 s after the start) finds the subscription expired; the shown screen follows.
        assertTrue(StandIns.waitUntil(75_000) { !VlessEngine.isRunning() && !AntiblockVpnService.isRunning() })
        assertTrue(StandIns.waitUntil { !vpnSwitch.isChecked && main.btnVpn.text == "Выключен" })
        // The service object obtained from runStartedService is destroyed after the stop has been
        // seen.
        service.onDestroy()
        // The expired beat stops the VPN but does not log the user out.
        assertTrue(AuthHelper.isLoggedIn)
    }

    @Test
    fun aResentCodeReplacesTheOldOneAndTheScreenNoticesAConfirmationMadeElsewhere() {
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Регистрация")
        Ui.field(screen, "Логин").setText("lena")
        Ui.field(screen, "Пароль").setText("secret-4")
        Ui.field(screen, "Email").setText("lena@mail.example")
        Ui.click(screen, "Создать аккаунт")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Код отправлен на") != null })
        // Keeps the first code so the resent one can be compared with it.
        val first = cp.codeFor("lena")
        Ui.click(screen, "Отправить повторно")
        // After a resend the button shows its 60 s cooldown.
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Повторно через 60с") != null })
        assertNotEquals(first, cp.codeFor("lena"))

        // The user confirms from the mail on another device: the screen's poll signs in by itself.
        val confirm = java.net.URL("https://control.example:8443/api/auth/verify_email").openConnection() as java.net.HttpURLConnection
        confirm.doOutput = true
        confirm.outputStream.use { it.write("{\"login\":\"lena\",\"code\":\"${cp.codeFor("lena")}\"}".toByteArray()) }
        // The server accepted the code, but the app has not polled yet, so it is still logged out.
        assertEquals(200, confirm.responseCode)
        assertFalse(AuthHelper.isLoggedIn)
        // The longer 20,000 ms wait, stepped by 500 ms, gives the screen's poll time to notice the
        // confirmation and sign in.
        assertTrue(StandIns.waitUntil(20_000, advanceMs = 500) { AuthHelper.isLoggedIn && Ui.startingWith(screen, "lena · ") != null })
    }

    @Test
    fun theAccountPanelOpensThePaymentChangesThePasswordAndASavedAccountLogsBackInWithOneTap() {
        val ctx = RuntimeEnvironment.getApplication()
        StandIns.signUp(ctx, cp, "kira", "secret-8")
        // Logging out first makes the new screen open on the login form.
        AuthHelper.doLogout(ctx)
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.field(screen, "Логин").setText("kira")
        Ui.field(screen, "Пароль").setText("secret-8")
        Ui.click(screen, "Войти")
        assertTrue(StandIns.waitUntil { AuthHelper.isLoggedIn && Ui.startingWith(screen, "Оплатить / продлить") != null })

        Ui.click(screen, "Оплатить / продлить")
        // The payment button starts an ACTION_VIEW intent for a page on the control-plane host.
        val pay = shadowOf(screen).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString, pay.dataString!!.startsWith("https://control.example"))

        Ui.click(screen, "Сменить пароль")
        // The password dialog is the latest dialog, and its two fields are told apart by hint.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        Ui.all(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().let {
            it.first { e -> e.hint == "Текущий пароль" }.setText("secret-8")
            it.first { e -> e.hint == "Новый пароль" }.setText("secret-9")
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast confirms that the server accepted the change.
        assertTrue(StandIns.waitUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Пароль изменён" })

        Ui.click(screen, "Выйти")
        // After logout the screen lists saved accounts, and tapping the login logs back in without
        // typing a password.
        assertTrue(StandIns.waitUntil { !AuthHelper.isLoggedIn && Ui.startingWith(screen, "Сохранённые аккаунты") != null })
        Ui.click(screen, "kira")
        assertTrue(StandIns.waitUntil { AuthHelper.isLoggedIn && Ui.startingWith(screen, "kira · ") != null })
    }
}
