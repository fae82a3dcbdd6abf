/*
 * Wraps a string callback and forwards each raw status line to it unchanged.
 */
package com.zalrotec.freeze.remote

internal class RawStatusEmitter(private val emit: (String) -> Unit) : (String) -> Unit {
    override fun invoke(status: String) {
        emit(status)
    }

}
