/*
 * Hosts the TV show details screen. onCreate inflates a container layout and, on first launch
 * only, places a ModernTvShowDetailsFragment in it, while onKeyDown passes each key on to the
 * default handling.
 */
package com.dm.dmplayer

import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.FragmentActivity

/**
 * Details activity class that loads [ModernTvShowDetailsFragment] class.
 */
class TvShowDetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_show_details)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.tv_show_details_container, ModernTvShowDetailsFragment())
                .commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Both branches return super.onKeyDown, so a first DPAD_UP press over the details fragment
        // is handled like any other key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.repeatCount == 0) {
            val fragment = supportFragmentManager.findFragmentById(R.id.tv_show_details_container)
            if (fragment is ModernTvShowDetailsFragment) {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val SHARED_ELEMENT_NAME = "hero"
    }
}
