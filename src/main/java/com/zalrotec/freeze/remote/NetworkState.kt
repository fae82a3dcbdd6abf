/*
 * Builds a point-in-time view of connectivity and radio switches, then turns it into decisions:
 * whether the control plane may be used, whether a manual VPN start must be refused, which short
 * status label to show, and which IPv4 gateways the physical and Wi‑Fi/Ethernet links use.
 * snapshot reads airplane mode, Wi‑Fi radio state and mobile-data flags first, then asks
 * ConnectivityManager to pick one non-VPN network. Most public checks call snapshot again instead
 * of sharing one result. The gateway helpers walk LinkProperties routes and normalise addresses
 * through canonicalIpv4, falling back to WifiManager DHCP info. System calls are wrapped so that a
 * failure yields a fixed default value instead of an exception.
 */
package com.zalrotec.freeze.remote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast

import java.net.Inet4Address

/**
 * СНИМОК СЕТИ + режим «ПОЛНОЕ ВЫРУБАНИЕ».
 *
 * • Wi‑Fi без интернета — сеть есть, NET_CAPABILITY_VALIDATED=false.
 * • VPN-сети из allNetworks не учитываются при выборе физического пути.
 *
 * Для ручного старта VPN достаточно hasInternetCapability на выбранном физическом
 * пути; VALIDATED не требуется.
 */
object NetworkState {
    private const val TAG = "NetworkState"

    /**
     * Pipe-separated tags; each of the three constants below equals one entry of this string, and
     * NO_FLASH_START_MARKER prefixes the refusal log line.
     */
    const val BUILD_MARKER =
        "20260813-WIFI-PREFER-VALIDATED-V4|APK-RADIO-OFF-STOP-V2|APK-NO-FLASH-START-V3|APK-WIFI-FLICKER-V4|APK-TG-LAN-ALIAS-CELL-V2"
    const val RADIO_OFF_STOP_MARKER = "APK-RADIO-OFF-STOP-V2"
    const val NO_FLASH_START_MARKER = "APK-NO-FLASH-START-V3"
    const val WIFI_FLICKER_MARKER = "APK-WIFI-FLICKER-V4"

    /**
     * Result of snapshot. network is null when no non-VPN network with readable capabilities was
     * chosen or ConnectivityManager threw. The radio fields default to on and not-airplane, so a
     * snapshot built without them never reads as radios switched off.
     */
    data class Snapshot(
        val network: Network?,
        val hasInternetCapability: Boolean,
        val validated: Boolean,
        val transport: String,
        val altWifiConnected: Boolean = false,
        /** true = Wi‑Fi включён или включается (или WifiManager недоступен). */
        val wifiRadioOn: Boolean = true,
        /** true = мобильные данные не выключены ни в TelephonyManager, ни в Settings.Global. */
        val mobileDataOn: Boolean = true,
        val airplane: Boolean = false,
    ) {
        /** Выбрана не-VPN сеть. */
        val hasPhysicalNetwork: Boolean
            get() = network != null

        /**
         * With no selected network both flags are false, so this is also true in the "no network"
         * case.
         */
        val likelyRestricted: Boolean
            get() = !hasInternetCapability || !validated

        /** Авиарежим или выключены и Wi‑Fi, и мобильные данные. */
        val userKilledRadios: Boolean
            get() = airplane || (!wifiRadioOn && !mobileDataOn)
    }

    /**
     * Selection example: the active network is cellular without VALIDATED and a Wi‑Fi network has
     * INTERNET but not VALIDATED. The first rule fails because the active network is not Wi‑Fi,
     * the second fails because no validated Wi‑Fi exists, and the third picks the Wi‑Fi. transport
     * becomes "wifi" and altWifiConnected ends up false.
     */
    fun snapshot(ctx: Context): Snapshot {
        // Радио читаем без ConnectivityManager — даже если CM упал, флаги важнее сети.
        val air = isAirplane(ctx)
        // Both radio helpers answer true when they cannot read state, so unknown state counts as
        // on.
        val wifiOn = isWifiRadioOn(ctx)
        val mobileOn = isMobileDataEnabled(ctx)
        // Only the ConnectivityManager part is guarded here; any exception in it produces the
        // fallback snapshot in the catch.
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
            val all = cm.allNetworks
            // Networks whose capabilities could not be read are dropped, as are VPNs; the order of
            // allNetworks is kept and decides the last-resort pick in the else branch.
            val physical = all.mapNotNull { n ->
                cm.getNetworkCapabilities(n)?.let { c -> n to c }
            }.filter { (_, c) ->
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            // Ethernet is grouped with Wi‑Fi, so every "Wi‑Fi" rule below also applies to wired
            // links.
            val wifiLike = physical.filter { (_, c) ->
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
            // Raw flag; the Snapshot only reports it when the selected transport is "cell", so a
            // Wi‑Fi selection never claims an alternative Wi‑Fi.
            val altWifiConnected = wifiLike.any { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            val wifiValidated = wifiLike.firstOrNull { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            val wifiInternet = wifiLike.firstOrNull { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            // Приоритет: активная Wi‑Fi/Ethernet; при активной сотовой — Wi‑Fi с VALIDATED,
            // затем Wi‑Fi с INTERNET, если сотовая не подтверждена; иначе активная не-VPN сеть;
            // иначе первая физическая (с VALIDATED, с INTERNET, любая).
            val selected = when {
                // An active Wi‑Fi or Ethernet network wins even when it lacks INTERNET or
                // VALIDATED.
                active != null &&
                    activeCaps != null &&
                    !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (
                        activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        ) ->
                    active to activeCaps
                // An active cellular network yields to a validated Wi‑Fi/Ethernet network even if
                // the cellular one is itself validated.
                wifiValidated != null && activeCaps != null &&
                    activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    wifiValidated
                // Unvalidated Wi‑Fi with INTERNET is preferred only while the active cellular
                // network is also unvalidated.
                wifiInternet != null && activeCaps != null &&
                    activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                    wifiInternet
                // Any remaining non-VPN active network, such as cellular with no better Wi‑Fi.
                // When the active network is a VPN, control falls through to the physical list.
                active != null && activeCaps != null &&
                    !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                    active to activeCaps
                else ->
                    physical.firstOrNull { (_, c) ->
                        c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    } ?: physical.firstOrNull { (_, c) ->
                        c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    } ?: physical.firstOrNull()
            }
            // A null selection gives false for both capability flags and transport "none".
            val caps = selected?.second
            Snapshot(
                network = selected?.first,
                hasInternetCapability = caps
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ?: false,
                validated = caps
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ?: false,
                transport = transportName(caps),
                altWifiConnected = altWifiConnected && transportName(caps) == "cell",
                wifiRadioOn = wifiOn,
                mobileDataOn = mobileOn,
                airplane = air,
            )
        } catch (e: Exception) {
            // Keeps the radio flags read before the try, so userKilledRadios still works when
            // ConnectivityManager fails.
            Snapshot(null, false, false, "none", false, wifiOn, mobileOn, air)
        }
    }

    /** Модалка / control plane: интернет есть и сеть подтверждена системой. */
    fun canUseControlPlane(ctx: Context): Boolean {
        // Takes a fresh snapshot on each call; the test needs both INTERNET and VALIDATED.
        val s = snapshot(ctx)
        return s.hasInternetCapability && s.validated
    }

    /** VPN / ручной старт: реальный путь + capability интернета (не требуем VALIDATED). */
    fun hasUsableInternet(snap: Snapshot): Boolean {
        // The radio check comes first, so airplane mode refuses even while a network is still
        // listed.
        if (snap.userKilledRadios) return false
        // transport is "none" only when no capabilities were selected, which is also when network
        // is null.
        val hasPath = snap.hasPhysicalNetwork ||
            (snap.transport.isNotBlank() && snap.transport != "none")
        if (!hasPath) return false
        // Either flag suffices. For example, Wi‑Fi with INTERNET but without VALIDATED passes here
        // but fails canUseControlPlane.
        return snap.hasInternetCapability || snap.validated
    }

    /**
     * If snapshot throws, only the airplane setting decides.
     */
    fun userKilledRadios(ctx: Context): Boolean =
        try {
            snapshot(ctx).userKilledRadios
        } catch (_: Exception) {
            isAirplane(ctx)
        }

    /** Экран «Настройки Android → Wi‑Fi» = выкл (не «подключено без интернета»). */
    fun isWifiRadioOn(ctx: Context): Boolean {
        // A missing WifiManager or a failure counts as on. DISABLING, DISABLED and UNKNOWN count
        // as off.
        return try {
            val wm = ctx.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return true
            val st = wm.wifiState
            st == WifiManager.WIFI_STATE_ENABLED || st == WifiManager.WIFI_STATE_ENABLING
        } catch (_: Exception) {
            true
        }
    }

    /** Любой источник «выкл» (TelephonyManager или Settings.Global) = данные выключены. */
    fun isMobileDataEnabled(ctx: Context): Boolean {
        // Airplane mode forces "off" before either data source is consulted.
        if (isAirplane(ctx)) return false
        // null means unknown; this stays null below API 26 or when TelephonyManager is missing or
        // throws.
        var tmOn: Boolean? = null
        try {
            val tm = ctx.applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tmOn = tm.isDataEnabled
            }
        } catch (_: Exception) {}
        var globalOn: Boolean? = null
        try {
            // A missing setting reads as 1, meaning on.
            globalOn =
                Settings.Global.getInt(ctx.contentResolver, "mobile_data", 1) == 1
        } catch (_: Exception) {}
        // An explicit off from either source wins. For example, tmOn true with the setting at 0
        // gives false. Two unknowns give true.
        return when {
            tmOn == false || globalOn == false -> false
            tmOn == true || globalOn == true -> true
            else -> true
        }
    }

    /** Есть путь в интернет прямо сейчас; при ошибке — false. */
    fun hasUsableInternet(ctx: Context): Boolean =
        try {
            // Any exception means no usable internet.
            hasUsableInternet(snapshot(ctx))
        } catch (_: Exception) {
            false
        }

    /**
     * Ручной старт VPN: не вызывать VpnService.establish без пригодной сети
     * (см. hasUsableInternet).
     */
    fun shouldRefuseManualVpnStart(snap: Snapshot): Boolean {
        return !hasUsableInternet(snap)
    }

    fun shouldRefuseManualVpnStart(ctx: Context): Boolean =
        try {
            // The snapshot is taken outside shouldRefuseManualVpnStart(snap), so its failures land
            // in this catch.
            shouldRefuseManualVpnStart(snapshot(ctx))
        } catch (_: Exception) {
            // snapshot упал — старт не разрешаем
            true
        }

    /** @return true если start нужно пропустить */
    fun abortManualVpnStartIfNoNet(ctx: Context): Boolean {
        // With usable internet this returns false with no side effects. Otherwise it logs, tries
        // to show a toast and returns true whether or not the toast appeared.
        if (!shouldRefuseManualVpnStart(ctx)) {
            return false
        }
        Log.i(TAG, "$NO_FLASH_START_MARKER refuse manual VPN start — no usable internet")
        return try {
            Toast.makeText(
                ctx.applicationContext,
                "нет сети — VPN не включаю",
                Toast.LENGTH_SHORT,
            ).show()
            true
        } catch (_: Exception) {
            true
        }
    }

    /**
     * A failed read counts as not in airplane mode.
     */
    fun isAirplane(ctx: Context): Boolean =
        try {
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        } catch (_: Exception) {
            false
        }

    /** Сеть непригодна для control plane (нет INTERNET или VALIDATED). */
    fun isLikelyRestricted(ctx: Context): Boolean = !canUseControlPlane(ctx)

    /**
     * Короткая подпись для мини-строки в плитке.
     *  • радио выключено (самолёт или обе радиоцепи) или нет физической сети → «Нет сети»;
     *  • иначе «Сеть+» / «Сеть-» и транспорт: SIM/оператор для сотовой, «Wi‑Fi» для Wi‑Fi.
     */
    fun uiMicroHint(ctx: Context): String {
        // One snapshot feeds both the prefix and the transport hint, so they cannot disagree.
        val s = snapshot(ctx)
        // Priority order: killed radios or no network give "Нет сети"; both capability flags give
        // "Сеть+"; anything else gives "Сеть-".
        val base = when {
            s.userKilledRadios || !s.hasPhysicalNetwork -> "Нет сети"
            s.hasInternetCapability && s.validated -> "Сеть+"
            else -> "Сеть-"
        }
        // Returns before any SIM lookup, so the no-network label never has a suffix.
        if (s.userKilledRadios || !s.hasPhysicalNetwork) return base
        val hint = when (s.transport) {
            // С двумя SIM пишем, какая сейчас под интернетом (оператор + slot).
            "cell" -> {
                val sim = activeDataSimLabel(ctx)
                // Example: a validated cellular link, no SIM label and a Wi‑Fi network with
                // INTERNET give "Сеть+ · LTE · Wi‑Fi тоже есть". "eth" and "other" transports get
                // no hint.
                val sub = if (s.altWifiConnected && sim.isNullOrBlank())
                    "LTE · Wi‑Fi тоже есть"
                else if (s.altWifiConnected) "$sim · Wi‑Fi тоже есть"
                else
                    sim
                sub
            }
            "wifi" -> "Wi‑Fi"
            else -> null
        }
        // A null or blank hint leaves just the prefix, with no trailing separator.
        return if (hint.isNullOrBlank()) base else "$base · $hint"
    }

    /** Короткий активный LTE: SIM1/SIM2 (slot) + оператор. Одна SIM — только оператор. */
    fun activeDataSimLabel(ctx: Context): String? {
        // Combines the slot of the default data subscription, a cleaned operator name and whether
        // the phone has more than one SIM. Any failure gives null, which uiMicroHint treats as "no
        // SIM label".
        return try {
            val app = ctx.applicationContext
            // Системная подписка по умолчанию для мобильных данных.
            val defaultDataSubId = try {
                // If this throws, the INVALID id skips both the subscription lookup and the
                // per-subscription TelephonyManager.
                SubscriptionManager.getDefaultDataSubscriptionId()
            } catch (_: Exception) {
                SubscriptionManager.INVALID_SUBSCRIPTION_ID
            }
            val sm = try {
                app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            } catch (_: Exception) {
                null
            }
            var slotFromSub: Int? = null
            var carrierFromSub: String? = null
            var displayFromSub: String? = null
            // Subscription details are fetched only for a valid default data subscription;
            // security and other failures leave all three values null.
            if (sm != null && defaultDataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                try {
                    @Suppress("DEPRECATION")
                    val info = sm.getActiveSubscriptionInfo(defaultDataSubId)
                    if (info != null) {
                        // A negative slot index becomes null, so no SIM number is shown.
                        slotFromSub = info.simSlotIndex.takeIf { it >= 0 }
                        carrierFromSub = cleanLabel(info.carrierName?.toString())
                        displayFromSub = cleanLabel(info.displayName?.toString())
                    }
                } catch (_: SecurityException) {
                } catch (_: Exception) {
                }
            }
            // multi only decides whether a "SIMn" prefix appears.
            val multi = detectMultiSim(app, sm)
            val tmBase = try {
                app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            } catch (_: Exception) {
                null
            }
            // tm.networkOperatorName — второй источник имени оператора.
            val tm = try {
                // Narrows TelephonyManager to the default data subscription when one is valid, so
                // the operator name matches the SIM carrying data.
                if (tmBase != null && defaultDataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    tmBase.createForSubscriptionId(defaultDataSubId)
                } else tmBase
            } catch (_: Exception) {
                tmBase
            }
            var opFromTm: String? = null
            try {
                @Suppress("DEPRECATION")
                opFromTm = cleanLabel(tm?.networkOperatorName)
            } catch (_: SecurityException) {
            } catch (_: Exception) {
            }

            // Source order: subscription carrier name, then network operator name, then
            // subscription display name. cleanLabel already turned unusable values into null.
            val career = listOf(carrierFromSub, opFromTm, displayFromSub).firstOrNull { !it.isNullOrBlank() }

            // Slots are zero-based. For example, slot 1 with two SIMs and name "X" gives "SIM2 X";
            // with one SIM it gives just "X".
            if (career != null && multi && slotFromSub != null) {
                "SIM${slotFromSub + 1} $career"
            } else if (career != null) {
                career
            } else if (multi && slotFromSub != null) {
                "SIM${slotFromSub + 1}"
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null for empty text, any-case "null" or the literal dash pair. Longer text is cut to
     * 17 characters plus an ellipsis, so no label exceeds 18 characters.
     */
    private fun cleanLabel(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty() || t.equals("null", true) || t == "——") return null
        return if (t.length > 18) t.take(17) + "…" else t
    }

    /**
     * Две и более SIM? Сначала число модемов; счёт активных подписок
     * читаем только с READ_PHONE_STATE.
     */
    private fun detectMultiSim(ctx: Context, sm: SubscriptionManager?): Boolean {
        // The modem count needs no runtime permission, so it is tried first; any count above one
        // ends the check.
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm != null) {
                val modems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    tm.activeModemCount
                } else {
                    @Suppress("DEPRECATION")
                    tm.phoneCount
                }
                if (modems > 1) return true
            }
        } catch (_: Exception) {
        }
        // The subscription count is the only other test, and it needs READ_PHONE_STATE; without it
        // the answer is false.
        if (sm == null) return false
        if (!hasReadPhoneState(ctx)) return false
        return try {
            @Suppress("DEPRECATION")
            sm.activeSubscriptionInfoCount > 1
        } catch (_: Exception) {
            false
        }
    }

    private fun hasReadPhoneState(ctx: Context): Boolean =
        try {
            ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            false
        }

    /**
     * Решение об алиасе LAN-хоста Telegram принимает VlessEngine по транспорту,
     * шлюзам физической и Wi‑Fi/Ethernet сети и тому, занят ли адрес 192.168.1.1.
     */
    fun shouldAliasTelegramLanHost(ctx: Context): Boolean {
        // Each input is read separately. The gateway helpers take their own snapshot or walk their
        // own network list, so values can come from slightly different moments. hijackNow is true
        // only on an exact string match with the literal address.
        val snap = snapshot(ctx)
        val hijackNow = VlessEngine.telegramOwnedLanIpv4() == "192.168.1.1"
        return VlessEngine.shouldAliasTelegramLanHost(
            snap.transport,
            physicalIpv4Gateway(ctx),
            wifiOrEthIpv4Gateway(ctx),
            hijackNow,
        )
    }

    /**
     * Uses the network chosen by snapshot, so the result follows its priority rules. Returns ""
     * when ConnectivityManager or a selected network is missing, when there is no IPv4 default
     * route, or when a call fails.
     */
    fun physicalIpv4Gateway(ctx: Context): String {
        return try {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return ""
            val active = snapshot(ctx).network ?: return ""
            gatewayFromLinkProperties(cm.getLinkProperties(active))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Gateway of the first non-VPN Wi‑Fi/Ethernet network with an IPv4 default route;
     * falls back to the Wi‑Fi DHCP gateway when such a network exists.
     */
    fun wifiOrEthIpv4Gateway(ctx: Context): String {
        // Returns the first usable gateway found on a non-VPN Wi‑Fi/Ethernet network, in
        // allNetworks order. If none is found, DHCP is tried, but only after such a network was
        // seen.
        return try {
            val app = ctx.applicationContext
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            var sawWifiOrEth = false
            if (cm != null) {
                for (n in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(n) ?: continue
                    // A VPN is skipped even if it also carries a Wi‑Fi transport flag.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        continue
                    }
                    // Set before the gateway lookup, so a Wi‑Fi/Ethernet network without an IPv4
                    // default route still enables the DHCP fallback.
                    sawWifiOrEth = true
                    gatewayFromLinkProperties(cm.getLinkProperties(n)).takeIf { it.isNotEmpty() }?.let {
                        return it
                    }
                }
            }
            dhcpGatewayIfWifiConnected(app, sawWifiOrEth)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Without a Wi‑Fi/Ethernet network seen, stale DHCP info is never consulted.
     */
    private fun dhcpGatewayIfWifiConnected(app: Context, sawWifiOrEth: Boolean): String {
        if (!sawWifiOrEth) return ""
        return try {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return ""
            @Suppress("DEPRECATION")
            val gw = wm.dhcpInfo?.gateway ?: 0
            if (gw == 0) return ""
            // DhcpInfo.gateway holds the IPv4 address as a little-endian int
            canonicalIpv4(
                "${gw and 0xff}.${(gw shr 8) and 0xff}.${(gw shr 16) and 0xff}.${(gw shr 24) and 0xff}",
            )
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns the first IPv4 default-route gateway that passes canonicalIpv4; a null argument, no
     * match or a failure gives "".
     */
    private fun gatewayFromLinkProperties(lp: LinkProperties?): String {
        if (lp == null) return ""
        return try {
            for (route in lp.routes) {
                if (!isIpv4DefaultRoute(route)) continue
                val g = route.gateway
                // Routes whose gateway is IPv6 or null are skipped.
                if (g is Inet4Address) {
                    val norm = canonicalIpv4(g.hostAddress)
                    if (norm.isNotEmpty()) return norm
                }
            }
            ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Both branches can also accept an IPv6 default route; the Inet4Address check in
     * gatewayFromLinkProperties filters those out.
     */
    private fun isIpv4DefaultRoute(route: RouteInfo): Boolean =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                route.isDefaultRoute
            } else {
                route.destination.prefixLength == 0
            }
        } catch (_: Exception) {
            false
        }

    private fun canonicalIpv4(raw: String?): String {
        val host = raw?.substringBefore('%')?.trim().orEmpty()
        if (host.isEmpty()) return ""
        val parts = host.split('.')
        if (parts.size != 4) return ""
        val bytes = IntArray(4)
        for (i in parts.indices) {
            val v = parts[i].toIntOrNull() ?: return ""
            if (v !in 0..255) return ""
            bytes[i] = v
        }
        // 0/127/255 в первом октете — не шлюз LAN.
        if (bytes[0] == 0 || bytes[0] == 127 || bytes[0] == 255) return ""
        // Addresses whose first octet is 0, 127 or 255 were already rejected above.
        return bytes.joinToString(".")
    }

    /**
     * Order matters: a network with both Wi‑Fi and cellular flags is named "wifi". snapshot and
     * uiMicroHint compare against these exact strings, so renaming one changes their behaviour.
     */
    private fun transportName(caps: NetworkCapabilities?): String = when {
        caps == null -> "none"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        else -> "other"
    }
}
