/*
 * Handles the status broadcasts that PackageInstaller sends for an install session. When the
 * installer asks for user confirmation, it opens the system's confirmation screen. On success, it
 * records a self-update if the broadcast carries EXTRA_SELF_UPDATE, and it reports any other
 * status as an error in a toast.
 */
package com.zalrotec.freeze

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

import com.zalrotec.freeze.remote.UpdateChecker

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, it defaults to STATUS_FAILURE, so such a broadcast falls
        // through to the error branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra; older versions need the deprecated
                // untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)

                // A receiver's context is not an activity, so NEW_TASK is required to start an
                // activity from it.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    context.startActivity(confirm)
                } catch (e: Exception) {

                    Toast.makeText(context, "Не удалось открыть установщик: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // The flag defaults to false, so only installs whose result intent carries it are
                // treated as self-updates.
                val isSelfUpdate = intent.getBooleanExtra(EXTRA_SELF_UPDATE, false)
                if (isSelfUpdate) {
                    UpdateChecker.markAsUpdated(context)
                }
                Toast.makeText(
                    context,
                    if (isSelfUpdate) "APK успешно обновлён" else "APK успешно установлен",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                // Shows the numeric status code when the installer gives no message.
                Toast.makeText(context, "Ошибка установки: ${msg ?: status}", Toast.LENGTH_LONG).show()
            }
        }
    }
    companion object {
        const val EXTRA_SELF_UPDATE = "com.zalrotec.freeze.extra.SELF_UPDATE"
    }
}
