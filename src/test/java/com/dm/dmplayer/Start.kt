package com.dm.dmplayer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: launches the manifest's launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Host.follow(Host.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        Host.settle(4000)
        println("Screen: ${activity.javaClass.name}")
        Host.texts(activity.window.decorView).forEach { println("  $it") }
    }
}
