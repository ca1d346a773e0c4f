/*
 * Reapplies requested profiles from the job scheduler by queuing one restoring readState pass on
 * the shared command executor. An AtomicBoolean shared with onStopJob stops a stopped job from
 * starting that pass or from calling jobFinished.
 */
package net.renvezo.profiletools

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

class ProfileRecoveryJob : JobService() {
    private var current: AtomicBoolean? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val profiles = (application as ProfileToolsApp).profiles
        // Returning false tells the scheduler the work is already done when no profile is
        // requested.
        if (!profiles.hasRequestedProfiles()) return false
        val running = AtomicBoolean(true)
        current = running
        ProfileState.commands.execute {
            if (!running.get()) return@execute
            val needsRetry = try {
                val deadline = SystemClock.elapsedRealtime() + 12_000L
                profiles.readState(restoreAllowed = true, deadlineMs = deadline).error != null
            } catch (e: Throwable) {
                true
            }
            // getAndSet makes jobFinished run at most once, and never after onStopJob has cleared
            // the flag; a retry is asked for only while some request remains.
            if (running.getAndSet(false)) {
                jobFinished(params, needsRetry && profiles.hasRequestedProfiles())
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        current?.set(false)
        return (application as ProfileToolsApp).profiles.hasRequestedProfiles()
    }
}
