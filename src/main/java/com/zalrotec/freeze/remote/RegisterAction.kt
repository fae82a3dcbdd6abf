/*
 * Submits one registration and, on success, moves the form to the email verification step.
 * AuthHelper.doRegister runs directly in invoke, and its result is applied to widgets inside
 * host.runOnUiThread. The pending login, password and email are saved into Ref holders shared with
 * the verify and resend actions.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class RegisterAction(
    private val ctx: AntiblockActivity,
    private val user: String,
    private val pass: String,
    private val email: String,
    private val host: AntiblockActivity,
    private val btnCreate: Button,
    private val pendingRegLogin: Ref.ObjectRef<String?>,
    private val pendingRegPass: Ref.ObjectRef<String?>,
    private val pendingRegEmail: Ref.ObjectRef<String?>,
    private val regErr: TextView,
    private val payBtnReg: Button,
    private val regForm: LinearLayout,
    private val regVerify: LinearLayout,
    private val verifyHint: TextView,
    private val verifyErr: TextView,
    private val verifyOk: TextView,
    private val resendLeft: Ref.IntRef,
    private val btnResend: Button,
    private val payBtnLogin: Button,
) : () -> Unit {
    override fun invoke() {
        val r = AuthHelper.doRegister(ctx, user, pass, email)
        host.runOnUiThread {
            btnCreate.isEnabled = true
            btnCreate.text = "Создать аккаунт"
            if (r.ok) {
                // A login returned by the server replaces the typed user name; only a null falls
                // back to user.
                pendingRegLogin.element = r.login ?: user
                pendingRegPass.element = pass
                pendingRegEmail.element = email
                // A non-empty emailWarning is shown as a long toast but does not stop the
                // verification step.
                if (!r.emailWarning.isNullOrEmpty()) {
                    Toast.makeText(ctx, r.emailWarning, Toast.LENGTH_LONG).show()
                }
                AntiblockActivity.showVerifyStep(regForm, regVerify, verifyHint, verifyErr, verifyOk,
                    pendingRegLogin, resendLeft, btnResend, payBtnLogin, payBtnReg, host, ctx, pendingRegPass, email)
            } else {
                regErr.text = r.error ?: "Ошибка"
                // Unlike login, the pay button here gets no URL and ignores any expired flag.
                if (AuthHelper.isPaywallMessage(r.error)) {
                    AntiblockActivity.showPay(ctx, payBtnReg, null)
                }
            }
        }
    }
}
