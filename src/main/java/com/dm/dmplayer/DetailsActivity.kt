package com.dm.dmplayer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts [DetailsFragment], which reads the "Movie" extra from this activity's intent.
 */
class DetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.details_fragment, DetailsFragment())
                .commit()
        }
    }
}
