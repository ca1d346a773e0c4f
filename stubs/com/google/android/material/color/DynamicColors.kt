// Stand-in for the Material library's DynamicColors, which can't run here: each activity keeps
// its manifest theme.
package com.google.android.material.color

import android.app.Application

object DynamicColors {
    fun applyToActivitiesIfAvailable(application: Application) {}
}
