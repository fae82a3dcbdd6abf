package com.zalrotec.freeze.remote

import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Register, confirm the code, log out and in, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var cp: ControlPlaneStandIn

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
    }

    @After
    fun tearDown() {
        AuthHelper.stopHeartbeat()
        cp.close()
    }

    @Test
    fun registerConfirmTheCodeThenLogOutAndLogInWithAWrongThenTheRightPassword() {
        val screen = Robolectric.buildActivity(AntiblockActivity::class.java).setup().get()
        Ui.click(screen, "Регистрация")
        Ui.field(screen, "Логин").setText("anna")
        Ui.field(screen, "Пароль").setText("secret-1")
        Ui.field(screen, "Email").setText("anna@mail.example")
        Ui.click(screen, "Создать аккаунт")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Код отправлен на anna@mail.example") != null })

        Ui.field(screen, "Код из письма").setText(cp.codeFor("anna"))
        Ui.click(screen, "Подтвердить")
        assertTrue(StandIns.waitUntil { AuthHelper.isLoggedIn && Ui.startingWith(screen, "anna · ") != null })
        // The account is unpaid until someone pays: the screen offers the payment.
        assertTrue(AuthHelper.subscriptionExpired)
        assertTrue(Ui.views(screen).any { it.isShown && (it as? android.widget.Button)?.text == "Оплатить / продлить" })

        Ui.click(screen, "Выйти")
        assertTrue(StandIns.waitUntil { !AuthHelper.isLoggedIn && Ui.views(screen).any { it.isShown && (it as? android.widget.Button)?.text == "Войти" } })
        Ui.field(screen, "Логин").setText("anna")
        Ui.field(screen, "Пароль").setText("wrong-pass")
        Ui.click(screen, "Войти")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Неверный логин или пароль") != null })
        assertFalse(AuthHelper.isLoggedIn)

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
        Ui.field(screen, "Код из письма").setText("000000")
        Ui.click(screen, "Подтвердить")
        assertTrue(StandIns.waitUntil { Ui.startingWith(screen, "Неверный код") != null })
        assertFalse(AuthHelper.isLoggedIn)

        val login = AuthHelper.doLogin(screen, "boris", "secret-2")
        assertFalse(login.ok)
        assertTrue(login.needsVerification)
    }
}
