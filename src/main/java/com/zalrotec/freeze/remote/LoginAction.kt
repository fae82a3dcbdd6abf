/*
 * Runs one login attempt and routes its result to one of three UI outcomes. AuthHelper.doLogin is
 * called directly in invoke, and all widget changes happen afterward inside host.runOnUiThread.
 * The credential holders are Ref objects shared with the other auth actions, so the values stored
 * here are the ones later verify and resend calls use.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class LoginAction(
    private val ctx: AntiblockActivity,
    private val user: String,
    private val pass: String,
    private val host: AntiblockActivity,
    private val btnLogin: Button,
    private val pendingRegLogin: Ref.ObjectRef<String?>,
    private val pendingRegPass: Ref.ObjectRef<String?>,
    private val verifyHint: TextView,
    private val errText: TextView,
    private val payBtnLogin: Button,
    private val tabLogin: TextView,
    private val tabReg: TextView,
    private val loginPane: LinearLayout,
    private val registerPane: LinearLayout,
    private val sessionsHeader: LinearLayout,
    private val sessionsBody: LinearLayout,
    private val regForm: LinearLayout,
    private val regVerify: LinearLayout,
    private val verifyErr: TextView,
    private val verifyOk: TextView,
    private val resendLeft: Ref.IntRef,
    private val btnResend: Button,
    private val payBtnReg: Button,
) : () -> Unit {
    override fun invoke() {
        val r = AuthHelper.doLogin(ctx, user, pass)
        host.runOnUiThread {
            // The button is re-enabled and relabelled on every outcome, before the result is
            // examined.
            btnLogin.isEnabled = true
            btnLogin.text = "Войти"
            when {
                r.ok -> host.applyAuthSuccess(r)
                r.needsVerification -> {
                    // An unverified account has its credentials saved first, then is moved to the
                    // register tab's verification step for this user.
                    pendingRegLogin.element = user
                    pendingRegPass.element = pass
                    AntiblockActivity.switchAuthTab(tabLogin, host, tabReg, loginPane, registerPane, sessionsHeader, sessionsBody, true)
                    AntiblockActivity.showVerifyStep(regForm, regVerify, verifyHint, verifyErr, verifyOk,
                        pendingRegLogin, resendLeft, btnResend, payBtnLogin, payBtnReg, host, ctx, pendingRegPass, user)
                    verifyHint.text = "Подтвердите email — код уже отправлен"
                }
                else -> {
                    errText.text = r.error ?: "Ошибка"
                    // The pay button is shown when the error text counts as a paywall message or
                    // when the result is flagged expired, and it gets the result's payUrl.
                    if (AuthHelper.isPaywallMessage(r.error) || r.expired) {
                        AntiblockActivity.showPay(ctx, payBtnLogin, r.payUrl)
                    }
                }
            }
        }
    }
}
