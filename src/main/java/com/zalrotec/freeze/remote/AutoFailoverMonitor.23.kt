package com.zalrotec.freeze.remote

import android.content.Context

object AutoFailoverMonitor {
    @Volatile
    private var bypassFailSinceMs = 0L
    private var directFailureSinceMs = 0L
    private var directOkStreak = 0
    private var failStreak = 0
    private var lastSwitchMs = 0L
    private var transportRecoveryAttempts = 0
    @Volatile
    private var troubleSinceMs = 0L
    @Volatile
    private var mode = Mode.DIRECT
    @Volatile
    private var allowReturnDirect = true
    @Volatile
    private var exitUri = ""
    @Volatile
    private var incidentEtaMs = 45_000L

    enum class Mode { DIRECT, BYPASS }
    private enum class PreviousRouteHealth { HEALTHY, DEGRADED }

    // CHAIN идёт через собственный VPS, WHITE_DIRECT — без собственного VPS.
    internal enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    // Коммитит доказанный white-маршрут в live; при отказе откатывает или удерживает прежний маршрут.
    private fun switchToProvenBypass(
        ctx: Context,
        proven: ProvenWhite,
        reason: String,
        expectedGen: Int,
        previousRouteHealth: PreviousRouteHealth,
        expectedRouteEpoch: Int?,
        liveFailHuntDepth: Int = 0,
    ): Boolean {
        // Returns true only when a white route ends up live: this one, an alternate last_good, or
        // one found by the nested hunt. Every rollback, containment or abort path returns false.
        val carrierUri = proven.uri
        val targetExitUri = whiteTargetExitUri(proven.routeKind)
        if (!proofStillValid(ctx, proven, expectedGen)) return false
        keepHuntConnecting(proven, ctx)
        val commitStartedMs = System.currentTimeMillis()
        val forcedCommit = AutoFailoverMonitor.stickyForcedNoReturn(ctx) ||
            AutoFailoverMonitor.manualForcedBypass(ctx)
        // The DIRECT veto runs only when nothing forces the commit, no jam hold is active,
        // returning to DIRECT is allowed and an exit URI is known. A passing sidecar probe cancels
        // the bypass entirely and recovers DIRECT instead.
        if (!forcedCommit && !jamProvenActive() && allowReturnDirect && exitUri.isNotBlank()) {
            event("APK-NO-IDLE-WHITE-V1: перед commit ${proven.routeKind.name} ещё раз проверяю DIRECT sidecar")
            val recheckMs = VlessEngine.testDirect(ctx, exitUri, 10986, 3500, 1)
            // The probe blocks, so a newer search generation may have started meanwhile. Its
            // result is then discarded without touching the route.
            if (!isCurrentGeneration(expectedGen)) return false
            if (recheckMs >= 0L) {
                rememberDirectSidecarOk()
                event("APK-NO-IDLE-WHITE-V1: DIRECT sidecar OK (${recheckMs}мс) перед commit — обход не включаю")
                recoverDirectTransportWithoutHunt(ctx)
                return false
            }
            AutoFailoverMonitor.event("APK-SMART-BYPASS-JAM-V1: DIRECT sidecar FAIL перед commit ${proven.routeKind.name} — коммичу")
        } else if (AutoFailoverMonitor.jamProvenActive() && !forcedCommit) {
            AutoFailoverMonitor.event("APK-LIVE-COMMIT-V1: jam hold активен — commit ${proven.routeKind.name} без veto от flappy DIRECT sidecar")
        }
        // A null expectedRouteEpoch leaves commitBaseEpoch null and skips epoch rebinding. If the
        // epoch moved but the engine still runs and the proof holds, the commit rebinds to the
        // current epoch rather than re-proving.
        val commitBaseEpoch = expectedRouteEpoch?.let { expected ->
            if (VlessEngine.isCurrentRoute(expected)) expected else {
                if (!VlessEngine.isRunning() || !proofStillValid(ctx, proven, expectedGen)) return false
                VlessEngine.currentRouteEpoch().also {
                    AutoFailoverMonitor.event("white-entry доказан, но live epoch уже сменился → перепривязываю commit к текущему epoch")
                }
            }
        }
        pauseFor(3_500L, reason)
        var previousRoute = VlessEngine.captureLiveRouteSnapshot(ctx)
        // A missing snapshot aborts before any live change, because rollback would have nothing to
        // restore.
        if (previousRoute == null || !proofStillValid(ctx, proven, expectedGen)) return false
        commitBaseEpoch?.let { expected ->
            if (previousRoute.baseEpoch != expected) {
                AutoFailoverMonitor.event("epoch сменился прямо перед live commit → использую свежий snapshot без повторного полного поиска")
            }
        }
        var r = switchToProvenBypassConnectAgainst(
            ctx,
            carrierUri,
            targetExitUri,
            previousRoute.baseEpoch
        )
        // Если epoch сменился во время commit, один раз повторяем на свежем snapshot.
        if (!r.ok &&
            r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED &&
            proofStillValid(ctx, proven, expectedGen) &&
            VlessEngine.isRunning()
        ) {
            previousRoute = VlessEngine.captureLiveRouteSnapshot(ctx)
            if (previousRoute != null && proofStillValid(ctx, proven, expectedGen)) {
                AutoFailoverMonitor.event("epoch сменился во время commit доказанного white-entry → один retry на свежем epoch")
                r = switchToProvenBypassConnectAgainst(
                    ctx,
                    carrierUri,
                    targetExitUri,
                    previousRoute.baseEpoch
                )
            }
        }
        // A superseded generation must not leave its routes running. Whatever this attempt started
        // or restored is stopped, but only while that epoch is still current, so a newer session's
        // route is never stopped here.
        if (!isCurrentGeneration(expectedGen)) {
            r.routeEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            r.restoredRouteEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            return false
        }
        if (r.ok) {
            val liveEpoch = r.routeEpoch ?: return false
            // Handoff can fail closed and the epoch can change during it, so currency is checked
            // again before any state is reset.
            if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, reason)) return false
            if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
            val probationNetworkKey = AutoFailoverMonitor.physicalNetworkKey(NetworkState.snapshot(ctx))
            try {
                WhitelistBypass.saveLastGood(ctx, carrierUri, proven.routeKind.name, probationNetworkKey)
            } catch (_: Exception) {}
            AutoFailoverMonitor.scheduleCarrierProbation(
                ctx, carrierUri, liveEpoch, probationNetworkKey, proven.routeKind
            )
            failStreak = 0
            directFailureSinceMs = 0L
            directOkStreak = 0
            transportRecoveryAttempts = 0
            clearJamProven("live bypass OK")
            lastSwitchMs = System.currentTimeMillis()
            // Incident duration is recorded only when a trouble start time was set, so the ETA is
            // not skewed by a zero start.
            troubleSinceMs.takeIf { it > 0L }?.let {
                val took = System.currentTimeMillis() - it
                rememberIncidentDuration(ctx, took)
                event("ИТОГ: обход поднят за ${AutoFailoverMonitor.formatSearchDuration(took)} (оценка теперь ${AutoFailoverMonitor.formatApproxWait(incidentEtaMs)})")
            }
            troubleSinceMs = 0L
            bypassFailSinceMs = 0L
            setMode(Mode.BYPASS)
            AutoFailoverMonitor.clearWhiteSearchUi("Готово")
            event(
                if (proven.routeKind == WhiteRouteKind.WHITE_DIRECT)
                    "аварийный обход включён без собственного VPS: ${r.carrierLabel}"
                else "обход включён автоматически: ${r.carrierLabel}"
            )
            event("COMMIT: от доказанного входа до рабочего обхода — ${AutoFailoverMonitor.switchToProvenBypassSinceCommitStart(commitStartedMs)} [APK-COMMIT-TIMING-V1]")
            return true
        }
        // Sidecar passed but live failed, so the carrier is quarantined, its sidecar proof cleared
        // and it is dropped from the fast reserve before alternatives are tried.
        if (r.failureKind == WhitelistBypass.FailureKind.LIVE_PROBE_FAILED) {
            markJamProven("LIVE_PROBE_FAILED ${proven.routeKind.name}")
            setWhiteSearchStage("Проверка: live не прошёл · ищу дальше", "live-fail-retry", delayMs = 30_000L, flag = true)
            AntiblockVpnService.requestStatusRefresh(ctx)
            event("LIVE soft ban 75s (path-mismatch: sidecar ok / live fail)")
            softQuarantineLivePathMismatch(ctx, carrierUri, "sidecar прошёл, live-проверка провалена", targetExitUri)
            clearRecentSidecarProofIfMatches(carrierUri)
            try { WhitelistSubscription.forgetFastReserve(ctx, if (proven.routeKind == WhiteRouteKind.WHITE_DIRECT) "WHITE_DIRECT" else "CHAIN", carrierUri) } catch (_: Exception) {}
            // APK-LIVE-COMMIT-V1: пробуем альтернативный last_good прямо сейчас (раз).
            if (isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                val altOk = tryAlternateLastGoodLiveApply(
                    ctx, expectedGen, proven.routeKind, carrierUri, reason, previousRouteHealth
                )
                if (altOk) return true
            }
            // APK-LIVE-COMMIT-V1: без pause(2.5с) между кандидатами — сразу искать следующий.
            if (liveFailHuntDepth < 2 && isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                event("APK-LIVE-COMMIT-V1: live fail → сразу ищу следующий white (depth ${liveFailHuntDepth + 1}/2), не жду следующего TUN death")
                val next = provePreferredWhiteRoute(
                    ctx, expectedGen, directReachStatus(exitUri),
                    observeFirst = true, isolatedLiveProof = true
                )
                if (next != null && proofStillValid(ctx, next, expectedGen)) {
                    val nextOk = switchToProvenBypass(
                        ctx, next, "$reason (live-fail next)", expectedGen,
                        PreviousRouteHealth.DEGRADED, VlessEngine.currentRouteEpoch(),
                        liveFailHuntDepth = liveFailHuntDepth + 1
                    )
                    if (nextOk) return true
                }
            }
        }
        // A restoredRouteEpoch means the connect call already rolled back. If that epoch is no
        // longer current, another session owns the route. HEALTHY stops here; DEGRADED continues
        // to containment.
        r.restoredRouteEpoch?.let { restoredEpoch ->
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            if (!handoffRouteOrFailClosed(ctx, exitUri, restoredEpoch,
                    if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "transactional rollback after live white-entry failure" else "transactional degraded rollback after live white-entry failure"
            )) return false
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
                transportRecoveryAttempts = 0
                lastSwitchMs = System.currentTimeMillis()
                event("прежний проверенный маршрут восстановлен транзакционно после отказа live white-entry")
                return false
            }
        }
        event(
            "доказанный sidecar-вход не поднялся в live-режиме " +
                "[${r.failureKind}] за ${switchToProvenBypassSinceCommitStart(commitStartedMs)}: ${r.error}; " +
                if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "выполняю rollback" else "предыдущий маршрут уже был неисправен — только degraded containment"
        )
        if (!isCurrentGeneration(expectedGen)) return false
        // The live route was never replaced. HEALTHY needs no rollback. DEGRADED DIRECT is kept
        // only as containment with a pause before the search resumes. DEGRADED bypass falls
        // through.
        if (previousRoute != null &&
            VlessEngine.isCurrentRoute(previousRoute.baseEpoch) &&
            VlessEngine.isRunning()
        ) {
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                setMode(if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT, false)
                event("прежний маршрут не изменялся — rollback не требуется")
                return false
            }
            if (!VlessEngine.isBypassMode()) {
                setMode(Mode.DIRECT, false)
                pauseFor(2_500L, "DEGRADED DIRECT; продолжаю поиск white-entry")
                AutoFailoverMonitor.event("прежний DIRECT остаётся только как DEGRADED containment; рабочим не считается")
                return false
            }
        }
        if (previousRouteHealth == PreviousRouteHealth.DEGRADED) {
            // Containment targets the restored epoch, else nothing on ROUTE_CHANGED, else the new
            // epoch, else the snapshot epoch if it is still current.
            val containmentEpoch = r.restoredRouteEpoch ?: if (
                r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED
            ) {
                null // не трогаем маршрут, которым уже управляет другая сессия
            } else r.routeEpoch ?: previousRoute
                ?.baseEpoch
                ?.takeIf { VlessEngine.isCurrentRoute(it) }
            AutoFailoverMonitor.startDegradedDirectContainment(
                ctx,
                expectedGen,
                containmentEpoch,
                "fail-safe DIRECT после отказа live white-entry"
            )
            return false
        }

        // Если маршрут ещё не заменён, пытаемся точно восстановить прежнюю
        // рабочую конфигурацию.
        val restoreExpectedEpoch = if (
            r.failureKind == WhitelistBypass.FailureKind.ROUTE_CHANGED
        ) {
            null
        } else r.routeEpoch ?: previousRoute
            ?.baseEpoch
            ?.takeIf { VlessEngine.isCurrentRoute(it) }
        val restoredEpoch = restoreExpectedEpoch?.let { expectedEpoch ->
            previousRoute?.let { VlessEngine.restoreLiveRouteSnapshot(it, expectedEpoch) }
        }
        if (restoredEpoch != null) {
            // A route restored after the generation moved on is stopped rather than handed off.
            if (!isCurrentGeneration(expectedGen)) {
                VlessEngine.stopIfCurrentRoute(restoredEpoch)
                return false
            }
            if (!handoffRouteOrFailClosed(ctx, exitUri, restoredEpoch, if (previousRouteHealth == PreviousRouteHealth.HEALTHY) "rollback после отказа live white-entry" else "degraded containment после отказа live white-entry")) return false
            if (!VlessEngine.isCurrentRoute(restoredEpoch)) return false
            mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
            lastSwitchMs = System.currentTimeMillis()
            if (previousRouteHealth == PreviousRouteHealth.HEALTHY) {
                transportRecoveryAttempts = 0
                event("прежний проверенный маршрут восстановлен после отказа live white-entry")
            } else {
                pauseFor(2_500L, "degraded route: продолжаю поиск")
                event("предыдущий маршрут поднят только как DEGRADED containment; рабочим не считается")
            }
        } else if (r.routeEpoch == null) {
            AutoFailoverMonitor.event("маршрут уже заменён более новой сессией — rollback пропущен")
        } else {
            AntiblockVpnService.requestTransportRestart(
                ctx,
                "live white-entry не поднялся и прежний маршрут не восстановлен"
            )
        }
        return false
    }

}
