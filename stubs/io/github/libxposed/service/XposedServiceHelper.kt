// Stand-in for the Xposed service library: as the framework would, it binds one service to each
// listener at once.
package io.github.libxposed.service

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    fun registerListener(listener: OnServiceListener) = listener.onServiceBind(XposedService())
}
