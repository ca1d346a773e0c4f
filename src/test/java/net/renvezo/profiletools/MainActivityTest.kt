/*
 * Drives MainActivity through its buttons against the fake phone folder that lockedDown writes,
 * checking the three state lines and the settings intents it starts. Each helper waits for the
 * command queue and then the main looper, so assertions see the result that was posted to the
 * screen.
 */
package net.renvezo.profiletools

import android.app.Activity
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: Activity

    private fun open(vararg changes: Pair<String, String>) {
        lockedDown(*changes)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        finishCommands()
    }

    private fun tap(label: String, index: Int = 0) {
        // index picks among views with the same label; sections come in the order work, private,
        // regular, so "Enable" at index 2 is the regular one.
        texts(activity).filter { it.text == label }[index].performClick()
        finishCommands()
    }

    /**
     * The state lines read top to bottom as work, private, regular.
     */
    private fun states() = texts(activity).map { "${it.text}" }.filter { it in listOf("Restricted", "Unrestricted", "Unknown") }

    @Test
    fun openingAndRefreshShowThePhone() {
        open("restrictions" to "no_add_private_profile system")
        // Only the private restriction is in the file, so only private reads Restricted.
        assertEquals(listOf("Unrestricted", "Restricted", "Unrestricted"), states())
        File(phone, "restrictions").writeText("")
        tap("Refresh")
        assertEquals(listOf("Unrestricted", "Unrestricted", "Unrestricted"), states())
    }

    @Test
    fun enableLiftsTheSectionsRestriction() {
        open()
        tap("Enable", 2)
        assertEquals(listOf("Restricted", "Restricted", "Unrestricted"), states())
    }

    @Test
    fun failedCommandShowsItsError() {
        open("users" to "0 full.SYSTEM current\n11 full.SECONDARY")
        tap("Restore", 2)
        // User 11 makes the restore fail; the status line is the first view added, so it holds the
        // error text.
        assertEquals("Remove the other users first.", texts(activity)[0].text)
        assertEquals(listOf("Restricted", "Restricted", "Restricted"), states())
    }

    @Test
    fun opensUsersAndSecuritySettings() {
        open()
        tap("Users settings")
        assertEquals(Settings.ACTION_USER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        tap("Security settings")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
