package com.zalrotec.freeze.remote

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import core.JobLog

import java.util.concurrent.atomic.AtomicInteger

class WhitelistRefreshJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // The work runs on a worker thread, not on the JobService main thread.
        val localJobId = jobCounter.incrementAndGet()
        Thread({
            // If onStopJob recorded this job's id, jobFinished asks for a reschedule.
            val wasStopped = stoppedJobId.get() == localJobId
            jobFinished(params, wasStopped)
        }, "wl-autorefresh-job").apply {
            isDaemon = true
            start()
        }
        // true means the work goes on after return and is ended by jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        val stoppedJobId = jobCounter.get()
        Companion.stoppedJobId.set(stoppedJobId)
        val stopMessage =
            "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 onStopJob reschedule=true claimedFinished=false"
        Log.i("WlAutoRefresh", stopMessage)
        JobLog.append("wl-job", "onStop reschedule=true claimedFinished=false")
        // true asks the scheduler to run the job again.
        return true
    }

    companion object {
        @JvmField
        val jobCounter = AtomicInteger(0)

        @JvmField
        val stoppedJobId = AtomicInteger(-1)
    }
}
