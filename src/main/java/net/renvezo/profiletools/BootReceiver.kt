package net.renvezo.profiletools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Started by BOOT_COMPLETED, so what was asked for is re-applied after a reboot.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as ProfileToolsApp).profiles.scheduleRecovery()
    }
}
