package com.zalrotec.freeze.remote

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {
    @Volatile private var priorityChainCount = 0
    @Volatile private var priorityDirectCount = 0
    /**
     * Switches the background scan to urgent waves of 24 with 4200 ms timeouts.
     */
    @Volatile private var scannerPurposeForcesBypass = false
    @Volatile private var scannerRunning = false
    /**
     * Exhaustion time and step are read and written only under whiteProofPlanLock.
     */
    private var whiteProofExhaustedAtMs = 0L
    private var whiteProofExhaustionCount = 0

    @Volatile
    private var logf: ((String) -> Unit) = { }

    @Volatile private var observedNetworkKey: String = ""

    /**
     * Fingerprints already tried by the reserve stage, shared across calls so it is not repeated.
     */
    internal val sharedReserveTriedIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val whiteProofPlanLock = Any()
    /**
     * The attempt, strike and host-failure maps and the plan key and fingerprint are changed here
     * only under whiteProofPlanLock.
     */
    internal val attemptedWhiteIds = java.util.LinkedHashSet<String>()
    private val whiteDeadlineStrikes = java.util.LinkedHashMap<String, Int>()
    private val hostStrictFailCounts = java.util.LinkedHashMap<String, Int>()
    private var whiteProofPlanKey = ""
    private var whiteProofPoolFingerprint = ""

    /** Последний строго доказанный sidecar-вход; перепроверяется перед reserve/пулом. */
    private val recentSidecarProof = AtomicReference<ProvenWhite?>(null)

    @Volatile
    private var lastAssemblyMs = -1L

    private enum class WhiteRouteKind {
        CHAIN,
        WHITE_DIRECT,
    }

    /**
     * Tries to prove a working white entry for routeKind in stages: recent proof, reserve lane,
     * priority lane, FAST urgent wave, then background waves over TCP-reachable entries. Returns
     * null when cancelled, when the generation is stale, when there are no candidates, in FAST
     * mode without a winner, or when the pool is exhausted.
     */
    private fun proveWhiteRouteInner(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        fastOnly: Boolean,
        allowFastPoolWave: Boolean,
        reserveOnly: Boolean = false,
    ): ProvenWhite? {
        val targetExitUri = whiteTargetExitUri(routeKind)
        // Used as the key for last-good, fast-reserve and log entries.
        val routeLabel = if (routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN"

        // Устаревшая подписка на здоровой Wi-Fi/Ethernet-сети обновляется коротким refresh,
        // только если текущий DIRECT жив и сеть не сменилась.
        val startNetSnap = NetworkState.snapshot(ctx)
        val skipDuplicateRefresh = huntRefreshStillFresh()
        val blockingPool = poolNeedsBlockingRefresh(ctx)
        val healthyRefreshNeeded =
            !skipDuplicateRefresh &&
                blockingPool &&
                (startNetSnap.transport == "wifi" || startNetSnap.transport == "eth") &&
                startNetSnap.validated &&
                WhitelistSubscription.lastFetchAgeMs(ctx) > 5 * 60_000L
        if (healthyRefreshNeeded && isCurrentGeneration(expectedGen) && fastOnly) {
            // A probe exception counts as not alive, so it skips the refresh.
            val directAlive = try { WhitelistTester.socksProbeLight(900, 10818) }
                catch (_: Exception) { false }
            // The network key is compared again after the probe, so a network switch during the
            // probe cancels the refresh.
            if (directAlive && physicalNetworkKey(NetworkState.snapshot(ctx)) == observedNetworkKey) {
                try {
                    val before = WhitelistSubscription.cached(ctx).size
                    val after = WhitelistSubscription.refreshInBackgroundIfStale(ctx, 3, true, 18_000L)
                    logf("Auto: fast-path refresh перед обходом: white-пул ${before}→${after}")
                } catch (_: Exception) {
                }
            }
        }

        // Физически мёртвый DIRECT (10818) при давно не обновлявшейся подписке: срочный refresh пула.
        if (!skipDuplicateRefresh && blockingPool && fastOnly && isCurrentGeneration(expectedGen) &&
            startNetSnap.hasPhysicalNetwork && WhitelistSubscription.lastFetchAgeMs(ctx) > 15 * 60_000L
        ) {
            // Here a probe exception counts as dead, so it allows the emergency refresh.
            val directDead = try { !WhitelistTester.socksProbeLight(700, 10818) }
                catch (_: Exception) { true }
            if (directDead) {
                try {
                    if (!scannerRunning) {
                        setWhiteSearchStage(
                            "Обновляю список белых",
                            "refresh-whites",
                            deadlineMs = 15_000L,
                        )
                        AntiblockVpnService.requestStatusRefresh(ctx)
                    }
                    val before = WhitelistSubscription.cached(ctx).size
                    val after = WhitelistSubscription.refreshInBackgroundIfStale(ctx, 60, true, 18_000L)
                    if (after != before) event("V42: emergency white refresh при мёртвом DIRECT: пул ${before}→${after}")
                } catch (_: Exception) {
                }
            }
        }

        val assemblyStartedMs = System.currentTimeMillis()
        val candidates = LinkedHashMap<String, WhitelistSubscription.Candidate>()
        val strongIds = LinkedHashSet<String>()
        val priorityUris = LinkedHashSet<String>()
        val finalLastGoodUris = LinkedHashSet<String>()

        try {
            val prefsLastGood = WhitelistBypass.lastGoodForRoute(ctx, routeLabel, observedNetworkKey)
            val prefsLastUri = prefsLastGood?.uri?.trim()?.takeIf { it.isNotBlank() }
            if (prefsLastUri != null) {
                val nowStart = System.currentTimeMillis()
                val parsed = VlessEngine.parseVlessUri(prefsLastUri)
                val hostPort = parsed?.let { "${it.host}:${it.port}" } ?: "unknown"
                // A missing save time gives age 0, and a clock moved backwards is clamped to 0.
                // For example, 45_000 ms shows as "45s" and 150_000 ms shows as "2m".
                val ageMs = (nowStart - (prefsLastGood?.savedAtMs ?: nowStart)).coerceAtLeast(0L)
                val ageDescription = if (ageMs < 60_000L) "${ageMs / 1000}s" else "${ageMs / 60_000}m"
                val quarantined = isWhiteQuarantined(ctx, prefsLastUri, nowStart, targetExitUri)
                if (quarantined) {
                    if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: $hostPort из prefs (age $ageDescription) -> quarantine, обычная волна")
                } else {
                    proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, prefsLastUri, true)
                    if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: $hostPort из prefs (age $ageDescription) -> пробую вне волн")
                }
            } else {
                if (!sharedReserveAlreadyDone(expectedGen)) event("LASTGOOD first: empty -> обычная волна")
            }
        } catch (_: Exception) {
        }

        try {
            SensitivePrefs.getManualChainUri(ctx)?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { manualUri ->
                    proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, manualUri, true)
                }
        } catch (_: Exception) {
        }

        val fileReserve = try {
            WhitelistSubscription.fastReserve(ctx, routeLabel, 8)
        } catch (_: Exception) {
            emptyList()
        }
        for (e in fileReserve) {
            proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, e.uri, true)
        }
        try {
            for (persisted in WhitelistSubscription.knownWorking(ctx, 3)) {
                // The last argument is true only while fewer than five last-good URIs have been
                // collected.
                proveWhiteRouteInnerPushPriority(ctx, strongIds, priorityUris, finalLastGoodUris, candidates, persisted.uri, finalLastGoodUris.size < 5)
            }
        } catch (_: Exception) {
        }

        try {
            for (c in WhitelistSubscription.cached(ctx)) {
                // Entries are keyed by carrier fingerprint with putIfAbsent, so a cached entry
                // never replaces one already present for the same fingerprint.
                candidates.putIfAbsent(VlessEngine.carrierFingerprint(c.uri), c)
            }
        } catch (_: Exception) {
        }

        try {
            val verifiedUris = WhitelistSubscription.verifiedUris(ctx)
            if (verifiedUris.isNotEmpty()) {
                for (c in WhitelistSubscription.resolveFreshCandidates(ctx, verifiedUris)) {
                    strongIds += c.uri
                    priorityUris += c.uri
                    candidates.putIfAbsent(VlessEngine.carrierFingerprint(c.uri), c)
                }
            }
        } catch (_: Exception) {
        }

        val knownWorkingHosts: Set<String> = try {
            (WhitelistSubscription.verifiedHosts(ctx) + WhitelistSubscription.knownWorking(ctx, 16)
                .map { it.host }).toHashSet()
        } catch (_: Exception) {
            emptySet()
        }

        // Clamped to zero if the wall clock moves backwards. Assembly over 2 s is reported
        // separately, because strict checks start late.
        lastAssemblyMs = (System.currentTimeMillis() - assemblyStartedMs).coerceAtLeast(0L)
        logf("Auto: сборка кандидатов $routeLabel ${lastAssemblyMs}мс (пул=${candidates.size}, priority=${priorityUris.size})")
        if (lastAssemblyMs > 2_000L) {
            event(
                "V51: сборка кандидатов $routeLabel заняла ${lastAssemblyMs}мс (пул=${candidates.size}, " +
                    "priority=${priorityUris.size}) — проверка входов стартует позже бюджета",
            )
        }

        // An empty pool or a stale generation ends the search before any strict check.
        if (candidates.isEmpty()) return null
        if (!isCurrentGeneration(expectedGen)) return null

        // Used only to word the log line when the priority winner was already a file reserve.
        val reserveFingerprints = fileReserve.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        val triedLastGoodIds = HashSet<String>()
        val coldStartLastGoodUri: String? = try {
            WhitelistBypass.lastGoodForRoute(ctx, routeLabel, observedNetworkKey)
                ?.uri?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        // Недавно доказанный вход перепроверяется первым, до reserve и пула.
        val recentEarly = recentSidecarProof.get()
        if (recentEarly != null && recentEarly.routeKind == routeKind) {
            if (proofStillValid(ctx, recentEarly, expectedGen)) {
                if (!scannerRunning) {
                    setWhiteSearchStage("Reserve · $routeLabel", "recent-$routeLabel", 6_200L)
                }
                event("white sidecar: повторно проверяю недавно доказанный вход перед reserve/пулом")
                // The local port is 10972 for CHAIN and 10973 for WHITE_DIRECT, with a 6200 ms
                // timeout.
                val ms = VlessEngine.testChain(
                    ctx,
                    recentEarly.uri,
                    targetExitUri,
                    (if (routeKind == WhiteRouteKind.WHITE_DIRECT) 1 else 0) + 10972,
                    6200,
                    1,
                    true,
                )
                // Cancellation is checked before the result is used, so a proof from a stale
                // generation is never stored.
                if (proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx)) return null
                if (ms >= 0L) {
                    event("white sidecar: recent-кандидат снова доказан (${ms}мс) — полный пул не нужен")
                    WhitelistSubscription.rememberFastReserve(ctx, routeLabel, recentEarly.uri, ms)
                    return rememberSidecarProof(recentEarly.uri, ms, routeKind)
                }
                // compareAndSet clears the slot only if it still holds this proof, so a newer
                // proof stored concurrently is kept.
                recentSidecarProof.compareAndSet(recentEarly, null)
                if (fastOnly) {
                    rememberFastStrictRejection(routeKind, recentEarly.uri)
                }
                event("white sidecar: recent-кандидат больше не проходит строгую проверку — RESERVE_FIRST")
            } else {
                recentSidecarProof.compareAndSet(recentEarly, null)
            }
        }

        // Each last-good URI is resolved against the fresh pool and dropped if it no longer
        // resolves. At most 5 distinct fingerprints are kept.
        val exclusiveLaneAll = finalLastGoodUris
            .asSequence()
            .mapNotNull { uri -> WhitelistSubscription.resolveFreshCandidates(ctx, listOf(uri)).firstOrNull() }
            .distinctBy { VlessEngine.carrierFingerprint(it.uri) }
            .take(5)
            .toList()

        // The reserve stage runs once per generation. Later calls copy its tried fingerprints so
        // the priority lane below skips them. A reserveOnly call always runs the stage again.
        if (sharedReserveAlreadyDone(expectedGen) && !reserveOnly) {
            triedLastGoodIds.addAll(sharedReserveTriedIds)
            event("APK-RESERVE-ONCE-V1: RESERVE_FIRST уже выполнен (tried=${sharedReserveTriedIds.size}) — skip повтор [$routeLabel]")
        } else {
            // Background runs pass the lane through pickBackgroundPrestageCandidates. FAST and
            // reserveOnly runs test all of it.
            val exclusiveLane = if (!fastOnly && !reserveOnly) {
                pickBackgroundPrestageCandidates("RESERVE_FIRST", routeKind, exclusiveLaneAll.asSequence(), exclusiveLaneAll.size)
            } else {
                exclusiveLaneAll
            }
            if (routeKind == WhiteRouteKind.CHAIN) priorityChainCount = exclusiveLane.size else priorityDirectCount = exclusiveLane.size
            if (exclusiveLane.isNotEmpty()) {
                if (!scannerRunning) {
                    setWhiteSearchStage(
                        "Reserve · $routeLabel (${exclusiveLane.size})",
                        "reserve-$routeLabel",
                        strictSidecarTimeoutMs(routeKind, 2400).toLong(),
                    )
                    AntiblockVpnService.requestStatusRefresh(ctx)
                }
                event(
                    "white sidecar $routeLabel: RESERVE_FIRST=${exclusiveLane.size} (fileReserve=${fileReserve.size}, " +
                        "quarantineBypass=1) → строгая параллельная проверка до priority/пула",
                )
                // Each stage and route kind uses its own base port: reserve 10968/10970, priority
                // and urgent 12040/12080, background 10987/13040.
                val lgBase = if (routeKind == WhiteRouteKind.WHITE_DIRECT) 10970 else 10968
                val lgStrictFailures = ConcurrentHashMap.newKeySet<String>()
                val lgWinner = findFastestProvenInWave(
                    ctx,
                    exclusiveLane,
                    targetExitUri,
                    exclusiveLane.size,
                    lgBase,
                    exclusiveLane.size,
                    strictSidecarTimeoutMs(routeKind, 2400),
                    strongIds = exclusiveLane.map { it.uri }.toSet(),
                    pathLabel = routeLabel,
                    onNegative = { candidate, ms ->
                        if (ms < 0L) {
                            lgStrictFailures.add(candidate.uri)
                            rememberFastStrictRejection(routeKind, candidate.uri)
                        }
                    },
                    cancelled = { proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx) },
                )
                // Every lane entry is marked tried after the wave, whether it failed, won or never
                // finished.
                for (c in exclusiveLane) {
                    val fp = VlessEngine.carrierFingerprint(c.uri)
                    triedLastGoodIds.add(fp)
                    sharedReserveTriedIds.add(fp)
                }
                if (proveWhiteRouteInnerEarlyCancelled(expectedGen, ctx)) return null
                if (lgWinner != null) {
                    WhitelistSubscription.markWorking(ctx, lgWinner.candidate.uri)
                    WhitelistSubscription.rememberFastReserve(ctx, routeLabel, lgWinner.candidate.uri, lgWinner.tcpMs)
                    persistLastGoodWhite(ctx, lgWinner.candidate.uri, routeKind)
                    event("RESERVE-HIT: $routeLabel ${lgWinner.tcpMs}ms without full hunt [APK-RESERVE-WARM-V1]")
                    event("white sidecar $routeLabel: RESERVE_FIRST доказан (${lgWinner.tcpMs}мс) — широкий TCP/пул не нужен")
                    return rememberSidecarProof(lgWinner.candidate.uri, lgWinner.tcpMs, routeKind)
                }
                // The cold-start last-good is cleared and marked failed only when its fingerprint
                // strictly failed in this reserve wave. A timeout alone leaves it in place.
                if (coldStartLastGoodUri != null) {
                    val coldFp = VlessEngine.carrierFingerprint(coldStartLastGoodUri)
                    val coldStrictFail = lgStrictFailures.any { VlessEngine.carrierFingerprint(it) == coldFp }
                    if (coldStrictFail) {
                        try {
                            WhitelistBypass.clearLastGoodIfMatches(ctx, coldStartLastGoodUri)
                            WhitelistSubscription.markFailed(ctx, coldStartLastGoodUri)
                        } catch (_: Exception) {
                        }
                        event("APK-LASTGOOD-PERSIST-V1: cold-start last-good мёртв → cleared, продолжаю FAST")
                    }
                }
                // Only strict failures are passed on, not entries that timed out.
                classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, lgStrictFailures.toList())
                event("white sidecar $routeLabel: RESERVE_FIRST не прошёл → priority/пул")
            } else if (exclusiveLaneAll.isEmpty() && fileReserve.isNotEmpty()) {
                event("white sidecar $routeLabel: fileReserve=${fileReserve.size} но resolve=0 (endpoint пропал из пула) — сразу priority/пул")
            }
        }
        // reserveOnly callers stop after the reserve stage.
        if (reserveOnly) return null

        val finalNowMs = System.currentTimeMillis()
        // All entries are judged against one timestamp so the filter is consistent.
        val notQuarantined = candidates.values.filterNot {
            isWhiteQuarantined(ctx, it.uri, finalNowMs, targetExitUri)
        }
        val quarantinedCount = candidates.size - notQuarantined.size
        if (quarantinedCount > 0) {
            event("white sidecar: $quarantinedCount входов пропущено по live-quarantine")
        }

        val lastGoodFpSet = finalLastGoodUris.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it) }
        val priorityFpSet = priorityUris.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it) }
        // Entries that shouldKeepSoftStaleCandidateInFastLane accepts are removed before the
        // staleness test. They can therefore never land in softStale and always stay in nonStale.
        val freshKept = notQuarantined.filterNot {
            shouldKeepSoftStaleCandidateInFastLane(
                VlessEngine.carrierFingerprint(it.uri),
                lastGoodFpSet,
                priorityFpSet,
                fastOnly,
            )
        }
        val softStale = freshKept.filter {
            try {
                WhitelistSubscription.isDiscoveryStale(ctx, it.uri, finalNowMs)
            } catch (_: Exception) {
                false
            }
        }
        val softStaleIds = softStale.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        val nonStale = notQuarantined.filterNot { VlessEngine.carrierFingerprint(it.uri) in softStaleIds }

        // In FAST mode this takes up to 18 fresh entries, plus up to 6 history-ranked soft-stale
        // ones that are not already among them. Other modes put soft-stale entries after fresh
        // ones, or fall back to the whole unquarantined pool.
        val eligibleCandidates = if (fastOnly && nonStale.isNotEmpty()) {
            // FAST смешивает свежие входы с лучшими soft-stale по истории.
            val freshPart = nonStale.take(18)
            val softForFast = rankSoftStaleForFastMix(ctx, softStale, 6)
            val freshFps = freshPart.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
            val softMixed = softForFast.filterNot { VlessEngine.carrierFingerprint(it.uri) in freshFps }
            if (softMixed.isNotEmpty()) {
                event("APK-FAST-BG-PARALLEL-V1: FAST mix fresh=${freshPart.size}+softStale=${softMixed.size} (из ${softStale.size})")
            } else if (softStale.isNotEmpty()) {
                event("white sidecar: FAST soft-skip ${softStale.size} (≥2д) — нет best-history для mix")
            }
            freshPart + softMixed
        } else if (nonStale.isNotEmpty() && softStale.isNotEmpty()) {
            event("white sidecar: ${softStale.size} soft-stale после ${nonStale.size} свежих (V42: не отбрасываем, а ставим в хвост BG)")
            nonStale + softStale
        } else {
            if (softStale.isNotEmpty() && nonStale.isEmpty()) {
                event("white sidecar: все кандидаты soft-stale — полный пул (fallback)")
            }
            notQuarantined
        }

        if (eligibleCandidates.isEmpty() || !isCurrentGeneration(expectedGen)) {
            setWhiteSearchText("Все известные входы временно исключены после live-отказов", true)
            return null
        }

        // Sorting is stable on four keys, and false sorts before true. Strong ids come first, then
        // known-working hosts, then non-GitHub entries, then original order. For example, a strong
        // GitHub entry still sorts before a non-strong entry on a known host.
        val orderedCandidates = eligibleCandidates.withIndex().sortedWith(
            compareBy<IndexedValue<WhitelistSubscription.Candidate>>(
                { it.value.uri !in strongIds },
                { it.value.host !in knownWorkingHosts },
                { it.value.fromGithub },
                { it.index },
            ),
        ).map { it.value }
        val orderedPlanKey = whitePlanKey(routeKind)
        val orderedIds = orderedCandidates.map { VlessEngine.carrierFingerprint(it.uri) }
        val orderedIdSet = orderedIds.toHashSet()
        // The SHA-256 is taken over the sorted fingerprints joined by newlines. It depends only on
        // which entries are in the pool, not their order, so a pure reordering does not count as a
        // new pool. The result is 64 lowercase hex characters.
        val poolFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(orderedIds.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // FAST mode ignores attempt marks and leaves the shared plan state untouched. Only
        // background runs advance it.
        val cycleCandidates = if (fastOnly) {
            orderedCandidates
        } else synchronized(whiteProofPlanLock) {
            // A new plan key drops all marks, strikes, host counts and exhaustion state. The same
            // key with a different pool keeps marks only for fingerprints and hosts still present,
            // and restarts the exhaustion ladder.
            if (whiteProofPlanKey != orderedPlanKey) {
                whiteProofPlanKey = orderedPlanKey
                attemptedWhiteIds.clear()
                whiteDeadlineStrikes.clear()
                hostStrictFailCounts.clear()
                whiteProofExhaustedAtMs = 0L
                whiteProofExhaustionCount = 0
                whiteProofPoolFingerprint = poolFingerprint
            } else if (whiteProofPoolFingerprint != poolFingerprint) {
                // Отметки сохраняем только для входов, которые остались в новом пуле.
                attemptedWhiteIds.retainAll(orderedIdSet)
                whiteDeadlineStrikes.keys.retainAll(orderedIdSet)
                hostStrictFailCounts.keys.retainAll(orderedCandidates.mapTo(HashSet()) { it.host })
                whiteProofExhaustedAtMs = 0L
                whiteProofExhaustionCount = 0
                whiteProofPoolFingerprint = poolFingerprint
            }
            var unattempted = orderedCandidates.filterNot {
                VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds
            }
            // Once every entry has been attempted, a new pass starts only after the retry delay
            // for the current exhaustion step. A zero exhaustion time means no pass has been
            // recorded as exhausted yet, so the restart is immediate. Otherwise the list stays
            // empty and the method returns null below.
            if (unattempted.isEmpty() && attemptedWhiteIds.isNotEmpty()) {
                val elapsed = System.currentTimeMillis() - whiteProofExhaustedAtMs
                val retryDelay = whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount)
                if (whiteProofExhaustedAtMs == 0L || elapsed >= retryDelay) {
                    // Пул исчерпан и пауза прошла — новый проход с начала.
                    attemptedWhiteIds.clear()
                    whiteDeadlineStrikes.clear()
                    hostStrictFailCounts.clear()
                    whiteProofExhaustedAtMs = 0L
                    unattempted = orderedCandidates
                }
            }
            unattempted
        }
        if (!isCurrentGeneration(expectedGen)) return null

        // This counts distinct priority fingerprints that survived into the ordered pool, capped
        // at 24. The reported figure is the larger of this and the reserve lane size.
        val priorityCount = priorityUris
            .asSequence()
            .map { VlessEngine.carrierFingerprint(it) }
            .filter { it in orderedIdSet }
            .distinct()
            .take(24)
            .count()
        val reportedPriority = maxOf(priorityCount, exclusiveLaneAll.size)
        if (routeKind == WhiteRouteKind.CHAIN) priorityChainCount = reportedPriority else priorityDirectCount = reportedPriority

        if (cycleCandidates.isEmpty() || proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null

        val cycleByFingerprint = cycleCandidates.associateBy { VlessEngine.carrierFingerprint(it.uri) }
        // Priority URIs are mapped onto this cycle's candidates by fingerprint. Duplicates and
        // anything already tried in the reserve stage are dropped.
        val fastLaneSource = priorityUris
            .asSequence()
            .mapNotNull { uri -> cycleByFingerprint[VlessEngine.carrierFingerprint(uri)] }
            .distinctBy { VlessEngine.carrierFingerprint(it.uri) }
            .filterNot { VlessEngine.carrierFingerprint(it.uri) in triedLastGoodIds }
        val priorityCandidates = if (fastOnly) {
            fastLaneSource.take(24).toList()
        } else {
            pickBackgroundPrestageCandidates("priority", routeKind, fastLaneSource, 24)
        }
        if (priorityCandidates.isNotEmpty()) {
            publishWhiteProofProgress(
                expectedGen,
                fastOnly,
                orderedPlanKey,
                "Проверка: ${priorityCandidates.size} входов",
                "priority-$routeLabel",
                parallelStageBudgetMs(
                    priorityCandidates.size,
                    minOf(16, priorityCandidates.size),
                    strictSidecarTimeoutMs(routeKind, 2300),
                ),
            )
            event(
                "white sidecar $routeLabel: priorityCandidates=${priorityCandidates.size} " +
                    "(provenReserve=${fileReserve.size}) → параллельная строгая проверка",
            )
            val fastBasePort = if (routeKind == WhiteRouteKind.WHITE_DIRECT) 12080 else 12040
            val fastStrictFailures = ConcurrentHashMap.newKeySet<String>()
            val strictWinner = findFastestProvenInWave(
                ctx,
                priorityCandidates,
                targetExitUri,
                minOf(16, priorityCandidates.size),
                fastBasePort,
                priorityCandidates.size,
                strictSidecarTimeoutMs(routeKind, 2300),
                knownWorkingHosts,
                priorityUris,
                routeLabel,
                onNegative = { candidate, ms ->
                    if (ms < 0L) {
                        fastStrictFailures.add(candidate.uri)
                        if (fastOnly) rememberFastStrictRejection(routeKind, candidate.uri)
                    }
                },
                cancelled = { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
            )
            if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
            if (strictWinner != null) {
                WhitelistSubscription.markWorking(ctx, strictWinner.candidate.uri)
                WhitelistSubscription.rememberFastReserve(ctx, routeLabel, strictWinner.candidate.uri, strictWinner.tcpMs)
                persistLastGoodWhite(ctx, strictWinner.candidate.uri, routeKind)
                val winnerUri = strictWinner.candidate.uri
                event(
                    if (VlessEngine.carrierFingerprint(winnerUri) in reserveFingerprints) {
                        "reserve $routeLabel updated (${strictWinner.tcpMs}мс)"
                    } else {
                        "white sidecar $routeLabel: priority/proven кандидат доказан (${strictWinner.tcpMs}мс) — полный пул не нужен"
                    },
                )
                return rememberSidecarProof(strictWinner.candidate.uri, strictWinner.tcpMs, routeKind)
            }
            classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, fastStrictFailures.toList())
            event("white sidecar $routeLabel: быстрый приоритетный набор не прошёл")
        } else if (fastOnly) {
            event(
                "white sidecar $routeLabel: FAST priority пуст после RESERVE_FIRST (tried=${triedLastGoodIds.size}, " +
                    "priorityUris=${priorityUris.size}) — " +
                    if (allowFastPoolWave) "V58: ручной/forced — срочная волна из свежего пула" else "полный пул в FAST не трогаю",
            )
        }

        if (fastOnly) {
            if (allowFastPoolWave && !proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) {
                // Срочная волна пропускает уже проверенные reserve- и priority-входы.
                val skipIds = HashSet<String>().apply {
                    addAll(triedLastGoodIds)
                    for (c in priorityCandidates) {
                        add(VlessEngine.carrierFingerprint(c.uri))
                    }
                }
                val urgentPool = cycleCandidates.filterNot { VlessEngine.carrierFingerprint(it.uri) in skipIds }
                // The urgent wave runs only with at least 3.5 s of FAST hard budget left.
                if (shouldAllowFastUrgentPoolWave(true, true, urgentPool.size) && remainingFastHardBudgetMs() >= 3_500L) {
                    val wave = urgentPool.take(24)
                    publishWhiteProofProgress(
                        expectedGen,
                        fastOnly,
                        orderedPlanKey,
                        "Проверка: срочный набор ${wave.size}",
                        "fast-urgent-$routeLabel",
                        parallelStageBudgetMs(wave.size, minOf(24, wave.size), strictSidecarTimeoutMs(routeKind, 4200)),
                    )
                    event("V58: FAST urgent wave n=${wave.size} remaining=${urgentPool.size} $routeLabel")
                    val urgentFailures = ConcurrentHashMap.newKeySet<String>()
                    val urgentWinner = findFastestProvenInWave(
                        ctx,
                        wave,
                        targetExitUri,
                        minOf(24, wave.size),
                        if (routeKind == WhiteRouteKind.WHITE_DIRECT) 12080 else 12040,
                        wave.size,
                        strictSidecarTimeoutMs(routeKind, 4200),
                        knownWorkingHosts,
                        priorityUris,
                        routeLabel,
                        onNegative = { candidate, ms ->
                            if (ms < 0L) {
                                urgentFailures.add(candidate.uri)
                                rememberFastStrictRejection(routeKind, candidate.uri)
                            }
                        },
                        cancelled = { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
                    )
                    if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
                    if (urgentWinner != null) {
                        WhitelistSubscription.markWorking(ctx, urgentWinner.candidate.uri)
                        WhitelistSubscription.rememberFastReserve(ctx, routeLabel, urgentWinner.candidate.uri, urgentWinner.tcpMs)
                        persistLastGoodWhite(ctx, urgentWinner.candidate.uri, routeKind)
                        event("V58: FAST urgent wave доказал $routeLabel (${urgentWinner.tcpMs}мс)")
                        return rememberSidecarProof(urgentWinner.candidate.uri, urgentWinner.tcpMs, routeKind)
                    }
                    classifyDeterministicNegativesAsync(ctx, expectedGen, routeKind, urgentFailures.toList())
                    event("V58: FAST urgent wave без победителя → BG без 30с backoff")
                } else if (urgentPool.isNotEmpty()) {
                    event("V58: FAST urgent wave пропуск — мало бюджета, сразу BG")
                }
            }
            return null
        }

        // The shared attempt set is read under its lock. Marks added by other scans since the plan
        // step are honoured.
        val scanPool = synchronized(whiteProofPlanLock) {
            cycleCandidates.filterNot { VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds }
        }
        if (scanPool.isEmpty() || proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null

        val alive = obtainTcpReachableCandidates(
            ctx,
            expectedGen,
            scanPool,
            orderedCandidates,
            poolFingerprint,
            orderedPlanKey,
            { text, status, budgetMs, deadlineMs ->
                publishWhiteProofProgress(expectedGen, fastOnly, orderedPlanKey, text, status, budgetMs, deadlineMs)
            },
            { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
        ) ?: return null
        if (alive.isEmpty()) {
            event("white sidecar: TCP-достижимых нет после общего snapshot")
            return null
        }
        event(
            "white sidecar: TCP-достижимы ${alive.size}; теперь строгая проверка волнами без блокировки monitor loop" +
                if (scannerPurposeForcesBypass) " (urgent 24×4200ms)" else "",
        )
        // Urgent scans use waves of 24 run fully in parallel with a 4200 ms fallback timeout.
        // Otherwise waves of 12 use 6200 ms.
        val urgent = scannerPurposeForcesBypass
        val waveSize = if (urgent) 24 else 12
        val waveParallelism = if (urgent) 24 else 12
        val fallbackTimeoutMs = if (urgent) 4_200 else 6_200
        publishWhiteProofProgress(
            expectedGen,
            fastOnly,
            orderedPlanKey,
            "Проверка: ${alive.size} живых входов",
            "bg-strict-$routeLabel",
            parallelStageBudgetMs(alive.size, waveSize, waveTimeoutMsForKind(routeKind, fallbackTimeoutMs)),
        )
        AntiblockVpnService.requestStatusRefresh(ctx)

        var strictChecked = 0
        var strictPortOffset = 0
        // Each wave gets a fresh port range, because the offset grows by the wave size every
        // iteration, including retries. For example, CHAIN waves of 12 start at 10987, 10999,
        // 11011.
        val classifyBase = if (routeKind == WhiteRouteKind.WHITE_DIRECT) 13040 else 10987
        // The loop ends on cancellation, when no untried alive entry remains, or when pickForTest
        // returns nothing. Every exit without a winner falls through to the exhaustion step.
        while (!proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) {
            val waveTimeoutMs = waveTimeoutMsForKind(routeKind, fallbackTimeoutMs)
            val remainingAlive = synchronized(whiteProofPlanLock) {
                alive.filterNot { VlessEngine.carrierFingerprint(it.uri) in attemptedWhiteIds }
            }
            if (remainingAlive.isEmpty()) break
            val wave = WhitelistTester.pickForTest(
                remainingAlive,
                minOf(waveSize, remainingAlive.size),
                knownWorkingHosts,
                strongIds,
            )
            if (wave.isEmpty()) break
            event("background $routeLabel wave ${wave.size} (осталось ${remainingAlive.size}) timeout=${waveTimeoutMs}ms")
            val tcpMsByUri = ConcurrentHashMap<String, Long>()
            val strict = findFastestProvenInWave(
                ctx,
                wave,
                targetExitUri,
                minOf(waveParallelism, wave.size),
                classifyBase + strictPortOffset,
                wave.size,
                waveTimeoutMs,
                knownWorkingHosts,
                strongIds,
                routeLabel,
                { event(it) },
                { candidate, ms -> tcpMsByUri[candidate.uri] = ms },
                { proveWhiteRouteInnerProofCancelled(expectedGen, ctx) },
            )
            strictPortOffset += wave.size

            if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
            if (strict != null) {
                // The winner is marked attempted only if the plan is still the one this scan
                // started with.
                synchronized(whiteProofPlanLock) {
                    if (whiteProofPlanKey == orderedPlanKey) {
                        val strictId = VlessEngine.carrierFingerprint(strict.candidate.uri)
                        attemptedWhiteIds += strictId
                        whiteDeadlineStrikes.remove(strictId)
                    }
                }
                publishWhiteProofProgress(
                    expectedGen,
                    fastOnly,
                    orderedPlanKey,
                    "Подключение: live-проверка · ${strict.tcpMs}ms",
                    "final-$routeLabel",
                    deadlineMs = 15_000L,
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                WhitelistSubscription.markWorking(ctx, strict.candidate.uri)
                WhitelistSubscription.rememberFastReserve(ctx, routeLabel, strict.candidate.uri, strict.tcpMs)
                event("reserve $routeLabel updated · background winner (${strict.tcpMs}мс)")
                event("white sidecar: рабочий вход доказан отдельным ядром; выполняю финальную live-проверку")
                return rememberSidecarProof(strict.candidate.uri, strict.tcpMs, routeKind)
            }

            // tcpMsByUri is filled only by the per-candidate result callback. Candidates missing
            // from it did not finish inside the wave deadline and are treated neither as success
            // nor as failure here.
            val completedWave = wave.filter { tcpMsByUri.containsKey(it.uri) }
            if (completedWave.isEmpty()) {
                // Волна не уложилась в дедлайн: вход ограничивается циклом только после второго раза.
                val strikeIds = synchronized(whiteProofPlanLock) {
                    // A wave in which no candidate reported a result gives each of its entries one
                    // deadline strike. Only entries that reach two strikes are marked attempted
                    // and dropped from the cycle. After a first strike the wave is retried once
                    // rather than counted as a failure. If the plan key changed meanwhile, no
                    // strikes are recorded and the list stays empty.
                    if (whiteProofPlanKey != orderedPlanKey) {
                        emptyList()
                    } else {
                        val confirmed = wave.map { VlessEngine.carrierFingerprint(it.uri) }.mapNotNull { id ->
                            val strikes = (whiteDeadlineStrikes[id] ?: 0) + 1
                            whiteDeadlineStrikes[id] = strikes
                            id.takeIf { strikes >= 2 }
                        }
                        attemptedWhiteIds += confirmed
                        confirmed.forEach { whiteDeadlineStrikes.remove(it) }
                        confirmed
                    }
                }
                publishWhiteProofProgress(
                    expectedGen,
                    fastOnly,
                    orderedPlanKey,
                    if (strikeIds.isEmpty()) "Проверка: контрольный повтор" else "Проверка: продолжаю",
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                if (strikeIds.isEmpty()) {
                    event("white sidecar: волна ${wave.size} входов не завершилась до общего дедлайна; даю один контрольный повтор без ложного отказа")
                    try {
                        // On interrupt the flag is restored and the search is abandoned instead of
                        // retrying.
                        Thread.sleep(250L)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return null
                    }
                    continue
                }
                strictChecked += strikeIds.size
                event("white sidecar: волна дважды не завершилась до дедлайна; ${strikeIds.size} входов ограничены текущим циклом, продолжаю со следующей волны")
                continue
            }

            strictChecked += completedWave.size
            val completed = synchronized(whiteProofPlanLock) {
                if (whiteProofPlanKey == orderedPlanKey) {
                    val handledIds = completedWave.map { VlessEngine.carrierFingerprint(it.uri) }
                    attemptedWhiteIds += handledIds
                    handledIds.forEach { whiteDeadlineStrikes.remove(it) }
                    for (candidate in completedWave) {
                        // A completed candidate with no recorded time is treated as a failure
                        // (-1).
                        val ms = tcpMsByUri[candidate.uri] ?: -1L
                        if (ms >= 0L) {
                            hostStrictFailCounts.remove(candidate.host)
                            continue
                        }
                        // Strict failures are counted per host and reset by any success on that
                        // host. At the second failure, every variant of that host in alive that is
                        // not yet attempted is marked attempted, so the rest of its variants are
                        // skipped for this cycle.
                        val fails = (hostStrictFailCounts[candidate.host] ?: 0) + 1
                        hostStrictFailCounts[candidate.host] = fails
                        if (fails >= 2) {
                            // Хост дважды провалил строгую проверку — остальные его варианты пропускаем.
                            val storm = alive
                                .asSequence()
                                .filter { it.host == candidate.host }
                                .map { VlessEngine.carrierFingerprint(it.uri) }
                                .filterNot { it in attemptedWhiteIds }
                                .toList()
                            if (storm.isNotEmpty()) {
                                attemptedWhiteIds += storm
                                event("APK-RESERVE-DEPTH-V1: HOST-STORM skip ${storm.size} вариантов ${candidate.host} после fail×$fails")
                            }
                        }
                    }
                }
                // This counts only attempted ids that are still in the current ordered pool.
                val currentIds = orderedCandidates.mapTo(HashSet()) { VlessEngine.carrierFingerprint(it.uri) }
                attemptedWhiteIds.count { it in currentIds }
            }
            publishWhiteProofProgress(
                expectedGen,
                fastOnly,
                orderedPlanKey,
                "Проверка: $strictChecked/${alive.size}",
                "bg-strict-$routeLabel",
                parallelStageBudgetMs(alive.size, waveSize, waveTimeoutMs),
            )
            AntiblockVpnService.requestStatusRefresh(ctx)
            event("white sidecar: строго проверено $strictChecked/${alive.size} TCP-достижимых (${completed}/${orderedCandidates.size} обработано всего); продолжаю")
        }

        if (proveWhiteRouteInnerProofCancelled(expectedGen, ctx)) return null
        event("white sidecar $routeLabel: текущий пул исчерпан — строго ${alive.size}, рабочего входа нет; монитор остаётся включён")
        val proofRetryDelayMs = synchronized(whiteProofPlanLock) {
            var delay = 30_000L
            if (whiteProofPlanKey == orderedPlanKey) {
                // The exhaustion step is capped at 4 and the delay is derived from it. If the plan
                // key changed during the scan, the step is left alone and a flat 30 s is reported.
                whiteProofExhaustionCount = (whiteProofExhaustionCount + 1).coerceAtMost(4)
                delay = whiteProofRetryDelayForExhaustions(whiteProofExhaustionCount)
                whiteProofExhaustedAtMs = System.currentTimeMillis()
            }
            delay
        }
        val delayLabel = formatSearchDuration(proofRetryDelayMs)
        publishWhiteProofProgress(
            expectedGen,
            fastOnly,
            orderedPlanKey,
            "Пул проверен полностью · рабочего входа пока нет · повтор через ≈$delayLabel",
        )
        event("white sidecar $routeLabel: неизменившийся пул повторю через ≈$delayLabel (ступень $whiteProofExhaustionCount/4)")
        return null
    }
}
