/*
 * Hosts SearchFragment in R.id.search_fragment. It adds the fragment only on a fresh start,
 * because after recreation the fragment manager restores the existing one.
 */
package com.dm.dmplayer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts [SearchFragment].
 */
class SearchActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.search_fragment, SearchFragment())
                .commit()
        }
    }
}
