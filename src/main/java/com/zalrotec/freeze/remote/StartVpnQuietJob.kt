/*
 * Runs one background VPN autostart attempt off trusted Wi-Fi, bound to a single action generation
 * held in TrustedWifiAutoVpn.actionGen. Before calling the connect pipeline, invoke checks several
 * conditions in turn: the generation is still current, autostart is enabled, the network has
 * settled, usable internet is present, autostart is allowed, and the device is not on trusted
 * Wi-Fi. The pipeline then gets one quick retry if it fails. Each early exit and each failure
 * leaves a reason in cancelWhy. The finally block reads that reason to choose between doing
 * nothing, a hard stop that clears the retry plan, or scheduling another autostart retry.
 */
package com.zalrotec.freeze.remote

import android.content.Context

/** Фоновый автостарт VPN вне доверенного Wi-Fi для одной генерации действий. */
internal class StartVpnQuietJob(
    private val gen: Long,
    private val ctx: Context,
    private val startReason: String,
) : () -> Unit {
    /**
     * The generation is checked at the start and again after each wait. If a newer action has
     * bumped actionGen, this job quits instead of starting a VPN for a network state that no
     * longer applies.
     */
    override fun invoke() {
        var cancelWhy: String? = null
        try {
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "stale-gen=$gen now=${TrustedWifiAutoVpn.actionGen.get()}"
                return
            }
            if (!TrustedWifiAutoVpn.enabled(ctx)) {
                cancelWhy = "enabled=false"
                // Most exits that do not start the VPN empty lastActionKey. The first stale-gen
                // exit above is the only one that leaves it untouched.
                TrustedWifiAutoVpn.lastActionKey = ""
                return
            }
            // settleBeforeStart returns null when the job may continue; otherwise it returns
            // reason text that becomes cancelWhy. It receives the generation and a 4000 ms limit.
            cancelWhy = TrustedWifiAutoVpn.settleBeforeStart(ctx, gen, 4000L)
            if (cancelWhy != null) {
                TrustedWifiAutoVpn.lastActionKey = ""
                return
            }
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "stale-gen after settle"
                TrustedWifiAutoVpn.lastActionKey = ""
                return
            }
            // A failed 2500 ms wait for usable internet cancels with a long toast. Its reason
            // contains none of the hard-stop words, so the finally block may still schedule a
            // retry.
            if (!TrustedWifiAutoVpn.waitUsableInternet(ctx, gen, 2500L)) {
                TrustedWifiAutoVpn.lastActionKey = ""
                cancelWhy = "нет usable internet после settle"
                TrustedWifiAutoVpn.toastQuiet(ctx, "нет сети — VPN не включаю", long = true)
                return
            }
            if (!TrustedWifiAutoVpn.canAutoStart(ctx, fromTrustedWifi = true)) {
                TrustedWifiAutoVpn.lastActionKey = ""
                val why = TrustedWifiAutoVpn.autoStartBlockReason(ctx)
                cancelWhy = "canAutoStart=false why=$why"
                TrustedWifiAutoVpn.toastQuiet(ctx, why, long = true)
                return
            }
            // This is the final check before starting. Being back on trusted Wi-Fi produces a
            // reason containing "home-now", but because the same text also contains "stale-gen",
            // the finally block takes the stale-gen branch.
            if (TrustedWifiAutoVpn.isTrustedNow(ctx) || TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "home-now / stale-gen"
                TrustedWifiAutoVpn.lastActionKey = ""
                return
            }
            TrustedWifiAutoVpn.autostartLog("запускаю VPN/охоту start:$startReason gen=$gen")
            android.util.Log.i(
                "TrustedWifi",
                "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1 START fast gen=$gen fromTrustedWifi=true (skip sidecar/failover wait)",
            )
            var ok = TrustedWifiAutoVpn.runConnectPipeline(ctx, gen)

            // Один быстрый повтор внутри той же попытки (не через общий retry-план) —
            // только если первая не удалась, а gen/сеть всё ещё позволяют стартовать.
            if (!ok && TrustedWifiAutoVpn.actionGen.get() == gen && TrustedWifiAutoVpn.enabled(ctx) && !TrustedWifiAutoVpn.isTrustedNow(ctx)) {
                android.util.Log.w("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1 START retry once gen=$gen")
                TrustedWifiAutoVpn.autostartLog("pipeline fail — быстрый повтор 200мс gen=$gen")
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    cancelWhy = "interrupt на pipeline-retry"
                    return
                }
                // After the 200 ms pause, the second run requires the generation, the untrusted
                // network and canAutoStart to hold again. If any of them has changed, the retry is
                // skipped and ok stays false.
                if (TrustedWifiAutoVpn.actionGen.get() == gen && !TrustedWifiAutoVpn.isTrustedNow(ctx) && TrustedWifiAutoVpn.canAutoStart(ctx, fromTrustedWifi = true)) {
                    ok = TrustedWifiAutoVpn.runConnectPipeline(ctx, gen)
                }
            }

            // The result and timing are stored before the generation check. This means
            // startDoneAtMs and lastStartOk describe this attempt even when a newer generation has
            // already taken over.
            TrustedWifiAutoVpn.startDoneAtMs = System.currentTimeMillis()
            TrustedWifiAutoVpn.lastStartOk = ok
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "lost gen after pipeline gen=$gen"
                return
            }
            android.util.Log.i(
                "TrustedWifi",
                "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1 START done gen=$gen ok=$ok dt=${TrustedWifiAutoVpn.startDoneAtMs - TrustedWifiAutoVpn.startQueuedAtMs}ms",
            )
            // On success, the pending reason is cleared, the retry counter is set to zero and
            // cancelAutostartRetry is called, so the retry plan is reset.
            if (ok) {
                TrustedWifiAutoVpn.vpnStartedByTrustedWifi = true
                TrustedWifiAutoVpn.pendingStartReason = ""
                TrustedWifiAutoVpn.autostartRetryLeft = 0
                TrustedWifiAutoVpn.cancelAutostartRetry("ok")
                TrustedWifiAutoVpn.autostartLog("VPN старт ok start:$startReason dt=${TrustedWifiAutoVpn.startDoneAtMs - TrustedWifiAutoVpn.startQueuedAtMs}ms")
                TrustedWifiAutoVpn.announce(ctx, "Не дома — VPN вкл")
            } else {
                TrustedWifiAutoVpn.lastActionKey = ""
                cancelWhy = "pipeline ok=false"
                TrustedWifiAutoVpn.toastQuiet(ctx, "Не удалось авто-старт VPN", long = true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Не удалось авто-старт VPN")
            }
        } catch (e: Exception) {
            // Any exception counts as a failed start. If isFgsBlocked recognises it, the prompt
            // mentions the network change; any other exception gets a generic tap-to-connect
            // prompt.
            TrustedWifiAutoVpn.lastActionKey = ""
            TrustedWifiAutoVpn.lastStartOk = false
            TrustedWifiAutoVpn.startDoneAtMs = System.currentTimeMillis()
            cancelWhy = "exception:${e.message ?: e.javaClass.simpleName}"
            if (TrustedWifiAutoVpn.isFgsBlocked(e)) {
                TrustedWifiAutoVpn.toastQuiet(ctx, "Сеть сменилась — нажмите, чтобы включить VPN", long = true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Сеть сменилась — нажмите, чтобы включить VPN")
            } else {
                android.util.Log.w("TrustedWifi", "auto-start failed: ${e.message}")
                TrustedWifiAutoVpn.toastQuiet(ctx, "Нажмите, чтобы включить VPN", long = true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Нажмите, чтобы включить VPN")
            }
        } finally {
            // Only the job that still owns the current generation releases startInProgress. A
            // stale job therefore leaves the flag alone for the newer attempt.
            if (TrustedWifiAutoVpn.actionGen.get() == gen) TrustedWifiAutoVpn.startInProgress.set(false)
            cancelWhy?.let { why ->
                TrustedWifiAutoVpn.lastAutostartCancelWhy = why
                TrustedWifiAutoVpn.autostartLog("отменён — $why")
                // Жёсткая остановка: повтор не планируется, очередь автостарта сбрасывается.
                val hardStop = why.contains("radios-off") || why.contains("airplane")
                    || why.contains("home-now") || why.contains("enabled=false") || why.startsWith("stop:")
                // Branch order matters because the stale-gen test runs first. For example,
                // "home-now / stale-gen" only logs here and skips the hard-stop reset, even though
                // it also contains "home-now".
                when {
                    why.contains("stale-gen") ->
                        TrustedWifiAutoVpn.autostartLog("stale-gen — без retry этой генерации")
                    hardStop -> {
                        TrustedWifiAutoVpn.autostartRetryLeft = 0
                        TrustedWifiAutoVpn.pendingStartReason = ""
                        TrustedWifiAutoVpn.cancelAutostartRetry(why)
                    }
                    else -> {
                        // A retry is scheduled only when the user has not turned off the radios,
                        // neither AntiblockVpnService nor VlessEngine is running, and a pending
                        // start reason remains. For example, "pipeline ok=false" with an empty
                        // pendingStartReason is only logged.
                        val canRetry = !NetworkState.userKilledRadios(ctx)
                            && !AntiblockVpnService.isRunning
                            && !VlessEngine.isRunning
                            && TrustedWifiAutoVpn.pendingStartReason.isNotEmpty()
                        if (canRetry) TrustedWifiAutoVpn.scheduleAutostartRetry(ctx, why)
                        else TrustedWifiAutoVpn.autostartLog(
                            "retry не планирую — radios off / VPN up / no pending ($why)",
                        )
                    }
                }
            }
        }
    }
}
