/*
 * Checks whether the pending login's email is verified and, once it is, signs in with the stored
 * password and no token.
 */
package com.zalrotec.freeze.remote

import kotlin.jvm.internal.Ref

internal class VerifyPollTick(
    private val login: String,
    private val host: AntiblockActivity,
    private val ctx: AntiblockActivity,
    private val pendingRegPass: Ref.ObjectRef<String?>,
    private val gen: Int,
) : () -> Unit {
    override fun invoke() {
        if (!AuthHelper.isEmailVerified(login)) {
            // Not yet verified: the next check is scheduled 3 seconds later with the same gen, so
            // the generation check below still applies to it.
            host.uiHandler.postDelayed({ AntiblockActivity.startVerifyPollTick(gen, host, login, ctx, pendingRegPass) }, 3000)
            return
        }
        val signin = AuthHelper.finishRegistration(ctx, login, pendingRegPass.element.orEmpty(), null)
        host.runOnUiThread {
            // Ignore the result if a newer poll has started or the activity is closing.
            if (gen != host.loginVerifyPollGen || host.isFinishing) return@runOnUiThread
            if (signin.ok) {
                host.applyAuthSuccess(signin)
            }
        }
    }
}
