/*
 * Confirms the emailed code, then signs in with the pending credentials in two blocking calls.
 * finishRegistration runs only after doVerifyEmail succeeds and receives its token. Each outcome
 * is applied to widgets inside host.runOnUiThread.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class VerifyAction(
    private val ctx: AntiblockActivity,
    private val pendingRegLogin: Ref.ObjectRef<String?>,
    private val code: String,
    private val host: AntiblockActivity,
    private val pendingRegPass: Ref.ObjectRef<String?>,
    private val btnVerify: Button,
    private val verifyErr: TextView,
    private val verifyOk: TextView,
    private val payBtnReg: Button,
) : () -> Unit {
    override fun invoke() {
        val v = AuthHelper.doVerifyEmail(ctx, pendingRegLogin.element.orEmpty(), code)
        if (!v.ok) {
            host.runOnUiThread {
                btnVerify.isEnabled = true
                btnVerify.text = "Подтвердить"
                verifyErr.text = v.error ?: "Ошибка"
            }
            return
        }
        val login = AuthHelper.finishRegistration(ctx, pendingRegLogin.element.orEmpty(), pendingRegPass.element.orEmpty(), v.token)
        host.runOnUiThread {
            btnVerify.isEnabled = true
            btnVerify.text = "Подтвердить"
            if (login.ok) {
                // A successful sign-in stops the verification poll before the auth state is
                // applied.
                AntiblockActivity.stopVerifyPoll(host)
                verifyOk.text = "Email подтверждён!"
                host.applyAuthSuccess(login)
            } else {
                verifyErr.text = login.error ?: "Ошибка входа"
                // As in login, a paywall error or an expired result reveals the register pane's
                // pay button with the returned payUrl.
                if (AuthHelper.isPaywallMessage(login.error) || login.expired) {
                    AntiblockActivity.showPay(ctx, payBtnReg, login.payUrl)
                }
            }
        }
    }
}
