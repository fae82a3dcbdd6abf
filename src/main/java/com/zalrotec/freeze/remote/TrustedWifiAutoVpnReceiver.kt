/*
 * Receives Wi-Fi radio, Wi-Fi network, scan, airplane-mode and boot broadcasts, turns each action
 * into a short reason label, and passes that label with the context to WifiUtils.handleEvent.
 * Network-state broadcasts also yield a network identity: the SSID and BSSID are read from
 * WifiInfo and filled from the broadcast extras, then cleaned. Any non-empty part is written into
 * WifiUtils.lastSsid or WifiUtils.lastBssid before handleEvent runs, so that handler can read the
 * newest cached identity.
 */
package com.zalrotec.freeze.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import core.WifiUtils

class TrustedWifiAutoVpnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent returns before handleEvent, so such a delivery changes no
        // cached state and triggers no handling.
        if (context == null || intent == null) return
        val action = intent.action
        val recentReason = when (action) {
            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                // A missing extra reads as WIFI_STATE_UNKNOWN, which falls through to the generic
                // "wifi-state" label.
                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                when (state) {
                    WifiManager.WIFI_STATE_DISABLING,
                    WifiManager.WIFI_STATE_DISABLED -> "wifi-radio-off"
                    WifiManager.WIFI_STATE_ENABLING,
                    WifiManager.WIFI_STATE_ENABLED -> "wifi-radio-on"
                    else -> "wifi-state"
                }
            }
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                // The identity comes from WifiInfo first; the broadcast extras
                // fill in whatever part of it is empty.
                val wifiInfo = try {
                    // API 33 and later use the typed getParcelableExtra, and older releases use
                    // the deprecated untyped form. Any exception gives null, so the extras below
                    // can still supply the identity.
                    if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO, WifiInfo::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<WifiInfo>(WifiManager.EXTRA_WIFI_INFO)
                } catch (_: Exception) { null }
                val extraSsid = try {
                    val networkInfo = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO, NetworkInfo::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                    // NetworkInfo.extraInfo is kept only as the fallback SSID when WifiInfo gives
                    // an empty one.
                    networkInfo?.extraInfo
                } catch (_: Exception) { null }
                val extraBssid = intent.getStringExtra(WifiManager.EXTRA_BSSID)
                val bcIdentity = WifiUtils.identityOf(wifiInfo)
                // ifEmpty uses the extra only when WifiInfo's value is empty. An SSID that
                // isInvalidSsid rejects becomes "", so it neither overwrites the cache nor counts
                // as a found identity.
                val bcSsid = WifiUtils.cleanSsid(bcIdentity.first.ifEmpty { extraSsid })
                    .let { if (WifiUtils.isInvalidSsid(it)) "" else it }
                val bcBssid = WifiUtils.cleanBssid(bcIdentity.second.ifEmpty { extraBssid })
                // SSID and BSSID are stored independently and only when non-empty. A broadcast
                // that carries only a BSSID updates lastBssid and leaves the older lastSsid in
                // place.
                if (bcSsid.isNotEmpty()) WifiUtils.lastSsid = bcSsid
                if (bcBssid.isNotEmpty()) WifiUtils.lastBssid = bcBssid
                if (bcSsid.isNotEmpty() || bcBssid.isNotEmpty()) {
                    // The source is marked "broadcast" only when at least one part was found, so
                    // an empty broadcast leaves the previous source.
                    WifiUtils.lastSource = "broadcast"
                    Log.i(
                        "TrustedWifi",
                        "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1|APK-MANUAL-WIFI-KEEP-V1|APK-WIFI-ANY-HOME-V1|APK-HOME-BY-NAME-V1|APK-TRUSTED-STOP-VERIFY-OWNER-V1 broadcast-id ssid=${bcSsid.ifEmpty { "—" }} bssid=${bcBssid.ifEmpty { "—" }}",
                    )
                }
                "wifi-network"
            }
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> "wifi-scan"
            Intent.ACTION_AIRPLANE_MODE_CHANGED -> "airplane"
            Intent.ACTION_BOOT_COMPLETED -> "boot"
            else -> action ?: "wifi-event"
        }
        WifiUtils.handleEvent(context, recentReason)
    }
}
