/*
 * Predicate object, true for packages that AntiblockVpnService classifies as Telegram.
 */
package com.zalrotec.freeze.remote

object TelegramPackageFilter : (String) -> Boolean {
    override fun invoke(packageName: String) = AntiblockVpnService.isTelegramPackageName(packageName)
}
