/*
 * Writes each job event as one info line under the JobLog tag, with the caller's tag in brackets,
 * e.g. "[sync] done".
 */
package core

import android.util.Log

/** The log of background jobs: one tagged line per job event. */
object JobLog {
    fun append(tag: String, msg: String) {
        Log.i("JobLog", "[$tag] $msg")
    }
}
