package com.dm.dmplayer

import android.app.Application
import com.dm.dmplayer.util.AppUpdateManager

/**
 * Holds the one AppUpdateManager shared by MainActivity's start-up check and Settings.
 */
class DMPlayerApplication : Application() {
    val appUpdateManager: AppUpdateManager by lazy { AppUpdateManager() }
}
