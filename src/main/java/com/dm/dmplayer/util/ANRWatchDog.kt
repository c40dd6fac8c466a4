package com.dm.dmplayer.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * A background thread posts a tick to the main looper every timeoutMs and logs the main thread's
 * stack when the tick has not run by the next check.
 */
class ANRWatchDog(private val activity: Activity, private val timeoutMs: Long) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var tickAnswered = true
    @Volatile private var running = false
    private var watchdogThread: Thread? = null

    private val tick = Runnable { tickAnswered = true }

    fun start() {
        if (running) return
        running = true
        watchdogThread = Thread({
            while (running) {
                tickAnswered = false
                mainHandler.post(tick)
                try {
                    Thread.sleep(timeoutMs)
                } catch (e: InterruptedException) {
                    break
                }
                if (running && !tickAnswered) {
                    val mainThread = Looper.getMainLooper().thread
                    Log.w(TAG, "Main thread of ${activity.javaClass.simpleName} did not respond within $timeoutMs ms")
                    Log.w(TAG, mainThread.stackTrace.joinToString("\n") { "    at $it" })
                }
            }
        }, "ANRWatchDog").apply {
            isDaemon = true
            start()
        }
        Log.d(TAG, "Started with a $timeoutMs ms timeout")
    }

    fun stop() {
        running = false
        watchdogThread?.interrupt()
        watchdogThread = null
        mainHandler.removeCallbacks(tick)
        Log.d(TAG, "Stopped")
    }

    companion object {
        private const val TAG = "ANRWatchDog"
    }
}
