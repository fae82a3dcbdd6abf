package com.zalrotec.freeze

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Uncaught exceptions go to filesDir/crash_log.txt, then on to the handler installed before. */
object CrashLog {
    private const val FILE = "crash_log.txt"
    private const val MAX_BYTES = 128 * 1024L

    @Volatile private var installed = false

    fun install(app: Context) {
        if (installed) return
        installed = true
        val file = File(app.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                if (file.length() > MAX_BYTES) file.writeText(file.readText().takeLast((MAX_BYTES / 2).toInt()))
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                file.appendText("=== $stamp thread=${thread.name}\n$trace\n")
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
