/*
 * A Robolectric test of application start. It checks what App.onCreate leaves behind: the crash
 * handler, the IPv4 property, a detected network type and a runtime-registered trusted Wi-Fi
 * receiver. It then checks that the launcher opens VpnMainActivity, which shows the off label and,
 * with no user logged in, starts AntiblockActivity.
 */
package com.zalrotec.freeze

import com.zalrotec.freeze.remote.AdaptiveProbeBudget
import com.zalrotec.freeze.remote.AntiblockActivity
import com.zalrotec.freeze.remote.TrustedWifiAutoVpnReceiver
import com.zalrotec.freeze.remote.VpnMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun theAppStartsAndTheLauncherShowsSendingALoggedOutUserToLogIn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // App.onCreate: crash log first, the helpers bound, trusted Wi-Fi registered at runtime.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashLog::class.java.name))
        assertEquals("true", System.getProperty("java.net.preferIPv4Stack"))
        // Any value except "unknown" passes.
        assertNotEquals("unknown", AdaptiveProbeBudget.currentNet())
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is TrustedWifiAutoVpnReceiver })

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(VpnMainActivity::class.java.name, launcher.component!!.className)
        val main = Robolectric.buildActivity(VpnMainActivity::class.java, launcher).setup().get()
        assertTrue(main.window.decorView.isShown)
        assertEquals("Выключен", main.btnVpn.text.toString())
        // nextStartedActivity returns the first intent the activity started, so the redirect must
        // already have happened during setup().
        assertEquals(AntiblockActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
