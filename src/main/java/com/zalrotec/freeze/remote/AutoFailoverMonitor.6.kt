package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

// Общее состояние AutoFailoverMonitor, блокирующий перевыбор белого входа и помощники
// для флагов bypass-сессии и jam-hold.
object AutoFailoverMonitor {

    enum class Mode { DIRECT, BYPASS }

    private const val JAM_PROVEN_MS = 180_000L
    private const val DIRECT_RETURN_QUIET_MS = 90_000L
    private const val PHYSICAL_PROOF_WAIT_MS = 7_000L
    private const val PHYSICAL_PROOF_WAIT_MS_CELL = 12_000L

    private val gen = AtomicInteger(0)

    @Volatile private var appCtxRef: Context? = null
    @Volatile private var mode: Mode = Mode.DIRECT
    private var failStreak = 0
    private var transportRecoveryAttempts = 0
    @Volatile private var jamProvenUntilMs = 0L
    @Volatile private var directReturnQuietUntilMs = 0L
    private var lastSwitchMs = 0L
    @Volatile private var allowReturnDirect = true
    @Volatile private var loggedManualNoReturn = false
    @Volatile private var whiteSearchActive = false
    @Volatile private var whiteSearchProgress = ""

    @Volatile private var exitUri: String = ""
    @Volatile private var bypassRussia = false
    @Volatile private var customDomains: List<String> = emptyList()
    @Volatile private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS
    @Volatile private var enabled = false
    @Volatile private var logf: (String) -> Unit = {}

    // Решения о маршруте принимаются под этим замком; проходы устаревшего поколения (gen) отбрасываются.
    private val tickLock = Any()

    @Volatile private var scannerRunning = false

    // Победитель фонового поиска белого входа, ещё не применённый.
    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    enum class ExitReachability { OPEN, REFUSED, TIMEOUT, ERROR }

    /**
     * Blocks for up to about 45 s and returns true only after a route switch is accepted. The
     * enabled flag and gen are captured on entry, and any later change to them makes the call give
     * up with false.
     */
    fun requestRepickBlocking(appCtx: Context): Boolean {
        val ctx = (appCtxRef ?: appCtx).applicationContext
        val monitorWasEnabled = enabled
        val monitorGeneration = gen.get()
        val allowNetwork = NetworkState.canUseControlPlane(ctx)
        // An empty cached exitUri is resolved through AuthHelper. If that also yields empty,
        // nothing is attempted.
        val exit = exitUri.ifEmpty {
            AuthHelper.getConnectionVlessUri(ctx, allowNetwork, AuthHelper.isServerAuto(ctx))
        }
        if (exit.isEmpty()) return false

        // Монитор включён: сначала доказанный белый маршрут, затем ждём победителя фонового сканера.
        if (monitorWasEnabled && enabled && gen.get() == monitorGeneration) {
            // The proof runs under tickLock. proofStillValid runs outside it, so the switch below
            // re-checks the generation under a second lock before acting.
            val fastProof = synchronized(tickLock) {
                val exitStatus = directReachStatus(exit)
                event("проверка маршрута: сначала CHAIN (белый→VPS2→прокси), затем WHITE_DIRECT (exit=${exitStatus.name})")
                provePreferredWhiteRoute(ctx, monitorGeneration, exitStatus, true)
            }
            if (!isCurrentGeneration(monitorGeneration)) return false
            if (fastProof != null && proofStillValid(ctx, fastProof, monitorGeneration)) {
                synchronized(tickLock) {
                    if (isCurrentGeneration(monitorGeneration)) {
                        return switchToProvenBypass(
                            ctx,
                            fastProof,
                            "ручной/диагностический перевыбор входа",
                            monitorGeneration,
                            routeEpoch = VlessEngine.currentRouteEpoch(),
                        )
                    }
                }
                return false
            }
            // 45_000 ms at 400 ms per poll gives roughly 112 checks at most.
            val waitDeadline = System.currentTimeMillis() + 45_000L
            while (System.currentTimeMillis() < waitDeadline && enabled && gen.get() == monitorGeneration) {
                val pending = pendingBackgroundWinner.get()
                if (pending != null && proofStillValid(ctx, pending, monitorGeneration)) {
                    // compareAndSet clears only the winner taken here, so a newer winner stored
                    // meanwhile by the scanner is kept.
                    pendingBackgroundWinner.compareAndSet(pending, null)
                    synchronized(tickLock) {
                        if (isCurrentGeneration(monitorGeneration)) {
                            return switchToProvenBypass(
                                ctx,
                                pending,
                                "ручной/диагностический перевыбор входа (background)",
                                monitorGeneration,
                                routeEpoch = VlessEngine.currentRouteEpoch(),
                            )
                        }
                    }
                    return false
                }
                // With the scanner stopped and nothing pending, no winner can still arrive, so
                // waiting out the deadline is pointless.
                if (!scannerRunning && pendingBackgroundWinner.get() == null) break
                try {
                    Thread.sleep(400L)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored so callers up the stack still see the
                    // interruption.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            event("проверка маршрута: доказанный carrier-route не найден; текущий маршрут сохранён")
            return false
        }

        synchronized(tickLock) {
            event("проверка маршрута: перевыбираю белый вход…")
            val r = WhitelistBypass.connect(
                ctx,
                exit,
                bypassRussia,
                customDomains,
                ruDomainsList,
                allowNetwork = allowNetwork,
                engineRunning = VlessEngine.isRunning(),
                background = false,
                forceRescan = false,
                logf = logf,
            )
            // && binds tighter than ||. If the monitor was off at entry, the result is applied
            // unconditionally; otherwise only while still enabled in the same generation.
            if (!monitorWasEnabled || enabled && gen.get() == monitorGeneration) {
                if (r.ok) {
                    // A success without a route epoch or carrier is reported as failure and leaves
                    // mode unchanged.
                    val liveEpoch = r.routeEpoch ?: return false
                    if (!handoffRouteOrFailClosed(ctx, exit, liveEpoch, "ручной/диагностический перевыбор входа")) {
                        return false
                    }
                    // The handoff can race with another route change, so the epoch is checked
                    // again before probation and the mode switch.
                    if (!VlessEngine.isCurrentRoute(liveEpoch)) return false
                    val liveCarrier = r.carrierUri ?: return false
                    scheduleCarrierProbation(
                        ctx,
                        liveCarrier,
                        liveEpoch,
                        physicalNetworkKey(NetworkState.snapshot(ctx)),
                    )
                    setMode(Mode.BYPASS)
                    failStreak = 0
                    lastSwitchMs = System.currentTimeMillis()
                    event("вход обновлён: ${r.carrierLabel}")
                    return true
                }
                // When the previous route was restored, mode follows what the engine actually
                // runs. The repick still counts as failed.
                val restoredEpoch = r.restoredRouteEpoch
                if (restoredEpoch != null) {
                    if (VlessEngine.isCurrentRoute(restoredEpoch) &&
                        handoffRouteOrFailClosed(ctx, exit, restoredEpoch, "rollback after manual/diagnostic carrier repick")
                    ) {
                        // Assigned directly rather than via setMode.
                        mode = if (VlessEngine.isBypassMode()) Mode.BYPASS else Mode.DIRECT
                        event("carrier repick failed; previous route restored and accepted by VPN service")
                    }
                    return false
                }
                event("не удалось перевыбрать вход: ${r.error}")
                // A DIRECT fallback is raised only for these two failure kinds, only while the VPN
                // service runs, and only in the same generation as before.
                val containmentAllowed = r.failureKind in setOf(
                    WhitelistBypass.FailureKind.START_FAILED,
                    WhitelistBypass.FailureKind.LIVE_PROBE_FAILED,
                ) && AntiblockVpnService.isRunning() &&
                    (!monitorWasEnabled || enabled && gen.get() == monitorGeneration)
                // The failure epoch is used only if it is still the current route. Otherwise
                // another route owns the engine, and it is left alone.
                val ownedFailureEpoch = r.routeEpoch?.takeIf { VlessEngine.isCurrentRoute(it) }
                // Неудачный перевыбор оставил наш маршрут без движка: поднимаем безопасный DIRECT.
                if (containmentAllowed && ownedFailureEpoch != null && !VlessEngine.isRunning()) {
                    val containment = VlessEngine.startOwned(
                        ctx,
                        exit,
                        bypassRussia,
                        customDomains,
                        ruDomainsList,
                        ownedFailureEpoch,
                    )
                    val directEpoch = containment.routeEpoch?.takeIf { containment.started }
                    if (directEpoch != null &&
                        handoffRouteOrFailClosed(ctx, exit, directEpoch, "fail-safe DIRECT после неудачного перевыбора")
                    ) {
                        if (!VlessEngine.isCurrentRoute(directEpoch)) return false
                        setMode(Mode.DIRECT, false)
                        event("перевыбор не удался; поднят безопасный DIRECT вместо старого CHAIN")
                    }
                }
                return false
            }
            // Поколение сменилось во время connect: гасим поднятые им маршруты.
            r.routeEpoch?.let { epoch ->
                try {
                    VlessEngine.stopIfCurrentRoute(epoch)
                } catch (_: Exception) {
                }
            }
            r.restoredRouteEpoch?.let { epoch ->
                try {
                    VlessEngine.stopIfCurrentRoute(epoch)
                } catch (_: Exception) {
                }
            }
        }
        return false
    }

    /**
     * Any preferences error means no bypass. mode falls back to 11, and only 13 counts here.
     */
    private fun userAllowsBypass(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        val smart = sp.getBoolean("auto_failover", false)
        val session = sp.getBoolean("bypass_session_active", false)
        val manualForced = sp.getBoolean("bypass_manual_forced", false)
        val modeForcedBypass = sp.getInt("mode", 11) == 13 || sp.getBoolean("bypass_mode_sticky", false)
        smart || session || manualForced || modeForcedBypass
    } catch (_: Exception) { false }

    // В отличие от userAllowsBypass не учитывает auto_failover: только явный запрос обхода.
    private fun userExplicitlyRequestsBypass(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        sp.getBoolean("bypass_session_active", false) ||
            sp.getBoolean("bypass_manual_forced", false) ||
            sp.getInt("mode", 11) == 13 ||
            sp.getBoolean("bypass_mode_sticky", false)
    } catch (_: Exception) { false }

    private fun stickyForcedNoReturn(ctx: Context): Boolean = try {
        val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        sp.getInt("mode", 11) == 13 || sp.getBoolean("bypass_mode_sticky", false)
    } catch (_: Exception) { false }

    private fun sessionOverlayActive(ctx: Context): Boolean = try {
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            .getBoolean("bypass_session_active", false)
    } catch (_: Exception) { false }

    private fun manualForcedBypass(ctx: Context): Boolean = try {
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            .getBoolean("bypass_manual_forced", false)
    } catch (_: Exception) { false }

    // При включённом auto_failover снимает bypass_manual_forced после возврата на DIRECT;
    // mode=13 и bypass_mode_sticky не трогает.
    private fun clearManualForcedOnSmartReturn(ctx: Context) {
        // The sticky check comes first, so with mode 13 or bypass_mode_sticky set the manual flag
        // is never cleared.
        if (stickyForcedNoReturn(ctx)) return
        try {
            val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            if (!sp.getBoolean("auto_failover", false)) return
            if (sp.getBoolean("bypass_manual_forced", false)) {
                sp.edit().putBoolean("bypass_manual_forced", false).apply()
                event("APK-SMART-RETURN-V1: manual flag снят после автовозврата на DIRECT")
            }
        } catch (_: Exception) {
        }
    }

    // Окно тишины после возврата на DIRECT.
    private fun markDirectReturnQuiet(now: Long = System.currentTimeMillis()) {
        // For example, now = 1_000_000 gives quiet until 1_090_000.
        directReturnQuietUntilMs = now + DIRECT_RETURN_QUIET_MS
    }

    private fun inDirectReturnQuiet(now: Long = System.currentTimeMillis()): Boolean =
        now < directReturnQuietUntilMs

    private fun releaseSessionOverlayForDirect(ctx: Context, why: String) {
        // With sticky or manual forced bypass, nothing is released and no quiet window starts.
        if (stickyForcedNoReturn(ctx) || manualForcedBypass(ctx)) return
        var releasedOverlay = false
        var releasedManual = false
        var hadWhiteSearch = false
        try {
            val sp = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            if (sp.getBoolean("bypass_session_active", false)) {
                sp.edit().putBoolean("bypass_session_active", false).apply()
                releasedOverlay = true
            }
        } catch (_: Exception) {
        }
        if (!allowReturnDirect) {
            allowReturnDirect = true
            releasedManual = true
        }
        loggedManualNoReturn = false
        // The quiet window starts even when nothing was released. The event and status refresh
        // fire only if something changed.
        markDirectReturnQuiet()
        if (scannerRunning) cancelBackgroundWhiteScanner(why)
        pendingBackgroundWinner.set(null)
        if (whiteSearchActive || whiteSearchProgress.isNotBlank()) {
            hadWhiteSearch = true
            clearWhiteSearchUi()
        }
        if (releasedOverlay || releasedManual || hadWhiteSearch) {
            event("V55: $why")
            AntiblockVpnService.requestStatusRefresh(ctx)
        }
    }

    // Фоновый поиск обхода разрешён только при явной причине; иначе маршрут не трогаем.
    private fun backgroundBypassSearchAllowed(
        ctx: Context,
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean = false,
    ): Boolean = when {
        // Checked in order, and the first true wins. Preferences are read only when no runtime
        // reason applies.
        purposeForcesBypass -> true
        VlessEngine.isBypassMode() -> true
        directSidecarFailedNow -> true
        jamProvenActive() -> true
        else -> userExplicitlyRequestsBypass(ctx)
    }

    private fun jamProvenActive(): Boolean =
        System.currentTimeMillis() < jamProvenUntilMs

    private fun markJamProven(why: String) {
        // For example, a jam proven at t = 0 is held until t = 180_000 ms. Recovery attempts are
        // raised to at least 1 and never lowered here.
        jamProvenUntilMs = System.currentTimeMillis() + JAM_PROVEN_MS
        if (transportRecoveryAttempts < 1) transportRecoveryAttempts = 1
        event("APK-LIVE-COMMIT-V1: jam proven ($why) — hold ${JAM_PROVEN_MS / 1000}с, не замораживаю hunt на flappy DIRECT sidecar")
    }

    private fun clearJamProven(why: String) {
        // Without an active hold this returns silently, so no log line is written.
        if (jamProvenUntilMs <= 0L) return
        jamProvenUntilMs = 0L
        event("APK-LIVE-COMMIT-V1: jam hold снят ($why)")
    }

    // На сотовой сети физической проверке даётся больше времени.
    private fun physicalProofWaitMs(ctx: Context): Long {
        // A failed snapshot counts as non-cell and gets the 7 s wait.
        val transport = try { NetworkState.snapshot(ctx).transport } catch (_: Exception) { "" }
        val base = if (transport == "cell") PHYSICAL_PROOF_WAIT_MS_CELL else PHYSICAL_PROOF_WAIT_MS
        return base
    }

    private fun awaitPhysicalProof(ctx: Context, physicalTask: FutureTask<PhysicalProof>): PhysicalProof {
        val waitMs = physicalProofWaitMs(ctx)
        return try {
            // A timeout, an interruption and a task failure all land in the catch. cancel(true)
            // interrupts the task if it is still running.
            physicalTask.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            physicalTask.cancel(true)
            // A proof that did not finish in time still passes when the internet is usable and the
            // radios were not switched off by the user.
            if (NetworkState.hasUsableInternet(ctx) && !NetworkState.userKilledRadios(ctx)) {
                PhysicalProof(
                    true,
                    "physical wait>${waitMs}ms but usable internet [APK-LIVE-COMMIT-V1]",
                )
            } else {
                PhysicalProof(false, "физическая проверка не завершилась")
            }
        }
    }

    /**
     * Both must hold: a disabled monitor fails even when gen matches.
     */
    private fun isCurrentGeneration(expectedGen: Int): Boolean =
        enabled && gen.get() == expectedGen
}
