package com.dm.dmplayer

/**
 * Build constants; this build has no Gradle to generate them.
 */
object BuildConfig {
    const val DEBUG = false
    const val VERSION_CODE = 1
}
