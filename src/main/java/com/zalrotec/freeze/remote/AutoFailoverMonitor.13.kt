package com.zalrotec.freeze.remote

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {

    enum class Mode { DIRECT, BYPASS }

    @Volatile private var scannerPurposeForcesBypass = false
    @Volatile private var scannerRunning = false
    @Volatile private var whiteSearchActive = false
    @Volatile private var mode = Mode.DIRECT
    private val gen = AtomicInteger(0)
    @Volatile private var allowReturnDirect = true
    @Volatile private var exitUri = ""

    private val pendingBackgroundWinner = AtomicReference<ProvenWhite?>(null)

    private fun isWifiOrEthTransport(snap: NetworkState.Snapshot): Boolean =
        snap.transport == "wifi" || snap.transport == "eth"

    // Wi‑Fi/eth, на котором DIRECT чист: сеть validated или exit доступен напрямую.
    private fun wifiOrEthCleanForDirect(ctx: Context): Boolean {
        val snap = NetworkState.snapshot(ctx)
        if (!isWifiOrEthTransport(snap)) return false
        if (snap.validated) return true
        // Without validation, the network still counts as clean if a non-blank exit is reachable
        // directly. A blank exit gives false.
        return exitUri.isNotBlank() && directReach(exitUri)
    }

    // Живой DIRECT: движок запущен не в bypass и локальный socks отвечает.
    private fun liveDirectSocksOk(): Boolean {
        if (VlessEngine.isBypassMode() || !VlessEngine.isRunning()) return false
        // A probe exception counts as socks not alive.
        return try { WhitelistTester.socksProbeLight(1000, 10818) } catch (_: Exception) { false }
    }

    /**
     * V42 WIFI-NO-HUNT-V1:
     * если на Wi‑Fi/eth уже живой DIRECT (socksProbe OK), фоновый CHAIN hunt
     * отменяется. Возвращает true, если поиск был отменён.
     */
    private fun maybeCancelWifiChainHunt(ctx: Context, reason: String): Boolean {
        if (!allowReturnDirect) return false
        // если purpose явно требует bypass, вмешиваться нельзя.
        if (scannerPurposeForcesBypass) return false
        if (!isWifiOrEthTransport(NetworkState.snapshot(ctx))) return false
        if (!liveDirectSocksOk()) return false
        // Проверяем, что фон действительно что-то сканирует; в противном
        // случае нечего отменять.
        if (!scannerRunning && !whiteSearchActive) return false

        cancelBackgroundWhiteScanner("V42 wifi cancel: $reason")
        clearWhiteSearchUi()
        // Drops any winner from the cancelled scan so it cannot be applied later over live DIRECT.
        pendingBackgroundWinner.set(null)
        event("V42: отменил CHAIN-поиск на Wi‑Fi/eth — DIRECT жив ($reason)")
        AntiblockVpnService.requestStatusRefresh(ctx)
        return true
    }

    /**
     * V40 WIFI-HUNT-GUARD-V1:
     * возвращает true, если на Wi‑Fi/eth DIRECT уже рабочий и FAST CHAIN
     * запускать не нужно (или поколение уже сменилось).
     */
    private fun shouldSkipFastChainOnWifi(ctx: Context, expectedGen: Int): Boolean {
        val snap = NetworkState.snapshot(ctx)
        if (!isWifiOrEthTransport(snap)) return false

        // V42: если поверх живого direct уже идёт фоновый CHAIN hunt — отменяем его.
        maybeCancelWifiChainHunt(ctx, "перед FAST на Wi‑Fi")

        if (mode == Mode.DIRECT && liveDirectSocksOk()) {
            event("V40: Wi‑Fi + mode=DIRECT + socksProbe OK — FAST_FAILOVER CHAIN не запускаю")
            clearWhiteSearchUi()
            return true
        }
        val exitOpen = exitUri.isNotBlank() && directReach(exitUri)
        if (mode == Mode.DIRECT && (snap.validated || exitOpen)) {
            // This is a second, shorter probe (700 ms vs 1000 ms) on the same local socks port
            // 10818, used when the network is validated or the exit is reachable.
            val alive = try { WhitelistTester.socksProbeLight(700, 10818) } catch (_: Exception) { false }
            if (alive) {
                event("V40: Wi‑Fi + exit/TCP/validated + socksProbe — FAST CHAIN не нужен")
                clearWhiteSearchUi()
                return true
            }
            // LAZY-EXIT-BUDGET-V2: без exit проверить DIRECT sidecar нечем;
            // если exit есть, сначала проверяем его.
            if (exitUri.isBlank()) return false
            event("V40: Wi‑Fi — сначала DIRECT sidecar до FAST CHAIN")
            val directMs = VlessEngine.testDirect(
                ctx, exitUri, 10986, timeoutMs = 4500, maxLiveSec = 1)
            // The sidecar test can take up to 4500 ms. If the generation changed meanwhile,
            // returning true stops this stale caller from starting FAST CHAIN.
            if (!isCurrentGeneration(expectedGen)) return true
            if (directMs >= 0) {
                rememberDirectSidecarOk()
                cancelBackgroundWhiteScanner("V40 wifi DIRECT sidecar OK")
                clearWhiteSearchUi()
                pendingBackgroundWinner.set(null)
                event("V40: Wi‑Fi DIRECT sidecar OK (${directMs}мс) — CHAIN hunt отменён")
                AntiblockVpnService.requestStatusRefresh(ctx)
                return true
            }
        } else if (liveDirectSocksOk()) {
            // V42: режим не DIRECT или сеть не validated и exit не открыт,
            // но общий socks уже жив.
            event("V40: на Wi‑Fi DIRECT уже жив — FAST не стартую")
            clearWhiteSearchUi()
            return true
        }
        return false
    }

    /**
     * v40: сначала быстрая proxy-цепочка; если победителя нет —
     * WHITE_DIRECT как страховка.
     */
    private fun proveFastChainAndDirectParallel(
        ctx: Context, expectedGen: Int, allowFastPoolWave: Boolean,
        directSidecarFailedNow: Boolean = false
    ): ProvenWhite? {
        val w = proveWhiteChain(ctx, expectedGen, true, allowFastPoolWave)
        // Insurance runs only for the current generation. A stale miss returns null.
        if (w == null && isCurrentGeneration(expectedGen)) {
            // APK-NO-IDLE-WHITE-V1: если DIRECT sidecar недавно был OK,
            // промах FAST CHAIN не должен запускать WHITE_DIRECT.
            if (!allowFastPoolWave &&
                shouldHonorSidecarOkGrace(false, directSidecarFailedNow) &&
                recentDirectSidecarAlive()) {
                event("APK-NO-IDLE-WHITE-V1: WHITE_DIRECT insurance отменён — DIRECT sidecar недавно OK")
                return null
            }
            event("FAST CHAIN без победителя → WHITE_DIRECT insurance")
            return proveWhiteDirect(ctx, expectedGen, true, allowFastPoolWave)
        }
        return w
    }

    private enum class WhiteRouteKind { CHAIN, WHITE_DIRECT }

    // Общий вход одного прогона цепочка/direct: пока фоновый сканер не занят,
    // показывает стадию поиска и снимает её по завершении.
    private fun proveWhiteRoute(
        ctx: Context,
        expectedGen: Int,
        routeKind: WhiteRouteKind,
        fastOnly: Boolean = false,
        allowFastPoolWave: Boolean = false,
        reserveOnly: Boolean = false
    ): ProvenWhite? {
        val ownManualSearch = !scannerRunning && !fastOnly
        // Together this reduces to "scanner not running". While the background scanner owns the
        // UI, no search stage is set here.
        if (ownManualSearch || (!scannerRunning && fastOnly)) {
            if (!scannerRunning) {
                val route = if (routeKind == WhiteRouteKind.WHITE_DIRECT)
                    "белый напрямую" else "цепочка"
                if (reserveOnly) {
                    // APK-RESERVE-ONCE-V1: одноразовый резерв.
                    setWhiteSearchStage("Поиск: резерв $route", "reserve-once-$route", fastMs = 2400L)
                } else if (fastOnly) {
                    setWhiteSearchStage("Проверка: быстрый набор $route", "fast-$route", fastMs = 14000L)
                } else {
                    setWhiteSearchStage("Поиск: подготовка $route", "prepare-$route", slowMs = 15000L)
                }
            }
            AntiblockVpnService.requestStatusRefresh(ctx)
        }
        try {
            return proveWhiteRouteInner(ctx, expectedGen, routeKind, fastOnly, allowFastPoolWave, reserveOnly)
        } finally {
            // Собственный ручной поиск снимаем, только если сканер не запущен
            // и поколение не сменилось.
            if (!scannerRunning && gen.get() == expectedGen && !fastOnly && ownManualSearch) {
                whiteSearchActive = false
            }
            if (!scannerRunning) AntiblockVpnService.requestStatusRefresh(ctx)
        }
    }

}
