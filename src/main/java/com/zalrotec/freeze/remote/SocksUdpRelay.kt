package com.zalrotec.freeze.remote

import java.util.concurrent.ConcurrentHashMap

/** Failed SOCKS UDP ASSOCIATE signals per (route epoch, carrier); a committed carrier clears its own. */
object SocksUdpRelay {
    private val associateSignalQuarantine = ConcurrentHashMap.newKeySet<String>()

    fun clearAssociateSignalQuarantine(epoch: Int, carrierUri: String) {
        associateSignalQuarantine.remove("$epoch|${VlessEngine.carrierFingerprint(carrierUri)}")
    }
}
