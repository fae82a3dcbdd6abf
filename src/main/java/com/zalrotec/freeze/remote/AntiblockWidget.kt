/*
 * Home-screen widget that toggles the VPN with one tap and colours itself on, pending or off. Each
 * instance's click sends a broadcast back to this provider carrying a stored nonce; onReceive
 * either stops the running engine and service, or runs login, network and app-selection checks and
 * then launches WidgetVpnConnectActivity while marking the widget as connecting. The connecting
 * state is kept both in a volatile field and as an elapsed-realtime deadline in prefs, so a
 * restarted process still sees it until the deadline passes. A generation counter lets a newer tap
 * void the timeout posted by an older one.
 */
package com.zalrotec.freeze.remote

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.Toast
import com.zalrotec.freeze.R
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class AntiblockWidget : AppWidgetProvider() {
    companion object {
        const val WIDGET_BUILD = "WIDGET-RYG-V1|APK-VPN-UI-INSTANT-V1|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4"
        private const val ACTION_TOGGLE = "com.zalrotec.freeze.TOGGLE_VPN"
        private const val EXTRA_NONCE = "widget_nonce"
        private const val KEY_CONNECTING_UNTIL = "widget_connecting_until_elapsed"
        /**
         * Longest time the pending colour is shown; the same value sets the prefs deadline and the
         * delay of the reset posted in onReceive.
         */
        private const val CONNECTING_STALE_MS = 12_000L
        /**
         * Incremented on every start and every stop tap; the delayed reset clears connecting only
         * if no later tap has incremented it.
         */
        private val connectGeneration = AtomicLong(0L)
        /**
         * In-memory copy of the connecting state; isConnecting reconciles it with the prefs
         * deadline, which outlives the process.
         */
        @Volatile private var connecting = false
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // Random token kept in prefs; toggle broadcasts that don't carry it are ignored.
        private fun getNonce(ctx: Context): String { val preferences = prefs(ctx); var nonce = preferences.getString("widget_nonce", null); if (nonce.isNullOrEmpty()) { nonce = UUID.randomUUID().toString(); preferences.edit().putString("widget_nonce", nonce).apply() }; return nonce }
        /**
         * Stores now plus 12 s on the boot-based elapsed clock, which wall-clock changes do not
         * move, or 0 to clear; e.g. at 50_000 ms elapsed it stores 62_000.
         */
        private fun setConnecting(ctx: Context, value: Boolean) { connecting = value; val until = if (value) SystemClock.elapsedRealtime() + CONNECTING_STALE_MS else 0L; prefs(ctx).edit().putLong(KEY_CONNECTING_UNTIL, until).apply() }
        /**
         * Both answers and repairs the state. A running service clears any pending flag and
         * reports false; otherwise the prefs deadline decides, e.g. a deadline of 62_000 read at
         * 60_000 is alive and sets the field, while read at 63_000 it is expired and both copies
         * are cleared.
         */
        private fun isConnecting(ctx: Context): Boolean {
            if (AntiblockVpnService.isRunning()) { if (connecting) setConnecting(ctx, false); return false }
            val until = prefs(ctx).getLong(KEY_CONNECTING_UNTIL, 0L); val alive = until > 0L && SystemClock.elapsedRealtime() < until
            if (!alive && connecting) { connecting = false; prefs(ctx).edit().putLong(KEY_CONNECTING_UNTIL, 0L).apply() } else if (alive) connecting = true
            return connecting
        }
        /**
         * Ends the pending state as soon as a connect attempt finishes instead of waiting for the
         * deadline, then redraws.
         */
        fun markConnectFinished(ctx: Context) { setConnecting(ctx, false); updateAll(ctx) }
        /**
         * Calls isConnecting first so an expired deadline is cleared before every placed instance
         * is redrawn; exceptions are caught and ignored.
         */
        @JvmStatic fun updateAll(ctx: Context) { try { isConnecting(ctx); val mgr = AppWidgetManager.getInstance(ctx); val ids = mgr.getAppWidgetIds(ComponentName(ctx, AntiblockWidget::class.java)); for (id in ids) updateWidget(ctx, mgr, id) } catch (_: Exception) {} }
        /**
         * Running takes precedence over pending when the background is chosen. The widget id is
         * the request code, so each instance gets its own PendingIntent, and FLAG_UPDATE_CURRENT
         * writes the current nonce into it; the same intent goes on background, root and icon so a
         * tap anywhere toggles.
         */
        private fun updateWidget(ctx: Context, mgr: AppWidgetManager, id: Int) { val views = RemoteViews(ctx.packageName, R.layout.widget_antiblock); val on = AntiblockVpnService.isRunning(); val pending = isConnecting(ctx) && !on; views.setInt(R.id.widget_bg, "setBackgroundResource", if (on) R.drawable.widget_bg_on else if (pending) R.drawable.widget_bg_pending else R.drawable.widget_bg_off); views.setImageViewResource(R.id.widget_icon, R.mipmap.ic_launcher); val intent = Intent(ctx, AntiblockWidget::class.java); intent.action = ACTION_TOGGLE; intent.putExtra(EXTRA_NONCE, getNonce(ctx)); val pi = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE); views.setOnClickPendingIntent(R.id.widget_bg, pi); views.setOnClickPendingIntent(R.id.widget_root, pi); views.setOnClickPendingIntent(R.id.widget_icon, pi); mgr.updateAppWidget(id, views) }
    }
    /**
     * Framework refresh path; redraws only the ids it is given.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) { for (id in ids) updateWidget(ctx, mgr, id) }
    /**
     * The nonce check runs first, so only intents built by updateWidget act. A tap while
     * connecting only redraws. A tap while the engine or service runs is a stop: it bumps the
     * generation to void the pending reset and redraws after 500 ms. A start bumps the generation
     * and sets connecting before startActivity, and rolls that back if the launch throws. The 12 s
     * reset applies only if the generation is unchanged.
     */
    override fun onReceive(ctx: Context, intent: Intent) { super.onReceive(ctx, intent); if (intent.action != ACTION_TOGGLE) return; try { AuthHelper.init(ctx); if (intent.getStringExtra(EXTRA_NONCE) != getNonce(ctx)) return; if (isConnecting(ctx)) { Toast.makeText(ctx, "369 SeCuRe уже подключается", Toast.LENGTH_SHORT).show(); updateAll(ctx); return }; if (AntiblockVpnService.isRunning() || VlessEngine.isRunning()) { connectGeneration.incrementAndGet(); WhitelistBypass.cancelCurrent(); AutoFailoverMonitor.disarm(); VlessEngine.stop(); AntiblockVpnService.stop(ctx); TrustedWifiAutoVpn.noteManualStop(); setConnecting(ctx, false); Handler(Looper.getMainLooper()).postDelayed({ updateAll(ctx) }, 500); return }; if (AuthHelper.subscriptionExpired) { Toast.makeText(ctx, "Подписка истекла — service.example/account", Toast.LENGTH_LONG).show(); return }; if (!AuthHelper.isLoggedIn) { Toast.makeText(ctx, "Сначала войдите в 369 SeCuRe", Toast.LENGTH_LONG).show(); return }; if (NetworkState.abortManualVpnStartIfNoNet(ctx)) return; if (AntiblockVpnService.getEffectiveApps(ctx).isEmpty() && !AntiblockVpnService.shouldRouteWholeDevice(ctx)) { Toast.makeText(ctx, "Сначала выберите приложения в 369 SeCuRe → Прил.", Toast.LENGTH_LONG).show(); return }; val generation = connectGeneration.incrementAndGet(); setConnecting(ctx, true); updateAll(ctx); try { val launch = Intent(ctx, WidgetVpnConnectActivity::class.java); launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION; ctx.startActivity(launch) } catch (error: Exception) { setConnecting(ctx, false); Toast.makeText(ctx, "Не удалось запустить VPN: ${error.message ?: error.javaClass.simpleName}", Toast.LENGTH_LONG).show(); updateAll(ctx); return }; Handler(Looper.getMainLooper()).postDelayed({ if (generation == connectGeneration.get()) { setConnecting(ctx, false); updateAll(ctx) } }, CONNECTING_STALE_MS) } catch (error: Exception) { setConnecting(ctx, false); try { Toast.makeText(ctx, "Виджет: ${error.message ?: error.javaClass.simpleName}", Toast.LENGTH_LONG).show(); updateAll(ctx) } catch (_: Exception) {} } }
}
