/*
 * Inflates the guide layout and places a LiveTvBrowseFragment in its container on first creation
 * only.
 */
package com.dm.dmplayer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.dm.dmplayer.ui.tv.LiveTvBrowseFragment

/**
 * Hosts LiveTvBrowseFragment in R.id.fragment_container.
 */
class LiveTvGuideActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv_guide)
        // On recreation the fragment manager restores the existing fragment, so adding one would
        // duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, LiveTvBrowseFragment())
                .commit()
        }
    }
}
