package net.renvezo.profiletools

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File

val phone = File(System.getenv("PHONE_DIR"))

/** A phone with all three restricted and max 1, then [changes]. */
fun lockedDown(vararg changes: Pair<String, String>) {
    phone.deleteRecursively()
    phone.mkdirs()
    (mapOf(
        "restrictions" to "no_add_managed_profile system\nno_add_private_profile system\nno_add_user system",
        "fw.max_users" to "1", "fw.show_multiuserui" to "false", "user_switcher_enabled" to "0",
        "users" to "0 full.SYSTEM current", "resetprop" to "",
    ) + changes).forEach { (name, text) -> File(phone, name).writeText("$text\n") }
}

fun deadline() = SystemClock.elapsedRealtime() + 60_000L

/** Waits for the queued commands, then for what they post to the UI thread. */
fun finishCommands() {
    ProfileState.commands.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

fun texts(activity: Activity): List<TextView> {
    val list = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    return (0 until list.childCount).map { list.getChildAt(it) as TextView }
}
