/*
 * Wraps two private SharedPreferences files. "prefs" holds app lists, the overlay position,
 * section expand states, language, theme and per-package launch counters. "antiblock" holds
 * network-related toggles. Each property reads and writes its key directly with no cache, so every
 * get returns the stored value. Quick-launch is stored twice, as a ";;;"-joined string that keeps
 * order and as a string set, and both getters prefer the string.
 */
package com.zalrotec.freeze

import android.content.Context
import android.util.Log

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val antiblock = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)

    /**
     * The getter returns a copy because the set from getStringSet must not be modified. Callers
     * must assign the property back for changes to be saved.
     */
    var whitelist: MutableSet<String>
        get() = sp.getStringSet("whitelist", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set(value) { sp.edit().putStringSet("whitelist", value).apply() }

    var favorites: MutableSet<String>
        get() = sp.getStringSet("favorites", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set(value) { sp.edit().putStringSet("favorites", value).apply() }

    var quickLaunch: MutableSet<String>
        get() {

            // For example, "a;;;b" reads back as a, b in that order. Empty pieces are dropped, and
            // toMutableSet keeps insertion order.
            val orderedString = sp.getString("quickLaunchOrdered", null)
            return if (!orderedString.isNullOrEmpty()) {
                orderedString.split(";;;").filter { it.isNotEmpty() }.toMutableSet()
            } else {
                // Used when only the set key exists. Order then follows the set's iteration.
                sp.getStringSet("quickLaunch", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
            }
        }
        set(value) {
            // Both keys are written so either getter sees the same members. A name containing
            // ";;;" would read back as several entries.
            sp.edit()
                .putString("quickLaunchOrdered", value.joinToString(";;;"))
                .apply()
            sp.edit().putStringSet("quickLaunch", value).apply()
        }

    /**
     * Uses the same keys as quickLaunch but returns a List. The string form keeps order and
     * duplicates, while the set key drops duplicates.
     */
    var quickLaunchOrdered: List<String>
        get() {
            val orderedString = sp.getString("quickLaunchOrdered", null)
            return if (!orderedString.isNullOrEmpty()) {
                orderedString.split(";;;").filter { it.isNotEmpty() }
            } else {
                sp.getStringSet("quickLaunch", emptySet())?.toList() ?: emptyList()
            }
        }
        set(value) {
            sp.edit()
                .putString("quickLaunchOrdered", value.joinToString(";;;"))
                .apply()
            sp.edit().putStringSet("quickLaunch", value.toSet()).apply()
        }

    var miniOverlayEnabled: Boolean
        get() = sp.getBoolean("mini_overlay_enabled", false)
        set(value) { sp.edit().putBoolean("mini_overlay_enabled", value).apply() }

    /**
     * The defaults apply until a position has been saved.
     */
    var miniOverlayX: Int
        get() = sp.getInt("mini_overlay_x", 12)
        set(value) { sp.edit().putInt("mini_overlay_x", value).apply() }

    var miniOverlayY: Int
        get() = sp.getInt("mini_overlay_y", 220)
        set(value) { sp.edit().putInt("mini_overlay_y", value).apply() }

    var expandedFavorites: Boolean
        get() = sp.getBoolean("expanded_favorites", true)
        set(value) { sp.edit().putBoolean("expanded_favorites", value).apply() }

    var expandedQuickLaunch: Boolean
        get() = sp.getBoolean("expanded_quick_launch", true)
        set(value) { sp.edit().putBoolean("expanded_quick_launch", value).apply() }

    var expandedScripts: Boolean
        get() = sp.getBoolean("expanded_scripts", true)
        set(value) { sp.edit().putBoolean("expanded_scripts", value).apply() }

    var expandedAppList: Boolean
        get() = sp.getBoolean("expanded_app_list", false)
        set(value) { sp.edit().putBoolean("expanded_app_list", value).apply() }

    var disclaimerAccepted: Boolean
        get() = sp.getBoolean("disclaimer_accepted", false)
        set(value) { sp.edit().putBoolean("disclaimer_accepted", value).apply() }

    /**
     * Returns "auto" when no language has been chosen.
     */
    var language: String
        get() = sp.getString("lang", "auto") ?: "auto"
        set(value) { sp.edit().putString("lang", value).apply() }

    var darkTheme: Boolean
        get() = sp.getBoolean("dark_theme", false)
        set(value) { sp.edit().putBoolean("dark_theme", value).apply() }

    var clickFeedback: Boolean
        get() = sp.getBoolean("click_feedback", true)
        set(value) { sp.edit().putBoolean("click_feedback", value).apply() }

    /**
     * Antiblock setters use commit(), which writes synchronously before returning, unlike apply()
     * elsewhere.
     */
    var fragmentEnabled: Boolean
        get() = antiblock.getBoolean("fragmentEnabled", false)
        set(value) { antiblock.edit().putBoolean("fragmentEnabled", value).commit() }

    var utlsFingerprint: String
        get() = antiblock.getString("utlsFingerprint", "chrome") ?: "chrome"
        set(value) { antiblock.edit().putString("utlsFingerprint", value).commit() }

    var doh3Enabled: Boolean
        get() = antiblock.getBoolean("doh3Enabled", false)
        set(value) { antiblock.edit().putBoolean("doh3Enabled", value).commit() }

    var echEnabled: Boolean
        get() = antiblock.getBoolean("echEnabled", false)
        set(value) { antiblock.edit().putBoolean("echEnabled", value).commit() }

    /**
     * Each package has its own key, "launch_count_<package>". A package that was never counted
     * reads as 0.
     */
    fun getAppLaunchCount(packageName: String): Int {

        return sp.getInt("launch_count_${packageName}", 0)
    }

    /**
     * With apply(), the in-memory value updates at once, so a count of 4 becomes 5 and an
     * immediate get returns 5.
     */
    fun incrementAppLaunchCount(packageName: String) {
        val currentCount = getAppLaunchCount(packageName)
        val newCount = currentCount + 1
        sp.edit().putInt("launch_count_${packageName}", newCount).apply()
        Log.d("FreezeWhitelister", "Incremented launch count for $packageName: $currentCount -> $newCount")
    }

    /**
     * Scans every entry in "prefs" for the prefix. The Int check skips any other value type stored
     * under such a key. For example, "launch_count_com.x" = 3 becomes the entry com.x → 3.
     */
    fun getAllAppLaunchCounts(): Map<String, Int> {
        val allPrefs = sp.all
        val launchCounts = mutableMapOf<String, Int>()

        for ((key, value) in allPrefs) {
            if (key.startsWith("launch_count_") && value is Int) {
                val packageName = key.removePrefix("launch_count_")
                launchCounts[packageName] = value
            }
        }

        return launchCounts
    }

    /**
     * Removing the key makes getAppLaunchCount return 0 and drops the package from
     * getAllAppLaunchCounts.
     */
    fun resetAppLaunchCount(packageName: String) {

        sp.edit().remove("launch_count_${packageName}").apply()
    }
}
