package com.zalrotec.freeze.remote

import android.content.Context

/** The user's RU-direct domain list (the editor of the "more" screen); empty until edited. */
object RuDirectDomains {
    private const val PREFS = "antiblock"
    private const val KEY = "ru_direct_domains"

    fun load(ctx: Context): List<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
            .lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** Trimmed, lower-case, without blanks and repeats, in the order given. */
    fun save(ctx: Context, domains: List<String>) {
        val clean = domains.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, clean.joinToString("\n")).apply()
    }
}
