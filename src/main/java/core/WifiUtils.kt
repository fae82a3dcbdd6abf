/*
 * Normalises Wi-Fi SSID and BSSID strings so that unknown or placeholder values become "", and
 * forwards Wi-Fi, airplane and boot events to trusted Wi-Fi. lastSsid, lastBssid and lastSource
 * are shared volatile fields for the last identity seen.
 */
package core

import android.content.Context
import android.net.wifi.WifiInfo
import com.zalrotec.freeze.remote.TrustedWifiAutoVpn
import java.util.Locale

/** The Wi-Fi identity helpers of trusted Wi-Fi, and the last identity seen. */
object WifiUtils {
    private const val UNKNOWN_SSID = "<unknown ssid>"
    private const val NO_BSSID = "02:00:00:00:00:00"

    @Volatile var lastSsid = ""
    @Volatile var lastBssid = ""
    @Volatile var lastSource = ""

    /** A Wi-Fi, airplane or boot event: trusted Wi-Fi decides again. */
    fun handleEvent(ctx: Context, reason: String) = TrustedWifiAutoVpn.onEvent(ctx, reason)

    /** (ssid, bssid) of [info], each "" when unknown. */
    fun identityOf(info: WifiInfo?): Pair<String, String> {
        if (info == null) return "" to ""
        @Suppress("DEPRECATION")
        val ssid = cleanSsid(info.ssid).let { if (isInvalidSsid(it)) "" else it }
        @Suppress("DEPRECATION")
        return ssid to cleanBssid(info.bssid)
    }

    /** Without the quotes Android puts around a UTF-8 SSID. */
    fun cleanSsid(raw: String?): String = raw.orEmpty().trim().removeSurrounding("\"")

    fun isInvalidSsid(ssid: String): Boolean = ssid.isBlank() || ssid == UNKNOWN_SSID || ssid == "0x"

    /** Lower case; the placeholder Android reports without location permission counts as "". */
    fun cleanBssid(raw: String?): String {
        // Locale.ROOT keeps lowercasing independent of the device language, so the placeholder
        // comparison still matches.
        val b = raw.orEmpty().trim().lowercase(Locale.ROOT)
        return if (b == NO_BSSID) "" else b
    }
}
