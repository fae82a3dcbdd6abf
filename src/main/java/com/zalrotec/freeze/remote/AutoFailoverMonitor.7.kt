package com.zalrotec.freeze.remote

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {
    private var transportRecoveryAttempts = 0

    enum class Mode {
        DIRECT,
        BYPASS
    }

    @Volatile
    private var allowReturnDirect = true

    @Volatile
    private var enabled = false

    private val gen = AtomicInteger(0)

    private var failStreak = 0

    private var healthyPollStep = 0

    private var healthyPollStableTicks = 0

    @Volatile
    private var healthyChannelSinceMs: Long = 0L

    private var directOkStreak = 0

    private var lastSwitchMs: Long = 0L

    @Volatile
    internal var netGoneParked = false

    @Volatile
    private var directReturnProofStreak = 0

    @Volatile
    private var acceleratedDirectReturnPending = false

    @Volatile
    private var lastDirectVerifyMs = 0L

    @Volatile
    private var loggedManualNoReturn = false

    @Volatile
    private var bypassRussia = false

    @Volatile
    private var exitUri = ""

    @Volatile
    private var customDomains: List<String> = emptyList()

    @Volatile
    private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS

    @Volatile
    private var observedNetworkKey = ""

    @Volatile
    private var pauseUntilMs = 0L

    @Volatile
    private var whiteSearchActive = false

    @Volatile
    private var scannerRunning = false

    @Volatile
    private var huntUiVisible = false

    @Volatile
    private var pollCollapseUntilMs = 0L

    @Volatile
    private var pollCollapseTargetMs = 450L

    @Volatile
    private var lastPollCollapseLogMs = 0L

    @Volatile
    private var pollFlapHoldUntilMs = 0L

    private fun maybeOpportunisticDirectReturn(ctx: Context, expectedGen: Int) {
        // Sticky bypass blocks auto-return; a manual hunt blocks it only while bypass is not allowed.
        if (!allowReturnDirect) {
            val sticky = stickyForcedNoReturn(ctx)
            val manual = manualForcedBypass(ctx)
            if (!sticky && !manual) {
                allowReturnDirect = true
                loggedManualNoReturn = false
                event("V55: leftover session overlay не запрещает автовозврат на DIRECT")
            } else {
                // A manual hunt alone lets the return go ahead only when the user allows bypass
                // and sticky bypass is off. Sticky bypass, or a manual hunt without bypass
                // permission, keeps the CHAIN and resets the proof streak.
                if (sticky || !manual || !userAllowsBypass(ctx)) {
                    acceleratedDirectReturnPending = false
                    directReturnProofStreak = 0
                    if (!loggedManualNoReturn) {
                        loggedManualNoReturn = true
                        event("sticky обход: автовозврат на DIRECT выключен, пока не снимут «обход»")
                    }
                    return
                }
                allowReturnDirect = true
                loggedManualNoReturn = false
                event("APK-SMART-RETURN-V1: manual hunt не блокирует автовозврат на DIRECT")
            }
        }
        loggedManualNoReturn = false
        val now = System.currentTimeMillis()
        val transport = NetworkState.snapshot(ctx).transport
        val sidecarInterval = directReturnSidecarIntervalMs(transport)
        val accelerated = acceleratedDirectReturnPending
        if (accelerated) {
            acceleratedDirectReturnPending = false
            event("чистая сеть ($transport) — ускоренная сквозная проверка возврата на обычный VPS [APK-SMART-RETURN-V1]")
        } else if (now - lastDirectVerifyMs < sidecarInterval) {
            return
        } else {
            event("V54: периодическая DIRECT sidecar-проверка возврата, живой CHAIN не трогаю")
        }
        // Stamped before the test runs, so a failed sidecar also waits a full interval before the
        // next periodic check.
        lastDirectVerifyMs = now

        // The epoch and network key are captured before the blocking test so its result can be
        // discarded if either changes while it runs.
        val returnBaseEpoch = VlessEngine.currentRouteEpoch()
        val returnNetworkKey = observedNetworkKey
        if (!VlessEngine.isCurrentRoute(returnBaseEpoch) || !VlessEngine.isBypassMode()) return
        val directMs = VlessEngine.testDirect(ctx, exitUri, 10990, 4000, 1)
        if (directMs < 0L) {
            directReturnProofStreak = 0
            event("DIRECT sidecar не прошёл — остаюсь на рабочем CHAIN")
            return
        }
        // Recorded even when the result is discarded just below.
        rememberDirectSidecarOk()
        // The test can take seconds, so generation, route and physical network are all rechecked
        // before its result is used.
        if (!isCurrentGeneration(expectedGen) ||
            !VlessEngine.isCurrentRoute(returnBaseEpoch) ||
            physicalNetworkKey(NetworkState.snapshot(ctx)) != returnNetworkKey
        ) {
            event("DIRECT sidecar завершился после смены маршрута/сети — результат отброшен")
            return
        }
        val physical = physicalInternetProof(ctx)
        if (!physical.ok) {
            directReturnProofStreak = 0
            event("APK-SMART-RETURN-V1: DIRECT sidecar OK (${directMs}мс), physical FAIL (${physical.detail}) — CHAIN держу")
            return
        }
        directReturnProofStreak++
        val stableMs = bypassStableMs(now)
        // Without the accelerated path, a bypass that has been stable for under 90s needs two
        // consecutive physical-confirmed sidecar passes. For example, stable=30s needs 2 passes,
        // spaced by the sidecar interval, while stable=120s or an accelerated check needs 1.
        val requiredProofs = if (!accelerated && stableMs < 90_000L) 2 else 1
        if (directReturnProofStreak < requiredProofs) {
            event("V54: DIRECT sidecar OK (${directMs}мс), physical OK — подтверждение $directReturnProofStreak/$requiredProofs (stable=${stableMs / 1000}с), CHAIN пока держу")
            return
        }
        commitVerifiedDirectReturn(ctx, expectedGen, returnBaseEpoch, directMs, physical.detail)
    }

    private fun commitVerifiedDirectReturn(ctx: Context, expectedGen: Int, returnBaseEpoch: Int, directMs: Long, physicalDetail: String = "") {
        event("APK-SMART-RETURN-V1: DIRECT sidecar OK — возвращаюсь на обычный VPS (${directMs}мс)" + if (physicalDetail.isBlank()) "" else " · $physicalDetail")
        // Both are cleared before the switch is attempted, and stay cleared even if the route
        // check below aborts.
        liveCarrierTrust.set(null)
        pendingBackgroundWinner.set(null)
        if (!VlessEngine.isCurrentRoute(returnBaseEpoch) || !VlessEngine.isBypassMode()) return
        val switchOutcome = VlessEngine.switchChainToDirectWithRollback(
            ctx,
            exitUri,
            bypassRussia,
            customDomains,
            ruDomainsList,
            returnBaseEpoch = returnBaseEpoch,
        )
        // The generation changed meanwhile: drop the route that was just brought up.
        if (!isCurrentGeneration(expectedGen)) {
            // Only the route this call started is stopped, and only while it is still current. A
            // newer route is left running.
            switchOutcome.routeEpoch?.let { VlessEngine.stopIfCurrentRoute(it) }
            return
        }
        when (switchOutcome.result) {
            VlessEngine.DirectSwitchResult.DIRECT -> {
                val liveEpoch = switchOutcome.routeEpoch ?: return
                // If the handoff fails, mode and counters stay untouched and DIRECT is not
                // declared.
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "автовозврат после сквозной проверки")) return
                if (!VlessEngine.isCurrentRoute(liveEpoch)) return
                setMode(Mode.DIRECT)
                directOkStreak = 0
                directReturnProofStreak = 0
                transportRecoveryAttempts = 0
                clearBypassHealthy()
                clearManualForcedOnSmartReturn(ctx)
                lastSwitchMs = System.currentTimeMillis()
                cancelBackgroundWhiteScanner("V54 return to DIRECT")
                clearWhiteSearchUi()
                releaseSessionOverlayForDirect(ctx, "V54 возврат на DIRECT — session overlay снят, quiet 90с")
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("снова DIRECT")
            }
            VlessEngine.DirectSwitchResult.CHAIN_RESTORED -> {
                val liveEpoch = switchOutcome.routeEpoch ?: return
                if (!handoffRouteOrFailClosed(ctx, exitUri, liveEpoch, "rollback на CHAIN после отказа DIRECT")) return
                if (!VlessEngine.isCurrentRoute(liveEpoch)) return
                directOkStreak = 0
                directReturnProofStreak = 0
                event("DIRECT не запустился — рабочая цепочка восстановлена")
            }
            VlessEngine.DirectSwitchResult.FAILED -> {
                directOkStreak = 0
                directReturnProofStreak = 0
                event("DIRECT не запустился и CHAIN не восстановлен — запускаю recovery")
                // Neither route is up here, so only a transport restart can recover.
                AntiblockVpnService.requestTransportRestart(ctx, "неудачный переход CHAIN→DIRECT")
            }
        }
    }

    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    private val liveCarrierTrust = AtomicReference<LiveCarrierTrust?>(null)

    /**
     * Strictly more than 28s since the last switch. With lastSwitchMs at 0 this holds from the
     * start.
     */
    private fun gapOk(): Boolean =
        System.currentTimeMillis() - lastSwitchMs > 28_000L

    /** Сброс healthy-poll backoff вместе с отметкой здорового канала. */
    private fun resetHealthyPollBackoff() {
        healthyPollStep = 0
        healthyPollStableTicks = 0
        healthyChannelSinceMs = 0L
    }

    /** Ставит flap-hold на 60с и сбрасывает шаг healthy-poll backoff. */
    private fun markPollFlapHold(reason: String = "") {
        pollFlapHoldUntilMs = System.currentTimeMillis() + 60_000L
        healthyPollStep = 0
        healthyPollStableTicks = 0
        if (reason.isNotBlank()) {
            // the reason is not logged
        }
    }

    private fun healthyPollBackoffAllowed(): Boolean {
        if (failStreak > 0) return false
        if (System.currentTimeMillis() < pauseUntilMs) return false
        if (System.currentTimeMillis() < pollCollapseUntilMs) return false
        if (netGoneParked) return false
        // No backoff while a white search or hunt is running or a jam is proven.
        if (whiteSearchActive || huntUiVisible || scannerRunning || isFastHuntBusy()) return false
        if (jamProvenActive()) return false
        // If the busy check throws, it counts as not busy, so backoff stays allowed.
        return try {
            !WhitelistBypass.isBusy()
        } catch (e: Exception) {
            true
        }
    }

    private fun deviceInteractive(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager or an exception counts as interactive.
        pm == null || pm.isInteractive
    } catch (e: Exception) {
        true
    }

    /** true, если устройство сейчас заряжается. */
    private fun deviceCharging(ctx: Context): Boolean = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // A missing BatteryManager or an exception counts as not charging.
        bm?.isCharging == true
    } catch (e: Exception) {
        false
    }

    /**
     * Сжимает интервал poll до targetMs (в пределах 450..800мс) на 45с.
     * Не дёргает WhiteListScanner напрямую.
     */
    fun requestPollCollapse(reason: String, targetMs: Long = 450L) {
        // Clamped, so 300 becomes 450 and 1000 becomes 800.
        val target = targetMs.coerceIn(450L, 800L)
        pollCollapseTargetMs = target
        pollCollapseUntilMs = System.currentTimeMillis() + 45_000L
        markPollFlapHold()
        // Only reasons mentioning onAvailable keep the healthy-channel mark. Every other reason
        // restarts it from zero.
        val looksLikeRealNetworkChange = !reason.contains("onAvailable", ignoreCase = true)
        if (looksLikeRealNetworkChange) {
            healthyChannelSinceMs = 0L
        } else {
            // onAvailable: hold и шаг backoff сбрасываются, healthyChannelSinceMs сохраняется.
            pollFlapHoldUntilMs = System.currentTimeMillis() + 60_000L
            healthyPollStep = 0
            healthyPollStableTicks = 0
        }
        val now = System.currentTimeMillis()
        // State above is always updated. Only the log line is throttled to once per 800ms.
        if (now - lastPollCollapseLogMs < 800L) return
        lastPollCollapseLogMs = now
        when {
            reason.startsWith("first-miss") ->
                event("POLL: collapse on first-miss → ${target}ms")
            reason.startsWith("NetworkCallback") ->
                event("POLL: collapse on NetworkCallback ${reason.removePrefix("NetworkCallback").trim()} → ${target}ms")
            else ->
                event("POLL: collapse on $reason → ${target}ms")
        }
    }

    // Sleeps in slices of up to 400ms; wakes early on a new poll collapse, shutdown or generation change.
    private fun sleepForPoll(sleepMs: Long, expectedGen: Int) {
        // A negative request becomes 0, so the loop exits at once.
        val total = sleepMs.coerceAtLeast(0L)
        val deadline = System.currentTimeMillis() + total
        // Only a collapse requested after the sleep began wakes it early. One already in force
        // when the sleep started does not.
        val collapseEpochAtStart = pollCollapseUntilMs
        while (enabled && gen.get() == expectedGen) {
            val now = System.currentTimeMillis()
            if (now >= deadline) break
            if (pollCollapseUntilMs != collapseEpochAtStart && pollCollapseUntilMs > now) {
                break
            }
            // Slices of at most 400ms keep enabled, generation and collapse checked at that rate.
            // For example, 1000ms sleeps as 400, 400, 200.
            val slice = (deadline - now).coerceAtMost(400L)
            if (slice <= 0L) break
            try {
                Thread.sleep(slice)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the caller's loop can see it.
                Thread.currentThread().interrupt()
                break
            }
        }
    }
}
