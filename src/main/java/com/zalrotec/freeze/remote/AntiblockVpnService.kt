/*
 * Runs an Android VPN that captures IPv4 traffic from the selected apps, or from every app but
 * this one on the TV build, into a TUN. tun2socks reads the TUN and sends it to UidLaneMux on a
 * local SOCKS port, and the service records which VlessEngine route epoch it serves. The companion
 * keeps process-wide state (running flag, live instance, caches) so static entry points can reach
 * the service; most of them return false or do nothing when no instance exists. onStartCommand
 * goes foreground, then on a worker thread establishes the transport, adopts the epoch, registers
 * watchers and arms AutoFailoverMonitor. Rebuilds and restarts tear down only the transport and
 * re-establish it while holding the instance lock, and full teardown also drops watchers and
 * clears the persisted "active" flag.
 */
package com.zalrotec.freeze.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zalrotec.freeze.BuildConfig
import com.zalrotec.freeze.R
import core.VpnStateRegistry
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The VPN service: a TUN for the chosen apps (or the whole device), tun2socks on it with
 * UidLaneMux as its SOCKS upstream, and the engine's live core behind the mux. It adopts the
 * engine's route epochs when a route is handed to it, fails closed when a hand-off is rejected,
 * restarts the transport on request and keeps AutoFailoverMonitor armed while it runs.
 */
class AntiblockVpnService : VpnService() {

    /**
     * Process-wide state and entry points shared by the UI, the engine and the monitor; the fields
     * are volatile because worker threads write them and the main thread reads them.
     */
    companion object {
        private const val TAG = "AntiblockVpn"
        private const val STATE_PREFS = "antiblock_vpn_state"
        private const val APPS_PREFS = "antiblock_apps"
        private const val KEY_SELECTED = "selected_apps"
        private const val KEY_SMART_DNS = "smart_dns_services"
        private const val KEY_SMART_DNS_PROVIDER = "smart_dns_provider"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 369
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val TELEGRAM_LAN_HOST = "192.168.1.1"
        const val EXTRA_FROM_TRUSTED_WIFI = "from_trusted_wifi"

        /**
         * Becomes true only after tun2socks starts in establishTransport, and goes false in
         * teardown and teardownTransportOnly, so it also reads false during a rebuild.
         */
        @Volatile private var running = false
        /**
         * Set in onCreate and cleared in onDestroy; companion calls check it before touching the
         * service.
         */
        @Volatile private var instance: AntiblockVpnService? = null
        /**
         * Null means the next getEffectiveApps call recomputes it.
         */
        @Volatile private var effectiveAppsCache: Set<String>? = null
        /**
         * Recomputed on every buildTun and tells whether the extra /32 address was added to the
         * TUN.
         */
        @Volatile private var telegramLanAlias = false
        /**
         * Last recovery action as readable text, overwritten by the failure, fail-closed and
         * restart paths.
         */
        @Volatile private var recoveryState = "—"

        /** True while the TUN is established. */
        @JvmStatic
        fun isRunning(): Boolean = running

        /**
         * The JVM name differs so this getter does not clash with the isRunning() function above.
         */
        @get:JvmName("isRunningValue")
        val isRunning: Boolean get() = running

        /** Starts the service; false without VPN consent. A refused foreground start throws. */
        fun start(ctx: Context, fromTrustedWifi: Boolean = false): Boolean {
            // prepare returns a consent Intent when the user has not approved the VPN; then
            // nothing starts and no flag changes.
            if (prepare(ctx) != null) return false
            // Clearing user_stopped first means wasUserStopped reports false as soon as a start is
            // requested.
            ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("user_stopped", false).apply()
            // A foreground-service start obliges the service to call startForeground quickly,
            // which onStartCommand does before anything else.
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, AntiblockVpnService::class.java).putExtra(EXTRA_FROM_TRUSTED_WIFI, fromTrustedWifi),
            )
            return true
        }

        /** User stop: the TUN goes down and the service stays down until the next start. */
        @JvmStatic
        fun stop(ctx: Context) {
            // The flag is persisted before stopping, so it is recorded even when no instance
            // exists.
            ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("user_stopped", true).apply()
            val service = instance
            // With a live instance, teardown runs at once on the caller's thread before stopSelf;
            // otherwise stopService only asks the system to stop it.
            if (service != null) service.stopSelfAndTeardown("user stop")
            else ctx.stopService(Intent(ctx, AntiblockVpnService::class.java))
        }

        fun wasUserStopped(ctx: Context): Boolean =
            ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getBoolean("user_stopped", false)

        /** Redraws the notification, the tile and the widget from the current state. */
        fun requestStatusRefresh(ctx: Context) {
            // Posted to the main looper so the notification and widget update on the main thread;
            // instance is read when the task runs and may be null by then.
            Handler(Looper.getMainLooper()).post {
                instance?.updateNotification()
                VpnStateRegistry.notifyChanged()
                AntiblockWidget.updateAll(ctx.applicationContext)
            }
        }

        /** Rebuilds core, tun2socks and TUN for the current epoch; retried while the service is busy. */
        fun requestTransportRestart(ctx: Context, reason: String) {
            // The epoch is captured now, so the restart and any retry are bound to the route
            // current at request time.
            val service = instance ?: return
            val epoch = VlessEngine.currentRouteEpoch()
            if (!service.scheduleRestart(reason, expectedEpoch = epoch)) {
                // False means another restart holds restartBusy, so the retry is posted on the
                // main handler 500 ms later.
                service.restartHandler.postDelayed(FullRestartRetry(epoch, service, reason), 500L)
            }
        }

        /** Hand-off: the engine now runs [routeEpoch]; false when it is stale or nothing runs. */
        fun notifyEngineChanged(
            ctx: Context,
            exitUri: String = "",
            reason: String,
            restartTunnel: Boolean = false,
            routeEpoch: Int,
        ): Boolean {
            val service = instance ?: return false
            // A stale epoch or a stopped service leaves adoptedEpoch unchanged and tells the
            // engine the hand-off failed.
            if (!running || !VlessEngine.isCurrentRoute(routeEpoch)) return false
            // Adopt first, then the optional rebuild (which runs on its own thread), then the
            // status refresh.
            service.adopt(routeEpoch, exitUri, reason)
            if (restartTunnel) service.rebuildTunnel(reason)
            requestStatusRefresh(ctx)
            return true
        }

        /** The hand-off shape of RemoteSchemeCoordinator; [enableShaping] asks for no traffic shaping here. */
        fun notifyEngineChanged(ctx: Context, reason: String, enableShaping: Boolean, startedEpoch: Int): Boolean =
            notifyEngineChanged(ctx, "", reason, false, startedEpoch)

        /**
         * A rejected hand-off: the route's core is stopped and the TUN stays up without an
         * upstream, so the chosen apps get no traffic rather than leaking past the VPN.
         */
        fun failClosedAfterRejectedHandoff(ctx: Context, epoch: Int, reason: String): Boolean {
            // The core is stopped before the instance check, so it stops even when no service
            // runs; the TUN and tun2socks are left as they are.
            VlessEngine.stopIfCurrentRoute(epoch)
            val service = instance ?: return false
            recoveryState = "fail-closed: $reason"
            service.log("fail-closed epoch=$epoch: $reason")
            requestStatusRefresh(ctx)
            return true
        }

        /** The route of [epoch] failed: the service restarts the transport for it. */
        fun notifyRouteFailure(ctx: Context, epoch: Int, reason: String): Boolean {
            // Only the current route's failure schedules a restart; a stale epoch returns false
            // without touching recoveryState.
            val service = instance ?: return false
            if (!VlessEngine.isCurrentRoute(epoch)) return false
            recoveryState = "route failure: $reason"
            if (!service.scheduleRestart(reason, expectedEpoch = epoch)) {
                service.restartHandler.postDelayed(FullRestartRetry(epoch, service, reason), 500L)
            }
            return true
        }

        private fun appPrefs(ctx: Context) = ctx.getSharedPreferences(APPS_PREFS, Context.MODE_PRIVATE)

        /**
         * toSet copies the preference set, so callers never hold the instance SharedPreferences
         * returned, which must not be modified.
         */
        fun getSelectedApps(ctx: Context): Set<String> =
            appPrefs(ctx).getStringSet(KEY_SELECTED, emptySet())?.toSet().orEmpty()

        /** Saves the selection; a running TUN takes it at once [APK-ROUTE-HOTAPPLY-V1]. */
        fun setSelectedApps(ctx: Context, apps: Set<String>) {
            // Stored as a fresh HashSet copy of the caller's set.
            appPrefs(ctx).edit().putStringSet(KEY_SELECTED, HashSet(apps)).apply()
            // The cache is cleared before the rebuild so buildTun sees the new selection;
            // rebuildTunnel does nothing when the TUN is down.
            invalidateEffectiveAppsCache()
            instance?.rebuildTunnel("apps changed")
        }

        /** The selection without the packages that are not installed (cached). */
        fun getEffectiveApps(ctx: Context): Set<String> {
            // A cached result is returned without rechecking what is installed.
            effectiveAppsCache?.let { return it }
            val pm = ctx.packageManager
            // getPackageInfo throws for a package that is not installed, which drops it; the
            // LinkedHashSet keeps selection order, e.g. selected {a, b} with b removed gives {a}.
            val apps = getSelectedApps(ctx).filterTo(LinkedHashSet()) {
                try { pm.getPackageInfo(it, 0); true } catch (_: Exception) { false }
            }
            effectiveAppsCache = apps
            return apps
        }

        fun invalidateEffectiveAppsCache() {
            effectiveAppsCache = null
        }

        /** The TV build routes the whole device; the phone build only the chosen apps. */
        fun shouldRouteWholeDevice(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean = BuildConfig.IS_TV

        fun getSmartDnsServices(ctx: Context): Set<String> =
            appPrefs(ctx).getStringSet(KEY_SMART_DNS, emptySet())?.toSet().orEmpty()

        fun getSmartDnsProviderId(ctx: Context): String =
            appPrefs(ctx).getString(KEY_SMART_DNS_PROVIDER, "auto") ?: "auto"

        /** Turns Smart DNS on or off for [service]; returns the state it now has. */
        fun setSmartDnsService(ctx: Context, service: String, enabled: Boolean): Boolean {
            // Works on a mutable copy and writes the whole set back; the return value is the
            // requested state, not re-read from storage.
            val next = getSmartDnsServices(ctx).toMutableSet()
            if (enabled) next += service else next -= service
            appPrefs(ctx).edit().putStringSet(KEY_SMART_DNS, next).apply()
            return enabled
        }

        fun isTelegramPackageName(pkg: String): Boolean = AuthHelper.isTelegramPackage(pkg)

        fun getTelegramLanAliasOnTun(): Boolean = telegramLanAlias

        fun getRecoveryState(): String = recoveryState
    }

    /**
     * Main-looper handler the companion uses to post FullRestartRetry tasks.
     */
    val restartHandler = Handler(Looper.getMainLooper())
    /**
     * Allows one restart thread at a time; cleared in that thread's finally block.
     */
    private val restartBusy = AtomicBoolean(false)
    /**
     * The TUN descriptor this instance owns; kept open so the raw fd handed to tun2socks stays
     * valid.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * -1 until the first adopt.
     */
    @Volatile private var adoptedEpoch = -1
    /**
     * Kept across adopts that pass a blank exit; reused when a restart adopts its new epoch.
     */
    @Volatile private var exitUri = ""
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val packageReceiver = PackageInvalidationReceiver()
    /**
     * Tracks registration so registerWatchers and unregisterWatchers can run repeatedly.
     */
    private var packageReceiverRegistered = false

    override fun onCreate() {
        super.onCreate()
        // Set here so companion calls reach the service before the first start command runs.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, before the running check, so repeated starts still meet
        // the foreground-start requirement.
        startInForeground()
        // An already running transport is not established again.
        if (running) return START_STICKY
        val fromTrustedWifi = intent?.getBooleanExtra(EXTRA_FROM_TRUSTED_WIFI, false) == true
        // Establishing touches the VPN builder, files and native code, so it runs off the main
        // thread.
        thread(name = "vpn-establish", isDaemon = true) {
            if (!establishTransport("start")) {
                stopSelfAndTeardown("TUN не поднялся")
                return@thread
            }
            // The epoch current when the transport came up is adopted, along with the exit URI
            // AuthHelper provides.
            adopt(VlessEngine.currentRouteEpoch(), AuthHelper.getConnectionVlessUri(this, false), "start")
            registerWatchers()
            armMonitor(fromTrustedWifi)
            requestStatusRefresh(this)
        }
        return START_STICKY
    }

    override fun onRevoke() {
        stopSelfAndTeardown("revoked")
    }

    override fun onDestroy() {
        teardown("destroy")
        // Every destroy, including revoke and failed starts, leaves user_stopped true until start
        // clears it.
        getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("user_stopped", true).apply()
        AutoFailoverMonitor.disarm()
        VlessEngine.stop()
        instance = null
        requestStatusRefresh(this)
        super.onDestroy()
    }

    private fun stopSelfAndTeardown(reason: String) {
        // Teardown runs first so the TUN and mux are down before the service leaves the
        // foreground.
        teardown(reason)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ---------------------------------------------------------------- transport

    @Synchronized
    private fun establishTransport(reason: String): Boolean {
        // Same monitor as the synchronized(this) blocks in rebuildTunnel and scheduleRestart, and
        // reentrant, so they can call this while holding it.
        val pfd = try {
            buildTun()
        } catch (e: Exception) {
            log("TUN: ${e.javaClass.simpleName}: ${e.message}")
            // A null from buildTun (no routable app, or establish refused) also gives false.
            null
        } ?: return false
        tun = pfd
        // The mux starts only once a TUN exists; if it fails, the TUN is closed so nothing stays
        // half up.
        if (!UidLaneMux.start(this)) {
            log("UidLaneMux не запустился")
            closeTun()
            return false
        }
        val config = writeTun2socksConfig()
        return try {
            // A failed library load goes through the same cleanup as a native start failure.
            if (!TunBridge.loadLibrary()) throw IllegalStateException("tun2socks library")
            TunBridge.startService(config.absolutePath, pfd.fd)
            // running is set only after the native side has started.
            running = true
            getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("active", true).apply()
            log("transport up ($reason): tun2socks → 127.0.0.1:${UidLaneMux.PORT}")
            true
        } catch (e: Exception) {
            log("tun2socks: ${e.javaClass.simpleName}: ${e.message}")
            UidLaneMux.stop()
            closeTun()
            false
        }
    }

    private fun buildTun(): ParcelFileDescriptor? {
        val selected = getSelectedApps(this)
        val effective = getEffectiveApps(this)
        val wholeDevice = shouldRouteWholeDevice(this)
        // Any failure in the check counts as no alias.
        telegramLanAlias = runCatching { NetworkState.shouldAliasTelegramLanHost(this) }.getOrDefault(false)
        val b = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(8500)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        if (telegramLanAlias) b.addAddress(InetAddress.getByName(TELEGRAM_LAN_HOST), 32)
        log("selected apps: ${selected.joinToString(",")}")
        log("effective apps: ${effective.joinToString(",")}")
        val routed = ArrayList<String>()
        if (wholeDevice) {
            // Excluding this app keeps its own connections out of the TUN rather than looping them
            // back into it.
            b.addDisallowedApplication(packageName)
        } else {
            // Each package is tried alone, so one that the builder rejects is logged and skipped
            // without dropping the rest.
            for (pkg in effective) {
                try {
                    b.addAllowedApplication(pkg)
                    routed += pkg
                    log("addAllowedApplication ok: $pkg")
                    if (isTelegramPackageName(pkg)) log("telegram_package: $pkg")
                } catch (e: Exception) {
                    log("addAllowedApplication failed: $pkg ${e.javaClass.simpleName}")
                }
            }
            // With no allowed application the builder would route every app, so the phone build
            // returns null and the start fails instead.
            if (routed.isEmpty()) {
                log("tun apps: — (нет выбранных приложений)")
                return null
            }
        }
        log("tun apps: ${if (wholeDevice) "все" else routed.joinToString(",")}")
        log("routed apps: ${routed.size} telegramLanAlias=$telegramLanAlias")
        // establish returns null when the app is no longer prepared for VPN.
        return b.establish()
    }

    private fun writeTun2socksConfig(): File {
        // Rewritten on every establish; mtu, ipv4 and port must agree with buildTun and
        // UidLaneMux.PORT on loopback.
        val file = File(filesDir, "tun2socks.yml")
        file.writeText(
            """
            tunnel:
              mtu: 8500
              ipv4: $TUN_ADDRESS
            socks5:
              port: ${UidLaneMux.PORT}
              address: 127.0.0.1
              udp: 'udp'
            misc:
              task-stack-size: 20480
              log-file: ${File(filesDir, "tun2socks_native.log").absolutePath}
              log-level: warn
            """.trimIndent() + "\n",
        )
        return file
    }

    @Synchronized
    private fun teardown(reason: String) {
        // Logs only when the transport was actually up; the remaining steps run regardless, so a
        // second call is harmless.
        if (running) log("transport down ($reason)")
        running = false
        // Native and close failures are swallowed so the later steps always run.
        runCatching { TunBridge.stopService() }
        UidLaneMux.stop()
        closeTun()
        unregisterWatchers()
        getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("active", false).apply()
        VpnStateRegistry.notifyChanged()
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    /** A new TUN with the current app selection; tun2socks and the mux follow it. */
    fun rebuildTunnel(reason: String) {
        // Ignored while the TUN is down, so a selection saved then takes effect at the next start.
        if (!running) return
        thread(name = "vpn-rebuild", isDaemon = true) {
            // The lock keeps a restart or another rebuild from interleaving with this teardown and
            // re-establish.
            synchronized(this) {
                teardownTransportOnly()
                // Watchers survive teardownTransportOnly, and registerWatchers does nothing for
                // those already registered.
                if (!establishTransport(reason)) stopSelfAndTeardown("TUN не пересобран")
                else registerWatchers()
            }
            requestStatusRefresh(this)
        }
    }

    /**
     * Unlike teardown, it keeps watchers and the persisted "active" flag and sends no state
     * notification.
     */
    private fun teardownTransportOnly() {
        running = false
        runCatching { TunBridge.stopService() }
        UidLaneMux.stop()
        closeTun()
    }

    /**
     * Queues a full restart (core, tun2socks and TUN) for [expectedEpoch]. False while another
     * restart runs, so [FullRestartRetry] tries again.
     */
    fun scheduleRestart(reason: String, expectedEpoch: Int): Boolean {
        // A stale epoch returns true, so callers post no retry and nothing restarts.
        if (!VlessEngine.isCurrentRoute(expectedEpoch)) return true
        // Another restart in progress returns false, which makes callers post FullRestartRetry.
        if (!restartBusy.compareAndSet(false, true)) return false
        recoveryState = "restart: $reason"
        log("transport restart: $reason")
        thread(name = "vpn-restart", isDaemon = true) {
            try {
                // The engine restart runs first; its outcome tells whether a core started and
                // under which epoch.
                val outcome = VlessEngine.restartSilentOwned(expectedEpoch)
                val epoch = outcome.routeEpoch
                synchronized(this) {
                    teardownTransportOnly()
                    if (!establishTransport("restart: $reason")) {
                        // return@thread still runs the finally block, which clears restartBusy and
                        // refreshes the status.
                        stopSelfAndTeardown("TUN не пересобран")
                        return@thread
                    }
                    registerWatchers()
                }
                // A new epoch is adopted only when a core started and reported one, and the
                // earlier exitUri is reused.
                if (outcome.started && epoch != null) adopt(epoch, exitUri, "restart")
                recoveryState = if (outcome.started) "restarted: $reason" else "restart without core: $reason"
            } finally {
                restartBusy.set(false)
                requestStatusRefresh(this)
            }
        }
        return true
    }

    private fun adopt(epoch: Int, exit: String, reason: String) {
        adoptedEpoch = epoch
        // A blank exit keeps the previous exitUri.
        if (exit.isNotBlank()) exitUri = exit
        log("route epoch $epoch adopted ($reason)")
    }

    // ---------------------------------------------------------------- monitor and watchers

    private fun armMonitor(fromTrustedWifi: Boolean) {
        // These preferences live in a different file from STATE_PREFS and APPS_PREFS.
        val sp = getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // sticky is true when the stored mode equals 13 or the sticky flag is set; mode defaults
        // to 11.
        val sticky = sp.getInt("mode", 11) == 13 || sp.getBoolean("bypass_mode_sticky", false)
        // A failed or empty load falls back to VlessEngine.DEFAULT_RU_DOMAINS.
        val ruDomains = runCatching { RuDirectDomains.load(this) }.getOrDefault(emptyList())
            .ifEmpty { VlessEngine.DEFAULT_RU_DOMAINS }
        // Called only from onStartCommand, so the monitor keeps the exitUri and mode it had at
        // start; the mode follows the engine's bypass state at that moment.
        AutoFailoverMonitor.arm(
            applicationContext,
            exitUri,
            sp.getBoolean("bypass_russia", false),
            emptyList(),
            ruDomains,
            if (VlessEngine.isBypassMode()) AutoFailoverMonitor.Mode.BYPASS else AutoFailoverMonitor.Mode.DIRECT,
            AutoFailoverMonitor.allowDirectReturnForPrefs(sp.getBoolean("auto_failover", false), sp.getInt("mode", 11) == 13, sticky),
            false,
            fromTrustedWifi,
        ) { log(it) }
    }

    private fun registerWatchers() {
        if (!packageReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                addDataScheme("package")
            }
            // Not exported, so only system package broadcasts matching the filter reach it.
            ContextCompat.registerReceiver(this, packageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            packageReceiverRegistered = true
        }
        if (networkCallback == null) {
            // Without a ConnectivityManager only the package receiver is registered.
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Gaining or losing the default network asks the monitor to collapse its polling.
                override fun onAvailable(network: Network) = AutoFailoverMonitor.requestPollCollapse("NetworkCallback onAvailable")
                override fun onLost(network: Network) = AutoFailoverMonitor.requestPollCollapse("NetworkCallback onLost")
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Capabilities are stored in monitor fields for its own checks.
                    AutoFailoverMonitor.lastCallbackHadInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    AutoFailoverMonitor.lastCallbackValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }
            // The callback is stored only after registration succeeds, so a failed registration is
            // tried again next time.
            runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess { networkCallback = cb }
        }
    }

    private fun unregisterWatchers() {
        if (packageReceiverRegistered) {
            // The flag is cleared even if unregistering throws.
            runCatching { unregisterReceiver(packageReceiver) }
            packageReceiverRegistered = false
        }
        networkCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        networkCallback = null
    }

    // ---------------------------------------------------------------- notification and log

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist from API 26; the low importance makes the notification
            // silent.
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        // API 34 requires a foreground service type; earlier versions get 0.
        val type = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
    }

    fun updateNotification() {
        // No update while the TUN is down, so the notification keeps its last text during a
        // rebuild.
        if (!running) return
        runCatching { getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification()) }
    }

    private fun notification(): Notification {
        val apps = getEffectiveApps(this)
        val smartDns = getSmartDnsServices(this)
        // The not-running text wins over the bypass and connected texts.
        val route = when {
            !running -> "подключение…"
            VlessEngine.isBypassMode() -> "обход: " + VlessEngine.getChainEntryLabel()
            else -> "VPN включён"
        }
        // Falls back to the monitor's incident ETA line when there is no detect hint.
        val hint = AutoFailoverMonitor.uiDetectHint().ifBlank { AutoFailoverMonitor.incidentEtaLine() }
        val text = buildString {
            append(route)
            // At most four app names, e.g. six selected apps show the first four.
            if (apps.isNotEmpty()) append(" · ").append(apps.take(4).joinToString(transform = NotificationNameFormatter))
            if (smartDns.isNotEmpty()) append(" · ").append(smartDns.joinToString(transform = ServiceStateFormatter(smartDns)))
            if (hint.isNotBlank()) append("\n").append(hint)
        }
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Immutable with request code 0; with no launch intent the notification has no tap
            // action.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // The channel constructor needs API 26; older versions use the deprecated one.
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this)
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .apply { open?.let { setContentIntent(it) } }
            .build()
    }

    /** A line of filesDir/vpn_log.txt (FullDiagnostics shows its tail). */
    fun log(msg: String) {
        Log.i(TAG, msg)
        // A new formatter each call, because SimpleDateFormat is not thread-safe and log runs on
        // several threads.
        val line = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + msg + "\n"
        // A class-wide lock keeps the trim and append of different threads from interleaving.
        synchronized(AntiblockVpnService::class.java) {
            runCatching {
                val f = File(filesDir, "vpn_log.txt")
                // Past 64 KiB the file is cut to its last 32 K characters before the append; write
                // failures are swallowed by runCatching.
                if (f.length() > 64 * 1024) f.writeText(f.readText().takeLast(32 * 1024))
                f.appendText(line)
            }
        }
    }
}
