/*
 * Shows a Leanback browse screen with three fixed rows, Home, Movies and TV Shows, each holding
 * two plain string items drawn by GridItemPresenter. onCreate sets the title, header state and
 * brand color, then calls setupRows, which builds all rows into one adapter and hands it to the
 * fragment.
 */
package com.dm.dmplayer

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import com.dm.dmplayer.presenter.GridItemPresenter

class TestBrowseFragment : BrowseSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Test DMPLAYER"
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        // Headers start enabled, and with this flag set, back from the rows returns to the headers
        // panel.
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        setupRows()
    }

    private fun setupRows() {
        // Each ListRow pairs a HeaderItem with its own item adapter. Header ids 0, 1 and 2 follow
        // the order in which the rows are added.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        
        // Add a simple home row
        val homeHeaderItem = HeaderItem(0, "Home")
        val homeAdapter = ArrayObjectAdapter(GridItemPresenter())
        homeAdapter.add("Test Item 1")
        homeAdapter.add("Test Item 2")
        rowsAdapter.add(ListRow(homeHeaderItem, homeAdapter))
        
        // Add a movies row
        val moviesHeaderItem = HeaderItem(1, "Movies")
        val moviesAdapter = ArrayObjectAdapter(GridItemPresenter())
        moviesAdapter.add("Movie 1")
        moviesAdapter.add("Movie 2")
        rowsAdapter.add(ListRow(moviesHeaderItem, moviesAdapter))
        
        // Add a TV shows row
        val tvshowsHeaderItem = HeaderItem(2, "TV Shows")
        val tvshowsAdapter = ArrayObjectAdapter(GridItemPresenter())
        tvshowsAdapter.add("TV Show 1")
        tvshowsAdapter.add("TV Show 2")
        rowsAdapter.add(ListRow(tvshowsHeaderItem, tvshowsAdapter))
        
        // The adapter is assigned only after all three rows exist, so the fragment receives the
        // complete list at once.
        adapter = rowsAdapter
    }
}
