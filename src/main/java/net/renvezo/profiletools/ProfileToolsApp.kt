/*
 * Applies dynamic colors, owns the lazily created ProfileState, and tracks the bound Xposed
 * service so setOemOverride can write a one-byte flag to its remote file. On each bind, that flag
 * is resynced on the command executor to the stored private-profile request.
 */
package net.renvezo.profiletools

import android.app.Application
import android.os.ParcelFileDescriptor
import com.google.android.material.color.DynamicColors
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

const val OEM_PRIVATE_BOOLEAN =
    "zz_moto_config_private_space_enabled"
const val OVERRIDE_FILE = "private-space-oem"

class ProfileToolsApp : Application() {
    @Volatile
    private var service: XposedService? = null
    internal val profiles by lazy { ProfileState(this) }

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
        XposedServiceHelper.registerListener(
            object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(bound: XposedService) {
                    service = bound
                    ProfileState.commands.execute {
                        // The identity check skips the write if another bind or a death replaced
                        // this service before the task ran.
                        if (service === bound) setOemOverride(profiles.wantsPrivate())
                    }
                }

                override fun onServiceDied(dead: XposedService) {
                    if (service === dead) service = null
                }
            }
        )
    }

    internal fun setOemOverride(enabled: Boolean): Boolean {
        val bound = service ?: return false
        // Any failure opening or writing the remote file yields false; true means the byte 1 or 0
        // was written and the stream closed.
        return runCatching {
            ParcelFileDescriptor.AutoCloseOutputStream(bound.openRemoteFile(OVERRIDE_FILE)).use { output ->
                output.write(if (enabled) 1 else 0)
            }
            true
        }.getOrElse { false }
    }
}
