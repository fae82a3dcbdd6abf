/*
 * Keeps a thread-safe set of callbacks; adding the same lambda twice stores it once.
 */
package core

import java.util.concurrent.CopyOnWriteArraySet

/** Listeners of VPN state changes; the service and the engine call [notifyChanged] on each one. */
object VpnStateRegistry {
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    fun notifyChanged() {
        // Iterates over a snapshot, so a listener may remove itself mid-loop. A throwing listener
        // is swallowed and the others still run.
        for (listener in listeners) runCatching { listener() }
    }
}
