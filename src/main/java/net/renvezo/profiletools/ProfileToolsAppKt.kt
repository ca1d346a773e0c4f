@file:JvmName("ProfileToolsAppKt")

package net.renvezo.profiletools

const val OEM_PRIVATE_BOOLEAN =
    "zz_moto_config_private_space_enabled"
/**
 * Remote file opened through the Xposed service by setOemOverride.
 */
const val OVERRIDE_FILE = "private-space-oem"
