/*
 * A periodic JobService that refreshes the whitelist pool while neither AntiblockVpnService nor
 * VlessEngine is running. The work runs on a daemon thread and ends with jobFinished. schedule
 * registers the job under a fixed ID to run on an unmetered network at the Wi-Fi background
 * interval. Two shared counters link onStartJob and onStopJob: each start takes a new id,
 * onStopJob records the current id, and the worker asks for a reschedule only when its own id was
 * recorded.
 */
package com.zalrotec.freeze.remote

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

import core.JobLog

import java.util.concurrent.atomic.AtomicInteger

class WhitelistRefreshJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // The work runs on a worker thread, not on the JobService main thread.
        val localJobId = jobCounter.incrementAndGet()
        Thread({
            // Off VPN only: with the tunnel up the pool is refreshed through the tunnel.
            if (!AntiblockVpnService.isRunning() && !VlessEngine.isRunning()) {
                val r = WhitelistSubscription.refreshPoolIfStale(applicationContext, WhitelistSubscription.WIFI_BACKGROUND_REFRESH_INTERVAL_MIN)
                Log.i("WlAutoRefresh", "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 pool=${r.poolSize} fetched=${r.fetched}")
                JobLog.append("wl-job", "refresh pool=${r.poolSize} fetched=${r.fetched} changed=${r.contentChanged}")
            }
            // True only if onStopJob ran while this job's id was the latest. For example, if job 3
            // is stopped, stoppedJobId becomes 3 and the worker calls jobFinished(params, true).
            val wasStopped = stoppedJobId.get() == localJobId
            jobFinished(params, wasStopped)
        }, "wl-autorefresh-job").apply {
            isDaemon = true
            start()
        }
        // Returning true tells the scheduler the work continues after this method returns, until
        // jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // The latest issued id is recorded, which matches the running worker when only one job is
        // active.
        val stoppedJobId = jobCounter.get()
        Companion.stoppedJobId.set(stoppedJobId)
        val stopMessage =
            "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 onStopJob reschedule=true claimedFinished=false"
        Log.i("WlAutoRefresh", stopMessage)
        JobLog.append("wl-job", "onStop reschedule=true claimedFinished=false")
        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }

    companion object {
        const val JOB_ID = 4102

        /** The periodic off-VPN pool refresh, on an unmetered network, at the Wi-Fi background interval. */
        fun schedule(ctx: Context) {
            // Without a JobScheduler service, nothing is scheduled and no error is raised.
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Scheduling again under the same JOB_ID replaces the earlier job with that ID instead
            // of adding a second one.
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(ctx, WhitelistRefreshJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPeriodic(WhitelistSubscription.WIFI_BACKGROUND_REFRESH_INTERVAL_MS)
                .build())
        }

        @JvmField
        val jobCounter = AtomicInteger(0)

        @JvmField
        val stoppedJobId = AtomicInteger(-1)
    }
}
