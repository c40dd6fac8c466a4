package com.dm.dmplayer.util

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dm.dmplayer.R

/**
 * The activity's leanback BackgroundManager fed by Glide, as DetailsFragment does inline. Takes
 * http(s) and android.resource:// URLs. In fast loading mode an update applies at once; otherwise
 * it waits UPDATE_DELAY_MS and only the last URL of a burst is loaded. While paused, the last URL
 * is kept and loaded on resume.
 */
class BackgroundManagerHelper(private val activity: FragmentActivity) {
    private val backgroundManager = BackgroundManager.getInstance(activity)
    private val defaultBackground: Drawable? = ContextCompat.getDrawable(activity, R.drawable.default_background)
    private val metrics = DisplayMetrics()
    private val handler = Handler(Looper.getMainLooper())

    private var enabled = false
    private var fastLoadingMode = false
    private var paused = false
    private var released = false
    private var pendingUrl: String? = null
    private var currentUrl: String? = null

    private val updateRunnable = Runnable { pendingUrl?.let { loadBackground(it) } }

    init {
        // A recreated screen gets the manager that is already attached to this window.
        if (!backgroundManager.isAttached) {
            backgroundManager.attach(activity.window)
        }
        activity.windowManager.defaultDisplay.getMetrics(metrics)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setFastLoadingMode(fastLoadingMode: Boolean) {
        this.fastLoadingMode = fastLoadingMode
    }

    fun updateBackground(url: String?) {
        if (!enabled || released || url.isNullOrEmpty()) return
        handler.removeCallbacks(updateRunnable)
        pendingUrl = url
        if (paused) return
        if (fastLoadingMode) {
            updateRunnable.run()
        } else {
            handler.postDelayed(updateRunnable, UPDATE_DELAY_MS)
        }
    }

    fun pauseBackgroundUpdates() {
        paused = true
        handler.removeCallbacks(updateRunnable)
    }

    fun resumeBackgroundUpdates() {
        paused = false
        if (pendingUrl != null) {
            updateRunnable.run()
        }
    }

    fun release() {
        released = true
        handler.removeCallbacksAndMessages(null)
        pendingUrl = null
        backgroundManager.release()
    }

    private fun loadBackground(url: String) {
        pendingUrl = null
        if (url == currentUrl) return
        currentUrl = url
        Log.d(TAG, "Loading background: $url")

        Glide.with(activity)
            .load(url)
            .centerCrop()
            .error(defaultBackground)
            .into(object : CustomTarget<Drawable>(metrics.widthPixels, metrics.heightPixels) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    if (!released) backgroundManager.drawable = resource
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Log.w(TAG, "Background failed to load: $url")
                    if (!released) backgroundManager.drawable = errorDrawable
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    companion object {
        private const val TAG = "BackgroundManagerHelper"
        private const val UPDATE_DELAY_MS = 500L
    }
}
