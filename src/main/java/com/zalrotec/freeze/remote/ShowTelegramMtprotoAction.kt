/*
 * Deferred action that opens the activity's Telegram MTProto dialog when invoked.
 */
package com.zalrotec.freeze.remote

internal class ShowTelegramMtprotoAction(private val activity: AntiblockActivity) : () -> Unit {
    override fun invoke() {
        activity.showTelegramMtprotoDialog()
    }

}
