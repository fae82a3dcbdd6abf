/*
 * Runs raw diagnostics for the activity, sending progress lines and then the finished raw report
 * through the same callback.
 */
package com.zalrotec.freeze.remote

internal class CollectRawDiagnostics(private val activity: AntiblockActivity) : (((String) -> Unit)) -> Unit {
    override fun invoke(emit: ((String) -> Unit)) {
        return emit.invoke(FullDiagnostics.collectRaw(activity, RawStatusEmitter(emit)))
    }

}
