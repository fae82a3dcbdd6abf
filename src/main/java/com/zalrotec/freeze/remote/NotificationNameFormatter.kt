/*
 * Function object that maps a package name to the display name AiSmartDnsPolicy gives it.
 */
package com.zalrotec.freeze.remote

object NotificationNameFormatter : (String) -> CharSequence {
    override fun invoke(packageName: String) = AiSmartDnsPolicy.displayName(packageName)
}
