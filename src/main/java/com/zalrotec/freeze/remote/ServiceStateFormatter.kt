/*
 * Formats a service as its display name followed by "=SMART_DNS" if it is in the given set,
 * otherwise "=VPS".
 */
package com.zalrotec.freeze.remote

class ServiceStateFormatter(private val smartDnsServices: Set<String>) : (String) -> CharSequence {
    override fun invoke(service: String) = "${AiSmartDnsPolicy.displayName(service)}=${if (smartDnsServices.contains(service)) "SMART_DNS" else "VPS"}"
}
