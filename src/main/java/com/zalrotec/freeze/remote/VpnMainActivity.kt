/*
 * Runs the main VPN screen, building all its views in code and rebuilding them whenever a
 * scheme-applied broadcast arrives. Every start attempt (the switch, a server change, the
 * whitelist bridge) takes a new number from connectGeneration. Worker threads check
 * isConnectionCurrent before touching the UI or keeping the route they started, so a later tap, a
 * disconnect or the screen closing makes older attempts drop their route and do nothing else.
 * consentGeneration carries that number through the system VPN consent dialog, and suppressSwitch
 * lets code set the switch without re-entering connect or disconnect. refreshVpn repaints the
 * switch, labels, globe colour and buttons from service, engine and preference state after nearly
 * every change.
 */
package com.zalrotec.freeze.remote

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrotec.freeze.R
import core.VpnStateRegistry
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The main VPN screen (launcher): the VPN switch, the server, the network mode sheet (normal,
 * smart, whitelist bypass, manual carrier, bypass direct, TV QR, route check, whitelist), the
 * website login code, trusted Wi-Fi and resurrect switches, the VPN scheme (admin), the
 * self-update and the way to the "more" screen. A logged-out user is sent there to log in.
 */
class VpnMainActivity : AppCompatActivity() {
    /**
     * GREEN and TXT2 are read from outside the class by _showNetworkBottomSheet2 to paint the
     * smart-mode button, so they must stay visible outside the activity.
     */
    val GREEN = Color.parseColor("#22C55E")
    val RED = Color.parseColor("#EF4444")
    val YELLOW = Color.parseColor("#EAB308")
    val TXT = Color.parseColor("#E5E7EB")
    val TXT2 = Color.parseColor("#9CA3AF")
    private val BG = Color.parseColor("#0B1220")

    /**
     * These views are assigned anew by every buildVpnScreen call; reading them before the first
     * build throws.
     */
    lateinit var xrayText: TextView
    lateinit var errText: TextView
    lateinit var btnVpn: TextView
    /**
     * While true, refreshVpn leaves the switch as it is, shows the connecting text and paints the
     * globe yellow. It is set by connect and runBridge, and cleared by failConnect,
     * startServiceFor, disconnect and a successful bridge handoff.
     */
    var connecting = false
    /** The whitelist bypass is forced for this session (the bypass-direct and manual carrier paths). */
    var forceBypassSession = false
    /**
     * Bumped by every server pick and handed to the auto-server task as its selection number.
     */
    var serverSelectionGeneration = 0L
    /**
     * Held so that runBridge can dismiss the network sheet before a bridge starts.
     */
    var openBottomSheet: BottomSheetDialog? = null

    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as the result API requires. The result is used only when the code is OK and the QR
     * text is not blank; it is kept in lastQrText and shown.
     */
    val tvQrLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val qr = result.data?.getStringExtra("qr")
            if (result.resultCode == RESULT_OK && !qr.isNullOrBlank()) {
                lastQrText = qr
                qrText.text = "QR с телевизора: $qr"
                qrText.visibility = View.VISIBLE
            }
        }
    val ssidPermLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshVpn() }
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val gen = consentGeneration
        if (result.resultCode == RESULT_OK) startServiceFor(gen) else if (isConnectionCurrent(gen)) failConnect("Нужно разрешение VPN")
    }

    /**
     * Runs on the main looper and carries only the site-code countdown.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val connectGeneration = AtomicLong(0L)
    /**
     * connectGeneration starts at 0 and only grows, so -1 never matches an attempt until a consent
     * dialog is launched.
     */
    private var consentGeneration = -1L
    /**
     * True only for the duration of renderVpnSwitchChecked, so the switch listener skips changes
     * made by code.
     */
    private var suppressSwitch = false
    private var lastQrText = ""
    private var siteCode = ""
    /**
     * Seconds left for siteCode, counted down once per tick.
     */
    private var siteCodeLeft = 0
    /**
     * Lazy, so getSharedPreferences runs only after the activity has a context, not during
     * property initialization. Holds the mode, auto_failover, bypass_mode_sticky and bypass_russia
     * keys read below.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("antiblock", Context.MODE_PRIVATE) }
    private lateinit var root: LinearLayout
    private lateinit var vpnSwitch: SwitchCompat
    private lateinit var serverButton: Button
    private lateinit var modeButton: Button
    private lateinit var siteCodeText: TextView
    private lateinit var qrText: TextView
    private lateinit var updateButton: Button
    /**
     * A one-element array handed to the globe view. refreshVpn writes element 0 in place rather
     * than replacing the array, so the view keeps the same array.
     */
    private val globeColor = intArrayOf(Color.parseColor("#EF4444"))
    /**
     * A single Runnable instance, so removeCallbacks in tickSiteCode can cancel the pending tick.
     */
    private val siteCodeTick = Runnable { tickSiteCode() }
    /** A scheme the server assigned and the coordinator applied shows while the screen is shown. */
    private val schemeApplied = object : BroadcastReceiver() {
        // Rebuilds the whole screen, which also ends in refreshVpn.
        override fun onReceive(context: Context, intent: Intent) = buildVpnScreen()
    }
    /** The service and the engine announce each change of the VPN's state; the shown screen follows it. */
    private val vpnStateListener: () -> Unit = { runOnUiThread { refreshVpn() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before buildVpnScreen, which reads AuthHelper's login, scheme and permission
        // state.
        AuthHelper.init(this)
        val frame = FrameLayout(this).apply { setBackgroundColor(BG) }
        // Added first, so the globe is drawn beneath the scroll view. -1 is MATCH_PARENT for both
        // width and height.
        frame.addView(GlobeAnimView(this, globeColor, GlobeAnimView.MAIN_CENTER_Y_FRAC), FrameLayout.LayoutParams(-1, -1))
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(20), dp(16), dp(24)) }
        frame.addView(ScrollView(this).apply { addView(root) }, FrameLayout.LayoutParams(-1, -1))
        setContentView(frame)
        // The screen is built even when logged out. The login screen is then started on top, and
        // this activity is not finished.
        buildVpnScreen()
        if (!AuthHelper.isLoggedIn) {
            startActivity(Intent(this, AntiblockActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        // Not exported, so only broadcasts from this app reach it. Together with the state
        // listener, it is active only between onStart and onStop. While the screen is stopped,
        // nothing repaints it; onResume's refreshVpn catches up.
        ContextCompat.registerReceiver(this, schemeApplied, IntentFilter(RemoteSchemeCoordinator.ACTION_SCHEME_APPLIED),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        VpnStateRegistry.addListener(vpnStateListener)
    }

    override fun onStop() {
        VpnStateRegistry.removeListener(vpnStateListener)
        unregisterReceiver(schemeApplied)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        refreshVpn()
        // The server list is fetched only for a logged-in user; ensureServersLoaded skips the
        // fetch when its cache looks usable.
        if (AuthHelper.isLoggedIn) ensureServersLoaded(false)
    }

    /**
     * Truncates toward zero: 16 at density 2.75 gives 44 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun label(text: CharSequence, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        paint.isFakeBoldText = bold
    }

    private fun button(text: String, onClick: (Button) -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick(this) }
    }

    /** (Re)builds the screen's views, e.g. after a scheme change. */
    fun buildVpnScreen() {
        // Every child is dropped, and each lateinit view is replaced by the new one created below.
        root.removeAllViews()
        root.addView(label(getString(R.string.vpn_header_title), 22f, TXT, true))
        vpnSwitch = SwitchCompat(this).apply {
            text = "VPN"
            textSize = 18f
            setTextColor(TXT)
            // Changes made by renderVpnSwitchChecked are ignored; only user taps connect or
            // disconnect.
            setOnCheckedChangeListener { _, on -> if (!suppressSwitch) onVpnSwitch(on) }
        }
        root.addView(vpnSwitch)
        btnVpn = label("", 14f, TXT2)
        xrayText = label("", 13f, TXT2)
        errText = label("", 13f, RED)
        root.addView(btnVpn)
        root.addView(xrayText)
        root.addView(errText)
        serverButton = button("Сервер") { showServerDialog() }
        modeButton = button("Режим сети") { showNetworkBottomSheet() }
        root.addView(serverButton)
        root.addView(modeButton)

        siteCodeText = label("", 20f, GREEN, true).apply { visibility = View.GONE }
        val codeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1 (and -2, WRAP_CONTENT, height) lets the code button take the width
        // the copy button leaves.
        codeRow.addView(button("Код для входа на сайт") { RequestSiteLoginCodeAction(this)() }, LinearLayout.LayoutParams(0, -2, 1f))
        codeRow.addView(button("Копировать") { CopySiteCodeAction(this)() })
        root.addView(codeRow)
        root.addView(siteCodeText)
        qrText = label("", 13f, TXT2).apply { visibility = View.GONE }
        root.addView(qrText)
        root.addView(button("Проверить маршрут") { ShowRouteCheckSecondAction(this)() })

        root.addView(switchRow(getString(R.string.trusted_wifi_hint_on), getString(R.string.trusted_wifi_hint_off),
            TrustedWifiAutoVpn.enabled(this)) { TrustedWifiAutoVpn.setEnabled(this, it) })
        root.addView(label(getString(R.string.trusted_wifi_help), 12f, TXT2))
        root.addView(button("Разрешить имя Wi-Fi") { RequestSsidPermissionsAction(this)() })
        root.addView(switchRow(getString(R.string.vpn_resurrect_hint_on), getString(R.string.vpn_resurrect_hint_off),
            VpnResurrect.enabled(this)) { VpnResurrect.setEnabled(this, it) })
        root.addView(label(getString(R.string.vpn_resurrect_help), 12f, TXT2))

        if (AuthHelper.canSwitchScheme) {
            val schemes = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for ((value, title) in listOf("legacy" to "Схема: legacy", "v2" to "Схема: v2")) {
                val row = LinearLayout(this)
                // The scheme that AuthHelper reports as current is drawn green.
                val text = label(title, 14f, if (value == AuthHelper.vpnScheme) GREEN else TXT).apply { setPadding(dp(8), dp(8), dp(8), dp(8)) }
                row.addView(text)
                row.setOnClickListener {
                    // The row and its text are disabled before the worker starts, so repeated taps
                    // do not start a second scheme switch.
                    text.isEnabled = false
                    row.isEnabled = false
                    thread { VpnSchemeAction(this, value, text, row)() }
                }
                schemes.addView(row)
            }
            root.addView(schemes)
        }

        updateButton = button("Проверить обновление") { onUpdateButton(it) }
        root.addView(updateButton)
        root.addView(button("Ещё") { OpenMoreSheetAction(this)() })
        // The freshly built views get the current VPN state at once.
        refreshVpn()
    }

    private fun switchRow(on: String, off: String, checked: Boolean, onChange: (Boolean) -> Unit): SwitchCompat =
        SwitchCompat(this).apply {
            text = if (checked) on else off
            setTextColor(TXT)
            // isChecked is set before the listener is attached, so building the row does not call
            // onChange.
            isChecked = checked
            setOnCheckedChangeListener { _, v ->
                text = if (v) on else off
                onChange(v)
            }
        }

    // ---------------------------------------------------------------- VPN switch

    private fun onVpnSwitch(on: Boolean) {
        if (on) connect() else disconnect()
    }

    /** Every start (the switch and the whitelist bridge) needs a login and a live subscription. */
    private fun refuseUnpaidStart(): Boolean {
        if (!AuthHelper.isLoggedIn) {
            renderVpnSwitchChecked(false)
            startActivity(Intent(this, AntiblockActivity::class.java))
            return true
        }
        if (AuthHelper.subscriptionExpired) {
            renderVpnSwitchChecked(false)
            errText.text = "Подписка истекла — оплатите в «Ещё»"
            errText.setTextColor(RED)
            return true
        }
        return false
    }

    private fun connect() {
        if (refuseUnpaidStart()) return
        // When this reports true, only the switch is reset; no generation is taken and no worker
        // starts.
        if (NetworkState.abortManualVpnStartIfNoNet(this)) {
            renderVpnSwitchChecked(false)
            return
        }
        // A new generation makes every older in-flight attempt stale. connecting is set and the
        // switch is disabled before the worker starts, so refreshVpn and further taps cannot
        // interfere until failConnect or startServiceFor ends the attempt.
        val gen = connectGeneration.incrementAndGet()
        connecting = true
        setVpnToggleEnabled(false)
        errText.text = ""
        VlessEngine.allowLaunch()
        thread(name = "vpn-connect") { VpnConnectAction(this, gen, prefs)() }
    }

    private fun disconnect() {
        // Bumping the generation makes any in-flight connect or bridge worker find itself stale,
        // so adoptConnectionRoute stops its route instead of keeping it.
        connectGeneration.incrementAndGet()
        connecting = false
        forceBypassSession = false
        val app = applicationContext
        setVpnToggleEnabled(false)
        thread(name = "vpn-disconnect") {
            // The stop steps run off the UI thread in this order: bypass search, failover monitor,
            // engine, then service. The switch comes back only after all of them return.
            WhitelistBypass.cancelCurrent()
            AutoFailoverMonitor.disarm()
            VlessEngine.stop()
            AntiblockVpnService.stop(app)
            TrustedWifiAutoVpn.noteManualStop()
            runOnUiThread {
                setVpnToggleEnabled(true)
                xrayText.text = ""
                refreshVpn()
            }
        }
    }

    private fun failConnect(msg: String) {
        connecting = false
        setVpnToggleEnabled(true)
        errText.text = msg
        errText.setTextColor(RED)
        // The switch is forced off, but the following refreshVpn (with connecting now false)
        // re-renders it from the real running state. A service that is still up therefore shows on
        // again.
        renderVpnSwitchChecked(false)
        refreshVpn()
    }

    fun isConnectionCurrent(generation: Long): Boolean =
        generation == connectGeneration.get() && !isFinishing && !isDestroyed

    /** Claims [routeEpoch] for [generation]; a superseded attempt's route is stopped. */
    fun adoptConnectionRoute(generation: Long, routeEpoch: Int?): Boolean {
        // Example: attempt 5 starts, the user disconnects (generation 6), and attempt 5 then
        // finishes with route epoch 12. It is not current, so stopIfCurrentRoute(12) runs and
        // false is returned. A null epoch has nothing to stop.
        if (!isConnectionCurrent(generation)) {
            routeEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            return false
        }
        return true
    }

    /** VPN consent (the system dialog when it is missing), then the service, for [generation]. */
    fun requestVpnPermissionOrStart(generation: Long) {
        if (!isConnectionCurrent(generation)) return
        // prepare returns null when this app already holds VPN consent, and otherwise an intent
        // for the system dialog.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            // Remembered so the consent callback can tell which attempt the dialog belongs to.
            consentGeneration = generation
            vpnConsent.launch(consent)
        } else {
            startServiceFor(generation)
        }
    }

    private fun startServiceFor(generation: Long) {
        if (!isConnectionCurrent(generation)) return
        // A thrown exception reports its message, or the class name when the message is null. A
        // false result is treated as missing consent.
        val started = try {
            AntiblockVpnService.start(this)
        } catch (e: Exception) {
            failConnect("Не удалось запустить VPN: ${e.message ?: e.javaClass.simpleName}")
            return
        }
        if (!started) {
            failConnect("Нужно разрешение VPN")
            return
        }
        // Reached only when the service has started. The attempt ends here: connecting is cleared
        // and the switch is enabled and shown on.
        TrustedWifiAutoVpn.noteManualStart(this)
        AuthHelper.reportEvent("vpn_connect")
        connecting = false
        setVpnToggleEnabled(true)
        renderVpnSwitchChecked(true)
        refreshVpn()
    }

    /** Worker thread: the link that worked is remembered and the server data refreshed. */
    fun rememberAndRefreshControlPlane(vlessUri: String) {
        // Pairs the link with the server id selected at the moment of the call.
        AuthHelper.rememberWorkingVless(this, vlessUri, AuthHelper.selectedServerId)
        AuthHelper.refreshVlessInBackground(this)
    }

    /** Sets the switch without running its listener. */
    fun renderVpnSwitchChecked(checked: Boolean) {
        suppressSwitch = true
        // Setting isChecked calls the change listener at once, so the flag must be raised around
        // it. This must run on the UI thread.
        vpnSwitch.isChecked = checked
        suppressSwitch = false
    }

    fun setVpnToggleEnabled(enabled: Boolean) {
        vpnSwitch.isEnabled = enabled
    }

    fun refreshVpn() {
        // Callbacks such as the permission launcher or the state listener can arrive before the
        // first build; they are ignored then.
        if (!::vpnSwitch.isInitialized) return
        val on = AntiblockVpnService.isRunning
        // The switch shows on when either the service or the engine is running. While connecting,
        // it is left alone.
        if (!connecting) renderVpnSwitchChecked(on || VlessEngine.isRunning())
        btnVpn.text = when {
            connecting -> "Подключение…"
            on && VlessEngine.isBypassMode() -> "Включён · обход через белый вход"
            on -> "Включён"
            else -> "Выключен"
        }
        btnVpn.setTextColor(if (on) GREEN else TXT2)
        globeColor[0] = if (on) GREEN else if (connecting) YELLOW else RED
        // Auto shows a fixed label. Otherwise the name of the entry whose first field is the
        // selected id is shown, or the raw id when the list has no such entry.
        val server = if (AuthHelper.isServerAuto(this)) "авто" else
            AuthHelper.getServerList().firstOrNull { it.first == AuthHelper.selectedServerId }?.second ?: AuthHelper.selectedServerId
        serverButton.text = "Сервер: $server"
        modeButton.text = "Режим сети: " + when {
            // The mode test comes before auto_failover, so mode 13 is labelled whitelists even
            // when auto_failover is still true, as the whitelist button leaves it false anyway.
            prefs.getInt("mode", 11) == 13 -> "белые списки"
            prefs.getBoolean("auto_failover", false) -> "умный"
            else -> "обычный"
        }
        val hint = AutoFailoverMonitor.uiDetectHint()
        // The hint overwrites xrayText only while the VPN is on and the hint is not blank;
        // otherwise the previous text stays.
        if (on && hint.isNotBlank()) {
            xrayText.text = hint
            xrayText.setTextColor(YELLOW)
        }
        // The text changes only to the install label. Otherwise it keeps whatever the last check
        // wrote.
        updateButton.text = if (UpdateChecker.hasReadyUpdate()) "Установить обновление" else updateButton.text
    }

    // ---------------------------------------------------------------- servers

    /** Loads the server list from the control plane (always when [force]) and redraws. */
    fun ensureServersLoaded(force: Boolean) {
        // The fetch is skipped only when the list has more than one entry and a cached link exists
        // for the selected server. A one-entry list is therefore fetched on every resume.
        if (!force && AuthHelper.getServerList().size > 1 && AuthHelper.cachedVlessUriFor(this, AuthHelper.selectedServerId).isNotEmpty()) return
        val app = applicationContext
        thread(name = "servers-load") {
            // A failed fetch is swallowed; the screen is redrawn either way unless the activity is
            // finishing.
            runCatching { AuthHelper.refreshVlessLink(app) }
            runOnUiThread { if (!isFinishing) refreshVpn() }
        }
    }

    private fun showServerDialog() {
        // The auto entry comes first with the tag "auto". Every server gets a generated view id
        // and its server id as the tag; it is checked only when auto is off and it is the selected
        // server.
        val options = listOf(ServerRadioOption("Авто (быстрейший)", View.generateViewId(), "auto", AuthHelper.isServerAuto(this))) +
            AuthHelper.getServerList().map { (id, name, _) ->
                ServerRadioOption(AuthHelper.serverLabel(name), View.generateViewId(), id,
                    !AuthHelper.isServerAuto(this) && id == AuthHelper.selectedServerId)
            }
        val group = RadioGroup(this).apply { setPadding(dp(16), dp(8), dp(16), 0) }
        for (o in options) group.addView(RadioButton(this).apply { id = o.rid; text = o.label; tag = o.stag; isChecked = o.on })
        val dialog = AlertDialog.Builder(this).setTitle("Сервер").setView(group).setNegativeButton("Закрыть", null).create()
        // The listener is attached after the buttons are checked, so the initial check does not
        // count as a pick. Tapping the already-checked option changes nothing and does not fire
        // it.
        group.setOnCheckedChangeListener { g, checkedId ->
            val id = g.findViewById<RadioButton>(checkedId)?.tag as? String ?: return@setOnCheckedChangeListener
            dialog.dismiss()
            onServerChosen(id)
        }
        dialog.show()
    }

    private fun onServerChosen(id: String) {
        val selection = ++serverSelectionGeneration
        // Auto resolves its server on a worker task. A fixed pick saves the id and moves a running
        // VPN to it at once.
        if (id == "auto") {
            AuthHelper.setServerAuto(this, true)
            thread(name = "server-auto") { OnServerChosenTask(applicationContext, this, selection)() }
            return
        }
        AuthHelper.setServerAuto(this, false)
        AuthHelper.setServer(this, id)
        reconnectAfterServerChange()
    }

    /** A running VPN moves to the selected server: a new route under the live epoch, handed to the service. */
    fun reconnectAfterServerChange() {
        refreshVpn()
        // With the service off, the pick only takes effect at the next connect.
        if (!AntiblockVpnService.isRunning) return
        // Taken on the UI thread, so a later tap or disconnect supersedes this change.
        val gen = connectGeneration.incrementAndGet()
        val lines = ReconnectAfterServerChangeLineHandler(this, gen)
        val bypass = prefs.getBoolean("bypass_russia", false)
        // Read before the worker starts and passed as expectedRouteEpoch to whichever start runs.
        val base = VlessEngine.currentRouteEpoch()
        thread(name = "server-change") {
            lines("Переключаю сервер…")
            val warp = WarpRemoteRoute.isSelected()
            // For WARP, the marker stands in as the link that is passed to the service below.
            val uri = if (warp) WarpRemoteRoute.marker(this)
            else AuthHelper.getConnectionVlessUri(this, NetworkState.canUseControlPlane(this), AuthHelper.isServerAuto(this))
            val outcome = when {
                warp -> WarpRemoteRoute.startOwned(this, bypass, expectedRouteEpoch = base)
                // An empty link starts nothing, and the null outcome falls into the failure
                // branch.
                uri.isEmpty() -> null
                else -> VlessEngine.startOwned(this, uri, bypass, expectedRouteEpoch = base)
            }
            val epoch = outcome?.routeEpoch
            // Fails when the start did not happen, gave no epoch, or was superseded; a superseded
            // route has already been stopped by adoptConnectionRoute.
            if (outcome?.started != true || epoch == null || !adoptConnectionRoute(gen, epoch)) {
                lines(VlessEngine.statusText.ifEmpty { "Сервер не подключился" })
                return@thread
            }
            val handed = AntiblockVpnService.notifyEngineChanged(this, uri, "смена сервера", false, epoch)
            // If the running service refuses the new route, failClosedAfterRejectedHandoff is
            // called with that epoch, and the status line reports that protection stopped.
            if (!handed) AntiblockVpnService.failClosedAfterRejectedHandoff(this, epoch, "смена сервера")
            lines(if (handed) "Xray: ${VlessEngine.statusText}" else "Маршрут не принят сервисом — защита остановлена")
            runOnUiThread { refreshVpn() }
        }
    }

    // ---------------------------------------------------------------- network mode sheet

    private fun showNetworkBottomSheet() {
        val sheet = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(16)); setBackgroundColor(BG) }
        // A reference cell, so PaintModesAction can be built before the smart button exists.
        // Painting does nothing until the element is filled.
        val btnSmart = Ref.ObjectRef<Button>()
        val paint = PaintModesAction(prefs, btnSmart, this)
        sheet.addView(label("Режим сети", 17f, TXT, true))
        sheet.addView(button("Обычный") {
            // Normal mode resets all three keys: mode 11, no failover, no sticky bypass.
            prefs.edit().putInt("mode", 11).putBoolean("auto_failover", false).putBoolean("bypass_mode_sticky", false).apply()
            onModeChanged(paint)
        })
        btnSmart.element = button("Умный обход") {
            // Toggles against the same rule the painter uses. Example: mode 13 with auto_failover
            // true counts as not smart, so a tap gives mode 11 with failover on. Mode 11 with
            // failover on turns it off.
            val smart = !(prefs.getBoolean("auto_failover", false) && prefs.getInt("mode", 11) != 13)
            prefs.edit().putInt("mode", 11).putBoolean("auto_failover", smart).putBoolean("bypass_mode_sticky", false).apply()
            onModeChanged(paint)
        }
        sheet.addView(btnSmart.element)
        sheet.addView(button("Обход по белым спискам") {
            // bypass_mode_sticky is left as it was here, unlike the other two buttons.
            prefs.edit().putInt("mode", 13).putBoolean("auto_failover", false).apply()
            onModeChanged(paint)
        })
        sheet.addView(button("Выбрать белый вход вручную") { manualPickCarrier() })
        sheet.addView(button("Белый вход напрямую (без VPS)") { startBypassDirect() })
        sheet.addView(button("Проверить маршрут") { ShowRouteCheckAction(this)() })
        sheet.addView(button("Белые списки") { ShowWhitelistDialogAction(this)() })
        sheet.addView(button("Телевизор: сканировать QR") { OpenTvQrScanAction(this)() })
        // Paints the smart button once all buttons exist.
        paint()
        openBottomSheet = BottomSheetDialog(this).apply {
            setContentView(sheet)
            // Cleared only if this is still the sheet on record, so an older sheet's dismissal
            // cannot clear a newer one.
            setOnDismissListener { if (openBottomSheet === this) openBottomSheet = null }
            show()
        }
    }

    private fun onModeChanged(paint: () -> Unit) {
        // Only the preferences change; a running VPN keeps its current mode, as the toast says.
        paint()
        refreshVpn()
        if (AntiblockVpnService.isRunning) Toast.makeText(this, "Режим применится при следующем подключении", Toast.LENGTH_SHORT).show()
    }

    /** A carrier link typed by the user goes first in the whitelist bridge. */
    private fun manualPickCarrier() {
        val input = EditText(this).apply { hint = "vless://… белого входа"; inputType = InputType.TYPE_CLASS_TEXT }
        AlertDialog.Builder(this).setTitle("Белый вход вручную").setView(input)
            .setPositiveButton("Подключить") { _, _ ->
                val carrier = input.text.toString().trim()
                // Only a link that parseVlessUri accepts is stored. On rejection the error is
                // shown, and the dialog still closes, as AlertDialog buttons dismiss it.
                if (VlessEngine.parseVlessUri(carrier) == null) {
                    errText.text = "Это не ссылка vless://"
                    return@setPositiveButton
                }
                SensitivePrefs.setManualChainUri(this, carrier)
                // A fresh generation is taken as the argument, before runBridge runs. exitUri null
                // makes the bridge use the selected server's link as its exit.
                runBridge(ManualPickCarrierLineHandler(this, connectGeneration.incrementAndGet()), exitUri = null)
            }
            .setNegativeButton("Отмена", null).show()
    }

    /** The bridge with a white carrier as the exit itself (no own VPS). */
    private fun startBypassDirect() {
        // An empty exitUri is not null, so runBridge passes it through to WhitelistBypass.connect
        // as it is and no server link is fetched.
        runBridge(StartBypassDirectLineHandler(this, connectGeneration.incrementAndGet()), exitUri = "")
    }

    /** The whitelist bridge for this session; [exitUri] null means the selected server's link. */
    private fun runBridge(lines: (String) -> Unit, exitUri: String?) {
        // get, not incrementAndGet: the caller already bumped the generation while building the
        // line handler, so the handler and the bridge share one number.
        val gen = connectGeneration.get()
        openBottomSheet?.dismiss()
        // The sheet is dismissed before the payment and login check, so a refused start still
        // closes it.
        if (refuseUnpaidStart()) return
        errText.text = ""
        forceBypassSession = true
        connecting = true
        setVpnToggleEnabled(false)
        val bypass = prefs.getBoolean("bypass_russia", false)
        VlessEngine.allowLaunch()
        thread(name = "bypass-bridge") {
            val exit = exitUri ?: AuthHelper.getConnectionVlessUri(this, NetworkState.canUseControlPlane(this), AuthHelper.isServerAuto(this))
            val res = WhitelistBypass.connect(this, exit, bypass, log = lines)
            // A working bridge that was superseded has its route stopped by adoptConnectionRoute,
            // and nothing reaches the UI. A failed bridge goes on to the UI block, where currency
            // is checked again.
            if (res.ok && !adoptConnectionRoute(gen, res.routeEpoch)) return@thread
            runOnUiThread {
                if (!isConnectionCurrent(gen)) return@runOnUiThread
                if (!res.ok) {
                    forceBypassSession = false
                    xrayText.text = ""
                    failConnect(res.error ?: "Рабочий белый вход не найден")
                    return@runOnUiThread
                }
                xrayText.text = "Xray: ${VlessEngine.getStatusText()}"
                xrayText.setTextColor(GREEN)
                val epoch = res.routeEpoch
                // A running service takes the new route by handoff, and the attempt ends here.
                // Otherwise, including a missing epoch, the service is started through the consent
                // path with the same generation.
                if (AntiblockVpnService.isRunning && epoch != null) {
                    if (!AntiblockVpnService.notifyEngineChanged(this, exit, "обход", false, epoch)) {
                        // A refused handoff stops protection for that epoch, yet the attempt still
                        // ends normally below.
                        AntiblockVpnService.failClosedAfterRejectedHandoff(this, epoch, "обход")
                    }
                    connecting = false
                    setVpnToggleEnabled(true)
                    refreshVpn()
                } else {
                    requestVpnPermissionOrStart(gen)
                }
            }
        }
    }

    // ---------------------------------------------------------------- website code, route, whitelist

    /** Asks the control plane for a one-time website login code and counts its lifetime down. */
    fun requestSiteLoginCode(b: Boolean) {
        // The placeholder shows at once; the worker replaces it.
        siteCodeText.visibility = View.VISIBLE
        siteCodeText.text = "Запрашиваю код…"
        thread(name = "site-code") {
            val r = AuthHelper.requestSiteCode()
            runOnUiThread {
                if (r.ok && r.code != null) {
                    siteCode = r.code
                    siteCodeLeft = r.ttlSec
                    // With b true, a seconds countdown starts from ttlSec. With b false, the bare
                    // code is shown and no tick is started by this call.
                    if (b) tickSiteCode() else siteCodeText.text = r.code
                } else {
                    // On failure, the stored code is cleared, so copySiteCode refuses to copy.
                    siteCode = ""
                    siteCodeText.text = if (r.unavailable) "Код для сайта пока недоступен" else r.error ?: "Не удалось получить код"
                }
            }
        }
    }

    private fun tickSiteCode() {
        // One countdown at a time: a new code replaces the running one.
        uiHandler.removeCallbacks(siteCodeTick)
        if (siteCode.isEmpty()) return
        if (siteCodeLeft <= 0) {
            siteCode = ""
            siteCodeText.text = "Код истёк — запросите новый"
            return
        }
        siteCodeText.text = "$siteCode · ${siteCodeLeft}с"
        // Shown before the decrement. With ttlSec 3, the ticks show 3, 2 and 1 a second apart, and
        // the fourth tick shows the expiry text.
        siteCodeLeft--
        uiHandler.postDelayed(siteCodeTick, 1000)
    }

    fun copySiteCode() {
        // Refuses when no code is held, whether it was never fetched, failed or expired.
        if (siteCode.isEmpty()) {
            Toast.makeText(this, "Сначала получите код", Toast.LENGTH_SHORT).show()
            return
        }
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("code", siteCode))
        Toast.makeText(this, "Код скопирован", Toast.LENGTH_SHORT).show()
    }

    /** The live route, the network and a probe through the tunnel. */
    fun showRouteCheck() {
        val text = label("Проверяю…", 13f, Color.DKGRAY).apply { setPadding(dp(16), dp(8), dp(16), 0) }
        // The dialog opens with a placeholder and is filled in when the worker finishes.
        AlertDialog.Builder(this).setTitle("Проверка маршрута").setView(text).setPositiveButton("OK", null).show()
        val app = applicationContext
        thread(name = "route-check") {
            val lines = mutableListOf(
                "Маршрут: ${VlessEngine.diagnosticRouteKind()} · ${VlessEngine.statusText.ifEmpty { "—" }}",
                "VPN: ${if (AntiblockVpnService.isRunning) "включён" else "выключен"} · сеть: ${NetworkState.uiMicroHint(app).ifEmpty { "—" }}",
            )
            // The failover hint is added only when it is not blank.
            AutoFailoverMonitor.uiDetectHint().takeIf { it.isNotBlank() }?.let { lines += it }
            // The tunnel probe runs only while the engine is running; otherwise a fixed line is
            // shown.
            lines += if (VlessEngine.isRunning()) {
                val s = WhitelistTester.socksProbeSummary(4000)
                "Туннель: ${s.status} ${s.successes}/${s.total}"
            } else "Туннель: ядро не запущено"
            runOnUiThread { text.text = lines.joinToString("\n") }
        }
    }

    /** The whitelist pool: its state, a refresh from the mirrors and a new carrier pick. */
    fun showWhitelistDialog() {
        val app = applicationContext
        // The text starts with the current diagnostics and is rewritten after each refresh.
        val text = label(WhitelistSubscription.poolDiagnostics(app), 12f, Color.DKGRAY).apply { setPadding(dp(16), dp(8), dp(16), 0) }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(text)
        box.addView(button("Обновить список") { b ->
            b.isEnabled = false
            thread(name = "wl-refresh") {
                // ignoreInterval forces a refresh even when the pool is not stale. A thrown error
                // is caught and shown instead of the counts.
                val r = runCatching { WhitelistSubscription.refreshPoolIfStale(app, ignoreInterval = true) }
                runOnUiThread {
                    b.isEnabled = true
                    // Both outcomes are followed by the latest diagnostics, so the text shows the
                    // pool after the attempt.
                    text.text = r.fold({ "Пул: ${it.poolSize}, свежих: ${it.freshCount}\n" }, { "Ошибка: ${it.message}\n" }) +
                        WhitelistSubscription.poolDiagnostics(app)
                }
            }
        })
        box.addView(button("Перевыбрать вход") { b ->
            b.isEnabled = false
            thread(name = "wl-repick") {
                // Blocks until a carrier is chosen or none is found, so it runs off the UI thread
                // with the button disabled.
                val ok = AutoFailoverMonitor.requestRepickBlocking(app)
                runOnUiThread {
                    b.isEnabled = true
                    Toast.makeText(this, if (ok) "Вход перевыбран" else "Рабочий вход не найден", Toast.LENGTH_LONG).show()
                }
            }
        })
        AlertDialog.Builder(this).setTitle("Белые списки").setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Закрыть", null).show()
    }

    // ---------------------------------------------------------------- self-update

    private fun onUpdateButton(btn: Button) {
        // A download that is already waiting goes straight to the installer, without a new check.
        if (UpdateChecker.hasReadyUpdate()) {
            UpdateChecker.openDownloadedInstaller(this, LiveButtonStatusHandler(btn))
            return
        }
        btn.isEnabled = false
        btn.text = "Проверяю…"
        val app = applicationContext
        thread(name = "self-update") {
            // forceNetwork asks the checker to go to the network, not rely on a cached answer.
            val info = UpdateChecker.checkUpdate(app, forceNetwork = true)
            runOnUiThread {
                btn.isEnabled = true
                // No update shows the checker's error if there is one, otherwise a no-updates
                // label.
                if (!info.available) {
                    btn.text = info.error?.let { "Обновление: $it" } ?: "Обновлений нет"
                } else if (!isFinishing) {
                    btn.text = "Доступно обновление"
                    AlertDialog.Builder(this).setTitle("Доступно обновление").setMessage(info.remoteDateFormatted)
                        .setPositiveButton("Установить") { _, _ -> downloadAndInstall(btn) }
                        .setNegativeButton("Отложить") { _, _ ->
                            UpdateChecker.dismiss(app)
                            btn.text = "Обновление отложено"
                        }
                        .show()
                }
            }
        }
    }

    private fun downloadAndInstall(btn: Button) {
        btn.isEnabled = false
        val app = applicationContext
        thread(name = "self-update") {
            // The progress handler holds the activity and button through WeakReference.
            val result = UpdateChecker.downloadUpdate(app, SelfUpdateWeakStatusHandler(WeakReference(this), WeakReference(btn)))
            runOnUiThread {
                btn.isEnabled = true
                // The installer opens only for READY_TO_INSTALL and only while the activity is not
                // finishing; any other result just re-enables the button.
                if (result == UpdateChecker.DownloadResult.READY_TO_INSTALL && !isFinishing) {
                    UpdateChecker.openDownloadedInstaller(this, SelfUpdateStatusHandler(btn))
                }
            }
        }
    }
}

/** The repaint of the network sheet's smart-mode button from the prefs. */
object _showNetworkBottomSheet2 {
    /**
     * Applies the same smart rule as the toggle in the network sheet: failover on and mode not 13.
     * Returns without painting when the button has not been created yet.
     */
    fun invokePaintModes(abp: SharedPreferences, btnSmart: Ref.ObjectRef<Button>, activity: VpnMainActivity) {
        val button = btnSmart.element ?: return
        val smart = abp.getBoolean("auto_failover", false) && abp.getInt("mode", 11) != 13
        button.text = if (smart) "Умный обход: вкл" else "Умный обход: выкл"
        button.setTextColor(if (smart) activity.GREEN else activity.TXT2)
    }
}
