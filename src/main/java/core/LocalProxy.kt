/*
 * Reports the local proxy as running exactly when VlessEngine.isRunning() is true, checked again
 * on every read.
 */
package core

import com.zalrotec.freeze.remote.VlessEngine

/** The local proxy is the engine's live core. */
object LocalProxy {
    val isRunning: Boolean get() = VlessEngine.isRunning()
}
