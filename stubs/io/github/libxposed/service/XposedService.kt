// Stand-in for the Xposed service library: the service that the Xposed framework hands the app.
// Its remote files are plain files in the folder that the system property xposed.dir names.
package io.github.libxposed.service

import android.os.ParcelFileDescriptor
import java.io.File

class XposedService {
    fun openRemoteFile(name: String): ParcelFileDescriptor {
        val dir = File(System.getProperty("xposed.dir", System.getProperty("java.io.tmpdir") + "/xposed"))
        dir.mkdirs()
        return ParcelFileDescriptor.open(File(dir, name), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }
}
