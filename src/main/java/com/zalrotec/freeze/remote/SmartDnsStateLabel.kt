/*
 * Builds a label from the service's display name, then "=Smart DNS" if the service is in the set,
 * else "=VPS".
 */
package com.zalrotec.freeze.remote

internal class SmartDnsStateLabel(private val smartDnsServices: Set<String>) : (String) -> CharSequence {
    override fun invoke(service: String): CharSequence {
        return AiSmartDnsPolicy.displayName(service) + "=" + if (service in smartDnsServices) "Smart DNS" else "VPS"
    }

}
