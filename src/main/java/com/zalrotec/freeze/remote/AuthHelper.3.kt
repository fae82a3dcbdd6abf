package com.zalrotec.freeze.remote

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

object AuthHelper {

    // ══════════════════════════════════════
    // СОСТОЯНИЕ
    // ══════════════════════════════════════
    @Volatile private var token = ""
    @Volatile private var login = ""
    @Volatile private var isDev = false
    @Volatile private var isLoggedIn = false
    @Volatile private var isOffline = false
    @Volatile private var selectedServerId = "vps2"
    @Volatile private var vpnScheme = "legacy"
    @Volatile private var canSwitchScheme = false
    @Volatile private var clientType = "android"
    @Volatile private var expiryDate: Long = 0L
    @Volatile private var expiresIn: Int = 0
    @Volatile private var subscriptionExpired = false

    @Volatile private var isConnecting = false

    fun setVpnScheme(ctx: Context, requested: String): Pair<Boolean, String> {
        val scheme = requested.lowercase()
        if (scheme != "legacy" && scheme != "v2")
            return Pair(false, "Неизвестный режим")
        if (!canSwitchScheme)
            return Pair(false, "Тестовый режим доступен только администратору")
        if (AntiblockVpnService.isRunning() || VlessEngine.isRunning || isConnecting)
            return Pair(false, "Сначала отключите VPN")
        if (token.isBlank()) return Pair(false, "Сессия не активна")

        val resp = httpPost(
            "/api/auth/scheme",
            JSONObject().put("token", token).put("scheme", scheme).toString()
        ) ?: return Pair(false, "Нет связи с сервером")

        return try {
            val json = JSONObject(resp)
            if (!json.optBoolean("ok", false))
                Pair(false, json.optString("error", "Не удалось переключить режим"))
            else {
                applyClientPayload(ctx, json, resetTransportCache = true)
                Pair(
                    true,
                    json.optString(
                        "message",
                        if (vpnScheme == "v2") "V2 включён" else "Рабочая схема включена"
                    )
                )
            }
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка ответа сервера")
        }
    }

    // ══════════════════════════════════════
    // ЛОГИН
    // ══════════════════════════════════════
    fun doLogin(ctx: Context, loginStr: String, password: String): LoginResult {
        clientType = "android"
        val deviceId   = getDeviceId(ctx)
        val deviceName = "Android " + getDeviceName()

        val resp = httpPost("/api/auth/login",
            JSONObject().apply {
                put("login",       loginStr)
                put("password",    password)
                put("device_id",   deviceId)
                put("device_name", deviceName)
            }.toString()
        ) ?: run {
            // Offline fallback: только админу разрешаем кэш-вход без API
            val sp = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
            val savedHash = sp.getString("pass_hash_cache", "") ?: ""
            val currentHash = sha256("$loginStr:$password")
            val wasDev = sp.getBoolean("is_dev", false)
            return if (wasDev && savedHash.isNotEmpty() && savedHash == currentHash) {
                selectedServerId = sp.getString("selected_server", "vps2") ?: "vps2"
                token = sp.getString("auth_token", "") ?: "offline"
                login = loginStr; isDev = true; isLoggedIn = true; isOffline = true
                LoginResult(ok = true)
            } else {
                LoginResult(ok = false, error = "Нет подключения к серверу")
            }
        }

        return try {
            val json = JSONObject(resp)
            if (json.optBoolean("ok", false)) {
                token      = json.getString("token")
                login      = loginStr
                isDev      = json.optBoolean("is_dev", false)
                isLoggedIn = true; isOffline = false

                applyClientPayload(ctx, json, resetTransportCache = false)

                val sp = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                sp.edit()
                    .putString("auth_token", token).putString("auth_login", loginStr)
                    .putString("auth_pass", password).putBoolean("is_dev", isDev)
                    .putString("client_type", clientType)
                    .putString("pass_hash_cache", sha256("$loginStr:$password"))
                    .commit()

                val vlessArr = json.optJSONArray("vless_links")
                val serverUrl = if (vlessArr != null && vlessArr.length() > 0) {
                    val raw = vlessArr.getString(0)
                    if (isUsableVlessLink(raw)) raw else null
                } else null

                if (json.has("expiry_date")) expiryDate = json.optLong("expiry_date", 0L)
                if (json.has("expires_in"))  expiresIn  = json.optInt("expires_in", -1)

                // Отрицательный expires_in не считается истечением подписки
                subscriptionExpired =
                    json.optBoolean("expired", false) ||
                        json.has("expires_in") && expiresIn == 0
                if (subscriptionExpired) expiresIn = 0
                else if (!json.has("expires_in") && expiryDate <= 0L) expiresIn = -1

                ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("sub_expired", subscriptionExpired)
                    .putLong("expiry_date_ts", expiryDate)
                    .apply()

                startHeartbeat()
                saveCurrentAccount(ctx, password)
                rememberPayUrl(json)

                LoginResult(
                    ok = true,
                    vlessLink = serverUrl,
                    trialWarning = json.optString("trial_warning", "").takeIf { it.isNotEmpty() },
                    payUrl = (json.optString("pay_url","").ifBlank { json.optString("account_url","") })
                        .takeIf { it.isNotBlank() },
                    subscriptionExpired = subscriptionExpired,
                    needsVerification   = false
                )
            } else {
                rememberPayUrl(json)
                LoginResult(
                    ok                = false,
                    error             = json.optString("error", "Ошибка авторизации"),
                    payUrl            = (json.optString("pay_url","").ifBlank { json.optString("account_url","") })
                        .takeIf { it.isNotBlank() },
                    needsVerification = json.optBoolean("needs_verification", false),
                    subscriptionExpired = false
                )
            }
        } catch (e: Exception) {
            LoginResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    data class LoginResult(
        val ok:                  Boolean = false,
        val error:               String? = null,
        val vlessLink:           String? = null,
        val trialWarning:        String? = null,
        val payUrl:              String? = null,
        val subscriptionExpired: Boolean = false,
        val needsVerification:   Boolean = false,
    )

    // ══════════════════════════════════════
    // РЕГИСТРАЦИЯ
    // /api/auth/register → needs_verification → email verify
    // ══════════════════════════════════════
    fun doRegister(ctx: Context, loginStr: String, password: String, email: String): RegisterResult {
        val resp = httpPost("/api/auth/register",
            JSONObject().apply {
                put("login",       loginStr.trim().lowercase())
                put("password",    password)
                put("email",       email.trim().lowercase())
                put("device_id",   getDeviceId(ctx))
                put("device_name", "Android " + getDeviceName())
            }.toString()
        ) ?: return RegisterResult(ok = false, error = "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            rememberPayUrl(json)
            if (json.optBoolean("ok", false)) {
                val returnedLogin = json.optString("login", loginStr.trim().lowercase())
                    .ifBlank { loginStr.trim().lowercase() }
                RegisterResult(
                    ok                = true,
                    login             = returnedLogin,
                    needsVerification = json.optBoolean("needs_verification", true),
                    emailWarning      = json.optString("email_warning", "").takeIf { it.isNotEmpty() }
                )
            } else {
                RegisterResult(
                    ok    = false,
                    error = json.optString("error", "Ошибка регистрации")
                )
            }
        } catch (e: Exception) {
            RegisterResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    data class RegisterResult(
        val ok:                Boolean = false,
        val error:             String? = null,
        val login:             String? = null,
        val needsVerification: Boolean = false,
        val emailWarning:      String? = null,
    )

    // ══════════════════════════════════════
    // ПОДТВЕРЖДЕНИЕ EMAIL
    // ══════════════════════════════════════
    fun doVerifyEmail(ctx: Context, loginStr: String, code: String): VerifyResult {
        val deviceId   = getDeviceId(ctx)
        val resp = httpPost("/api/auth/verify_email",
            JSONObject().apply {
                put("login",       loginStr.trim())
                put("code",        code.replace(" ", "").trim())
                put("device_id",   deviceId)
                put("device_name", "Android " + getDeviceName())
            }.toString()
        ) ?: return VerifyResult(ok = false, error = "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            rememberPayUrl(json)
            if (json.optBoolean("ok", false)) {
                VerifyResult(
                    ok              = true,
                    token           = json.optString("token", "").takeIf { it.isNotEmpty() },
                    login           = json.optString("login", loginStr).ifEmpty { loginStr },
                    alreadyVerified = json.optBoolean("already_verified", false),
                )
            } else {
                VerifyResult(
                    ok    = false,
                    error = json.optString("error", "Неверный код")
                )
            }
        } catch (e: Exception) {
            VerifyResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    data class VerifyResult(
        val ok:              Boolean = false,
        val error:           String? = null,
        val token:           String? = null,
        val login:           String? = null,
        val alreadyVerified: Boolean = false,
    )

    // ══════════════════════════════════════
    // ПОВТОРНАЯ ОТПРАВКА КОДА
    // ══════════════════════════════════════
    fun doResendCode(loginStr: String): Pair<Boolean, String> {
        val resp = httpPost("/api/auth/resend_code",
            JSONObject().put("login", loginStr.trim()).toString()
        ) ?: return Pair(false, "Нет подключения к серверу")

        return try {
            val json = JSONObject(resp)
            if (json.optBoolean("ok", false))
                Pair(true, json.optString("message", "Код отправлен"))
            else
                Pair(false, json.optString("error", "Не удалось отправить код"))
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка")
        }
    }

    // ══════════════════════════════════════
    // ПРОВЕРКА ПОДТВЕРЖДЕНИЯ EMAIL
    // ══════════════════════════════════════
    fun isEmailVerified(loginStr: String): Boolean {
        val safeLogin = try { 
            URLEncoder.encode(loginStr.trim(), "UTF-8") 
        } catch (e: Exception) { 
            return false 
        }
        val resp = httpGet("/api/auth/check_verified?login=$safeLogin") ?: return false
        return try { JSONObject(resp).optBoolean("verified", false) } catch (e: Exception) { false }
    }

}
