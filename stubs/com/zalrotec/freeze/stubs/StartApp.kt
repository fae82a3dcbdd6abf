package com.zalrotec.freeze.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import com.zalrotec.freeze.remote.AntiblockActivity
import com.zalrotec.freeze.remote.StandIns
import com.zalrotec.freeze.remote.Ui
import com.zalrotec.freeze.remote.VpnMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command, not a test (surefire runs it only when named): Robolectric stands in
 * for the phone. With the control-plane stand-in up and the stand-in core installed, it starts App
 * and the launcher activity, prints what each screen shows and saves it to target/start/<name>.png.
 * A fresh install is logged out, so the launcher sends the user on to the login screen: both show.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ControlPlaneStandIn(File("target/stubs/standin.p12")).use {
            val app = RuntimeEnvironment.getApplication()
            AndroidKeyStoreStandIn.install()
            StandIns.installCore(app)
            StandIns.online(app)
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val main = Robolectric.buildActivity(VpnMainActivity::class.java, launcher).setup().get()
            show("main", main)
            // When the launcher starts no further activity, only the main screen is printed and
            // saved.
            val next = shadowOf(main).nextStartedActivity ?: return
            show("login", Robolectric.buildActivity(AntiblockActivity::class.java, next).setup().get())
        }
    }

    private fun show(name: String, a: Activity) {
        ShadowLooper.idleMainLooper()
        println("== $name: ${a.javaClass.simpleName} ==")
        Ui.views(a).filterIsInstance<TextView>().filter { it.isShown }.forEach { v ->
            val text = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else v.text.toString()
            if (text.isNotBlank()) println("  $text")
        }
        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path} (${root.width}x${root.height})")
    }
}
