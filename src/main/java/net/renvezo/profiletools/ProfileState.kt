/*
 * Keeps per-profile requests for "work", "private" and "regular" in private preferences and runs
 * profile actions by piping the bundled profiles.sh script to a root shell. execute changes one
 * request and runs the matching command. readState runs "status" and, when restoring is allowed,
 * re-runs the enable command for each requested profile whose status shows it needs one. Every
 * command goes through root, which parses key=value output into a Result and turns timeouts,
 * nonzero exits and I/O errors into an error string. The single-thread commands executor runs work
 * queued by the recovery job and the app one task at a time.
 */
package net.renvezo.profiletools

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProfileState(private val app: ProfileToolsApp) {
    /**
     * error is null on success; otherwise it is a short code such as "timeout", "root", "command"
     * or the script's ERROR value.
     */
    data class Result(val fields: Map<String, String>, val error: String? = null)

    private val prefs: SharedPreferences = app.getSharedPreferences("requested_profiles", Context.MODE_PRIVATE)
    private val keys = listOf("work", "private", "regular")

    @Throws(IOException::class, InterruptedException::class)
    fun execute(action: String, deadlineMs: Long): Result {
        if (action == "status") return readState(restoreAllowed = false, deadlineMs)
        if (action == "resume") return readState(restoreAllowed = true, deadlineMs)
        val key = action.substringBefore('_')
        require(key in keys && action in listOf("${key}_enable", "${key}_restore"))
        val enabling = action.endsWith("_enable")
        val previousRequest = prefs.getBoolean(key, false)

        if (!enabling) {
            // Clear the request before running the command.
            save(key, false)
        }
        val result = root(action, deadlineMs)
        if (
            !enabling &&
            result.error == "private_exists" &&
            previousRequest
        ) {
            // Keep the earlier request when the private profile still exists.
            save(key, true)
        }
        /**
         * Only a successful enable records the request, so a failed enable leaves the earlier
         * value.
         */
        if (enabling && result.error == null) save(key, true)
        if (key == "private" && !enabling && result.error == null) {
            app.setOemOverride(false)
        }
        if (
            key == "private" &&
            enabling &&
            result.error == null &&
            result.fields["private_oem"] == "false"
        ) {
            // When the override is written, state is read again so the returned fields reflect it;
            // otherwise the enable result is returned unchanged.
            if (app.setOemOverride(true)) return readState(restoreAllowed = false, deadlineMs)
        }
        if (result.error != null) {
            // On failure a fresh status is paired with the command's error, so callers still get
            // current fields.
            val status = root("status", deadlineMs)
            return Result(status.fields, result.error)
        }
        return result
    }

    @Throws(IOException::class, InterruptedException::class)
    fun readState(restoreAllowed: Boolean, deadlineMs: Long): Result {
        var result = root("status", deadlineMs)
        // A failed status read, or restoreAllowed false, returns the status result as is.
        if (!restoreAllowed || result.error != null) return result
        for (key in keys.filter { prefs.getBoolean(it, false) }) {
            // Each key is checked against the most recent command's fields, so after an enable the
            // next key sees that command's output.
            val fields = result.fields
            // A "max" below 2 counts as low; a missing or non-numeric value is read as 0. For
            // example, max=1 sets lowMax.
            val lowMax = key in listOf("private", "regular") &&
                (fields["max"]?.toIntOrNull() ?: 0) < 2
            val needsEnable = fields[key] == "true" || lowMax ||
                (key == "regular" && (fields["switchable"] != "true" || fields["switch"] != "1"))
            if (needsEnable) {
                result = root("${key}_enable", deadlineMs)
                // The error is paired with the fields from before the failed command, and the
                // remaining keys are skipped.
                if (result.error != null) return Result(fields, result.error)
            }
            if (key == "private" && fields["private_oem"] == "false") app.setOemOverride(true)
        }
        return result
    }

    fun wantsPrivate(): Boolean = prefs.getBoolean("private", false)
    fun hasRequestedProfiles(): Boolean = keys.any { prefs.getBoolean(it, false) }

    private fun save(key: String, value: Boolean) {
        // commit writes synchronously; once no request remains, any pending recovery job is
        // cancelled.
        prefs.edit().putBoolean(key, value).commit()
        if (!hasRequestedProfiles()) {
            app.getSystemService(JobScheduler::class.java).cancel(RECOVERY_JOB_ID)
        }
    }

    fun scheduleRecovery() {
        if (!hasRequestedProfiles()) return
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // A job that is already pending is left alone, so repeated calls do not reset its delay.
        if (scheduler.getPendingJob(RECOVERY_JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(
                RECOVERY_JOB_ID,
                ComponentName(app, ProfileRecoveryJob::class.java),
            ).setMinimumLatency(2_000L).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()
        )
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun root(action: String, deadlineMs: Long): Result {
        // A deadline that has already passed gives "timeout" without starting a process.
        val remainingMs = deadlineMs - SystemClock.elapsedRealtime()
        if (remainingMs <= 0L) return Result(emptyMap(), "timeout")
        val dir = File(app.filesDir, "restore").absolutePath
        // Each ' becomes '\'' so the path stays one shell argument; /a/b'c becomes '/a/b'\''c'.
        val quoted = "'${dir.replace("'", "'\\''")}'"
        val output = File.createTempFile("profile-result-", ".txt", app.cacheDir)
        var process: Process? = null
        return try {
            val script = app.assets.open("profiles.sh").use { it.readBytes() }
            // sh -s reads the script from stdin, and the action and path become its positional
            // arguments; stderr is merged into the output file.
            process = ProcessBuilder("su", "-c", "/system/bin/sh -s -- $action $quoted")
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start()
            // Closing stdin after writing lets the shell reach the end of the script.
            process.outputStream.use { it.write(script) }
            if (!process.waitFor(remainingMs, TimeUnit.MILLISECONDS)) {
                Result(emptyMap(), "timeout")
            } else {
                val fields = output.useLines { lines ->
                    lines.mapNotNull {
                        // Lines without '=' are dropped, and only the first '=' splits, so values
                        // may contain '='; a repeated key keeps its last value.
                        val separator = it.indexOf('=')
                        if (separator < 0) null else it.substring(0, separator) to it.substring(separator + 1)
                    }.toMap()
                }
                // A nonzero exit takes the script's ERROR field, or "command" if there is none.
                Result(fields, if (process.exitValue() == 0) null else fields["ERROR"] ?: "command")
            }
        } catch (e: IOException) {
            // An IOException from reading the asset, starting su or reading the output is reported
            // as "root".
            Result(emptyMap(), "root")
        } finally {
            // Kills a process still alive after a timeout; the temp file is removed on every path.
            process?.let { if (it.isAlive) it.destroyForcibly() }
            output.delete()
        }
    }

    companion object {
        const val RECOVERY_JOB_ID = 1
        /**
         * A single thread keeps root commands and override writes from overlapping.
         */
        val commands: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
