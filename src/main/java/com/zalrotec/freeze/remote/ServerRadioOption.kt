/*
 * Holds one server choice: its label, rid, stag and the on flag.
 */
package com.zalrotec.freeze.remote

class ServerRadioOption(val label: CharSequence, val rid: Int, val stag: String, val on: Boolean)
