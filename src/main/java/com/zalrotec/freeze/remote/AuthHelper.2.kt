package com.zalrotec.freeze.remote

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {
    // ── Состояние сессии ─────────────────────────────────────────────────────────
    // @Volatile: поля читаются из нескольких потоков.
    @Volatile
    var token: String = ""; private set
    @Volatile
    var login: String = ""; private set
    @Volatile
    var isLoggedIn = false; private set
    @Volatile
    var isDev = false; private set  // dev-аккаунты не проходят paywall
    // Единый серверный флаг: может ли клиент выбрать v2 вместо legacy.
    @Volatile
    private var canSwitchScheme = false
    // Тип клиента (android / tv).
    @Volatile
    private var clientType = "android"
    @Volatile
    var isOffline = false; private set
    var appCtx: Context? = null; private set
    @Volatile
    var subscriptionExpired = false; private set
    @Volatile
    var expiresIn = 0; private set
    @Volatile
    var expiryDate: Long = 0L; private set
    // Найденный рабочий host в формате host[:port]. По умолчанию официальный домен.
    @Volatile
    private var activeHost: String = "api.example"
    // Серверы из ответа сервера — кэш, чтобы отрисовать список без ожидания сети
    @Volatile
    private var cachedServers: JSONArray? = null
    // Последний pay_url / account_url из ответа сервера.
    @Volatile
    private var lastPayUrl: String = ""
    @Volatile
    var selectedServerId = "vps2"
        private set
    // Выбор протокола. Сервер может переопределить его.
    @Volatile
    private var vpnScheme = "legacy"
    // Протокол, по которому реально был собран VLESS URI в кэше. Если сервер
    // переключил контракт с legacy ↔ v2, этот URI больше нельзя считать свежим.
    @Volatile
    private var cachedVpnScheme = "legacy"
    // Протокол тоннеля, который реально поднят сейчас. cachedVpnScheme отвечает
    // только за сборку URI, а applied — за запущенный тоннель.
    @Volatile
    private var appliedVpnScheme = "legacy"
    internal val remoteSchemeApplyInFlight = AtomicBoolean(false)
    private fun getDeviceName(): String {
        val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        // For example, maker "samsung" with model "X1" gives "Samsung X1". A model already
        // starting with the maker name is returned unchanged.
        return if (model.startsWith(mfr, ignoreCase = true)) model
        else "$mfr $model"
    }
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        selectedServerId = p.getString("selected_server", "vps2") ?: "vps2"
        // A saved "usa4" is migrated to "usa3" and written back.
        if (selectedServerId == "usa4") { selectedServerId = "usa3"; p.edit().putString("selected_server", selectedServerId).apply() }
        token = p.getString("auth_token", "") ?: ""
        login = p.getString("auth_login", "") ?: ""
        isDev = p.getBoolean("is_dev", false)
        vpnScheme = if (p.getString("vpn_scheme", "legacy") == "v2") "v2" else "legacy"
        // Any value other than "v2", including null, becomes "legacy". The cached scheme defaults
        // to vpnScheme, and the applied scheme defaults to the cached one.
        cachedVpnScheme = when (p.getString("cached_vpn_scheme", vpnScheme)) {
            "v2" -> "v2"
            else -> "legacy"
        }
        appliedVpnScheme = when (p.getString("applied_vpn_scheme", cachedVpnScheme)) {
            "v2" -> "v2"
            else -> "legacy"
        }
        canSwitchScheme = p.getBoolean("can_switch_scheme", false)
        clientType = p.getString("client_type", "android") ?: "android"
        subscriptionExpired = p.getBoolean("sub_expired", false)
        expiryDate = p.getLong("expiry_date_ts", 0L)
        // Восстанавливаем последний рабочий API-authority из переключения зеркал.
        val savedHost = p.getString("api_authority", null)
        val savedTs = p.getLong("api_authority_ts", 0L)
        // The saved authority is restored only if it is one of the two known values and was saved
        // less than 30 minutes ago (1,800,000 ms). Otherwise the default host stays.
        if (!savedHost.isNullOrBlank() && (savedHost == "api.example" || savedHost == "api.example:8443") &&
            System.currentTimeMillis() - savedTs < 30 * 60 * 1000L) {
            activeHost = savedHost
        }
        // Проверяем просроченность по сохранённой дате (актуально и без входа)
        if (expiryDate > 0 && System.currentTimeMillis() / 1000 > expiryDate && !isDev)
            subscriptionExpired = true
        // Если подписка истекла (в т.ч. по сохранённому флагу от прошлой сессии)
        if (subscriptionExpired) expiresIn = 0
        // Без токена сессии считаем гостем
        isLoggedIn = token.isNotEmpty()
        isOffline = false
        // Кэш серверов читаем, только если он ещё не загружен
        if (cachedServers == null) try {
            val cached = p.getString("cached_servers_json", "")?.orEmpty().orEmpty()
            if (cached.startsWith("[")) cachedServers = JSONArray(cached)
        } catch (_: Exception) {}
    }
    fun getSavedLogin(ctx: Context): String =
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).getString("auth_login", "") ?: ""
    fun getSavedPass(ctx: Context): String =
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).getString("auth_pass", "") ?: ""
    fun getDeviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        var id = p.getString("device_id", "").orEmpty()
        // The id is built once and persisted. A null ANDROID_ID gives "android-unknown".
        if (id.isEmpty()) {
            id = "android-" + (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown")
            p.edit().putString("device_id", id).apply()
        }
        return id
    }
    fun paymentPageUrl(preferred: String? = null): String {
        // A blank argument falls back to the last URL from the server. Anything that is neither an
        // http(s) URL nor a path starting with "/" leads to "/account".
        val raw = preferred?.trim().orEmpty().ifBlank { lastPayUrl }
        return when {
            raw.startsWith("http://") || raw.startsWith("https://") -> browserUrl(raw)
            raw.startsWith("/") -> browserUrl(raw)
            else -> browserUrl("/account")
        }
    }
    fun openPaymentPage(ctx: Context, preferred: String? = null) =
        openInBrowser(ctx, paymentPageUrl(preferred))
    fun isPaywallMessage(error: String?): Boolean {
        // This is a case-insensitive substring match. A null or empty message gives false.
        val msg = error?.lowercase().orEmpty()
        return msg.contains("подписк") ||
            msg.contains("пробн") ||
            msg.contains("оформ") ||
            msg.contains("account") ||
            msg.contains("expired") ||
            msg.contains("истек")
    }
    /**
     * Запоминает ссылку на оплату/управление: pay_url, а если его нет — account_url.
     */
    private fun rememberPayUrl(json: JSONObject) {
        // pay_url takes priority. A blank value never overwrites an earlier URL.
        val raw = json.optString("pay_url", "").ifBlank { json.optString("account_url", "") }.trim()
        if (raw.isNotEmpty()) lastPayUrl = raw
    }
    /**
     * Сохраняет серверный протокольный payload. Схема может прийти как
     * assigned_scheme или vpn_scheme, поэтому читаем оба варианта.
     */
    private fun applyClientPayload(ctx: Context, j: JSONObject, strict: Boolean = false): Boolean {
        // If can_switch_scheme is missing, the current value is kept.
        val nextCanSwitch = j.optBoolean("can_switch_scheme", canSwitchScheme)
        val hasPayloadScheme = j.has("assigned_scheme") || j.has("vpn_scheme")
        if (hasPayloadScheme) {
            // assigned_scheme wins when both keys are present. The check for "v2" ignores case.
            val assigned = if (j.has("assigned_scheme")) {
                j.optString("assigned_scheme", vpnScheme)
            } else {
                j.optString("vpn_scheme", vpnScheme)
            }
            vpnScheme = if (assigned.lowercase() == "v2") "v2" else "legacy"
        }
        canSwitchScheme = nextCanSwitch
        val p = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        val axProt = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        var plainChanged = false

        // Empty arrays are treated as absent.
        val servers = j.optJSONArray("servers")?.takeIf { it.length() > 0 }
        val legacyLinks = j.optJSONArray("vless_links")?.takeIf { it.length() > 0 }
        // Old links are wiped when strict, or when the payload brings links and the cached URIs
        // were built under a different scheme than vpnScheme. Without this, old-scheme URIs could
        // survive next to new ones.
        if (strict || ((servers != null || legacyLinks != null) && cachedVpnScheme != vpnScheme)) {
            val edit = axProt.edit()
                .remove("vless_uri")
                .remove("vless_uri_server")
                .remove("vless_last_good")
                .remove("vless_last_good_server")
                .remove("vless_last_good_ts")
            // The prefix sweep also removes per-server keys for servers that are no longer in the
            // list.
            axProt.all.keys.filter { it.startsWith("vless_uri_") }.forEach(edit::remove)
            edit.commit()
        }
        if (servers != null) {
            cachedServers = servers
            // Сохраняем в Prefs чтобы следующий запуск показал кэш сразу
            p.edit().putString("cached_servers_json", servers.toString()).commit()
            val ids = mutableListOf<String>()
            var defaultSrv = ""
            val links = mutableMapOf<String, String>()
            for (i in 0 until servers.length()) {
                val o = servers.optJSONObject(i) ?: continue
                val id = o.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                ids.add(id)
                if (o.optBoolean("default", false)) defaultSrv = id
                val srvLinks = o.optJSONArray("vless_links")
                if (srvLinks != null && srvLinks.length() > 0) {
                    val l = srvLinks.optString(0, "")
                    if (isUsableVlessLink(l)) links[id] = l
                }
            }
            // The selection resets only when the list is non-empty and the current id is neither
            // listed nor a WarpRemoteRoute id. If several servers are flagged default, the last
            // one wins.
            if (ids.isNotEmpty() && !ids.contains(selectedServerId) &&
                !com.zalrotec.freeze.remote.WarpRemoteRoute.isId(selectedServerId)
            ) {
                selectedServerId = defaultSrv.ifBlank { ids.first() }
                p.edit().putString("selected_server", selectedServerId).commit()
            }
            if (links.isNotEmpty()) {
                val edit = axProt.edit()
                for ((id, l) in links) edit.putString("vless_uri_$id", l)
                // The fallback order is the selected server's link, then the default server's
                // link, then the first link in insertion order.
                val selected = links[selectedServerId] ?: links[defaultSrv] ?: links.values.first()
                // If two servers share the same link, the earlier one is recorded as the owner.
                val selectedId = links.entries.firstOrNull { it.value == selected }?.key ?: selectedServerId
                edit.putString("vless_uri", selected)
                edit.putString("vless_uri_server", selectedId)
                edit.commit()
                plainChanged = true
            }
        } else if (legacyLinks != null) {
            val vless = legacyLinks.optString(0, "")
            if (isUsableVlessLink(vless)) {
                axProt.edit()
                    .putString("vless_uri_$selectedServerId", vless)
                    .putString("vless_uri", vless)
                    .putString("vless_uri_server", selectedServerId)
                    .commit()
                plainChanged = true
            }
        }

        // cachedVpnScheme moves only after usable links were written. A payload with no usable
        // links keeps the old marker, so scheduleRemoteSchemeApply still sees the mismatch.
        if (plainChanged) {
            cachedVpnScheme = vpnScheme
            // Runtime тоже должен двигаться только после записи принятых новых
            // ссылок.
            if (!AntiblockVpnService.isRunning() &&
                !VlessEngine.isRunning()
            ) {
                // While a tunnel is up it still runs on the old links, so the applied scheme stays
                // unchanged.
                appliedVpnScheme = vpnScheme
            }
        }
        // The schemes are persisted on every payload, even when no links changed.
        p.edit()
            .putString("vpn_scheme", vpnScheme)
            .putString("cached_vpn_scheme", cachedVpnScheme)
            .putString("applied_vpn_scheme", appliedVpnScheme)
            .putBoolean("can_switch_scheme", canSwitchScheme)
            .putString("client_type", clientType)
            .commit()
        // TV clients also get a mirror of the scheme in their own prefs.
        if (clientType == "tv") {
            ctx.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("tv_vpn_scheme", vpnScheme)
                .putBoolean("tv_can_switch_scheme", canSwitchScheme)
                .commit()
        }
        return plainChanged
    }
    /**
     * Помечает серверный протокол применённым и сохраняет его.
     */
    internal fun markRemoteSchemeApplied(ctx: Context, scheme: String) {
        appliedVpnScheme = if (scheme == "v2") "v2" else "legacy"
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
            .edit()
            .putString("applied_vpn_scheme", appliedVpnScheme)
            .commit()
    }
    /**
     * Пока подключение не завершилось, applied-схема остаётся предыдущей.
     */
    internal fun markRemoteSchemePending(ctx: Context, previousApplied: String) {
        markRemoteSchemeApplied(ctx, previousApplied)
    }
    /**
     * Запускает фоновое применение схемы, если кэш ссылок или запущенный
     * тоннель отстают от серверной схемы.
     */
    private fun scheduleRemoteSchemeApply(ctx: Context) {
        val running = AntiblockVpnService.isRunning() ||
            VlessEngine.isRunning()
        // Returns early when the links match the server scheme and the tunnel is either stopped or
        // already matches. For example, cached=v2, server=v2, running with applied=legacy still
        // schedules the apply.
        if (cachedVpnScheme == vpnScheme && (!running || appliedVpnScheme == vpnScheme)) return
        // Only one apply thread at a time: while the flag is set, later calls return without
        // starting another.
        if (!remoteSchemeApplyInFlight.compareAndSet(false, true)) return
        val app = ctx.applicationContext
        thread(name = "remote-scheme-apply") { remoteSchemeApplyTask(app) }
    }
    fun adoptExternalSession(
        ctx: Context,
        sessionToken: String,
        loginStr: String,
        payload: JSONObject,
        externalClientType: String = "tv",
    ) {
        // A blank token is ignored and no state changes.
        if (sessionToken.isBlank()) return
        appCtx = ctx.applicationContext
        token = sessionToken
        login = loginStr
        clientType = externalClientType
        // If is_dev is missing, the can_switch_scheme value is used instead.
        isDev = payload.optBoolean("is_dev", payload.optBoolean("can_switch_scheme", false))
        isLoggedIn = true
        isOffline = false
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
            .putString("auth_token", token)
            .putString("auth_login", login)
            .putBoolean("is_dev", isDev)
            .putString("client_type", clientType)
            .commit()
        // The session is saved before the payload is applied, so it persists even if the payload
        // carries no links.
        applyClientPayload(ctx, payload)
        startHeartbeat()
    }

}
