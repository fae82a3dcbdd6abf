/*
 * Persists four anti-blocking dial settings (TLS fragmenting, a ClientHello fingerprint name, DoH3
 * and ECH) in a private SharedPreferences file and reads them back. Every getter goes through
 * snapshot, which reads all keys together and normalizes the fingerprint. Each setter writes one
 * key with apply, so the disk write is asynchronous.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/** Anti-blocking dial flags, persisted in the [PREFS] SharedPreferences file. */
object VpnDialFlags {
    /** TLS fragmenting toggle. */
    const val KEY_FRAGMENT = "fragmentEnabled"

    /** uTLS ClientHello fingerprint ([utlsFingerprint]). */
    const val KEY_UTLS = "utlsFingerprint"

    /** DoH3 toggle. */
    const val KEY_DOH3 = "doh3Enabled"

    /** Encrypted ClientHello (ECH) toggle. */
    const val KEY_ECH = "echEnabled"

    const val PREFS = "antiblock"
    const val FRAGMENT_BUILD = "APK-FRAGMENT-V1"
    const val ECH_DOH3_BUILD = "APK-ECH-DOH3-V1"
    const val UTLS_BUILD = "APK-UTLS-V1"
    const val FP_CHROME = "chrome"
    const val FP_RANDOMIZED = "randomized"
    const val FP_QQ = "qq"

    val FINGERPRINTS = listOf(FP_CHROME, FP_RANDOMIZED, FP_QQ)

    /**
     * Defaults match the fallbacks snapshot uses when a key has never been written.
     */
    data class Snapshot(
        val fragmentEnabled: Boolean = false,
        val utlsFingerprint: String = FP_CHROME,
        val doh3Enabled: Boolean = false,
        val echEnabled: Boolean = false,
    )

    /**
     * Each call rereads all four keys, including calls from the single-field getters below.
     */
    fun snapshot(ctx: Context): Snapshot {
        val p = prefs(ctx)
        return Snapshot(
            fragmentEnabled = p.getBoolean(KEY_FRAGMENT, false),
            utlsFingerprint = normalizeFingerprint(p.getString(KEY_UTLS, FP_CHROME)),
            doh3Enabled = p.getBoolean(KEY_DOH3, false),
            echEnabled = p.getBoolean(KEY_ECH, false),
        )
    }

    fun fragmentEnabled(ctx: Context): Boolean = snapshot(ctx).fragmentEnabled

    fun utlsFingerprint(ctx: Context): String = snapshot(ctx).utlsFingerprint

    fun doh3Enabled(ctx: Context): Boolean = snapshot(ctx).doh3Enabled

    fun echEnabled(ctx: Context): Boolean = snapshot(ctx).echEnabled

    fun setFragmentEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_FRAGMENT, enabled).apply()
    }

    /**
     * Returns the value actually stored, e.g. " Random " is saved and returned as "randomized".
     */
    fun setUtlsFingerprint(ctx: Context, fingerprint: String): String {
        val normalized = normalizeFingerprint(fingerprint)
        prefs(ctx).edit().putString(KEY_UTLS, normalized).apply()
        return normalized
    }

    fun setDoh3Enabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_DOH3, enabled).apply()
    }

    fun setEchEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ECH, enabled).apply()
    }

    /**
     * Matching ignores case and surrounding spaces, and "random" is accepted as an alias. Null,
     * blank and unknown names all become chrome.
     */
    fun normalizeFingerprint(raw: String?): String =
        when (raw?.trim()?.lowercase(Locale.US).orEmpty()) {
            FP_RANDOMIZED, "random" -> FP_RANDOMIZED
            FP_QQ -> FP_QQ
            else -> FP_CHROME
        }

    /** A non-default override wins; otherwise the URI's fingerprint, falling back to chrome. */
    fun effectiveFingerprint(uriFp: String, override: String): String {
        val o = normalizeFingerprint(override)
        // Chrome is also the default, so an explicit chrome override cannot beat the URI: override
        // "chrome" with uriFp " qq " yields "qq". The uriFp value is only trimmed here, not
        // normalized.
        return if (o != FP_CHROME) o else uriFp.trim().ifBlank { FP_CHROME }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
