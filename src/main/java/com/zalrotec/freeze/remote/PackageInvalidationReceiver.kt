/*
 * Drops AntiblockVpnService's cached effective-app list on every broadcast it receives, ignoring
 * the intent, so registration alone decides what triggers it.
 */
package com.zalrotec.freeze.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageInvalidationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = AntiblockVpnService.invalidateEffectiveAppsCache()
}
