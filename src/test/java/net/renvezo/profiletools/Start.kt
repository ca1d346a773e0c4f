/*
 * Builds MainActivity on the default locked-down phone and waits for its opening command. It then
 * prints the title and each visible text, so views set GONE are skipped.
 */
package net.renvezo.profiletools

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: opens the app and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        lockedDown()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        finishCommands()
        println(activity.title)
        texts(activity).filter { it.visibility == View.VISIBLE }.forEach { println(it.text) }
    }
}
