package com.zalrotec.freeze.remote

import android.content.Context

// Fail-over paths that start, switch or retry a route, including the
// last-good alternate retry.
object AutoFailoverMonitor {
    private const val LASTGOOD_ALTERNATE_MAX = 2

    enum class Mode { DIRECT, BYPASS }

    enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }
    private enum class PreviousRouteHealth { HEALTHY, DEGRADED }

    @Volatile private var exitUri: String = ""
    @Volatile private var bypassRussia: Boolean = false
    @Volatile private var customDomains: List<String> = emptyList()
    @Volatile private var ruDomainsList: List<String> =
        VlessEngine.DEFAULT_RU_DOMAINS
    @Volatile private var logf: (String) -> Unit = {}
    @Volatile private var observedNetworkKey: String = ""

    private var directFailureSinceMs: Long = 0L
    private var directOkStreak: Int = 0
    private var failStreak: Int = 0
    private var lastSwitchMs: Long = 0L
    private var transportRecoveryAttempts: Int = 0

    private fun startDegradedDirectContainment(
        ctx: Context,
        expectedGen: Int,
        expectedRouteEpoch: Int?,
        reason: String
    ): Boolean {
        // Containment runs only while both the generation and the given route epoch are still
        // current. Otherwise a newer session owns the route.
        val ownedEpoch = expectedRouteEpoch?.takeIf {
            VlessEngine.isCurrentRoute(it)
        }
        if (!isCurrentGeneration(expectedGen) || ownedEpoch == null) {
            event("DEGRADED containment: маршрут уже принадлежит новой сессии — DIRECT не трогаю")
            return false
        }
        val direct = VlessEngine
            .startOwned(ctx, exitUri, bypassRussia, customDomains, ruDomainsList, ownedEpoch)
        val directEpoch = direct.routeEpoch
        if (direct.started && directEpoch != null) {
            // If the generation changed during start, only the route this call started is stopped,
            // and only if it is still current.
            if (!isCurrentGeneration(expectedGen)) {
                VlessEngine.stopIfCurrentRoute(directEpoch)
                return false
            }
            if (!handoffRouteOrFailClosed(ctx, exitUri, directEpoch, reason)) return false
            // Handoff can lose ownership, so the epoch is checked again before DIRECT is
            // committed.
            if (!VlessEngine.isCurrentRoute(directEpoch)) return false
            setMode(Mode.DIRECT, smartCommit = false)
            lastSwitchMs = System.currentTimeMillis()
            pauseFor(
                2500L,
                "fail-safe DIRECT; продолжаю поиск white-entry"
            )
            event("включён временный DIRECT; доказанно мёртвый CHAIN не восстановлен")
            return true
        }
        // On failure the dead CHAIN is never restored. A transport restart is requested instead.
        event("DEGRADED containment: временный DIRECT не запустился; мёртвый CHAIN не восстанавливаю")
        AntiblockVpnService.requestTransportRestart(
            ctx,
            "не удалось поднять fail-safe DIRECT; bad-chain rollback запрещён"
        )
        return false
    }
    private fun switchKnownBadChainToDirect(
        ctx: Context,
        expectedGen: Int,
        expectedRouteEpoch: Int,
        successMessage: String
    ): Boolean {
        val outcome = VlessEngine.switchChainToDirectWithRollback(
            ctx, exitUri, bypassRussia, customDomains, ruDomainsList,
            false,
            expectedRouteEpoch
        )
        // Checked after the switch, because the switch may have started a route that now belongs
        // to no current session.
        if (!isCurrentGeneration(expectedGen)) {
            outcome.routeEpoch?.let(VlessEngine::stopIfCurrentRoute)
            return false
        }
        val liveEpoch = outcome.routeEpoch
        if (outcome.result ==
            VlessEngine.DirectSwitchResult.DIRECT &&
            liveEpoch != null
        ) {
            if (!handoffRouteOrFailClosed(
                    ctx,
                    exitUri,
                    liveEpoch,
                    "переход с нерабочего CHAIN на DIRECT"
                )
            ) {
                return false
            }
            if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
            setMode(Mode.DIRECT, smartCommit = false)
            failStreak = 0
            directFailureSinceMs = 0L
            directOkStreak = 0
            transportRecoveryAttempts = 0
            lastSwitchMs = System.currentTimeMillis()
            // The session overlay is released unless sticky forced no-return is set.
            if (!stickyForcedNoReturn(ctx)) {
                releaseSessionOverlayForDirect(
                    ctx,
                    "доказанный DIRECT после мёртвого CHAIN — охоту не продолжаю"
                )
            }
            event(successMessage)
            return true
        }
        event("live DIRECT не запустился; мёртвый CHAIN не восстанавливаю как рабочий")
        AntiblockVpnService.requestTransportRestart(
            ctx,
            "доказанный DIRECT не поднялся live; bad-chain rollback запрещён"
        )
        return false
    }
    private fun tryAlternateLastGoodLiveApply(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        excludeUri: String,
        reason: String,
        previousRouteHealth: PreviousRouteHealth
    ): Boolean {
        if (!isCurrentGeneration(expectedGen)) return false
        if (!userAllowsBypass(ctx)) return false
        val label = if (routeKind == WhiteRouteKind.WHITE_DIRECT)
            "WHITE_DIRECT" else "CHAIN"
        val scopedExitUri = whiteTargetExitUri(routeKind)
        val excludeFp = VlessEngine.carrierFingerprint(excludeUri)
        // Insertion order sets the priority: the route- and network-specific last-good first, then
        // the global last-good, then up to 8 fast reserves. Duplicate URIs collapse. Each source
        // is read in its own try, so one failing source does not drop the others.
        val seen = LinkedHashSet<String>()
        try {
            WhitelistBypass.lastGoodForRoute(ctx, label, observedNetworkKey)
                ?.uri?.trim()?.takeIf { it.isNotBlank() }?.let { seen.add(it) }
        } catch (_: Exception) { }
        try {
            WhitelistBypass.lastGood(ctx)?.trim()?.takeIf { it.isNotBlank() }?.let { seen.add(it) }
        } catch (_: Exception) { }
        try {
            WhitelistSubscription.fastReserve(ctx, label, 8).forEach { seen.add(it.uri) }
        } catch (_: Exception) { }

        val nowAlt = System.currentTimeMillis()
        var tried = 0
        for (candidate in seen) {
            // Only candidates that pass the fingerprint and quarantine filters count toward the
            // limit, so at most two sidecar probes and two live connects run per call.
            if (tried >= LASTGOOD_ALTERNATE_MAX) break
            if (!isCurrentGeneration(expectedGen)) return false
            // If resolving fails or gives null, the stored candidate is used unchanged.
            val fresh = try {
                WhitelistSubscription.resolveFreshCandidate(ctx, candidate)?.uri ?: candidate
            } catch (_: Exception) { candidate }
            // The resolved URI is compared, so a candidate that resolves to the excluded carrier
            // is skipped.
            if (VlessEngine.carrierFingerprint(fresh) == excludeFp) continue
            if (isWhiteQuarantined(ctx, fresh, nowAlt, scopedExitUri)) continue
            tried++
            val label2 = "LASTGOOD alternate #$tried после LIVE_PROBE_FAILED → sidecar re-proof"
            event(label2)
            // Each attempt gets its own sidecar SOCKS port; WHITE_DIRECT is offset by 2.
            val basePort = (if (routeKind == WhiteRouteKind.WHITE_DIRECT) 2 else 0) +
                    tried + 10972
            val ms = VlessEngine.testChain(
                ctx, fresh, scopedExitUri, basePort,
                strictSidecarTimeoutMs(routeKind, 2400),
                1, true
            )
            // A negative result means the sidecar test failed, and the live route has not been
            // touched yet.
            if (ms < 0) continue
            rememberSidecarProof(fresh, ms, routeKind)
            WhitelistSubscription.rememberFastReserve(ctx, label, fresh, ms)
            // The live connect needs a base epoch. Without a snapshot, this candidate is skipped.
            val base = VlessEngine.captureLiveRouteSnapshot(ctx)
                ?: continue
            val live = WhitelistBypass.connectVia(
                ctx, fresh, scopedExitUri, bypassRussia, customDomains, ruDomainsList,
                true,
                base.baseEpoch,
                false,
                logf
            )
            if (live.ok) {
                val liveEpoch = live.routeEpoch ?: continue
                // Failed handoffs and lost route ownership move on to the next candidate instead
                // of ending the search.
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "$reason (last-good alternate)")) continue
                if (!VlessEngine.isCurrentRoute(liveEpoch)) continue
                scheduleCarrierProbation(
                    ctx,
                    fresh,
                    liveEpoch,
                    physicalNetworkKey(NetworkState.snapshot(ctx)),
                    routeKind
                )
                failStreak = 0
                directFailureSinceMs = 0L
                directOkStreak = 0
                transportRecoveryAttempts = 0
                lastSwitchMs = System.currentTimeMillis()
                setMode(Mode.BYPASS)
                clearJamProven("last-good alternate live OK")
                event("обход включён через last-good alternate: ${live.carrierLabel}")
                return true
            } else {
                // Only a sidecar pass followed by a live failure demotes the carrier. It is
                // quarantined, its sidecar proof is cleared and it is dropped from fast reserve,
                // so it is not offered again as proven.
                if (live.failureKind ==
                    WhitelistBypass.FailureKind.LIVE_PROBE_FAILED
                ) {
                    softQuarantineLivePathMismatch(
                        ctx,
                        fresh,
                        "last-good alternate: sidecar OK, live fail",
                        scopedExitUri
                    )
                    clearRecentSidecarProofIfMatches(fresh)
                    try {
                        WhitelistSubscription.forgetFastReserve(
                            ctx,
                            if (routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN",
                            fresh
                        )
                    } catch (_: Exception) {
                    }
                }
                // The restored route is handed off again only if it is still current, and the
                // outcome is ignored. The loop continues either way.
                live.restoredRouteEpoch?.let { restoredEpoch ->
                    if (VlessEngine.isCurrentRoute(restoredEpoch)) {
                        handoffRouteOrFailClosed(
                            ctx,
                            exitUri,
                            restoredEpoch,
                            if (previousRouteHealth == PreviousRouteHealth.HEALTHY)
                                "rollback after last-good alternate fail"
                            else
                                "degraded rollback after last-good alternate fail"
                        )
                    }
                }
            }
        }
        if (tried > 0) {
            event("LASTGOOD alternate: $tried кандидатов не поднялись live — дальше пул")
        }
        return false
    }

}
