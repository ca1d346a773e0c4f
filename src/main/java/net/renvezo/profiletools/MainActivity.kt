/*
 * Builds the whole screen in code as one scrolling column: for each section a title and body, a
 * state line, and Enable and Restore buttons, then Refresh and two settings shortcuts. Every
 * button except the shortcuts queues an action string on ProfileState.commands. There
 * profiles.execute runs it off the UI thread with a deadline 60 seconds ahead, and the Result is
 * posted back to show on the UI thread. Opening the screen runs "resume".
 */
package net.renvezo.profiletools

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private lateinit var oemDisabled: TextView
    /**
     * Maps each section key to its state line; onCreate fills it and show reads it.
     */
    private val states = mutableMapOf<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = text(R.string.working)
        for ((key, texts) in mapOf(
            "work" to listOf(R.string.work_title, R.string.work_body),
            "private" to listOf(R.string.private_title, R.string.private_warning),
            "regular" to listOf(R.string.regular_title, R.string.regular_body, R.string.additional_limits),
        )) {
            texts.forEach { text(it) }
            // Only the private section creates this note, and show writes to it on every result.
            if (key == "private") oemDisabled = text(R.string.private_oem_disabled)
            states[key] = text(R.string.unknown)
            // Action names join the key and the verb, so "regular" gives "regular_enable".
            button(R.string.enable) { run("${key}_enable") }
            button(R.string.restore) { run("${key}_restore") }
        }
        button(R.string.refresh) { run("status") }
        button(R.string.open_users) { startActivity(Intent(Settings.ACTION_USER_SETTINGS)) }
        button(R.string.open_security) { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
        setContentView(ScrollView(this).apply { addView(list) })
        run("resume")
    }

    /**
     * Each view is added as a side effect, so screen order equals call order, which the tests
     * index into.
     */
    private fun text(id: Int) = TextView(this).apply { setText(id); list.addView(this) }

    private fun button(id: Int, onClick: () -> Unit) =
        list.addView(Button(this).apply { setText(id); setOnClickListener { onClick() } })

    private fun run(action: String) {
        status.setText(R.string.working)
        ProfileState.commands.execute {
            val result = try {
                (application as ProfileToolsApp).profiles.execute(action, SystemClock.elapsedRealtime() + 60_000L)
            } catch (e: Exception) {
                // Any exception becomes error "command" with no fields, so every state line reads
                // Unknown.
                ProfileState.Result(emptyMap(), "command")
            }
            runOnUiThread { show(result) }
        }
    }

    private fun show(result: ProfileState.Result) {
        // Each error code has its string error_<code>; "command" and unknown codes share one.
        val error = result.error?.let { resources.getIdentifier("error_$it", "string", packageName) }
        // getIdentifier returns 0 when no string matches, which falls back to the shared message;
        // a null error means the check succeeded.
        status.setText(if (error == null) R.string.checked else if (error != 0) error else R.string.error_root_or_command)
        for ((key, view) in states) {
            view.setText(
                when (result.fields[key]) {
                    "true" -> R.string.restricted
                    "false" -> R.string.unrestricted
                    else -> R.string.unknown
                }
            )
        }
        // The OEM note shows only when private_oem is exactly "false"; a missing field hides it.
        oemDisabled.visibility = if (result.fields["private_oem"] == "false") View.VISIBLE else View.GONE
    }
}
