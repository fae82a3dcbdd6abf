/*
 * Stores which routing lanes each chosen app uses, as three string sets of package names in one
 * private SharedPreferences file: a DNS set, a VPS set and a WARP set. Every read goes back to the
 * preferences. Every write copies the stored set, changes the copy and saves it, so callers always
 * read the latest saved state. setVpsEnabled keeps the VPS and WARP sets apart by moving a package
 * from one to the other in two separate writes. uniformLaneOrNull combines the three sets with the
 * selected-app list into one lane per app, and names a lane only when all apps agree.
 */
package com.zalrotec.freeze.remote

import android.content.Context

/**
 * Per-app lanes of the chosen apps: Smart DNS (DNS-direct) and VPS or WARP. VPS and WARP exclude
 * each other: an app taken off the VPS goes through WARP. UidLaneMux reads this for every flow,
 * so a change applies without a restart.
 */
object VpnAppRoutePolicy {
    private const val PREFS = "antiblock_apps"
    private const val KEY_DNS = "lane_dns"
    private const val KEY_VPS = "lane_vps"
    private const val KEY_WARP = "lane_warp"

    /** The lane of a flow, by its DNS and WARP/VPS dimensions. */
    enum class Lane { PROXY, PROXY_DNS, DIRECT_DNS, WARP, WARP_DNS }

    /** Helpers that several apps share (Gemini uses the Google app); they cannot choose WARP alone. */
    val SHARED_HELPER_PACKAGES: Set<String> = setOf(
        "com.google.android.googlequicksearchbox",
        "com.google.android.gms",
        "com.google.android.webview",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The set returned by getStringSet must not be changed in place, so it is copied here. A
     * missing key gives an empty set.
     */
    private fun set(ctx: Context, key: String): Set<String> = prefs(ctx).getStringSet(key, emptySet())?.toSet().orEmpty()

    private fun edit(ctx: Context, key: String, change: MutableSet<String>.() -> Unit) {
        // putStringSet gets a new set instance, not the stored one. apply writes to disk in the
        // background but updates the in-memory values at once, so a read right after sees the
        // change.
        val next = set(ctx, key).toMutableSet().apply(change)
        prefs(ctx).edit().putStringSet(key, next).apply()
    }

    fun dnsPackages(ctx: Context): Set<String> = set(ctx, KEY_DNS)

    fun vpsPackages(ctx: Context): Set<String> = set(ctx, KEY_VPS)

    fun warpPackages(ctx: Context): Set<String> = set(ctx, KEY_WARP)

    /** Returns the state stored for [pkg]. */
    fun setDnsEnabled(ctx: Context, pkg: String, enabled: Boolean): Boolean {
        edit(ctx, KEY_DNS) { if (enabled) add(pkg) else remove(pkg) }
        // Reads back right after the apply above. The in-memory values are already updated, so
        // this is the membership just written.
        return pkg in dnsPackages(ctx)
    }

    /** VPS on takes the app off WARP; VPS off moves it to WARP. */
    fun setVpsEnabled(ctx: Context, pkg: String, enabled: Boolean) {
        edit(ctx, KEY_VPS) { if (enabled) add(pkg) else remove(pkg) }
        edit(ctx, KEY_WARP) { if (enabled) remove(pkg) else add(pkg) }
    }

    fun clearForUnselected(ctx: Context, pkg: String) {
        // Each key is edited and saved on its own. Removing a package a set does not hold leaves
        // that set as it was.
        for (key in listOf(KEY_DNS, KEY_VPS, KEY_WARP)) edit(ctx, key) { remove(pkg) }
    }

    fun clearAll(ctx: Context) {
        prefs(ctx).edit().remove(KEY_DNS).remove(KEY_VPS).remove(KEY_WARP).apply()
    }

    /** The one lane all chosen apps (helpers aside) share, or null when they differ or none is chosen. */
    fun uniformLaneOrNull(ctx: Context): Lane? {
        val dns = dnsPackages(ctx)
        val warp = warpPackages(ctx)
        // Example: two chosen apps, both in the DNS and VPS sets, each map to PROXY_DNS, giving
        // {PROXY_DNS}, which is returned. If one is in WARP instead, the set is {WARP, PROXY_DNS}
        // and null is returned. No chosen apps gives an empty set, and also null.
        val lanes = AntiblockVpnService.getSelectedApps(ctx).filter { it !in SHARED_HELPER_PACKAGES }.map { pkg ->
            when {
                // WARP is tested before VPS, so a package in the WARP set counts as WARP whatever
                // the VPS set holds. An app in neither the WARP set nor the DNS set falls to
                // PROXY, even if it was never written to the VPS set.
                pkg in warp && pkg in dns -> Lane.WARP_DNS
                pkg in warp -> Lane.WARP
                pkg in dns && pkg in vpsPackages(ctx) -> Lane.PROXY_DNS
                pkg in dns -> Lane.DIRECT_DNS
                else -> Lane.PROXY
            }
        }.toSet()
        return lanes.singleOrNull()
    }

    /**
     * providerName appears only in the enabled message.
     */
    fun toastDns(label: String, enabled: Boolean, providerName: String): String =
        if (enabled) "$label: Smart DNS ($providerName) включён" else "$label: Smart DNS выключен"

    fun toastVps(label: String, enabled: Boolean): String =
        if (enabled) "$label: через VPS" else "$label: через WARP"
}
