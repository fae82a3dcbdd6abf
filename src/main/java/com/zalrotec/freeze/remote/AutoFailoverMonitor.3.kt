package com.zalrotec.freeze.remote

import android.content.Context

object AutoFailoverMonitor {
    @Volatile private var appCtxRef: Context? = null
    @Volatile private var enabled = false
    private var failStreak = 0
    @Volatile private var huntUiVisible = false
    @Volatile private var whiteSearchActive = false
    @Volatile private var whiteSearchStartedAtMs = 0L
    @Volatile private var whiteSearchTimingBudgetMs = 0L
    @Volatile private var whiteSearchProgress = ""
    @Volatile private var whiteSearchStageKey = ""
    @Volatile private var whiteSearchTimingMode = WhiteSearchTimingMode.NONE
    @Volatile private var allowReturnDirect = true

    enum class Mode { DIRECT, BYPASS }

    private enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    private enum class WhiteSearchTimingMode { NONE, REMAINING, USUAL }

    @Volatile private var troubleSinceMs = 0L
    @Volatile private var incidentEtaMs = 45_000L
    @Volatile private var incidentEtaLoaded = false

    private fun keepHuntConnecting(proven: ProvenWhite?, ctx: Context?) {
        // Set before the stage update, so that the allowReturnDirect gate in setWhiteSearchStage
        // does not drop this "connecting" text.
        huntUiVisible = true
        val kind = proven?.routeKind ?: WhiteRouteKind.CHAIN
        // A negative ms means no measured ping, so the suffix is left off.
        val ping = proven?.ms?.takeIf { it >= 0L }?.let { " · ${it}ms" } ?: ""
        setWhiteSearchStage(
            "Подключение: ${huntRouteLabel(kind)}$ping",
            "commit-${kind.name}",
            usualBudgetMs = 30_000L,
            active = true,
        )
        ctx?.let { AntiblockVpnService.requestStatusRefresh(it) }
    }

    /** Итог поиска для UI, либо оценка времени до обхода, пока идут пробы. */
    fun uiDetectHint(): String {
        if (!enabled) return ""
        // While a search is running its own stage text is shown, so no hint is added here.
        if (whiteSearchActive) return ""
        val terminal = formatWhiteHuntProgress(whiteSearchProgress)
        if (terminal.startsWith("Ошибка:") ||
            terminal.startsWith("Обход не найден") ||
            terminal.startsWith("Пул проверен") ||
            terminal.startsWith("Нет интернета")
        ) return terminal
        val streak = failStreak
        if (streak <= 0) return ""
        val threshold = 3
        val since = troubleSinceMs
        val rawElapsed = if (since > 0L) (System.currentTimeMillis() - since).coerceAtLeast(0L) else 0L
        // A trouble start older than 10 minutes counts as stale, so elapsed time is reset to zero.
        val elapsedMs = if (rawElapsed > 600_000L) 0L else rawElapsed
        val probesLeft = (threshold - streak).coerceAtLeast(0)
        // Each remaining probe adds 5 s on top of 20 s. With streak 1 of 3, that is 2 * 5,000 +
        // 20,000 = 30,000 ms.
        val byProbes = probesLeft * 5_000L + 20_000L
        val byHistory = (incidentEtaMs - elapsedMs).coerceAtLeast(0L)
        // The longer of the probe-based and history-based estimates is shown, so the hint never
        // promises less than either.
        val etaMs = maxOf(byProbes, byHistory)
        val elapsedPart = if (elapsedMs >= 3_000L) " · ${formatSearchDuration(elapsedMs)}" else ""
        return "Сеть-/туннель плохо · проверяю… ($streak/$threshold)$elapsedPart · обход через ${formatApproxWait(etaMs)}"
    }

    private fun formatSearchDuration(durationMs: Long): String {
        // Rounds up to whole seconds. 61,001 ms becomes 62 s, shown as "1м 2с".
        val seconds = (durationMs.coerceAtLeast(0L) + 999L) / 1000L
        return if (seconds >= 60L) "${seconds / 60L}м ${seconds % 60L}с" else "${seconds}с"
    }

    private fun formatApproxWait(durationMs: Long): String {
        // Rounded up to 5 s steps, at least 5 s.
        val roundedSeconds = ((durationMs.coerceAtLeast(0L) + 4_999L) / 5_000L * 5L).coerceAtLeast(5L)
        // Above 90 s the wait is shown in whole minutes, rounded to the nearest one. 95 s gives
        // (30 + 95) / 60 = 2 мин.
        return if (roundedSeconds > 90L) "~${((30L + roundedSeconds) / 60L).coerceAtLeast(1L)} мин"
        else "~$roundedSeconds с"
    }

    private fun loadIncidentEta(ctx: Context) {
        if (incidentEtaLoaded) return
        // Marked loaded before reading, so a failed read is not retried and the 45 s default
        // stays.
        incidentEtaLoaded = true
        try {
            val p = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            incidentEtaMs = p.getLong("incident_eta_ms_v1", 45_000L).coerceIn(12_000L, 120_000L)
        } catch (e: Exception) {
        }
    }

    private fun rememberIncidentDuration(ctx: Context, durationMs: Long) {
        // Blips under 3 s and incidents over 5 min are not learned from.
        if (durationMs < 3_000L || durationMs > 300_000L) return
        // Weighted average of 3/5 old and 2/5 new, kept within 12–120 s. With 45,000 and 20,000
        // this gives (135,000 + 40,000) / 5 = 35,000 ms.
        val next = ((incidentEtaMs * 3L + durationMs * 2L) / 5L).coerceIn(12_000L, 120_000L)
        incidentEtaMs = next
        // Prevents a later loadIncidentEta from overwriting the learned value with the stored one.
        incidentEtaLoaded = true
        try {
            ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit().putLong("incident_eta_ms_v1", next).apply()
        } catch (e: Exception) {
        }
    }

    fun incidentEtaLine(nowMs: Long = System.currentTimeMillis()): String {
        val start = troubleSinceMs
        if (start <= 0L) return ""
        val elapsed = (nowMs - start).coerceAtLeast(0L)
        if (elapsed > 600_000L) return ""
        val eta = incidentEtaMs
        return if (elapsed >= eta) "Ищу обход… ${formatSearchDuration(elapsed)} · дольше обычного, продолжаю"
        else "Ищу обход… ${formatSearchDuration(elapsed)} из ${formatApproxWait(eta)}"
    }

    /** Меняет ТЕКСТ фазы и сбрасывает тайминг этапа. */
    private fun setWhiteSearchText(progress: String, active: Boolean = whiteSearchActive) {
        // While returning to direct is allowed, active updates do not bring the hunt UI back.
        if (active && !huntUiVisible && allowReturnDirect) return
        // Reached only when allowReturnDirect is false.
        if (active && !huntUiVisible) huntUiVisible = true
        whiteSearchActive = active
        whiteSearchProgress = formatWhiteHuntProgress(progress)
        whiteSearchStartedAtMs = 0L
        whiteSearchStageKey = ""
        whiteSearchTimingMode = WhiteSearchTimingMode.NONE
        whiteSearchTimingBudgetMs = 0L
    }

    private fun setWhiteSearchStage(
        progress: String,
        stageKey: String,
        budgetMs: Long? = null,
        usualBudgetMs: Long? = null,
        active: Boolean = true,
    ) {
        if (active && !huntUiVisible && allowReturnDirect) return
        if (active && !huntUiVisible) huntUiVisible = true
        whiteSearchActive = active
        whiteSearchProgress = formatWhiteHuntProgress(progress)
        val key = stageKey.trim()
        if (!active || key.isBlank()) {
            whiteSearchStartedAtMs = 0L
            whiteSearchStageKey = ""
            whiteSearchTimingMode = WhiteSearchTimingMode.NONE
            whiteSearchTimingBudgetMs = 0L
            return
        }
        val now = System.currentTimeMillis()
        // Repeated updates under the same key keep the original start time, so the stage timer
        // does not restart.
        if (whiteSearchStageKey != key || whiteSearchStartedAtMs <= 0L) {
            whiteSearchStartedAtMs = now
            whiteSearchStageKey = key
        }
        when {
            // A remaining-time budget takes precedence over a usual-duration budget.
            budgetMs != null && budgetMs > 0L -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.REMAINING
                whiteSearchTimingBudgetMs = budgetMs
            }
            usualBudgetMs != null && usualBudgetMs > 0L -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.USUAL
                whiteSearchTimingBudgetMs = usualBudgetMs
            }
            else -> {
                whiteSearchTimingMode = WhiteSearchTimingMode.NONE
                whiteSearchTimingBudgetMs = 0L
            }
        }
    }

    /**
     * Единый паттерн «ушли в ход батчами по parallelism, по timeoutMs на батч».
     * Бюджет делится на батчи, а не считается за один конкурентный раунд.
     */
    private fun parallelStageBudgetMs(total: Int, parallelism: Int, timeoutMs: Int): Long {
        if (total <= 0 || parallelism <= 0 || timeoutMs <= 0) return 0L
        // Ceiling division over batches. With 10 probes, parallelism 4 and 3,000 ms, there are 3
        // batches, giving 9,000 ms.
        val batches = (total + parallelism - 1) / parallelism
        return batches.toLong() * timeoutMs.toLong()
    }

    private fun strictSidecarTimeoutMs(routeKind: WhiteRouteKind, fallbackMs: Int): Int =
        // CHAIN uses a fixed 6.2s probe timeout; other kinds keep the fallback.
        if (routeKind == WhiteRouteKind.CHAIN) 6_200
        else fallbackMs

    private fun waveTimeoutMsForKind(routeKind: WhiteRouteKind, fallbackMs: Int): Int {
        return if (routeKind == WhiteRouteKind.CHAIN) {
            val transport = try {
                appCtxRef?.let { NetworkState.snapshot(it).transport }
            } catch (e: Exception) {
                null
            } ?: "wifi"
            val floor = if (transport == "cell") 4_000 else 1_600
            val ceiling = if (transport == "cell") 7_500 else 4_500
            // The cap is never below 6,200 ms, the fixed CHAIN timeout.
            val cap = fallbackMs.coerceAtLeast(6_200)
            adaptiveProbeBudgetMs(transport, floor, ceiling, cap)
        }
        else strictSidecarTimeoutMs(routeKind, fallbackMs)
    }

}
