/*
 * Covers the smaller components under Robolectric. The widget and the quick-settings tile both
 * lead to WidgetVpnConnectActivity when consent is needed, and stop the service on the next tap.
 * The whitelist refresh job is already scheduled as periodic and fetches the pool off the VPN. The
 * update installer receives a content URI from the FileProvider. setUp brings up
 * ControlPlaneStandIn, an echo server on 4433 and the ready and online states, and tearDown undoes
 * them. Service lifecycles are driven by hand: runStartedService runs a queued start, and
 * onDestroy is called once the stop is seen.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.service.quicksettings.Tile
import com.zalrotec.freeze.R
import com.zalrotec.freeze.stubs.ControlPlaneStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** The widget, the tile, the TV QR scanner, the refresh job and the update file's provider. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var cp: ControlPlaneStandIn
    private lateinit var exitServer: java.net.ServerSocket

    @Before
    fun setUp() {
        cp = ControlPlaneStandIn(File("target/stubs/standin.p12"))
        exitServer = StandIns.echoServer(4433)
        StandIns.vpnReady(ctx)
        StandIns.online(ctx)
    }

    @After
    fun tearDown() {
        StandIns.stopAll(ctx)
        cp.close()
        exitServer.close()
    }

    private fun paidLogin() = StandIns.signUp(ctx, cp, "olga", "secret-7", paid = true)

    @Test
    fun aWidgetTapAsksForConsentStartsTheVpnAndTheNextTapStopsIt() {
        paidLogin()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(AntiblockWidget::class.java, R.layout.widget_antiblock)
        // With consent still pending, tapping widget_bg must open the connect activity instead of
        // starting the service.
        widgets.getViewFor(id)!!.findViewById<android.view.View>(R.id.widget_bg)!!.performClick()
        ShadowLooper.idleMainLooper()
        val launch = shadowOf(ctx).nextStartedActivity
        assertEquals(WidgetVpnConnectActivity::class.java.name, launch.component!!.className)

        val connect = Robolectric.buildActivity(WidgetVpnConnectActivity::class.java, launch).create().get()
        // The connect activity asks for consent with startActivityForResult.
        val consent = shadowOf(connect).nextStartedActivityForResult
        // prepare is set to null before RESULT_OK is delivered, so consent reads as granted once
        // the activity handles the result.
        ShadowVpnService.setPrepareResult(null) // the user allows the VPN
        shadowOf(connect).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(StandIns.waitUntil(30_000) { shadowOf(ctx).peekNextStartedService() != null })
        val service = StandIns.runStartedService(ctx)
        // xray_error.log is the failure message if the engine did not come up.
        assertTrue(File(ctx.filesDir, "xray_error.log").readText(), VlessEngine.isRunning())
        assertTrue(StandIns.waitUntil { connect.isFinishing })

        // A second tap on the same widget stops both the service and the engine; onDestroy is then
        // run by hand.
        widgets.getViewFor(id)!!.findViewById<android.view.View>(R.id.widget_bg)!!.performClick()
        assertTrue(StandIns.waitUntil { !AntiblockVpnService.isRunning() && !VlessEngine.isRunning() })
        service.onDestroy()
    }

    @Test
    fun theTileShowsTheStateAndToggles() {
        ShadowVpnService.setPrepareResult(null)
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        // With no service running, the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // FLAG_NO_CREATE returns only an existing PendingIntent, so finding one under request code
        // 36924 shows the tile's click created it; its saved intent names the connect activity.
        val launch = PendingIntent.getActivity(ctx, 36924, Intent(ctx, WidgetVpnConnectActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        assertEquals(WidgetVpnConnectActivity::class.java.name, shadowOf(launch).savedIntent.component!!.className)

        VlessEngine.allowLaunch()
        assertTrue(VlessEngine.startOwned(ctx, "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:4433?type=tcp#exit", false).started)
        assertTrue(AntiblockVpnService.start(ctx))
        val service = StandIns.runStartedService(ctx)
        assertTrue(StandIns.waitUntil { tile.qsTile.state == Tile.STATE_ACTIVE })
        // the tile may first draw PARTIAL (also STATE_ACTIVE) before the service runs; ON comes in a later redraw
        StandIns.waitUntil { tile.qsTile.contentDescription == "369 SeCuRe: Включён" }
        assertEquals("369 SeCuRe: Включён", tile.qsTile.contentDescription)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        var stopped: Intent? = null
        // nextStoppedService consumes its entry, so the elvis operator keeps the first non-null
        // value across retries.
        assertTrue(StandIns.waitUntil { stopped = stopped ?: shadowOf(ctx).nextStoppedService; stopped != null })
        assertEquals(AntiblockVpnService::class.java.name, stopped!!.component!!.className)
        service.onDestroy()
        // The tile returns to inactive once the service is destroyed.
        assertTrue(StandIns.waitUntil { tile.qsTile.state == Tile.STATE_INACTIVE })
    }

    @Test
    fun theRefreshJobIsScheduledAtStartAndRefreshesThePoolOffVpn() {
        // Two well-formed carriers on 4437 and 4438 give the pool=2 expected in the log.
        cp.whitelist = listOf(StandIns.carrier(4437, "wl-1"), StandIns.carrier(4438, "wl-2")).joinToString("\n")
        // The test never schedules the job, so its pending entry must come from the app's start.
        val job = ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(WhitelistRefreshJob.JOB_ID)
        assertNotNull(job)
        assertTrue(job!!.isPeriodic)
        val service = Robolectric.buildService(WhitelistRefreshJob::class.java).create().get()
        // true from onStartJob means the work goes on in the background, so the test polls up to
        // 60 s for jobFinished.
        assertTrue(service.onStartJob(null))
        assertTrue(StandIns.waitUntil(60_000) { shadowOf(service).isJobFinished })
        // The exact line under tag WlAutoRefresh reports a pool of 2 and a successful fetch.
        assertTrue(ShadowLog.getLogsForTag("WlAutoRefresh").any { it.msg == "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 pool=2 fetched=true" })
    }

    @Test
    fun theDownloadedUpdateIsOfferedToTheInstallerThroughTheFileProvider() {
        val main = Robolectric.buildActivity(VpnMainActivity::class.java).setup().get()
        val apk = File(ctx.cacheDir, "updates/update.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        // legacyInstallIntent is reached by reflection with access forced, and receives the
        // activity, the file and a callback that ignores its string.
        UpdateChecker::class.java.getDeclaredMethod("legacyInstallIntent", Activity::class.java, File::class.java, Function1::class.java)
            .apply { isAccessible = true }.invoke(UpdateChecker, main, apk, { _: String -> })
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The URI uses the fileprovider authority with the updates path.
        assertEquals("content://com.zalrotec.freeze.fileprovider/updates/update.apk", install.data.toString())
        // Reading the URI through the content resolver returns the bytes written to the file.
        assertArrayEquals(apk.readBytes(), ctx.contentResolver.openInputStream(install.data!!)!!.readBytes())
        // The intent must grant read permission on the URI to the installer.
        assertFalse(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0)
    }
}
