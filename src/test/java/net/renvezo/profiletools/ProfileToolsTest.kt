/*
 * Calls ProfileToolsApp.profiles directly against the fake phone. The tests check status fields,
 * error codes, remembered requests, the override byte held in the Xposed stub's remote file, and
 * the recovery job scheduled at boot.
 */
package net.renvezo.profiletools

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Parcel
import android.os.SystemClock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileToolsTest {
    private val app get() = RuntimeEnvironment.getApplication() as ProfileToolsApp
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    private fun run(action: String) = app.profiles.execute(action, deadline())

    /**
     * Reads the first byte of the override file in the xposed.dir folder that the stub service
     * opens.
     */
    private fun override() = File(System.getProperty("xposed.dir"), OVERRIDE_FILE).readBytes()[0].toInt()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        finishCommands()
    }

    @Test
    fun overrideFollowsBindAndPrivateSpace() {
        // Lets the commands queued at startup finish before the byte is read.
        finishCommands()
        assertEquals(0, override())
        assertEquals("ProfileTools", app.getString(R.string.app_name))
        lockedDown()
        run("private_enable")
        // Running onCreate again makes the stub bind a service at once, after which the byte shows
        // the private request as 1.
        app.onCreate()
        finishCommands()
        assertEquals(1, override())
        assertEquals("true", run("private_restore").fields["private"])
        assertEquals(0, override())
        // With the OEM boolean false, private_enable still reports the restriction lifted and sets
        // the byte.
        lockedDown(OEM_PRIVATE_BOOLEAN to "false")
        assertEquals("false", run("private_enable").fields["private"])
        assertEquals(1, override())
    }

    @Test
    fun statusReadsEveryField() {
        lockedDown(OEM_PRIVATE_BOOLEAN to "false")
        val fields = mapOf("work" to "true", "private" to "true", "regular" to "true", "max" to "1",
            "switchable" to "false", "switch" to "0", "private_oem" to "false")
        // Result(fields) carries no error: every field that status reads, with all three sections
        // restricted.
        assertEquals(ProfileState.Result(fields), run("status"))
    }

    @Test
    fun workRequestIsResumedUntilRestored() {
        lockedDown()
        assertEquals("false", run("work_enable").fields["work"])
        // Resetting the phone puts the restriction back; the remembered work request makes resume
        // lift it again.
        lockedDown()
        assertEquals("false", run("resume").fields["work"])
        assertEquals("true", run("work_restore").fields["work"])
        assertFalse(app.profiles.hasRequestedProfiles())
    }

    @Test
    fun restoreIsRefusedWhilePrivateSpaceOrOtherUsersExist() {
        lockedDown("users" to "0 full.SYSTEM current\n10 profile.PRIVATE\n11 full.SECONDARY")
        run("private_enable")
        // With profile 10 PRIVATE present, the restore is refused and the private request is kept.
        assertEquals("private_exists", run("private_restore").error)
        assertTrue(app.profiles.wantsPrivate())
        val refused = run("regular_restore")
        assertEquals("users_exist", refused.error)
        // A refused restore still returns fields; here regular still reads "true".
        assertEquals("true", refused.fields["regular"])
    }

    @Test
    fun failuresGiveTheirCodes() {
        lockedDown("restrictions" to "no_add_managed_profile owner\nno_add_user admin")
        // A deadline equal to now gives "timeout" with no fields.
        assertEquals(ProfileState.Result(emptyMap(), "timeout"), app.profiles.execute("status", SystemClock.elapsedRealtime()))
        // Restrictions set by owner or admin instead of system come back with those words as error
        // codes.
        assertEquals("owner", run("work_enable").error)
        assertEquals("admin", run("regular_enable").error)
        File(phone, "resetprop").delete()
        assertEquals("resetprop", run("private_enable").error)
    }

    @Test
    fun bootRunsTheJobThatReenablesTheRequest() {
        boot()
        // Booting with no request schedules no job.
        assertEquals(0, jobs.allPendingJobs.size)
        lockedDown()
        run("work_enable")
        lockedDown()
        boot()
        assertNotNull(jobs.getPendingJob(ProfileState.RECOVERY_JOB_ID))
        val job = Robolectric.setupService(ProfileRecoveryJob::class.java)
        // onStartJob returns true, so the job finishes later, after the queued command;
        // finishCommands waits for it.
        assertTrue(job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain())))
        finishCommands()
        assertEquals("false", run("status").fields["work"])
        assertTrue(shadowOf(job).isJobFinished)
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }
}
