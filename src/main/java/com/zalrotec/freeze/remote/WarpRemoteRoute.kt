/*
 * Adds a fixed pseudo-server entry to the server list and starts it from the first cached vless
 * link stored under a warp-prefixed list id. isListId separates those list ids from the
 * pseudo-server's own ID. link scans the preferences, and startOwned hands the link to VlessEngine
 * or returns a failed outcome when no link is cached.
 */
package com.zalrotec.freeze.remote

import android.content.Context

/**
 * WARP on the server side ("WARP (сервер)", APK-WARP-SERVER-V1): a pseudo-server of the server
 * list whose route is the control plane's WARP entry (ids starting with "warp"). Those entries
 * stay out of the list and out of the server probes; their cached link is started through the
 * engine. Unlike WarpAccount (the local WARP keys of the warp lanes), nothing runs on the phone.
 */
object WarpRemoteRoute {
    const val ID = "warp-remote"
    private const val LABEL = "WARP (сервер)"
    private const val LIST_PREFIX = "warp"

    fun isId(serverId: String): Boolean = serverId == ID

    fun isSelected(): Boolean = isId(AuthHelper.selectedServerId)

    /**
     * ID itself starts with "warp", so it is excluded first. The prefix test ignores case:
     * "WARP-1" matches, while "warp-remote" does not.
     */
    fun isListId(id: String): Boolean = id != ID && id.startsWith(LIST_PREFIX, ignoreCase = true)

    /**
     * Appends the entry only when no item has ID, so repeated calls never add a duplicate. The
     * appended Boolean is false.
     */
    fun ensureInList(list: List<Triple<String, String, Boolean>>): List<Triple<String, String, Boolean>> =
        if (list.any { isId(it.first) }) list else list + Triple(ID, LABEL, false)

    /** Stands for the route where a link would be (hand-off, remembered link). */
    fun marker(ctx: Context): String = "warp-remote://${ctx.packageName}"

    /** The first cached link of a WARP entry of the server list, if any. */
    private fun link(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        return prefs.all.entries
            .filter { it.key.startsWith("vless_uri_") && isListId(it.key.removePrefix("vless_uri_")) }
            .mapNotNull { it.value as? String }
            .firstOrNull { it.startsWith("vless://") }.orEmpty()
    }

    fun startOwned(
        ctx: Context,
        bypassRussia: Boolean,
        ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS,
        expectedRouteEpoch: Int? = null,
    ): VlessEngine.RouteStartOutcome {
        val uri = link(ctx)
        // With no cached link the outcome is built here, and the engine is never called.
        if (uri.isEmpty()) return VlessEngine.RouteStartOutcome(false, null, true, null)
        return VlessEngine.startOwned(ctx, uri, bypassRussia, emptyList(), ruDomainsList, expectedRouteEpoch)
    }
}
