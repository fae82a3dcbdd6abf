package com.zalrotec.freeze.remote

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashSet
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

object AutoFailoverMonitor {

    @Volatile private var scannerRunning = false

    @Volatile private var scannerGeneration = 0

    @Volatile private var scannerPurposeForcesBypass = false

    @Volatile private var scannerStartedAtMs = 0L

    @Volatile private var observedNetworkKey = ""

    @Volatile private var scannerNetworkKey = ""

    @Volatile private var parallelFastBgActive = false

    // CAS gate between the parallel FAST path and the background scanner: only the first claimer proceeds.
    private val huntRaceClaimed = AtomicBoolean(false)

    private val fastFailoverFutureRef = AtomicReference<Future<*>?>(null)

    private val attemptedWhiteIds: MutableSet<String> = LinkedHashSet()

    private var whiteProofPlanKey = ""

    private val whiteProofPlanLock = Any()

    @Volatile private var reachableWhitePool: ReachableWhitePool? = null

    private val reachablePoolLock = Any()

    private val scannerToken = AtomicInteger(0)

    private val scannerThread = AtomicReference<Thread?>(null)

    private val pendingBackgroundWinner = AtomicReference<AutoFailoverMonitor.ProvenWhite?>(null)

    @Volatile private var scannerKind = "none"

    enum class ExitReachability {
        OPEN,
        REFUSED,
        TIMEOUT,
        ERROR
    }

    /**
     * TCP pass over [pool] only. Reuses the cached reachable snapshot when it is still usable;
     * otherwise probes the pool, records TCP-dead candidates as attempted for the current plan
     * and stores a new snapshot.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun obtainTcpReachableCandidates(
        ctx: Context,
        expectedGen: Int,
        pool: List<WhitelistSubscription.Candidate>,
        ordered: List<WhitelistSubscription.Candidate>,
        fingerprint: String,
        scopeKey: String,
        updateStage: (title: String, detail: String, totalMs: Long?, leaseForMs: Long?) -> Unit,
        isCancelled: () -> Boolean
    ): List<WhitelistSubscription.Candidate>? {
        val net = observedNetworkKey
        val now = System.currentTimeMillis()
        // carrier-fp канон.
        val poolIds = pool.map { VlessEngine.carrierFingerprint(it.uri) }
        // Carrier fingerprints are sorted before hashing, so the same pool in a different order
        // gives the same key and can reuse the snapshot.
        val tcpFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(poolIds.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .ifBlank { fingerprint }
        val poolIdSet = poolIds.toHashSet()
        synchronized(reachablePoolLock) {
            val cached = reachableWhitePool
            if (cached != null &&
                reachablePoolUsable(cached, net, expectedGen, tcpFingerprint, now)
            ) {
                // crossings по carrier-fp.
                val cachedAlive = pool.filter {
                    // Membership is matched by carrier fingerprint, not URI, the same key the
                    // snapshot stores.
                    cached.tcpReachableIds.contains(VlessEngine.carrierFingerprint(it.uri))
                }
                event(
                    "reusing TCP reachable snapshot ${cachedAlive.size}/${pool.size} (age=${now - cached.createdAtMs}мс)"
                )
                updateStage("Проверка: TCP кэш ${cachedAlive.size}", "", null, null)
                // If ordering throws, the unordered cached list is returned.
                return try { WhitelistTester.orderByCachedTcpMs(cachedAlive) } catch (e: Exception) { cachedAlive }
            }
        }

        if (isCancelled()) return null
        // Uses the same 64 and 900 as the rankByTcp call below, so the stage lease follows that
        // pass.
        val tcpStageLeaseMs = parallelStageBudgetMs(pool.size, 64, 900)
        updateStage("Проверка: TCP 0/${pool.size}", "bg-tcp", tcpStageLeaseMs, null)
        event("white sidecar: TCP-отсев всего текущего пула ${pool.size}/${ordered.size}…")
        val alivePool: Set<String> = try {
            WhitelistTester.rankByTcp(
                pool,
                900,
                64,
                progressBatch = pool.size,
                onProgress = { done, total, ms ->
                    updateStage(
                        "Проверка: отмеряю сеть $done/$total",
                        "bg-tcp",
                        tcpStageLeaseMs,
                        ms
                    )
                }
            ).map { it.candidate.uri }.toHashSet()
        } catch (e: Exception) {
            // A failing TCP pass counts every candidate as dead: all are recorded as attempted and
            // an empty snapshot is cached.
            emptySet()
        }
        // Cancellation here returns before any attempted IDs or snapshot are written.
        if (isCancelled()) return null
        val tcpReachable = pool.filter { it.uri in alivePool }
        val aliveCandidates = try { WhitelistTester.orderByCachedTcpMs(tcpReachable) } catch (e: Exception) { tcpReachable }

        val tcpDead = pool.filterNot { it.uri in alivePool }.map { it.uri }
        synchronized(whiteProofPlanLock) {
            // Dead candidates count as attempted only while the plan key still equals scopeKey, so
            // a probe that outlives its plan cannot mark candidates of a newer plan.
            if (whiteProofPlanKey == scopeKey) {
                attemptedWhiteIds.addAll(tcpDead.map { VlessEngine.carrierFingerprint(it) })
            }
        }
        // Snapshot хранит carrier-fps TCP-достижимых — тот же
        // канон, по которому filter выше сравнивает членство.
        val reachableIds = aliveCandidates.mapTo(LinkedHashSet()) { VlessEngine.carrierFingerprint(it.uri) }
        synchronized(reachablePoolLock) {
            // The timestamp is taken after probing, so snapshot age counts from when the pass
            // finished, not from when it started.
            reachableWhitePool = ReachableWhitePool(
                net,
                expectedGen,
                poolIdSet,
                reachableIds,
                System.currentTimeMillis(),
                tcpFingerprint
            )
        }
        event("white sidecar: TCP проверено ${pool.size}, достижимы ${aliveCandidates.size} (snapshot сохранён)")
        return aliveCandidates
    }

    private fun startBackgroundWhiteDiscovery(
        ctx: Context,
        expectedGen: Int,
        reason: ExitReachability,
        wasUpstreamOpenEver: Boolean
    ): Boolean {
        if (!backgroundBypassSearchAllowed(ctx, wasUpstreamOpenEver)) {
            event("V49: background white discovery skipped for plain DIRECT start")
            clearWhiteSearchUi()
            AntiblockVpnService.requestStatusRefresh(ctx)
            return false
        }
        val net = observedNetworkKey
        if (!canLaunchWideScanner(
                scannerRunning,
                scannerGeneration,
                scannerNetworkKey,
                expectedGen,
                net
            )
        ) {
            event("background white discovery already running for this generation/network")
            // Returns true only when the matching scanner is still running.
            return scannerRunning
        }
        // A scanner from another generation/network is replaced by the new one.
        if (scannerRunning) {
            cancelBackgroundWhiteScanner("network/generation changed")
        }
        // Each launch gets a new token. Older workers compare against it and skip the DIRECT
        // stage, winner handling and state reset once replaced.
        val token = scannerToken.incrementAndGet()
        // Scanner state is set before the thread starts, so a concurrent call already sees this
        // scanner as running.
        scannerRunning = true
        scannerStartedAtMs = System.currentTimeMillis()
        scannerGeneration = expectedGen
        scannerNetworkKey = net
        scannerPurposeForcesBypass = wasUpstreamOpenEver
        scannerKind = "BG_CHAIN+DIRECT"
        setWhiteSearchStage("Проверка: широкий поиск", "bg-chain-start", null, 60000L)
        event("white discovery started in background (${scannerKind}); priority=CHAIN then WHITE_DIRECT (exit=${reason.name})")
        AntiblockVpnService.requestStatusRefresh(ctx)

        val worker = Thread({
            var found: ProvenWhite? = null
            try {
                if (wasUpstreamOpenEver) {
                    event("background CHAIN first (forced bypass, urgent scan), then WHITE_DIRECT")
                } else {
                    event("background CHAIN first, then WHITE_DIRECT insurance")
                }
                scannerKind = "BG_CHAIN"
                found = proveWhiteChain(ctx, expectedGen, false)
                if (found == null && isCurrentGeneration(expectedGen) && userAllowsBypass(ctx)) {
                    if (scannerToken.get() == token) {
                        scannerKind = "BG_WHITE_DIRECT"
                        event("background CHAIN exhausted → WHITE_DIRECT insurance scan")
                        found = proveWhiteDirect(ctx, expectedGen, false)
                    }
                }
                if (found != null && scannerToken.get() == token && isCurrentGeneration(expectedGen)) {
                    // With the parallel FAST path active, the winner claims the race and cancels FAST
                    // instead of connecting from this thread.
                    pendingBackgroundWinner.set(found)
                    event("background discovery winner ${found!!.routeKind.name} (${found!!.ms}мс)")
                    // If FAST already claimed the race, the winner is left pending and nothing is
                    // applied from this thread.
                    if (parallelFastBgActive && huntRaceClaimed.compareAndSet(false, true)) {
                        fastFailoverFutureRef.get()?.cancel(true)
                        event("APK-FAST-BG-PARALLEL-V1: BG claim — FAST cancel")
                    } else if (!parallelFastBgActive) {
                        maybeApplyPendingBackgroundWinner(ctx, expectedGen, wasUpstreamOpenEver)
                    }
                }
            } catch (e: Exception) {
                event("background white discovery error: ${e.javaClass.simpleName}")
            } finally {
                // Only the current worker resets shared state, so a replaced worker cannot clear a
                // newer scanner's flags.
                if (scannerToken.get() == token) {
                    scannerRunning = false
                    scannerKind = "none"
                    // compareAndSet keeps a newer worker's thread reference.
                    scannerThread.compareAndSet(Thread.currentThread(), null)
                    if (found == null) {
                        if (!VlessEngine.isBypassMode) {
                            clearWhiteSearchUi("Пул проверен · рабочего белого входа нет")
                        }
                    } else {
                        if (!VlessEngine.isBypassMode) {
                            keepHuntConnecting(found!!, ctx)
                        }
                    }
                    AntiblockVpnService.requestStatusRefresh(ctx)
                }
            }
        }, "wl-bg-discover")
        // Daemon, so the scanner never keeps the process alive on its own.
        worker.isDaemon = true
        // Registered before start so the worker's finally block can find and clear itself.
        scannerThread.set(worker)
        worker.start()
        return true
    }

    private fun maybeApplyPendingBackgroundWinner(
        ctx: Context,
        expectedGen: Int,
        wasUpstreamOpenEver: Boolean
    ) {
        // Applying runs on its own daemon thread, so the scanner worker continues to its finally
        // block without waiting for it.
        val lockThread = Thread({ maybeApplyPendingBackgroundWinnerLambda(expectedGen, ctx) }, "wl-bg-apply")
        lockThread.isDaemon = true
        lockThread.start()
    }

}
