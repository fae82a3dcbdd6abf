/*
 * Asks for the verification code to be resent to the pending login and, on success, starts a
 * 60-second cooldown on the resend button, driven by tickResend re-posting itself through
 * host.uiHandler.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ResendAction(
    private val pendingRegLogin: Ref.ObjectRef<String?>,
    private val host: AntiblockActivity,
    private val verifyOk: TextView,
    private val verifyErr: TextView,
    private val resendLeft: Ref.IntRef,
    private val btnResend: Button,
) : () -> Unit {
    override fun invoke() {
        // A null pending login is sent as an empty string.
        val r = AuthHelper.doResendCode(pendingRegLogin.element.orEmpty())
        host.runOnUiThread {
            if (r.first) {
                verifyOk.text = "Код отправлен"
                verifyErr.text = ""
                resendLeft.element = 60
                tickResend()
            } else {
                // On success the button is re-enabled only by tickResend once the counter reaches
                // zero.
                btnResend.isEnabled = true
                verifyErr.text = r.second
            }
        }
    }

    // Counts the resend cooldown down once per second, then re-enables the button.
    private fun tickResend() {
        if (resendLeft.element <= 0) {
            btnResend.isEnabled = true
            btnResend.text = "Отправить повторно"
            return
        }
        btnResend.text = "Повторно через ${resendLeft.element}с"
        // The label shows the value before the decrement, so from 60 it reads 60 down to 1 and the
        // button returns on the 61st call.
        resendLeft.element--
        host.uiHandler.postDelayed({ tickResend() }, 1000)
    }
}
