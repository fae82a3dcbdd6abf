package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.ranges.coerceAtLeast
import kotlin.text.startsWith

// Fast-failover route search: proves the preferred white route, races a background discovery
// against the fast chain, and clears the hunting UI when nothing wins.
object AutoFailoverMonitor {

    @Volatile private var thread: Thread? = null

    private val fastFailoverFutureRef = AtomicReference<Future<*>?>(null)
    @Volatile private var fastFailoverStartedAtMs: Long = 0L

    @Volatile private var parallelFastBgActive = false
    // Кто первым выиграл race между FAST и BG.
    private val huntRaceClaimed = AtomicBoolean(false)
    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)
    @Volatile private var lastFastFailoverMs: Long = -1L
    @Volatile private var scannerRunning = false
    @Volatile private var scannerKind = "none"
    @Volatile private var whiteSearchActive = false
    @Volatile private var whiteSearchStageKey = ""
    @Volatile private var allowReturnDirect = true

    enum class ExitReachability { OPEN, REFUSED, TIMEOUT, ERROR }

    private fun provePreferredWhiteRoute(
        ctx: Context,
        expectedGen: Int,
        exitStatus: ExitReachability,
        purposeForcesBypass: Boolean,
        directSidecarFailedNow: Boolean
    ): ProvenWhite? {
        var winner: ProvenWhite? = null
        var launchedBackground = false
        var fastTimedOut = false

        // Without usable internet any hunt would only fail, so a running scanner is stopped and
        // the UI shows a wait-for-network state.
        val net = NetworkState.hasUsableInternet(ctx)
        if (shouldSkipWhiteHunt(net, radiosKilled = NetworkState.userKilledRadios(ctx))) {
            event("нет usable internet (INTERNET/validated) — white-hunt не запускаю [APK-RADIO-OFF-STOP-V2]")
            if (scannerRunning) {
                cancelBackgroundWhiteScanner(reason = "no usable internet")
            }
            clearWhiteSearchUi("Нет интернета · жду сеть")
            return null
        }

        if (gateHuntForNetGone(ctx)) {
            return null
        }

        // Фоновый поиск уже нашёл победителя — берём его.
        consumePendingBackgroundWinner(ctx, expectedGen)?.let { return it }

        try {
            // Sticky, manual or caller-forced bypass turns off every DIRECT-health shortcut below.
            val purposeBypass = stickyForcedNoReturn(ctx) || manualForcedBypass(ctx) || purposeForcesBypass
            if (liveDirectSocksOk() && !purposeBypass) {
                event("V55: FAST не запускаю — live DIRECT здоров (silent prep only)")
                if (scannerRunning) cancelBackgroundWhiteScanner(reason = "V55 FAST skip: DIRECT healthy")
                clearWhiteSearchUi()
                releaseSessionOverlayForDirect(ctx, "FAST skip: DIRECT жив")
                return null
            }
            // quiet-окно после возврата на DIRECT — без FAST
            if (inDirectReturnQuiet() && !purposeBypass && !directSidecarFailedNow) {
                event("V55: quiet после возврата на DIRECT — FAST не запускаю")
                return null
            }
            if (shouldHonorSidecarOkGrace(purposeForcesBypass, directSidecarFailedNow)) {
                if (allowReturnDirect && recentDirectSidecarAlive()) {
                    event("APK-NO-IDLE-WHITE-V1: FAST не запускаю — DIRECT sidecar недавно OK (${directSidecarOkAgeMs()}мс назад), TUN timeout ≠ DPI")
                    if (scannerRunning) cancelBackgroundWhiteScanner(reason = "APK-NO-IDLE-WHITE-V1 FAST skip")
                    clearWhiteSearchUi()
                    return null
                }
            }

            // The Wi-Fi skip applies only when return to DIRECT is allowed and bypass is not
            // forced by the caller.
            if (!purposeForcesBypass && allowReturnDirect && shouldSkipFastChainOnWifi(ctx, expectedGen)) {
                return null
            }

            // A scanner that is not part of this race is already searching, so a competing FAST is
            // not started.
            if (scannerRunning && !parallelFastBgActive) {
                event("FAST skipped: background discovery still running ($scannerKind)")
                return null
            }

            huntUiVisible = shouldShowWhiteHuntUi(
                directHealthy = liveDirectSocksOk() && !purposeBypass,
                userWantsWhiteHunt = purposeForcesBypass || purposeBypass,
                confirmedDpiOrDeadDirect = directSidecarFailedNow || purposeForcesBypass || purposeBypass
            )
            maybeRefreshWhitePoolBeforeFast(ctx, expectedGen, purposeForcesBypass)
            val allowBackgroundHunt = backgroundBypassSearchAllowed(ctx, purposeForcesBypass, directSidecarFailedNow)

            // общий RESERVE_FIRST до fork FAST∥BG
            beginSharedReserveOnce(expectedGen)
            // One RESERVE_FIRST proof runs before any fork. A winner here is returned without
            // starting FAST or background discovery.
            val sharedReserveWinner = proveWhiteChain(
                ctx, expectedGen, trailingPrivate = true,
                poolOnly = false,
                mustStartFromPool = true
            )
            markSharedReserveDone(expectedGen)
            if (sharedReserveWinner != null) {
                event(
                    "APK-RESERVE-ONCE-V1: RESERVE_FIRST winner до fork (${sharedReserveWinner.ms}мс) — FAST∥BG не нужен",
                )
                winner = sharedReserveWinner
                keepHuntConnecting(winner, ctx)
                return winner
            }

            // background discovery с первой секунды, параллельно FAST
            val startParallelBg = allowBackgroundHunt && !scannerRunning
            if (startParallelBg) {
                // Reset before the background launch so a claim left from an earlier hunt cannot
                // cancel this FAST at once.
                huntRaceClaimed.set(false)
                parallelFastBgActive = true
                launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
                if (launchedBackground) {
                    event(
                        "APK-FAST-BG-PARALLEL-V1: FAST∥BG с первой секунды (force=$purposeBypass jam=${jamProvenActive()})"
                    )
                } else {
                    // The launch failed, so FAST runs alone and no claim check applies.
                    parallelFastBgActive = false
                }
            }

            event("FAST_FAILOVER started")

            // A closed exit is only logged; the chain is still tried first.
            if (exitStatus != ExitReachability.OPEN) {
                event(
                    "собственный exit с телефона ${exitStatus.name} — всё равно сначала CHAIN (белый→VPS2→прокси), WHITE_DIRECT только запасной"
                )
            }

            val fastStartedAtMs = System.currentTimeMillis()
            // Zero means no FAST is in flight; the finally block below restores it.
            fastFailoverStartedAtMs = fastStartedAtMs
            if (!scannerRunning) scannerKind = "FAST"

            var fastWinner: ProvenWhite? = null
            try {
                // Daemon thread, so a stuck FAST worker cannot keep the process alive; shutdownNow
                // below interrupts it on every exit.
                val ex = java.util.concurrent.Executors.newSingleThreadExecutor(
                    ThreadFactory { r -> Thread(r, "white-fast-failover").apply { isDaemon = true } }
                )
                try {
                    val future: java.util.concurrent.Future<ProvenWhite?> = ex.submit<ProvenWhite?> {
                        // BG уже выиграл race — FAST не нужен
                        if (parallelFastBgActive && huntRaceClaimed.get()) return@submit null
                        proveFastChainAndDirectParallel(ctx, expectedGen, purposeBypass, directSidecarFailedNow)
                    }
                    fastFailoverFutureRef.set(future)

                    try {
                        // FAST gets 40 s in total but is polled in 250 ms slices, so a background
                        // claim is noticed within about 250 ms (at most about 160 polls).
                        val deadline = System.currentTimeMillis() + 40_000L
                        // ждём FAST короткими слайсами; BG-успех отменяет FAST
                        while (System.currentTimeMillis() < deadline) {
                            if (parallelFastBgActive && huntRaceClaimed.get()) {
                                future.cancel(true)
                                fastWinner = null
                                break
                            }
                            try {
                                fastWinner = future.get(250, java.util.concurrent.TimeUnit.MILLISECONDS)
                                break
                            } catch (e: java.util.concurrent.TimeoutException) {
                                continue
                            } catch (e: java.util.concurrent.CancellationException) {
                                fastWinner = null
                                break
                            }
                        }
                        // Reached only when the deadline expired with FAST still running; a cancel
                        // after a background claim leaves isCancelled true, so it is not counted
                        // as a timeout.
                        if (!future.isDone && !future.isCancelled) {
                            fastTimedOut = true
                            future.cancel(true)
                            fastWinner = null
                        }
                    } catch (e: InterruptedException) {
                        future.cancel(true)
                        // Restores the interrupt flag so the caller still sees the interruption.
                        Thread.currentThread().interrupt()
                        fastWinner = null
                    } catch (e: java.util.concurrent.ExecutionException) {
                        future.cancel(true)
                        fastWinner = null
                    } catch (e: java.util.concurrent.CancellationException) {
                        fastWinner = null
                    } finally {
                        // compareAndSet clears the slot only if it still holds this future,
                        // leaving any newer one in place.
                        fastFailoverFutureRef.compareAndSet(future, null)
                    }
                } finally {
                    ex.shutdownNow()
                }
            } finally {
                // The wall clock can step backwards, so the duration is clamped; a start of 1000
                // and a reading of 900 records 0 instead of -100.
                lastFastFailoverMs = (System.currentTimeMillis() - fastStartedAtMs).coerceAtLeast(0L)
                fastFailoverStartedAtMs = 0L
                // scannerKind is left alone while a background scanner owns it.
                if (!scannerRunning) scannerKind = "none"
            }
            winner = fastWinner

            // BG победил race
            if (parallelFastBgActive && huntRaceClaimed.get()) {
                event("APK-FAST-BG-PARALLEL-V1: BG выиграл race — FAST отменён")
                parallelFastBgActive = false
                val bgWinner = consumePendingBackgroundWinner(ctx, expectedGen)
                keepHuntConnecting(bgWinner, ctx)
                return bgWinner
            }

            if (winner != null) {
                // оба успеха в одно окно — FAST winner атомарно vs BG
                if (parallelFastBgActive && !huntRaceClaimed.compareAndSet(false, true)) {
                    parallelFastBgActive = false
                    event("APK-FAST-BG-PARALLEL-V1: FAST winner discarded — BG уже claim")
                    val bgWinner = consumePendingBackgroundWinner(ctx, expectedGen)
                    return bgWinner
                }
                // Cancels background and drops its pending result so a later consume cannot return
                // a second, stale route.
                if (launchedBackground || scannerRunning) {
                    cancelBackgroundWhiteScanner(reason = "APK-FAST-BG-PARALLEL-V1: FAST winner")
                    pendingBackgroundWinner.set(null)
                }
                parallelFastBgActive = false
                event("FAST_FAILOVER winner ${winner.routeKind.name} (${winner.ms}мс)")
                keepHuntConnecting(winner, ctx)
                return winner
            }

            if (fastTimedOut) {
                event(
                    "V49: FAST_FAILOVER превысил 40000мс — " +
                        if (allowBackgroundHunt) "снимаю быстрый этап и передаю поиск в background scanner" else "останавливаю white-hunt: обычный DIRECT-старт не должен зависать на BG scanner",
                )
                // A stale generation or bypass turned off ends the hunt with no handoff.
                if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
                    parallelFastBgActive = false
                    clearWhiteSearchUi("Поиск обхода отменён")
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    return null
                }
                if (!allowBackgroundHunt) {
                    parallelFastBgActive = false
                    clearWhiteSearchUi()
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    event("V49: BG handoff suppressed for plain DIRECT auto-start")
                    return null
                }
                // Background is started here only if it was neither launched in parallel nor
                // already running.
                if (!launchedBackground && !scannerRunning) {
                    setWhiteSearchStage(
                        "Проверка: широкий поиск",
                        "bg-chain-timeout-handoff",
                        deadlineMs = 60_000L,
                    )
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
                }
                // From here background continues as a plain scanner, not as a race partner.
                parallelFastBgActive = false
                if (!launchedBackground && !scannerRunning) {
                    clearWhiteSearchUi("Обход не найден · BG-поиск не стартовал")
                    AntiblockVpnService.requestStatusRefresh(ctx)
                    event("V48: FAST timeout without winner and BG launch failed")
                    // winner is null on this path, since a timeout leaves fastWinner null.
                    return winner
                }
                val bgWinner = consumePendingBackgroundWinner(ctx, expectedGen)
                return bgWinner
            }

            // Same generation and consent check for the path where FAST finished without a winner.
            if (!isCurrentGeneration(expectedGen) || !userAllowsBypass(ctx)) {
                parallelFastBgActive = false
                clearWhiteSearchUi("Поиск обхода отменён")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return null
            }

            // DIRECT ожил, пока шёл FAST — широкий BG-поиск не запускаем
            if (liveDirectSocksOk() && !purposeBypass) {
                if (launchedBackground || scannerRunning) {
                    cancelBackgroundWhiteScanner("V55: DIRECT recovered after FAST")
                    pendingBackgroundWinner.set(null)
                }
                parallelFastBgActive = false
                clearWhiteSearchUi()
                event("V55: после FAST DIRECT уже жив — широкий CHAIN-поиск не запускаю")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return null
            }

            if (!allowBackgroundHunt) {
                parallelFastBgActive = false
                clearWhiteSearchUi()
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V49: FAST без победителя на обычном DIRECT — BG-поиск не продолжаю")
                return null
            }

            event("FAST_FAILOVER no winner; background discovery continues")
            if (!launchedBackground && !scannerRunning) {
                setWhiteSearchStage(
                    "Проверка: широкий поиск",
                    "bg-chain-handoff",
                    deadlineMs = 60_000L,
                )
                AntiblockVpnService.requestStatusRefresh(ctx)
                launchedBackground = startBackgroundWhiteDiscovery(ctx, expectedGen, exitStatus, purposeForcesBypass)
            }
            parallelFastBgActive = false
            if (!launchedBackground && !scannerRunning) {
                clearWhiteSearchUi("Обход не найден · белые входы недоступны")
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V42: BG discovery не стартовал после FAST — снимаю hunting UX")
                return winner
            }
            val bgWinner = consumePendingBackgroundWinner(ctx, expectedGen)
            return bgWinner
        } finally {
            // Runs on every return and on exceptions, so the race flag and future slot never
            // outlive this call.
            parallelFastBgActive = false
            fastFailoverFutureRef.set(null)
            // Снимаем осиротевший прогресс FAST, если живого white-scanner нет.
            if (winner == null && !launchedBackground && !scannerRunning && whiteSearchActive &&
                !whiteSearchStageKey.startsWith("commit-") &&
                !shouldPreserveHuntUiAcrossArm(allowReturnDirect)
            ) {
                clearWhiteSearchUi()
                AntiblockVpnService.requestStatusRefresh(ctx)
                event("V44: orphan FAST progress снят без живого white-scanner")
            }
        }
    }

    /**
     * Set from shouldShowWhiteHuntUi just before the shared reserve proof.
     */
    @Volatile private var huntUiVisible: Boolean = false

}
