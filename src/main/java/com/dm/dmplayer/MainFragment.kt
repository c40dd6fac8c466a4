/*
 * Builds the app's main TV browse screen as a Leanback BrowseSupportFragment with five page rows:
 * Home, Movies, TV Shows, Live TV and Settings. onCreate creates the background helper, then sets
 * up the title bar, the rows, a factory for page rows and the listeners, in that order. When a
 * page row is chosen, PageRowFragmentFactory turns its header id into the content fragment. The
 * background helper is paused and resumed with the fragment's lifecycle and released in onDestroy.
 * Any exception during setup is logged and shown as a toast instead of crashing.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.dm.dmplayer.ui.tv.LiveTvBrowseFragment
import com.dm.dmplayer.util.BackgroundManagerHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainFragment : BrowseSupportFragment() {

    val TAG = "MainFragment"
    private lateinit var mainAdapter: ArrayObjectAdapter
    private lateinit var backgroundHelper: BackgroundManagerHelper
    /**
     * Starts at 0, which matches Home's index, so the first selection of Home is not treated as a
     * tab change.
     */
    private var selectedPosition = 0
    
    // Job for coroutines in this fragment
    private val fragmentJob = SupervisorJob()
    /**
     * Runs on the main thread; the SupervisorJob keeps one failing child from cancelling the
     * others, and onDestroy cancels the whole scope.
     */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + fragmentJob)
    /**
     * Posts to the main thread; onPause drops all of its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mainFragmentAdapter: MainFragmentAdapter<MainFragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "MainFragment onCreate started")
        super.onCreate(savedInstanceState)
        
        // Setup runs inside try, so a failure in any step skips the steps after it and only logs
        // and toasts the error.
        try {
            // Initialize background manager helper
            backgroundHelper = BackgroundManagerHelper(requireActivity())
            backgroundHelper.setEnabled(true)
            
            // Enable fast loading mode
            backgroundHelper.setFastLoadingMode(true)
            
            setupUIElements()
            setupRowsAdapter()
            setupMainFragmentAdapter() 
            setupEventListeners()
            
            Log.d(TAG, "MainFragment onCreate completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error in MainFragment onCreate", e)
            showErrorToast("Error initializing main screen: ${e.message}")
        }
    }
    
    // Updates the background image while the fragment is attached
    fun updateBackground(url: String?) {
        // Skips the update when the fragment is not attached to an activity, so the helper is not
        // called for a fragment that has left the screen.
        if (isAdded && !isDetached) {
            backgroundHelper.updateBackground(url)
        }
    }
    
    private fun setupUIElements() {
        Log.d(TAG, "Setting up UI elements")
        title = null
        
        // Set branded colors
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.search_opaque)

        // Shows the headers panel first, and lets Back reopen the headers after the content has
        // taken focus.
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // Set the search icon click listener
        setOnSearchClickedListener { 
            Log.d(TAG, "Search clicked")
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        }
        
        // Search is only clickable while the headers are shown
        setBrowseTransitionListener(object : BrowseTransitionListener() {
            // Each time the headers are shown again, a new search listener replaces the null one
            // set while they were hidden.
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                if (withHeaders) {
                    setOnSearchClickedListener { 
                        Log.d(TAG, "Search clicked")
                        val intent = Intent(activity, SearchActivity::class.java)
                        startActivity(intent)
                    }
                } else {
                    setOnSearchClickedListener(null)
                }
            }
        })
    }
    
    private fun setupMainFragmentAdapter() {
        // After this registration, BrowseSupportFragment asks PageRowFragmentFactory for the
        // content fragment whenever a PageRow header is selected.
        mainFragmentRegistry.registerFragment(PageRow::class.java, PageRowFragmentFactory())
    }

    private fun setupRowsAdapter() {
        val presenter = ListRowPresenter()
        mainAdapter = ArrayObjectAdapter(presenter)
        
        // Add page rows for each section
        mainAdapter.add(PageRow(HeaderItem(0, "Home")))
        mainAdapter.add(PageRow(HeaderItem(1, "Movies")))
        mainAdapter.add(PageRow(HeaderItem(2, "TV Shows")))
        mainAdapter.add(PageRow(HeaderItem(3, "Live TV")))
        mainAdapter.add(PageRow(HeaderItem(4, "Settings")))

        adapter = mainAdapter
        Log.d(TAG, "Set adapter with ${mainAdapter.size()} pages")
    }
    
    private fun setupEventListeners() {
        // Set item selected listener
        onItemViewSelectedListener = object : OnItemViewSelectedListener {
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                if (row is PageRow) {
                    // indexOf returns -1 for a row not found in mainAdapter. That differs from any
                    // stored index, so it counts as a change and takes the else branch.
                    val newPosition = mainAdapter.indexOf(row)
                    if (newPosition != selectedPosition) {
                        selectedPosition = newPosition
                        
                        // Set background based on selected tab
                        when (selectedPosition) {
                            0 -> { // Home
                                backgroundHelper.setEnabled(true)
                                backgroundHelper.setFastLoadingMode(true)
                            }
                            1 -> { // Movies
                                backgroundHelper.setEnabled(true)
                                backgroundHelper.setFastLoadingMode(true)
                            }
                            2 -> { // TV Shows
                                backgroundHelper.setEnabled(true)
                                backgroundHelper.setFastLoadingMode(true)
                            }
                            else -> { // All other categories
                                backgroundHelper.setEnabled(true)
                                backgroundHelper.setFastLoadingMode(true)
                            }
                        }
                        
                        Log.d(TAG, "Selected tab changed to: $selectedPosition")
                    }
                }
            }
        }
        
        // Also add click listener
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (row is PageRow) {
                Log.d(TAG, "PageRow clicked: ${row.headerItem.name}")
                // Quando o usuário clica em uma fileira, recolhemos os headers para mostrar o conteúdo completo
                startHeadersTransition(false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "MainFragment onStart")
    }
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "MainFragment onResume")
        // Matches the pause in onPause, so background updates run only while the fragment is in
        // the foreground.
        backgroundHelper.resumeBackgroundUpdates()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "MainFragment onPause")
        backgroundHelper.pauseBackgroundUpdates()
        // Cancel any pending operations
        handler.removeCallbacksAndMessages(null)
    }
    
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "MainFragment onStop")
    }
    
    override fun onDestroy() {
        Log.d(TAG, "MainFragment onDestroy")
        // The isInitialized check covers the case where onCreate failed before backgroundHelper
        // was assigned.
        fragmentJob.cancel()
        if (::backgroundHelper.isInitialized) {
            backgroundHelper.release()
        }
        super.onDestroy()
    }
    
    private fun showErrorToast(message: String) {
        // If the toast cannot be shown, the error is only logged, so this call never throws back
        // into onCreate's catch block.
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing toast", e)
        }
    }

    private inner class PageRowFragmentFactory : FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any?): Fragment {
            // The cast assumes the factory is registered for PageRow only; any other row type
            // would throw ClassCastException.
            val row = rowObj as PageRow
            val headerItem = row.headerItem
            
            // Maps the header id to a content fragment. For example, id 3 gives
            // LiveTvBrowseFragment, and an id such as 7 is logged and falls back to HomeFragment.
            return when (headerItem.id) {
                0L -> HomeFragment() // Home
                1L -> MoviesByCategoryFragment() // Movies
                2L -> TVShowsFragment() // TV Shows
                3L -> LiveTvBrowseFragment() // Live TV browse fragment
                4L -> SettingsFragment() // Settings fragment
                else -> {
                    Log.e(TAG, "Unknown header id: ${headerItem.id}, returning HomeFragment")
                    HomeFragment()
                }
            }
        }
    }
}
