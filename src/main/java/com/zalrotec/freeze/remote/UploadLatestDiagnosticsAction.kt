/*
 * Uploads the latest raw diagnostics to the VPS and then reports the outcome on the UI thread. The
 * activity's in-flight flag is cleared as soon as the upload call returns or throws. After that,
 * the upload button is re-enabled and its label is restored. On success, the published report
 * opens through a view intent. On failure, the returned message is shown in a toast.
 */
package com.zalrotec.freeze.remote

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.Toast

internal class UploadLatestDiagnosticsAction(private val activity: AntiblockActivity, private val uploadButton: Button) : () -> Unit {
    override fun invoke() {
        val result: Pair<Boolean, String>
        try {
            result = FullDiagnostics.uploadLatestRawToVps(activity)
        } finally {
            activity.latestDiagUploadInFlight = false
        }
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                uploadButton.isEnabled = true
                uploadButton.text = "На VPS"
                if (result.first) {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "Отправлено", 0).show()
                    try {
                        activity.startActivity(Intent("android.intent.action.VIEW",
                            Uri.parse("https://diag-host.example:8443/latest-android-diag.txt")))
                    } catch (_: Throwable) {
                        Toast.makeText(activity,
                            "https://diag-host.example:8443/latest-android-diag.txt",
                            Toast.LENGTH_LONG).show()
                    }
                } else {
                    // On failure, second holds the message to display.
                    Toast.makeText(activity, result.second, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

}
