/*
 * Runs full diagnostics for the activity, sending progress lines and then the finished report
 * through the same callback.
 */
package com.zalrotec.freeze.remote

internal class CollectDiagnostics(private val activity: AntiblockActivity) : (((String) -> Unit)) -> Unit {
    override fun invoke(emit: ((String) -> Unit)) {
        return emit.invoke(FullDiagnostics.collect(activity, StatusEmitter(emit)))
    }

}
