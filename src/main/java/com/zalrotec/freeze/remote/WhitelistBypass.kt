/*
 * Picks a working "white" entry server and brings the bypass route up through it, either directly
 * (blank exitUri) or chained to an exit server. connect serializes callers on pickLock and the
 * picker thread, then hands off to connectInner. connectInner tries, in order: the manual entry,
 * the last working entry, a sidecar check that leaves a preserved route running, a TCP scan of the
 * cached pool, a strict sidecar check, and finally live attempts. Proven entries are switched in
 * through connectVia, which settles, probes and rolls back to a captured route snapshot on
 * failure. A generation counter and the thread interrupt flag let cancelCurrent stop a pick at its
 * next checkpoint.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong

/**
 * Подбор белого входа: ручной вход, последний рабочий, затем пул из кэша
 * (TCP-отсев → sidecar-проверка → live-fallback). Поднимает маршрут напрямую
 * (пустой exitUri) или цепочкой до exit.
 */
object WhitelistBypass {

    /**
     * Outcome of a pick or switch. routeEpoch is the route a failed attempt still owns, or the
     * route that is now live; it is set to null when restoredRouteEpoch reports that the previous
     * route was brought back.
     */
    data class ChainResult(
        val ok: Boolean,
        val carrierUri: String?,
        val carrierLabel: String?,
        val carrierMs: Long,
        val reachableCount: Int,
        val testedCount: Int,
        val verified: Boolean = false,
        val error: String? = null,
        val routeEpoch: Int? = null,
        val failureKind: FailureKind = FailureKind.NONE,
        val restoredRouteEpoch: Int? = null,
    )
    /**
     * START_FAILED and LIVE_PROBE_FAILED are the only kinds that activateProvenCandidate treats as
     * grounds for restoring the previous route.
     */
    enum class FailureKind { NONE, CANCELLED, START_FAILED, ROUTE_CHANGED, LIVE_PROBE_FAILED }

    /**
     * Increments the generation first, so a picker that ignores the interrupt still sees itself as
     * cancelled at its next isCancelled check.
     */
    fun cancelCurrent() {
        // Any pick that captured an older generation value now fails isCancelled, even if it is
        // blocked and never sees the interrupt.
        generation.incrementAndGet()
        try {
            // Reads the volatile field once; if no pick is running the call does nothing.
            picker?.interrupt()
        } catch (e: Exception) {
        }
    }

    /**
     * A pick is cancelled either when cancelCurrent ran after it started or when its own thread
     * was interrupted.
     */
    private fun isCancelled(myGeneration: Long): Boolean =
        myGeneration != generation.get() || Thread.currentThread().isInterrupted

    /**
     * Uses zero counts and no carrier; routeEpoch lets a caller report a route that the cancelled
     * attempt stopped but could not hand back.
     */
    private fun cancelledResult(routeEpoch: Int? = null) = ChainResult(
        false, null, null, 0L, 0, 0,
        error = "Подключение отменено",
        routeEpoch = routeEpoch,
        failureKind = FailureKind.CANCELLED,
    )
    /**
     * Thread that currently owns the pick. It is written only under pickLock and read without the
     * lock by cancelCurrent and isBusy.
     */
    @Volatile private var picker: Thread? = null
    private val pickLock = Any()
    /** True пока идёт фоновый прогрев (prewarm). */
    @Volatile var prewarming: Boolean = false
        private set

    /**
     * Pick-wide cancellation counter. connect snapshots it before waiting, so cancelCurrent also
     * cancels a caller that is still waiting for a previous pick to finish.
     */
    private val generation = AtomicLong(0)
    /**
     * Number of concurrent sidecar tests in the full pool check.
     */
    private const val SIDECAR_PARALLELISM = 12
    /**
     * Base port passed to the quick sidecar check of the manual and last-good entries, so it can
     * run beside a preserved live route.
     */
    private const val QUICK_SIDECAR_BASE_PORT = 10844
    /**
     * Window in milliseconds for socksProbeCarrierStable on the manual, last-good and live-sweep
     * attempts; connectVia uses its own 6000.
     */
    private const val PROBE_MS = 5000
    /**
     * Caps the live-fallback list. For example, maxChainAttempts 6 gives min(3, 6) = 3 and
     * maxChainAttempts 0 gives min(3, 1) = 1.
     */
    private const val LIVE_TRIES = 3
    /**
     * Upper bound for both the pool sampled for the TCP scan and the ranking limit passed to
     * rankByTcp.
     */
    private const val TCP_SCAN_MAX = 1200
    private const val TCP_SCAN_TIMEOUT_MS = 900
    private const val TCP_SCAN_PARALLELISM = 64
    /** Сколько максимум ждать освежения списка перед выборкой. */
    private const val REFRESH_WAIT_MS = 2500L
    /** Старше этого — кэш считаем старым и освежаем из сети. */
    private const val STALE_MS = 25 * 60_000L
    /**
     * A last-good entry is reused by lastGood for 3 hours after it was saved.
     */
    private const val GOOD_TTL_MS = 3 * 60 * 60_000L
    /**
     * Within 30 minutes of a save, prewarm reports ready without touching the network.
     */
    private const val GOOD_FRESH_MS = 30 * 60_000L
    /**
     * Seven-day window, used only when the network may not be refreshed (see the emergency
     * fallback in connectInner) and as the lastGoodForRoute default.
     */
    private const val GOOD_EMERGENCY_TTL_MS = 7 * 24 * 60 * 60_000L

    /** Последний рабочий вход хранится отдельно от пула; при успехе вход помечается рабочим. */
    fun saveLastGood(ctx: Context, carrierUri: String, routeKind: String = "", networkKey: String = ""): Long? {
        // The same timestamp is stored and returned, so a caller can later pass it to
        // clearLastGoodIfMatches and remove exactly this save.
        val savedAtMs = System.currentTimeMillis()
        // A storage failure counts as not committed: the entry is not marked working and the
        // method returns null.
        val committed = try {
            SensitivePrefs.putLastGoodCarrier(
                ctx,
                carrierUri,
                savedAtMs,
                VlessEngine.carrierFingerprint(carrierUri),
                routeKind,
                networkKey,
            )
        } catch (e: Exception) {
            false
        }
        // Marking the entry working and the background refresh over the active tunnel happen only
        // after the record is actually stored.
        if (committed) {
            try {
                WhitelistSubscription.markWorking(ctx, carrierUri)
            } catch (e: Exception) {
            }
            WhitelistSubscription.refreshViaActiveTunnelAsync(ctx) { }
        }
        return if (committed) savedAtMs else null
    }

    /**
     * The save runs inside VlessEngine.runIfCurrentBypassRoute, keyed by the epoch and carrier
     * URI, so a route replaced after the probe does not record its carrier as the last working
     * one.
     */
    private fun saveLastGoodIfCurrent(
        ctx: Context,
        carrierUri: String,
        routeEpoch: Int,
        routeKind: String = "CHAIN",
        networkKey: String = "",
    ): Long? = VlessEngine.runIfCurrentBypassRoute(routeEpoch, carrierUri) {
        // A blank network key is filled with the handle of the current network, which is read at
        // save time.
        saveLastGood(ctx, carrierUri, routeKind, networkKey.ifBlank { currentNetworkKey(ctx) })
    }

    /**
     * Returns the network handle as a string. It gives an empty string when there is no network or
     * when reading the state throws, and a blank key later matches any network.
     */
    private fun currentNetworkKey(ctx: Context): String {
        return try {
            val network = NetworkState.snapshot(ctx).network ?: return ""
            network.networkHandle.toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Loads the record with a fingerprint function and keeps it only when 0 <= age <= maxAgeMs. A
     * record saved 4 hours ago fails the 3-hour limit, and a timestamp in the future gives a
     * negative age, so that record is rejected too.
     */
    private fun lastGoodRecord(ctx: Context, maxAgeMs: Long): SensitivePrefs.LastGoodCarrier? {
        return try {
            val saved = SensitivePrefs.getLastGoodCarrier(ctx) { VlessEngine.carrierFingerprint(it) }
                ?: return null
            val age = System.currentTimeMillis() - saved.savedAtMs
            saved.takeIf { age in 0..maxAgeMs }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the URI only when it is within the 3-hour window; older records are still kept for
     * the emergency path.
     */
    fun lastGood(ctx: Context): String? {
        val s = lastGoodRecord(ctx, GOOD_TTL_MS) ?: return null
        return s.uri
    }

    /**
     * Matches the route kind without regard to case or surrounding spaces, and a blank kind on
     * either side matches anything. For example, saved "chain" matches expected "CHAIN", while
     * "WHITE_DIRECT" against "CHAIN" returns null.
     */
    fun lastGoodForRoute(
        ctx: Context,
        routeKind: String,
        preferNetworkKey: String? = null,
        maxAgeMs: Long = GOOD_EMERGENCY_TTL_MS,
    ): SensitivePrefs.LastGoodCarrier? {
        val saved = lastGoodRecord(ctx, maxAgeMs) ?: return null
        val expectedKind = routeKind.trim().uppercase()
        val savedKind = saved.routeKind.trim().uppercase()
        val routeCompatible = savedKind.isBlank() || expectedKind.isBlank() || savedKind == expectedKind
        if (!routeCompatible) return null
        // Сеть — только предпочтение: несовпадение ключа сети запись не отбрасывает.
        val freshNetwork = preferNetworkKey.isNullOrBlank() || saved.networkKey.isBlank() ||
            saved.networkKey == preferNetworkKey
        // The record is returned whatever its network key is.
        return saved
    }

    /**
     * Same record as lastGood, but accepted for up to seven days.
     */
    private fun lastGoodEmergency(ctx: Context): String? = lastGoodRecord(ctx, GOOD_EMERGENCY_TTL_MS)?.uri

    fun clearLastGood(ctx: Context) {
        try {
            SensitivePrefs.removeLastGoodCarrier(ctx)
        } catch (e: Exception) {
        }
    }
    /**
     * Removes the record only when its fingerprint matches carrierUri, and, when savedAtMs is
     * given, its timestamp as well, so a newer save of the same or another entry is left in place.
     */
    fun clearLastGoodIfMatches(ctx: Context, carrierUri: String, savedAtMs: Long? = null) {
        try {
            SensitivePrefs.removeLastGoodCarrierIfFingerprintAndTimestamp(
                ctx,
                VlessEngine.carrierFingerprint(carrierUri),
                savedAtMs,
            ) { VlessEngine.carrierFingerprint(it) }
        } catch (e: Exception) {
        }
    }

    /**
     * Display label: the URL-decoded text after '#', or "host:port" from the parsed config when
     * that text is blank, or a fixed word when parsing fails. For example, a URI ending
     * "#Node%201" gives "Node 1".
     */
    private fun lbl(uri: String): String {
        val cfg = VlessEngine.parseVlessUri(uri)
        val name = uri.substringAfter('#', "").let {
            try {
                URLDecoder.decode(it, "UTF-8")
            } catch (e: Exception) {
                it
            }
        }.ifBlank { cfg?.let { "${it.host}:${it.port}" } ?: "вход" }
        return name
    }

    /**
     * Pairs a live-tested candidate with the route epoch its start produced, so the caller can
     * save it against that exact route.
     */
    private data class OwnedCandidate(val candidate: WhitelistSubscription.Candidate, val routeEpoch: Int)

    /**
     * Live-sweep: поднимаем каждый вход по очереди и проверяем реальный трафик.
     * Первый рабочий остаётся поднятым; неработающие останавливаются и помечаются.
     */
    private fun liveSweep(
        ctx: Context, cands: List<WhitelistSubscription.Candidate>,
        exitUri: String, bypassRussia: Boolean,
        customDomains: List<String>, ruDomainsList: List<String>,
        skip: Set<String>,
        myGeneration: Long,
        log: (String) -> Unit,
    ): OwnedCandidate? {
        /**
         * Route mode is fixed for the whole sweep: a blank exitUri starts each candidate directly,
         * otherwise as the first hop of a chain.
         */
        val how = if (exitUri.isBlank()) "напрямую" else "цепочкой"
        /**
         * Counts only candidates that are not skipped, so the progress numbers can run below
         * cands.size.
         */
        var i = 0
        for (c in cands) {
            if (isCancelled(myGeneration)) return null
            if (c.uri in skip) continue
            i++
            val t = c.host + ":" + c.port + "/" + c.type
            log("живьём $how $i/${cands.size}: ${c.host}:${c.port} (${c.type})…")
            VlessEngine.noteLive("── $i/${cands.size} $t ── ${VlessEngine.describeUri(c.uri)}")
            val race = if (exitUri.isBlank())
                VlessEngine.startWhiteDirectOwned(ctx, c.uri, bypassRussia, customDomains, ruDomainsList)
            else
                VlessEngine.startChainOwned(ctx, c.uri, exitUri, bypassRussia, customDomains, ruDomainsList)
            val started = race.started
            // -1 stands in when the start gave no epoch, so the stop calls below still receive an
            // Int.
            val stopEpoch = race.routeEpoch ?: -1
            // On cancellation the route this attempt started is stopped before returning, but only
            // while it is still the current route.
            if (isCancelled(myGeneration)) {
                VlessEngine.stopIfCurrentRoute(stopEpoch)
                return null
            }
            // A start failure moves on without stopping anything or calling markFailed on the
            // candidate.
            if (!started) {
                val fatal = VlessEngine.xrayErrTail(ctx).let { if (it.isBlank()) "" else " | ядро: $it" }
                VlessEngine.noteLive(t + ": ✗ xray НЕ ПОДНЯЛСЯ — вход не виноват, мёртвым НЕ помечаю" + fatal + " | статус движка: " + VlessEngine.statusText.take(80))
                continue // вход не виноват — markFailed не делаем
            }
            // The first candidate that passes the probe is returned while still running; nothing
            // later stops it.
            if (WhitelistTester.socksProbeCarrierStable(PROBE_MS)) {
                if (isCancelled(myGeneration)) {
                    VlessEngine.stopIfCurrentRoute(stopEpoch); return null
                }
                // If a newer session replaced the route during the probe, the sweep gives up
                // without touching that route.
                if (!VlessEngine.isCurrentRoute(stopEpoch)) return null
                VlessEngine.noteLive("✅ $t — РАБОТАЕТ живьём ($how) | зонды: ${WhitelistTester.lastProbeDetail}")
                log("готово: ${c.host} работает ($how)")
                return OwnedCandidate(c, stopEpoch)
            }
            val coreTail = VlessEngine.xrayErrTail(ctx)
            VlessEngine.noteLive("$t: ✗ трафик не пошёл ($how)")
            VlessEngine.noteLive("     зонды: ${WhitelistTester.lastProbeDetail}")
            if (coreTail.isNotBlank()) VlessEngine.noteLive("     ядро: $coreTail")
            // Stops the failed route before marking the entry failed, so the next candidate starts
            // from a released route.
            VlessEngine.stopIfCurrentRoute(stopEpoch)
            WhitelistSubscription.markFailed(ctx, c.uri)
        }
        return null
    }

    /** Переключает канал на вход, уже доказанный sidecar-проверкой; при неудаче пытается вернуть прежний маршрут. */
    private fun activateProvenCandidate(
        ctx: Context,
        best: WhitelistTester.Result,
        exitUri: String,
        bypassRussia: Boolean,
        customDomains: List<String>,
        ruDomainsList: List<String>,
        verify: Boolean,
        testedCount: Int,
        previousRoute: VlessEngine.LiveRouteSnapshot?,
        restorePreviousOnActivationFailure: Boolean,
        commitLastGood: Boolean,
        log: (String) -> Unit,
    ): ChainResult {
        log("Рабочая цепочка доказана (${best.tcpMs}мс) — переключаю канал…")
        // The previous route's base epoch is passed as expectedBaseEpoch, so connectVia starts
        // only from the route that was captured before the pick.
        val activated = connectVia(
            ctx, best.candidate.uri, exitUri, bypassRussia, customDomains, ruDomainsList, verify,
            previousRoute?.baseEpoch, commitLastGood, log,
        )
        if (activated.ok) {
            // The success result from connectVia is kept, but the timing is taken from the sidecar
            // proof and the counts from this pick.
            return activated.copy(carrierMs = best.tcpMs, reachableCount = 1, testedCount = testedCount)
        }
        // Restoring is only considered when connectVia itself failed to start or failed the live
        // probe; cancellation and route replacement are left alone.
        val mayRestoreOwnedFailure = restorePreviousOnActivationFailure &&
            activated.failureKind in setOf(FailureKind.START_FAILED, FailureKind.LIVE_PROBE_FAILED)
        // If the captured route is still current, nothing was lost and its epoch is reported.
        // Otherwise the snapshot is restored only if the failed attempt still owns the route; in
        // every other case nothing is restored.
        val restoredEpoch = when {
            previousRoute == null -> null
            VlessEngine.isCurrentRoute(previousRoute.baseEpoch) -> previousRoute.baseEpoch
            mayRestoreOwnedFailure && activated.routeEpoch != null &&
                VlessEngine.isCurrentRoute(activated.routeEpoch) ->
                VlessEngine.restoreLiveRouteSnapshot(previousRoute, activated.routeEpoch)
            else -> null
        }
        // routeEpoch is reported only when nothing was restored. A restore done inside connectVia
        // takes precedence over one done here.
        return ChainResult(
            false, null, null, 0L, 1, testedCount, false,
            if (restoredEpoch != null) {
                "Доказанный вход не принял live-трафик; прежний маршрут восстановлен"
            } else {
                "Доказанный вход не принял live-трафик"
            },
            if (restoredEpoch == null) activated.routeEpoch else null,
            activated.failureKind,
            activated.restoredRouteEpoch ?: restoredEpoch,
        )
    }

    /** Фоновый прогрев пула: освежить список + быстрый TCP-контроль.
     *  Возвращает true если пул прогрет (или последний рабочий вход ещё свежий). */
    fun prewarm(ctx: Context, exitUri: String, log: (String) -> Unit = {}): Boolean {
        // Returns at once while another prewarm is running.
        if (prewarming) return false
        // Prewarm is skipped while either tunnel is up, so it never competes with live traffic.
        if (AntiblockVpnService.isRunning() || VlessEngine.isRunning()) return false
        if (ctx.getSharedPreferences("antiblock_vpn_state", 0).getBoolean("user_stopped", false)) return false
        // Without an exit URI there is nothing to warm, and the method reports false.
        if (exitUri.isEmpty()) return false
        val recentGood = lastGoodRecord(ctx, GOOD_TTL_MS)
        // A last-good entry saved under 30 minutes ago counts as warm, and the method returns true
        // without fetching.
        if (recentGood != null && System.currentTimeMillis() - recentGood.savedAtMs < GOOD_FRESH_MS) return true
        prewarming = true
        try {
            val cands = WhitelistSubscription.fetch(ctx)
            if (cands.isEmpty()) return false
            // Short TCP ranking of the freshly fetched list; the pool counts as warm when at least
            // one entry answers.
            val reachable = WhitelistTester.rankByTcp(cands, 1200, 16, 12)
            log("прогрев: пул освежён, быстрый TCP-контроль ${reachable.size}/${minOf(12, cands.size)}")
            return reachable.isNotEmpty()
        } catch (e: Exception) {
            return false
        } finally {
            // The flag is cleared on every exit path, including the early returns inside try and
            // any exception.
            prewarming = false
        }
    }

    /** Подбор входа под мьютексом: одновременно идёт не больше одного подбора. */
    fun connect(
        ctx: Context, exitUri: String,
        bypassRussia: Boolean = false,
        customDomains: List<String> = emptyList(),
        ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS,
        verify: Boolean = true,
        maxChainAttempts: Int = 6,
        maxSidecarCandidates: Int? = null,
        allowNetworkRefresh: Boolean = NetworkState.canUseControlPlane(ctx),
        preserveExistingRoute: Boolean = false,
        restorePreviousOnActivationFailure: Boolean = true,
        commitLastGood: Boolean = true,
        log: (String) -> Unit = {},
    ): ChainResult {
        // The generation is captured before any waiting, so a cancelCurrent during the join below
        // still cancels this call.
        val myGeneration = generation.get()
        // The first read only picks a thread to wait for; ownership is decided by the second check
        // under the lock.
        val joinTarget = synchronized(pickLock) { picker }
        if (joinTarget != null && joinTarget.isAlive && joinTarget !== Thread.currentThread()) {
            log("Останавливаю предыдущий подбор входа…")
            try {
                // Waits at most 1.2 seconds. If the previous pick is still alive after that, the
                // locked check below refuses this call.
                joinTarget.join(1_200L)
            } catch (e: InterruptedException) {
                // An interrupt while waiting is put back on the thread, and the call returns as
                // cancelled without claiming the picker.
                Thread.currentThread().interrupt()
                return cancelledResult()
            }
        }
        synchronized(pickLock) {
            val active = picker
            // A re-entrant call from the picker thread itself is let through rather than refused.
            if (active != null && active.isAlive && active !== Thread.currentThread()) {
                log("Подбор входа уже идёт (поток «${active.name}») — второй запуск отменён")
                return ChainResult(false, null, null, 0L, 0, 0,
                    error = "Подбор белого входа уже идёт — дождись окончания.")
            }
            picker = Thread.currentThread()
        }
        try {
            return connectInner(
                ctx, exitUri, bypassRussia, customDomains, ruDomainsList, verify, maxChainAttempts,
                maxSidecarCandidates, allowNetworkRefresh, preserveExistingRoute,
                restorePreviousOnActivationFailure, commitLastGood, myGeneration, log,
            )
        } finally {
            // The picker is cleared only if this thread still holds it, so a newer owner is never
            // released by an older call.
            synchronized(pickLock) { if (picker === Thread.currentThread()) picker = null }
        }
    }

    /** true если прямо сейчас идёт подбор белого входа. */
    fun isBusy(): Boolean = picker?.isAlive == true

    private fun connectInner(
        ctx: Context, exitUri: String,
        bypassRussia: Boolean,
        customDomains: List<String>, ruDomainsList: List<String>,
        verify: Boolean,
        maxChainAttempts: Int,
        maxSidecarCandidates: Int?,
        allowNetworkRefresh: Boolean,
        preserveExistingRoute: Boolean,
        restorePreviousOnActivationFailure: Boolean,
        commitLastGood: Boolean,
        myGeneration: Long,
        log: (String) -> Unit,
    ): ChainResult {
        // Checked before the test log and DNS cache are cleared, so a pick cancelled this early
        // leaves them untouched.
        if (isCancelled(myGeneration)) return cancelledResult()
        VlessEngine.testLogClear()
        VlessEngine.dnsCacheClear()
        // If capturing the snapshot throws, it becomes null and the pick runs as a cold start,
        // which may replace the live route.
        val liveRouteBefore = if (preserveExistingRoute) {
            try {
                VlessEngine.captureLiveRouteSnapshot(ctx)
            } catch (e: Exception) {
                null
            }
        } else null
        val preserveLiveRoute = liveRouteBefore != null
        VlessEngine.noteLive("=== ПОДБОР: exit=${lbl(exitUri)}  обходРФ=$bypassRussia  своихДоменов=${customDomains.size}  поток=${Thread.currentThread().name}")

        // Ручной вход пробуем первым (если не сохраняем живой маршрут).
        val manualChain = SensitivePrefs.getManualChainUri(ctx)?.trim()
        if (isCancelled(myGeneration)) return cancelledResult()
        if (!preserveLiveRoute && !manualChain.isNullOrEmpty() &&
            (manualChain.startsWith("vless://") || manualChain.startsWith("hysteria2://"))) {
            log("Пробую ручной вход…")
            val manualOutcome = VlessEngine.startChainOwned(
                ctx, manualChain, exitUri, bypassRussia, customDomains, ruDomainsList)
            val manualStarted = manualOutcome.started
            val manualEpoch = manualOutcome.routeEpoch ?: -1
            // Success needs both a started core and a stable SOCKS probe within PROBE_MS.
            if (manualStarted && WhitelistTester.socksProbeCarrierStable(PROBE_MS)) {
                if (isCancelled(myGeneration)) {
                    VlessEngine.stopIfCurrentRoute(manualEpoch)
                    return cancelledResult()
                }
                // If a newer session took the route after a passing probe, the manual success is
                // reported as a cancellation.
                if (!VlessEngine.isCurrentRoute(manualEpoch)) return cancelledResult()
                if (commitLastGood) {
                    // Saved as "WHITE_DIRECT" when exitUri is blank, otherwise as "CHAIN".
                    saveLastGoodIfCurrent(ctx, manualChain, manualEpoch, if (exitUri.isBlank()) "WHITE_DIRECT" else "CHAIN")
                }
                VlessEngine.noteLive("✅ ручной вход ${lbl(manualChain)} — РАБОТАЕТ")
                log("готово: ручной вход работает")
                return ChainResult(true, manualChain, lbl(manualChain), 0L, 1, 1, true, null, manualEpoch)
            }
            // A failed manual entry is stopped but not marked failed in the pool, unlike the
            // last-good entry below.
            VlessEngine.stopIfCurrentRoute(manualEpoch)
            if (isCancelled(myGeneration)) return cancelledResult()
            VlessEngine.noteLive("ручной вход ${lbl(manualChain)}: не отозвался")
            log("ручной вход не отозвался — пробую остальные…")
        }

        // Последний рабочий вход; запасной (7 дней) — только когда сеть фильтруется.
        val freshGood = if (verify) lastGood(ctx) else null
        // The 7-day entry is used only when the 3-hour one is missing and network refresh is not
        // allowed.
        val good = freshGood ?: if (verify && !allowNetworkRefresh) lastGoodEmergency(ctx) else null
        if (verify && !preserveLiveRoute && good != null) {
            // Only affects the log wording; both cases go through the same start and probe.
            val emergency = freshGood == null
            log(
                if (emergency) {
                    "Сеть фильтруется — пробую старый проверенный вход (${lbl(good)})…"
                } else {
                    "Пробую последний рабочий вход (${lbl(good)})…"
                },
            )
            val goodOutcome = VlessEngine.startChainOwned(
                ctx, good, exitUri, bypassRussia, customDomains, ruDomainsList)
            val goodStarted = goodOutcome.started
            val goodEpoch = goodOutcome.routeEpoch ?: -1
            if (goodStarted && WhitelistTester.socksProbeCarrierStable(PROBE_MS)) {
                if (isCancelled(myGeneration)) {
                    VlessEngine.stopIfCurrentRoute(goodEpoch)
                    return cancelledResult()
                }
                if (!VlessEngine.isCurrentRoute(goodEpoch)) return cancelledResult()
                if (commitLastGood) {
                    saveLastGoodIfCurrent(ctx, good, goodEpoch, if (exitUri.isBlank()) "WHITE_DIRECT" else "CHAIN")
                }
                log("готово: последний рабочий вход ещё жив")
                return ChainResult(true, good, lbl(good), 0L, 1, 1, true, null, goodEpoch)
            }
            VlessEngine.stopIfCurrentRoute(goodEpoch)
            if (isCancelled(myGeneration)) return cancelledResult()
            // A last-good entry that fails here is marked failed in the pool before the search
            // continues.
            WhitelistSubscription.markFailed(ctx, good)
            log("последний рабочий не отозвался — ищу заново…")
        }

        // При сохранении живого маршрута ручной/последний рабочий проверяем через sidecar, не трогая текущий.
        val quickTestedUris = LinkedHashSet<String>()
        if (preserveLiveRoute) {
            // parseOne results that are null are dropped, and an identical manual and last-good
            // URI is tested once.
            val quick = listOfNotNull(
                manualChain?.let { WhitelistSubscription.parseOne(it) },
                good?.let { WhitelistSubscription.parseOne(it) },
            ).distinctBy { it.uri }
            if (quick.isNotEmpty()) {
                quickTestedUris.addAll(quick.map { it.uri })
                log("Быстро проверяю ручной/последний рабочий вход, не выключая текущий…")
                // Sidecar test on its own port range, so the current route stays untouched; only a
                // proven entry then goes through activateProvenCandidate.
                val quickProof = WhitelistTester.findWorkingCarriers(
                    ctx, quick, exitUri, 1, quick.size, QUICK_SIDECAR_BASE_PORT, quick.size, 4000, 1,
                    priorityUris = quick.map { it.uri }.toSet(),
                    onProgress = { },
                    shouldCancel = { isCancelled(myGeneration) },
                ).firstOrNull()
                if (isCancelled(myGeneration)) return cancelledResult()
                if (quickProof != null) {
                    return activateProvenCandidate(
                        ctx, quickProof, exitUri, bypassRussia, customDomains, ruDomainsList, verify,
                        quick.size, liveRouteBefore, restorePreviousOnActivationFailure, commitLastGood, log,
                    )
                }
            }
        }
        if (isCancelled(myGeneration)) return cancelledResult()

        // Старый список освежаем в фоне, ждём не дольше REFRESH_WAIT_MS.
        val poolAge = try {
            WhitelistSubscription.lastFetchAgeMs(ctx)
        } catch (e: Exception) {
            Long.MAX_VALUE
        }
        val refresher = if (allowNetworkRefresh && poolAge > STALE_MS) {
            log("Список старше ${if (poolAge == Long.MAX_VALUE) "…" else "${poolAge / 60000} мин"} — обновляю (uuid входов живут 1-2 ч)…")
            // The fetch runs on a daemon thread so that the wait below can be bounded; a slow
            // fetch keeps running after the pick moves on.
            Thread {
                try {
                    WhitelistSubscription.fetch(ctx, 2500)
                } catch (e: Exception) {
                }
            }.apply {
                isDaemon = true
                name = "wl-refresh-connect"
                start()
            }
        } else null
        if (refresher != null) {
            try {
                // Waits at most REFRESH_WAIT_MS. An interrupt is put back on the thread, and the
                // cancellation check that follows sees it.
                refresher.join(REFRESH_WAIT_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        if (isCancelled(myGeneration)) return cancelledResult()

        log("Беру список белых входов из кэша…")
        // Reads the cache after the bounded wait, so it contains the refreshed list only if the
        // fetch finished in time.
        var cands = WhitelistSubscription.cached(ctx)
        if (cands.isEmpty() && allowNetworkRefresh) {
            log("Кэш пуст — пробую обновить из сети (коротко)…")
            // Only an empty cache triggers this synchronous fetch; a cache that still holds stale
            // entries is used as it is.
            cands = WhitelistSubscription.fetch(ctx, 2500)
        }
        // Ручной и последний рабочий вход — в начало списка.
        val promoted = listOfNotNull(
            manualChain?.let { WhitelistSubscription.parseOne(it) },
            good?.let { WhitelistSubscription.parseOne(it) },
        )
        if (promoted.isNotEmpty()) {
            // distinctBy keeps the first occurrence, so the manual and last-good entries come
            // first even if they are also in the pool.
            cands = (promoted + cands).distinctBy { it.uri }
        }
        if (isCancelled(myGeneration)) return cancelledResult()
        // The error text depends on whether the network could be used for a refresh.
        if (cands.isEmpty()) {
            return ChainResult(
                false, null, null, 0L, 0, 0,
                error = if (allowNetworkRefresh) {
                    "Список белых входов пуст. Открой приложение на Wi-Fi/рабочем инете — пул накопится в кэш."
                } else {
                    "Сеть сейчас фильтруется, а локальный список белых входов пуст. Один раз открой приложение на рабочем Wi-Fi, чтобы сохранить аварийный пул."
                },
            )
        }
        // Only the second value, the count of entries fresh within 6 hours, is used; an exception
        // reports 0.
        val (_, poolFresh) = try {
            WhitelistSubscription.poolFreshness(ctx)
        } catch (e: Exception) {
            0 to 0
        }
        log("Входов в списке: ${cands.size} (свежих за 6ч: $poolFresh). Отсеиваю мёртвых по TCP…")
        val verhosts: Set<String> = try {
            WhitelistSubscription.verifiedHosts(ctx)
        } catch (e: Exception) {
            emptySet()
        }
        val verUris: Set<String> = try {
            WhitelistSubscription.verifiedUris(ctx)
        } catch (e: Exception) {
            emptySet()
        }
        // Known hosts are those verified by the server plus hosts seen working within the last 24
        // hours, which is the value passed to knownWorking.
        val known: HashSet<String> = try {
            (verhosts + WhitelistSubscription.knownWorking(ctx, 24).map { it.host }).toHashSet()
        } catch (e: Exception) {
            verhosts.toHashSet()
        }
        // Priority order is manual entry, then last-good entry, then server-verified URIs; the
        // LinkedHashSet keeps that order and drops duplicates.
        val strongestUris = LinkedHashSet<String>().apply {
            manualChain?.takeIf { it.isNotBlank() }?.let { add(it) }
            good?.takeIf { it.isNotBlank() }?.let { add(it) }
            addAll(verUris)
        }
        // If pickForTest throws, the first TCP_SCAN_MAX cached entries are scanned in list order.
        val scanPool = try {
            WhitelistTester.pickForTest(cands, TCP_SCAN_MAX, known, strongestUris)
        } catch (e: Exception) {
            cands.take(TCP_SCAN_MAX)
        }
        // A failed scan gives an empty set, so every later stage sees an empty pool.
        val aliveUris: Set<String> = try {
            WhitelistTester.rankByTcp(scanPool, TCP_SCAN_TIMEOUT_MS, TCP_SCAN_PARALLELISM, TCP_SCAN_MAX)
                .map { it.candidate.uri }
                .toHashSet()
        } catch (e: Exception) {
            emptySet()
        }
        if (isCancelled(myGeneration)) return cancelledResult()
        // Keeps scanPool order and drops entries that did not answer over TCP.
        val alive = if (aliveUris.isEmpty()) emptyList() else scanPool.filter { it.uri in aliveUris }
        val realPool = alive
        if (known.isNotEmpty()) {
            log("Проверю первыми: ${known.size} вх. (сервером: ${verhosts.size}, своих: ${known.size - verhosts.size})")
        }
        log("По TCP отозвались: ${alive.size} из ${cands.size}. Теперь проверяю по-настоящему…")
        val liveBudget = LIVE_TRIES.coerceAtMost(maxChainAttempts.coerceAtLeast(1))
        // Example: with 8 reachable entries, null gives 8, 20 is clamped to 8 and -1 is clamped to
        // 0.
        val sideBudget = (maxSidecarCandidates ?: realPool.size).coerceIn(0, realPool.size)
        // The live-fallback list is picked from the same reachable pool as the sidecar list, with
        // the same priorities.
        val liveTop = try {
            WhitelistTester.pickForTest(realPool, liveBudget, known, strongestUris)
        } catch (e: Exception) {
            emptyList()
        }
        VlessEngine.noteLive("пул: ${cands.size} всего → TCP-проверено ${scanPool.size} → достижимы ${alive.size} → на строгую sidecar-проверку до $sideBudget")
        VlessEngine.noteLive("   ⚠ TCP-отсев резолвит домены СРЕДСТВАМИ ANDROID и они «живые», а ядро резолвит их само и может не смочь — ср. строки DNS ниже (это и был баг WL24)")
        if (liveTop.isNotEmpty()) {
            VlessEngine.noteLive("   резервный live-fallback (только при холодном старте):")
        }
        // Each reason tag is checked in order: an exact verified URI first, then a known host,
        // otherwise freshness.
        liveTop.forEachIndexed { index, c ->
            val why = when {
                c.uri in verUris -> "[чекер: точная строка]"
                c.host in known -> "[свой: раньше поднимался]"
                else -> "[по свежести]"
            }
            VlessEngine.noteLive("   ${index + 1}. ${c.host}:${c.port}/${c.type} $why")
        }
        val sidecarPool = try {
            // quickTestedUris is passed so the entries already checked in preserve mode are not
            // tested a second time.
            WhitelistTester.pickForTest(realPool, sideBudget, known, strongestUris, quickTestedUris)
        } catch (e: Exception) {
            emptyList()
        }
        log("Сквозная проверка: до ${sidecarPool.size} разных входов, по 12 параллельно…")
        // Only the first proven result is used; the list's order comes from findWorkingCarriers.
        val proven = WhitelistTester.findWorkingCarriers(
            ctx, sidecarPool, exitUri, 1, SIDECAR_PARALLELISM,
            maxCandidates = sidecarPool.size,
            perTestTimeoutMs = 4000,
            probeAttempts = 1,
            priorityHosts = known,
            priorityUris = strongestUris,
            onProgress = { log(it) },
            shouldCancel = { isCancelled(myGeneration) },
        )
        if (isCancelled(myGeneration)) return cancelledResult()
        if (proven.isNotEmpty()) {
            return activateProvenCandidate(
                ctx, proven.first(), exitUri, bypassRussia, customDomains, ruDomainsList, verify,
                cands.size, liveRouteBefore, restorePreviousOnActivationFailure, commitLastGood, log,
            )
        }
        // Live-fallback только при холодном старте: он выключает текущий маршрут.
        if (!preserveLiveRoute && liveTop.isNotEmpty()) {
            val hit = liveSweep(
                ctx, liveTop, exitUri, bypassRussia, customDomains, ruDomainsList,
                emptySet(), myGeneration, log,
            )
            if (isCancelled(myGeneration)) return cancelledResult()
            if (hit != null) {
                if (commitLastGood) {
                    saveLastGoodIfCurrent(ctx, hit.candidate.uri, hit.routeEpoch, if (exitUri.isBlank()) "WHITE_DIRECT" else "CHAIN")
                }
                // reachableCount reports the size of the live-fallback list, not the number of
                // entries that answered.
                return ChainResult(
                    true, hit.candidate.uri, lbl(hit.candidate.uri), 0L, liveTop.size, cands.size,
                    true, null, hit.routeEpoch,
                )
            }
        }

        // At most 160 characters of the last test diagnostic, shown only in the developer variant.
        val why = VlessEngine.lastTestDiag.take(160)
        val fresh = try {
            WhitelistSubscription.lastFetchAgeMs(ctx)
        } catch (e: Exception) {
            Long.MAX_VALUE
        }
        val freshLine = when {
            fresh == Long.MAX_VALUE -> "\n⚠ Список НИ РАЗУ не качался — пул целиком мёртвый. Открой апку на Wi-Fi."
            // 7_200_000 ms is 2 hours. For example, an age of 150 minutes adds the warning with
            // "150".
            fresh > 7_200_000L -> "\n⚠ Список не обновлялся ${fresh / 60000} мин, а uuid входов живут 1-2 ч ⇒ проверять нечего. Открой апку на Wi-Fi."
            else -> ""
        }
        // The per-entry core diagnostic is included only for the developer build; other users get
        // a pointer instead.
        val details = if (AuthHelper.isDev) {
            (if (why.isNotBlank()) "\nЯдро: $why" else "") +
                "\n→ Причина по КАЖДОМУ входу: Настройки → Полный анализ, раздел «ПРОВЕРКА ВХОДОВ»."
        } else {
            "\n→ Подробная техническая причина доступна разработчику."
        }
        // When a route was preserved, its epoch is reported so the caller knows it is still live.
        return ChainResult(
            false, null, null, 0L, 0, cands.size,
            error = "Не найдена белая цепочка, которая реально доходит через твой exit VPS.\nВ списке ${cands.size}, по TCP отозвались ${alive.size}, по-настоящему проверено ${sidecarPool.size} " +
                (if (preserveLiveRoute) "; прежний маршрут не выключался." else " + 3 live-попытки.") +
                freshLine + details,
            routeEpoch = liveRouteBefore?.baseEpoch,
        )
    }

    /** Поднимает маршрут через конкретный вход; при провале проверки откатывает на прежний маршрут. */
    fun connectVia(
        ctx: Context,
        carrierUri: String,
        exitUri: String,
        bypassRussia: Boolean = false,
        customDomains: List<String> = emptyList(),
        ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS,
        verify: Boolean = true,
        expectedBaseEpoch: Int? = null,
        commitLastGood: Boolean = true,
        log: (String) -> Unit = {},
    ): ChainResult {
        val cfg = VlessEngine.parseVlessUri(carrierUri)
        var coreWhy = ""
        // Same labeling rule as lbl: the '#' fragment, then host:port, then a fixed word.
        val label = carrierUri.substringAfter('#', "").let {
            try {
                URLDecoder.decode(it, "UTF-8")
            } catch (e: Exception) {
                it
            }
        }.ifBlank { cfg?.let { "${it.host}:${it.port}" } ?: "вход" }
        // An unparsable URI is rejected before any route state is captured or changed.
        if (cfg == null) {
            return ChainResult(false, carrierUri, label, 0L, 0, 1, false, "невалидный VLESS")
        }
        if (Thread.currentThread().isInterrupted) return cancelledResult()
        // A snapshot is taken only when the engine is running. If it is running but the capture
        // fails, the switch is refused instead of risking a route that cannot be restored.
        val hadLiveRoute = VlessEngine.isRunning()
        val previousRoute = if (hadLiveRoute) VlessEngine.captureLiveRouteSnapshot(ctx) else null
        if (hadLiveRoute && previousRoute == null) {
            return ChainResult(
                false, carrierUri, label, 0L, 0, 1, false,
                "Не удалось безопасно сохранить текущий маршрут; переключение отменено",
                null, FailureKind.ROUTE_CHANGED,
            )
        }

        // Возвращает прежний маршрут, только если неудачная попытка всё ещё владеет маршрутом.
        fun restorePreviousRoute(failedEpoch: Int?): Int? {
            val snapshot = previousRoute ?: return null
            val owned = failedEpoch?.takeIf { VlessEngine.isCurrentRoute(it) } ?: return null
            // Thread.interrupted() clears the flag for the duration of the restore, and the
            // finally block sets it again, so a cancellation survives the rollback.
            val wasInterrupted = Thread.interrupted()
            try {
                return VlessEngine.restoreLiveRouteSnapshot(snapshot, owned)
            } finally {
                if (wasInterrupted) Thread.currentThread().interrupt()
            }
        }

        // Wraps restorePreviousRoute with a log line for each reason the rollback is skipped, so
        // every exit from the failure paths is visible.
        fun rollbackWithLog(stage: String, failedEpoch: Int?): Int? {
            val snapshot = previousRoute
            if (snapshot == null) {
                log("ОТКАТ [$stage]: прежнего маршрута не было — возвращать нечего")
                return null
            }
            if (failedEpoch == null) {
                log("ОТКАТ [$stage]: маршрут не переходил к попытке — восстанавливать нечего")
                return null
            }
            if (!VlessEngine.isCurrentRoute(failedEpoch)) {
                log("ОТКАТ [$stage]: маршрут уже занят более новой сессией — откат пропущен")
                return null
            }
            val kind = if (snapshot.chainMode) "CHAIN" else "DIRECT"
            log("ОТКАТ [$stage]: возвращаю прежний маршрут ($kind)…")
            val restored = restorePreviousRoute(failedEpoch)
            log(
                if (restored != null) {
                    "ОТКАТ [$stage]: прежний маршрут ($kind) поднят заново"
                } else {
                    "ОТКАТ [$stage]: восстановить прежний маршрут ($kind) НЕ удалось"
                },
            )
            return restored
        }

        // An explicit expectedBaseEpoch from the caller wins; otherwise the start is guarded by
        // the epoch captured here, and it is null when nothing was running.
        val guardedBaseEpoch = expectedBaseEpoch ?: previousRoute?.baseEpoch
        val directCarrier = exitUri.isBlank()
        log("${if (directCarrier) "Поднимаю белый вход напрямую через " else "Поднимаю цепочку через "}$label…")
        val startOutcome = if (directCarrier) {
            VlessEngine.startWhiteDirectOwned(
                ctx, carrierUri, bypassRussia, customDomains, ruDomainsList, guardedBaseEpoch)
        } else {
            VlessEngine.startChainOwned(
                ctx, carrierUri, exitUri, bypassRussia, customDomains, ruDomainsList, guardedBaseEpoch)
        }
        val routeEpoch = startOutcome.routeEpoch
        // A route counts as started only with an epoch; a start that reports success without an
        // epoch is handled by the start-failure branch below.
        if (startOutcome.started && routeEpoch != null) {
            if (verify) {
                try {
                    // A 1.8-second settle before probing, only when verify is set. An interrupt
                    // during the sleep is put back on the thread and handled just below.
                    Thread.sleep(1800L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            // On cancellation the new route is stopped and the snapshot restored. The stopped
            // epoch is reported only when no restore happened.
            if (Thread.currentThread().isInterrupted) {
                val stoppedEpoch = VlessEngine.stopIfCurrentRoute(routeEpoch)
                val restoredEpoch = rollbackWithLog("отмена во время settle", stoppedEpoch)
                return cancelledResult(if (restoredEpoch == null) stoppedEpoch else null)
                    .copy(restoredRouteEpoch = restoredEpoch)
            }
            // A newer session owns the route, so this attempt neither probes nor rolls back.
            if (!VlessEngine.isCurrentRoute(routeEpoch)) {
                return ChainResult(
                    false, carrierUri, label, 0L, 0, 1, false,
                    "маршрут заменён более новой сессией", null, FailureKind.ROUTE_CHANGED,
                )
            }
            // Strict 6-second probe. Without verify the switch is accepted as soon as it starts.
            var okEnd = if (verify) WhitelistTester.socksProbeCarrierStable(6000) else true
            var acceptedSoftly = false
            // A failed strict probe gets a 1.2-second pause and then two rescue waves before the
            // switch is rolled back.
            if (verify && !okEnd) {
                log("live carrier: строгая проверка не прошла — ${WhitelistTester.lastProbeDetail}")
                try {
                    Thread.sleep(1200L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                if (Thread.currentThread().isInterrupted) {
                    val stoppedEpoch = VlessEngine.stopIfCurrentRoute(routeEpoch)
                    val restoredEpoch = rollbackWithLog("отмена во время повторной пробы", stoppedEpoch)
                    return cancelledResult(if (restoredEpoch == null) stoppedEpoch else null)
                        .copy(restoredRouteEpoch = restoredEpoch)
                }
                if (!VlessEngine.isCurrentRoute(routeEpoch)) {
                    return ChainResult(
                        false, carrierUri, label, 0L, 0, 1, false,
                        "маршрут заменён более новой сессией", null, FailureKind.ROUTE_CHANGED,
                    )
                }
                // Две волны проб: первая пустая — маршрут мёртв, иначе решает вторая.
                val waveA = WhitelistTester.socksProbeLiveRescue()
                // Zero successes in the first wave skips the second wave; okEnd stays false and
                // the rollback below runs.
                if (waveA.successes <= 0) {
                    log("live carrier: 0/${waveA.total} — маршрут мёртв, лишних волн не жду [APK-LIVE-GATE-V2]")
                    log("     зонды: ${waveA.detail}")
                } else {
                    log("live carrier: живых целей ${waveA.successes}/${waveA.total} — проверяю вторую волну [APK-LIVE-GATE-V2]")
                    try {
                        Thread.sleep(650L)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    if (Thread.currentThread().isInterrupted) {
                        val stoppedEpoch = VlessEngine.stopIfCurrentRoute(routeEpoch)
                        val restoredEpoch = rollbackWithLog("отмена во время второй волны", stoppedEpoch)
                        return cancelledResult(if (restoredEpoch == null) stoppedEpoch else null)
                            .copy(restoredRouteEpoch = restoredEpoch)
                    }
                    if (!VlessEngine.isCurrentRoute(routeEpoch)) {
                        return ChainResult(
                            false, carrierUri, label, 0L, 0, 1, false,
                            "маршрут заменён более новой сессией", null, FailureKind.ROUTE_CHANGED,
                        )
                    }
                    val waveB = WhitelistTester.socksProbeLiveRescue()
                    val strict = WhitelistTester.STRICT_WAVE_TARGETS
                    val pair = "${waveA.successes}/${waveA.total} + ${waveB.successes}/${waveB.total}"
                    // The decision depends on whether this is a chain (non-blank exitUri) and on
                    // the success counts of both waves.
                    val rescue = WhitelistTester.liveRescueDecision(
                        exitUri.isNotBlank(), waveA.successes, waveB.successes)
                    when (rescue) {
                        WhitelistTester.LiveRescueDecision.ACCEPT_STRICT -> {
                            okEnd = true
                            log("live carrier: две прогретые волны взяли строгий порог ($pair) — принимаю [APK-LIVE-GATE-V2]")
                        }
                        // The only soft acceptance; acceptedSoftly changes the final log line.
                        WhitelistTester.LiveRescueDecision.ACCEPT_SOFT_WHITE_DIRECT -> {
                            okEnd = true
                            acceptedSoftly = true
                            log("live carrier: строгий порог взят не в каждой волне, но трафик идёт в обеих ($pair) — принимаю без отката [APK-LIVE-RESCUE-V1]")
                            log("     зонды: ${waveB.detail}")
                        }
                        // Both REJECT cases leave okEnd false, so the rollback below runs.
                        WhitelistTester.LiveRescueDecision.REJECT_CHAIN_PARTIAL -> {
                            log("live carrier: CHAIN $pair — для цепочки через свой VPS нужно $strict/4 в обеих волнах, откат [APK-LIVE-CHAIN-STRICT-V1]")
                            log("     зонды: ${waveB.detail}")
                        }
                        WhitelistTester.LiveRescueDecision.REJECT_UNSTABLE -> {
                            log("live carrier: вторая волна 0/${waveB.total} ($pair) — маршрут нестабилен, откат [APK-LIVE-RESCUE-V1]")
                            log("     зонды: ${waveB.detail}")
                        }
                    }
                }
            }
            // Failure order: read the core error, stop the route, restore the snapshot, mark the
            // entry failed, then drop the last-good record if it points to this carrier.
            if (!okEnd) {
                log("ОТКАТ: «$label» поднялся, но live-трафик не пошёл")
                log("     зонды: ${WhitelistTester.lastProbeDetail}")
                try {
                    coreWhy = VlessEngine.xrayErrTail(ctx)
                } catch (e: Exception) {
                }
                if (coreWhy.isNotBlank()) log("     ядро: $coreWhy")
                val stoppedEpoch = VlessEngine.stopIfCurrentRoute(routeEpoch)
                val restoredEpoch = rollbackWithLog("live-трафик не пошёл", stoppedEpoch)
                WhitelistSubscription.markFailed(ctx, carrierUri)
                // No timestamp is passed, so the match is made on the carrier fingerprint alone.
                clearLastGoodIfMatches(ctx, carrierUri)
                return ChainResult(
                    false, carrierUri, label, 0L, 0, 1, false,
                    "обход поднялся, но трафик не идёт",
                    if (restoredEpoch != null) null else stoppedEpoch,
                    FailureKind.LIVE_PROBE_FAILED,
                    restoredEpoch,
                )
            }
            if (acceptedSoftly) {
                log("Канал переключён на «$label» (мягкий порог; следующий тик монитора перепроверит)")
            }
            // The save is skipped inside saveLastGoodIfCurrent if a newer session replaced the
            // route after the probe.
            if (commitLastGood) {
                saveLastGoodIfCurrent(ctx, carrierUri, routeEpoch, if (exitUri.isBlank()) "WHITE_DIRECT" else "CHAIN")
            }
            // verified mirrors the verify flag, so a switch made without probing reports false.
            return ChainResult(true, carrierUri, label, 0L, 1, 1, verify, null, routeEpoch)
        }

        // baseAccepted false means the route changed before the start, so there is nothing of this
        // attempt to roll back.
        val routeChanged = !startOutcome.baseAccepted
        // The attempt's epoch is used for rollback only when the base was accepted and that epoch
        // still owns the route.
        val ownedFailureEpoch = startOutcome.attemptOwnedEpoch
            ?.takeIf { startOutcome.baseAccepted && VlessEngine.isCurrentRoute(it) }
        val startWhy = VlessEngine.statusText.ifBlank { "ядро не поднялось" }
        log(
            if (routeChanged) {
                "Обход не стартовал: маршрут изменился до запуска."
            } else {
                "Обход не стартовал: $startWhy"
            },
        )
        // A route-change failure never triggers a rollback; a start failure restores the snapshot
        // when the attempt still owns the route.
        val restoredEpoch = if (!routeChanged) rollbackWithLog("старт не удался", ownedFailureEpoch) else null
        val error = if (routeChanged) {
            "маршрут изменился до запуска обхода"
        } else {
            VlessEngine.statusText.ifBlank { "не удалось запустить цепочку" }
        }
        // ownedFailureEpoch is reported only when nothing was restored, so the caller can stop or
        // replace a route that was left half-started.
        return ChainResult(
            false, carrierUri, label, 0L, 0, 1, false, error,
            if (restoredEpoch != null) null else ownedFailureEpoch,
            if (routeChanged) FailureKind.ROUTE_CHANGED else FailureKind.START_FAILED,
            restoredEpoch,
        )
    }
}
