package com.zalrotec.freeze.remote

import android.content.Context
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AutoFailoverMonitor {

    // ───── Состояние ─────

    enum class Mode { DIRECT, BYPASS }

    internal enum class WhiteRouteKind {
        CHAIN,
        WHITE_DIRECT
    }

    // Result of a single TCP probe against an exit endpoint.
    enum class ExitReachability { OPEN, REFUSED, TIMEOUT, ERROR }

    private enum class NetGoneClass { BLOCKED, NET_GONE }

    data class DpiSigMissSample(
        val host: String,
        val latencyMs: Long,
        val rstLike: Boolean
    )

    internal data class PhysicalProof(
        val ok: Boolean,
        val detail: String
    )

    private data class LiveCarrierTrust(
        val carrierFingerprint: String,
        val networkKey: String,
        val exitFingerprint: String,
        val routeKind: WhiteRouteKind,
        val trustedAtMs: Long
    )

    @Volatile private var bypassRussia = false
    @Volatile private var lastEvent = ""
    @Volatile private var customDomains: List<String> = emptyList()
    @Volatile private var ruDomainsList: List<String> = VlessEngine.DEFAULT_RU_DOMAINS

    // Log sink for monitor events; replaceable at runtime.
    @Volatile private var logf: (String) -> Unit = { }

    private val carrierProbationToken = AtomicInteger(0)
    private val pendingCarrierProbation = AtomicReference<PendingCarrierProbation?>(null)

    private enum class PreviousRouteHealth { HEALTHY, DEGRADED }

    private data class PendingCarrierProbation(
        val carrierUri: String,
        val liveEpoch: Int,
        val networkKey: String,
        val routeKind: WhiteRouteKind,
        val quarantineScopeId: String
    )

    // Plain TCP connect to the exit's host:port; a ConnectException is REFUSED
    // only when its message says so, otherwise ERROR.
    private fun directReachStatus(uri: String): ExitReachability {
        /**
         * An unparseable URI is reported as ERROR without any connect attempt.
         */
        val cfg = VlessEngine.parseVlessUri(uri) ?: return ExitReachability.ERROR
        return try {
            // 900 ms connect timeout; `use` closes the socket on every path, and a timeout
            // surfaces as SocketTimeoutException.
            Socket().use { it.connect(InetSocketAddress(cfg.host, cfg.port), 900) }
            ExitReachability.OPEN
        } catch (e: ConnectException) {
            // A null message becomes empty, so it maps to ERROR. Locale.US keeps the match
            // independent of the device locale.
            val text = (e.message ?: "").lowercase(Locale.US)
            if (text.contains("refused") || text.contains("econnrefused")) {
                ExitReachability.REFUSED
            } else {
                ExitReachability.ERROR
            }
        } catch (e: SocketTimeoutException) {
            ExitReachability.TIMEOUT
        } catch (e: Exception) {
            ExitReachability.ERROR
        }
    }

    internal fun shouldPreferWhiteDirect(@Suppress("UNUSED_PARAMETER") status: ExitReachability): Boolean = false

    /**
     * Only OPEN counts; REFUSED, TIMEOUT and ERROR all read as unreachable.
     */
    private fun directReach(uri: String): Boolean = directReachStatus(uri) == ExitReachability.OPEN

    // Hands the new route to the VPN service; if the handoff is rejected, fails closed.
    private fun handoffRouteOrFailClosed(
        ctx: Context, exit: String, liveEpoch: Int, reason: String
    ): Boolean {
        // Bumps the probation token and drops any pending probation before the handoff, so both
        // happen even when the handoff is rejected.
        carrierProbationToken.incrementAndGet()
        pendingCarrierProbation.set(null)
        if (AntiblockVpnService.notifyEngineChanged(ctx, exit, reason, true, liveEpoch)) {
            return true
        }
        val reported = AntiblockVpnService.failClosedAfterRejectedHandoff(
            ctx, liveEpoch, "AutoFailover: handoff нового маршрута отклонён"
        )
        event(if (reported) {
            "handoff нового маршрута отклонён — fail-closed выполнен"
        } else {
            "handoff нового маршрута отклонён — fail-closed не подтверждён"
        })
        // Returns false whether or not fail-closed was confirmed; only the logged event tells the
        // two apart.
        return false
    }

    internal fun event(msg: String) {
        // Truncate and redact before the message is stored or logged.
        val safe = FullDiagnostics.redactReport(msg.take(2000))
        // Only the truncated, redacted text is kept, persisted or logged.
        lastEvent = safe
        persistEvent(safe)
        logf("Auto: $safe")
    }

}
