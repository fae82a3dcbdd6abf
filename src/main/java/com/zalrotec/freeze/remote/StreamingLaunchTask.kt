/*
 * Runs a job that reports lines through a callback, redacting each line and appending it to the
 * log view on the UI thread, then scrolling to the bottom.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class StreamingLaunchTask(private val runner: ((String) -> Unit) -> Unit, private val activity: AntiblockActivity, private val logView: TextView, private val sv: ScrollView, private val btn: Button?) : () -> Unit {
    override fun invoke() {
        try {
            runner { line -> val safeLine = FullDiagnostics.redactReport(line); activity.runOnUiThread { logView.append("$safeLine\n"); sv.post { sv.fullScroll(ScrollView.FOCUS_DOWN) } } }
        } catch (e: Throwable) {
            // Every throwable, errors included, is caught so the button is still restored below;
            // the message is redacted like ordinary lines.
            val safeError = FullDiagnostics.redactReport("\n[ОШИБКА] ${e.javaClass.simpleName}: ${e.message}\n")
            activity.runOnUiThread { logView.append(safeError) }
        }
        // Runs after both success and failure: re-enables the optional button, relabels it for
        // another run and shows a completion toast.
        activity.runOnUiThread { btn?.isEnabled = true; btn?.text = "Ещё раз"; Toast.makeText(activity, "Готово — «Копировать» и пришли мне", Toast.LENGTH_LONG).show() }
    }
}
