package com.zalrotec.freeze.remote

/** Prefs of the app-control voucher; logout clears the voucher code and its validity. */
object AppControlHelper {
    const val PREFS = "app_control"
    const val KEY_VOUCHER_CODE = "voucher_code"
    const val KEY_VOUCHER_VALID_UNTIL_MS = "voucher_valid_until_ms"
}
