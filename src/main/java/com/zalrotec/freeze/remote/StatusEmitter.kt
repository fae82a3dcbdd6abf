/*
 * Wraps a string callback and forwards each status line to it unchanged.
 */
package com.zalrotec.freeze.remote

internal class StatusEmitter(private val emit: (String) -> Unit) : (String) -> Unit {
    override fun invoke(status: String) {
        emit(status)
    }

}
