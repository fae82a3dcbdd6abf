/*
 * Runs the diagnostic probe for the activity, passing the caller's callback straight through.
 */
package com.zalrotec.freeze.remote

internal class RunDiagnosticProbe(private val activity: AntiblockActivity) : (((String) -> Unit)) -> Unit {
    override fun invoke(emit: ((String) -> Unit)) {
        DiagnosticProbe.run(activity, emit)
    }

}
