package com.zalrotec.freeze

import android.app.Application
import com.zalrotec.freeze.remote.AdaptiveProbeBudget
import com.zalrotec.freeze.remote.AuthHelper
import com.zalrotec.freeze.remote.SensitivePrefs
import com.zalrotec.freeze.remote.TrustedWifiAutoVpn
import com.zalrotec.freeze.remote.VlessEngine
import com.zalrotec.freeze.remote.VpnResurrect
import com.zalrotec.freeze.remote.WhitelistRefreshJob
import com.google.android.material.color.DynamicColors

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Crash logging is installed first so failures in the later init steps are recorded.
        CrashLog.install(this)
        // The migration runs before any of the helpers below are bound.
        SensitivePrefs.migrateLegacy(this) { VlessEngine.carrierFingerprint(it) }

        // Форсируем IPv4-стек в процессе на ранней стадии — до поднятия любых сокетов.
        System.setProperty("java.net.preferIPv4Stack", "true")

        DynamicColors.applyToActivitiesIfAvailable(this)

        // These bindings run after the IPv4 property is set.
        NetHelper.bind(this)
        AdaptiveProbeBudget.bind(this)
        AuthHelper.init(this)
        // A saved session beats from the process start, so a VPN that comes back by itself is
        // still stopped when the subscription runs out (a login starts the beat otherwise).
        if (AuthHelper.isLoggedIn) AuthHelper.startHeartbeat()
        TrustedWifiAutoVpn.install(this)
        VpnResurrect.install(this)
        WhitelistRefreshJob.schedule(this)
    }
}
