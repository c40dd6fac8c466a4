package com.dm.dmplayer.ui.tv

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dm.dmplayer.LiveTvPlayerActivity
import com.dm.dmplayer.R
import com.dm.dmplayer.adapter.EpgMatchAdapter
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram
import com.dm.dmplayer.presenter.ChannelCardPresenter
import com.dm.dmplayer.repository.LiveTvRepository

import java.io.Serializable
import java.util.Calendar
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Leanback browse screen that shows one row per live TV category, then an "Options" row with a
 * refresh card. If the repository returns no categories or throws, it shows a fixed set of demo
 * rows instead.
 */
class LiveTvBrowseFragment : BrowseSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    val TAG = "LiveTvBrowseFragment"
    private lateinit var rowsAdapter: ArrayObjectAdapter

    lateinit var repository: LiveTvRepository

    private val handler = Handler(Looper.getMainLooper())

    // Add progress bar for loading
    private var loadingProgressBar: ProgressBar? = null
    private var loadingPercentText: TextView? = null
    private var totalLoadingSteps = 0
    private var currentLoadingStep = 0

    // Adapter handed to the hosting browse fragment
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return mainFragmentAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = LiveTvRepository.getInstance(requireContext())
    }

    /**
     * The order matters here. setupUIElements already calls showLoadingSpinner(true), which builds
     * the bar through setupProgressBar. The second setupProgressBar call finds those views by id
     * and reuses them instead of stacking new ones. Both calls run before loadRows so its progress
     * updates have views to write to.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup UI elements
        setupUIElements()

        // Create and add progress bar
        setupProgressBar()

        // Load rows
        loadRows()

        setupEventListeners()
    }

    private fun setupUIElements() {
        // Set up UI appearance
        title = getString(R.string.live_tv)
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // Set the brand color for "fastlane" section
        brandColor = resources.getColor(R.color.fastlane_background, null)

        // No search click handling
        setOnSearchClickedListener(null)

        // Make the search affordance transparent
        searchAffordanceColor = resources.getColor(android.R.color.transparent, null)

        // Show loading indicator while data loads
        showLoadingSpinner(true)
    }

    /**
     * This does nothing while view is null, so it only works from onViewCreated onward. Calling it
     * again resets the step counters but never adds duplicate views, because each view is looked
     * up by id first.
     */
    private fun setupProgressBar() {
        // Configure total steps for progress tracking
        totalLoadingSteps = 3
        currentLoadingStep = 0

        // Create and configure loading progress elements in the fragment's root view
        view?.let { containerView ->
            val rootView = containerView as? ViewGroup
            rootView?.let { container ->
                // Find existing progress bar or create a new one
                var progressBar = container.findViewById<ProgressBar>(R.id.loading_progress)
                // The id lookup is what keeps repeated calls from adding more bars. A bar that was
                // detached is not found, so a new one is created.
                if (progressBar == null) {
                    progressBar = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal).apply {
                        id = R.id.loading_progress
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER
                            // This overrides the MATCH_PARENT width above. The value is in raw
                            // pixels, not dp.
                            width = 600  // Set width to 600px
                            setMargins(0, 60, 0, 0)
                        }
                        // With max 100, updateLoadingProgress percent values map one-to-one onto
                        // the bar.
                        max = 100
                        progress = 0
                        // Set indeterminate and progress tint to red color
                        indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.red))
                        progressTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.red))
                    }
                    container.addView(progressBar)
                }
                loadingProgressBar = progressBar

                // Find or create percentage text view
                var percentText = container.findViewById<TextView>(R.id.loading_percent)
                if (percentText == null) {
                    percentText = TextView(requireContext()).apply {
                        id = R.id.loading_percent
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER
                            // The 120 top margin, against the bar's 60, keeps the text below the
                            // bar.
                            setMargins(0, 120, 0, 0)  // Keep margin for spacing
                        }
                        text = "Loading channels... 0%"
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                        textSize = 16f
                    }
                    container.addView(percentText)
                }
                loadingPercentText = percentText
            }
        }
    }

    /**
     * Each call builds a fresh rowsAdapter, so a reload never appends to the previous rows.
     * isCached is read once here and used for the whole load.
     */
    private fun loadRows() {
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        // Always check cache status before showing loading
        val isCached = LiveTvRepository.hasCachedData()

        // Only show loading UI if cache is not available
        if (!isCached) {
            showLoadingSpinner(true)
            updateLoadingProgress(0, "Preparing to load channels...")
        } else {
            Log.d(TAG, "Using cached data, skipping loading UI")
        }

        Log.d(TAG, "================== LOADING LIVE TV ROWS ==================")

        // First load channels from repository, while the fragment's view lives
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only update progress if not using cache
                if (!isCached) {
                    updateLoadingProgress(10, "Loading channel categories...")
                }

                Log.d(TAG, "Starting to fetch channels with EPG data")

                // Get all channel categories with EPG data included
                val channelCategories = withContext(Dispatchers.IO) {
                    repository.getChannels()
                }

                // Only update progress if not using cache
                if (!isCached) {
                    updateLoadingProgress(40, "Loading channel listings...")
                }

                Log.d(TAG, "Received ${channelCategories.size} channel categories")
                // An empty result takes the same demo-content path as an exception.
                if (channelCategories.isNotEmpty()) {
                    // Log details about the first category
                    val firstCategory = channelCategories.first()
                    Log.d(TAG, "First category: ${firstCategory.second} (ID: ${firstCategory.first})")
                    Log.d(TAG, "Channels in first category: ${firstCategory.third.size}")

                    // Log first few channels and their EPG data
                    firstCategory.third.take(3).forEachIndexed { index, channel ->
                        Log.d(TAG, "Channel $index: ${channel.name} (ID: ${channel.id})")
                        Log.d(TAG, "EPG programs: ${channel.epgPrograms?.size ?: 0}")

                        channel.epgPrograms?.let { programs ->
                            if (programs.isNotEmpty()) {
                                val firstProgram = programs.first()
                                Log.d(TAG, "First program: ${firstProgram.title} (${firstProgram.getFormattedStartTime()}-${firstProgram.getFormattedEndTime()})")
                            }
                        }
                    }

                    // Only update progress if not using cache
                    if (!isCached) {
                        updateLoadingProgress(70, "Loading program guides...")
                    }

                    // Now process the loaded channels (with EPG already attached)
                    processChannelCategories(channelCategories)

                    // This runs whether or not the data was cached. With cache the bar is still
                    // visible from setupUIElements until the hide below.
                    updateLoadingProgress(100, "Finishing...")

                    // Hide loading indicator (even if not showing)
                    showLoadingSpinner(false)
                } else {
                    Log.e(TAG, "No channel categories loaded, using demo content")
                    updateLoadingProgress(80, "Loading demo content...")
                    loadDemoContent()

                    // Hide loading indicator (even if not showing)
                    showLoadingSpinner(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading channels", e)
                // Any exception from getChannels or from building the rows ends up here and falls
                // back to demo rows.
                updateLoadingProgress(80, "Error loading channels, using demo content...")
                loadDemoContent()

                // Hide loading indicator (even if not showing)
                showLoadingSpinner(false)
            } finally {
                // Always make sure loading indicator is hidden
                showLoadingSpinner(false)
            }

            Log.d(TAG, "================== END LOADING ROWS ==================")
        }
    }

    /**
     * The cache is cleared before loadRows, because loadRows checks hasCachedData to decide
     * whether to show progress steps.
     */
    private fun refreshContent() {
        // Show a toast to indicate refresh is happening
        Toast.makeText(requireContext(), "Refreshing channels and guide data...", Toast.LENGTH_SHORT).show()

        // Clear the repository cache
        LiveTvRepository.clearCache()

        // Clear the adapter
        rowsAdapter.clear()

        // Show loading spinner during refresh
        showLoadingSpinner(true)
        updateLoadingProgress(0, "Refreshing channels...")

        // Reload all content
        loadRows()
    }

    private fun addRefreshRow() {
        // Add a button to manually refresh channel data
        val refreshAdapter = ArrayObjectAdapter(ChannelCardPresenter())

        // id -1L and a name containing "Refresh" are what the click handler uses to tell this card
        // from a real channel. Both must stay in step with that check.
        val refreshCard = Channel(-1L, "", "Refresh Channels", "refresh_icon", "", null, false, null, null, true)

        refreshAdapter.add(refreshCard)
        // Clicks are matched on the card, not on this header, so the header id only labels the
        // row.
        val headerItem = HeaderItem(9999L, "Options")
        rowsAdapter.add(ListRow(headerItem, refreshAdapter))
    }

    /**
     * Each Triple is (category id, category name, channels), and the category id becomes the row's
     * header id. Empty categories get no row. The refresh row is always appended last.
     */
    internal fun processChannelCategories(channelCategories: List<Triple<Long, String, List<Channel>>>) {
        Log.d(TAG, "Processing ${channelCategories.size} channel categories")

        channelCategories.forEach { (categoryId, categoryName, channels) ->
            if (channels.isEmpty()) {
                Log.d(TAG, "Skipping empty category: $categoryName")
                return@forEach
            }

            Log.d(TAG, "Processing category: $categoryName with ${channels.size} channels")

            // Count channels with EPG data
            val channelsWithEpg = channels.count { !it.epgPrograms.isNullOrEmpty() }
            Log.d(TAG, "Category $categoryName has $channelsWithEpg channels with EPG data")

            // Create an adapter for the channels in this category
            val listRowAdapter = ArrayObjectAdapter(ChannelCardPresenter())

            // Add channels with their pre-loaded EPG data to the adapter
            channels.forEachIndexed { index, channel ->
                if (index < 3) { // Just log details for the first few channels
                    Log.d(TAG, "Adding channel: ${channel.name} (ID: ${channel.id})")
                    if (!channel.epgPrograms.isNullOrEmpty()) {
                        Log.d(TAG, "Channel ${channel.name} has ${channel.epgPrograms?.size} EPG programs")
                        channel.epgPrograms?.firstOrNull()?.let { program ->
                            Log.d(TAG, "Sample program: ${program.title} (${program.getFormattedStartTime()}-${program.getFormattedEndTime()})")
                        }
                    } else {
                        Log.d(TAG, "Channel ${channel.name} has NO EPG data")
                    }
                }
                listRowAdapter.add(channel)
            }

            // Add row to adapter
            val headerItem = HeaderItem(categoryId, categoryName)
            rowsAdapter.add(ListRow(headerItem, listRowAdapter))
        }

        // Add refresh button row at the end
        addRefreshRow()

        // setAdapter is followed by a change notice over every row index, 0 until
        // rowsAdapter.size().
        setAdapter(rowsAdapter)

        // Force adapter to notify data change to ensure rendering is updated
        adapter.notifyItemRangeChanged(0, rowsAdapter.size())

        Log.d(TAG, "Finished processing all categories, adapter has ${rowsAdapter.size()} rows")
    }

    /**
     * Unlike processChannelCategories, this adds no refresh row, so demo rows come without the
     * refresh card.
     */
    internal fun loadDemoContent() {
        // Create demo channel categories with programs
        val channelCategories = createDemoChannelCategories()

        // Process the demo channels
        channelCategories.forEach { (categoryId, categoryName, channels) ->
            // Create header for the category
            val headerItem = HeaderItem(categoryId, categoryName)

            // Create and populate the list adapter for this category
            val listRowAdapter = ArrayObjectAdapter(ChannelCardPresenter())
            channels.forEach { channel ->
                listRowAdapter.add(channel)
            }

            // Add row to adapter
            rowsAdapter.add(ListRow(headerItem, listRowAdapter))
        }

        // Set the adapter
        setAdapter(rowsAdapter)
    }

    /**
     * Demo channels use ids 1 to 7 across three categories with ids 0, 1 and 2.
     */
    private fun createDemoChannelCategories(): List<Triple<Long, String, List<Channel>>> {
        val allChannels = mutableListOf<Triple<Long, String, List<Channel>>>()

        // Featured category
        val featuredChannels = listOf(
            Channel(1, "", "HD Movies", "https://example.com/logos/hdmovies.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4", createDemoProgramsForChannel(1)),
            Channel(2, "", "Sports Network", "https://example.com/logos/sports.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4", createDemoProgramsForChannel(2)),
            Channel(3, "", "News 24/7", "https://example.com/logos/news.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4", createDemoProgramsForChannel(3))
        )
        allChannels.add(Triple(0L, "Featured Channels", featuredChannels))

        // Entertainment category
        val entertainmentChannels = listOf(
            Channel(4, "", "Drama Central", "https://example.com/logos/drama.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4", createDemoProgramsForChannel(4)),
            Channel(5, "", "Comedy Network", "https://example.com/logos/comedy.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4", createDemoProgramsForChannel(5))
        )
        allChannels.add(Triple(1L, "Entertainment", entertainmentChannels))

        // Sports category
        val sportsChannels = listOf(
            Channel(6, "", "Sports Plus", "https://example.com/logos/sportsplus.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4", createDemoProgramsForChannel(6)),
            Channel(7, "", "Football TV", "https://example.com/logos/football.png", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4", createDemoProgramsForChannel(7))
        )
        allChannels.add(Triple(2L, "Sports", sportsChannels))

        return allChannels
    }

    /**
     * Worked example at 14:37: the hour is reset to 14:00. Stepping back 2 hours gives a morning
     * show from 12:00 to 13:00 (3600000 ms). One hour later comes news from 13:00 to 13:30
     * (1800000 ms).
     */
    private fun createDemoProgramsForChannel(channelId: Long): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        val calendar = Calendar.getInstance()

        // Reset to beginning of current hour
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Introduce variation by category type (just for demo)
        val channelType = when {
            channelId % 5 == 0L -> "Documentary"
            channelId % 4 == 0L -> "Kids"
            channelId % 3 == 0L -> "News"
            channelId % 2 == 0L -> "Sports"
            else -> "Entertainment"
        }

        // Add programs for the day
        // Morning program
        calendar.add(Calendar.HOUR_OF_DAY, -2)
        // Program ids 1 and 2 repeat for every channel.
        programs.add(EpgProgram(1, "$channelType Morning Show", "Start your day right with our hosts", calendar.timeInMillis, calendar.timeInMillis + 3600000))

        // News program
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        programs.add(EpgProgram(2, "Daily News", "Latest updates from around the world", calendar.timeInMillis, calendar.timeInMillis + 1800000))

        return programs
    }

    private fun setupEventListeners() {
        // Items that are not Channel objects, and clicks outside cards, are ignored.
        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is Channel) {
                // Handle refresh button click
                if (item.id == -1L && item.name.contains("Refresh")) {
                    refreshContent()
                    return@setOnItemViewClickedListener
                }

                // Debug log for EPG data
                Log.d(TAG, "Channel clicked: ${item.name}, EPG programs: ${item.epgPrograms?.size ?: 0}")
                item.epgPrograms?.let { programs ->
                    if (programs.isNotEmpty()) {
                        Log.d(TAG, "First program: ${programs.first().title} at ${programs.first().getFormattedStartTime()}")
                    }
                }

                // Open the player with this channel
                val intent = Intent(activity, LiveTvPlayerActivity::class.java)
                // The fields are passed one by one and also as the whole Channel. The cast below
                // throws at runtime if Channel is not Serializable.
                intent.putExtra("channel_id", item.id)
                intent.putExtra("channel_name", item.name)
                intent.putExtra("channel_logo", item.logoUrl)
                intent.putExtra("channel_url", item.streamUrl)
                // Log if DRM info is included
                Log.d(TAG, "Passing channel with DRM info - Protected: ${item.isDrmProtected}, ClearKey: ${item.clearKey != null}")
                intent.putExtra("channel", item as Serializable)
                startActivity(intent)
            }
        }
    }

    /**
     * Visibility is set before any rebuild. A bar created by setupProgressBar starts visible,
     * which matches show = true.
     */
    internal fun showLoadingSpinner(show: Boolean) {
        // Toggle progress bar visibility
        loadingProgressBar?.visibility = if (show) View.VISIBLE else View.GONE
        loadingPercentText?.visibility = if (show) View.VISIBLE else View.GONE

        if (show) {
            // When showing, ensure we create the progress bar if it doesn't exist or is detached
            if (loadingProgressBar == null || loadingProgressBar?.parent == null) {
                setupProgressBar()
            }
        }

        // Add debug logging
        Log.d(TAG, "Loading spinner visibility set to: ${if (show) "VISIBLE" else "GONE"}")
    }

    // Update loading progress percentage
    internal fun updateLoadingProgress(percent: Int, message: String? = null) {
        // Update progress bar
        loadingProgressBar?.let {
            // Forces determinate mode so the percent value is drawn.
            it.isIndeterminate = false
            it.progress = percent
        }

        // Update percentage text
        loadingPercentText?.text = message ?: "Loading... $percent%"
    }

    // Function to show EPG mapping dialog for a channel
    private fun showEpgMappingDialog(channel: Channel) {
        // Create a dialog using the theme
        val dialog = Dialog(requireContext(), R.style.Theme_DmPlayer_Dialog)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_epg_mapping)
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Find views in dialog
        val channelNameText = dialog.findViewById<TextView>(R.id.channel_name_text)
        val searchInput = dialog.findViewById<EditText>(R.id.epg_search_input)
        val matchesList = dialog.findViewById<RecyclerView>(R.id.epg_matches_list)
        val cancelButton = dialog.findViewById<Button>(R.id.cancel_button)
        val applyButton = dialog.findViewById<Button>(R.id.apply_button)

        // Set initial text
        channelNameText.text = "Channel: ${channel.name}"

        // Set up the matches list
        val layoutManager = LinearLayoutManager(requireContext())
        matchesList.layoutManager = layoutManager
        matchesList.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        // Track the selected EPG name
        var selectedEpgName: String? = null

        // Create adapter with empty list initially
        val adapter = EpgMatchAdapter(emptyList()) { epgName ->
            selectedEpgName = epgName
            searchInput.setText(epgName)
        }
        matchesList.adapter = adapter

        // Text change listener for search input
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Non-empty trimmed text always overwrites the selection. Clearing the field keeps
                // the last non-empty value, so Apply still uses it.
                val searchText = s.toString().trim()
                // If text is not empty, use it as selected EPG name
                if (searchText.isNotEmpty()) {
                    selectedEpgName = searchText
                }

                // Only perform search if we have at least 3 characters
                if (searchText.length >= 3) {
                    searchEpgMatches(searchText, channel.name, adapter)
                } else {
                    // Clear results if less than 3 characters
                    adapter.updateMatches(emptyList())
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Pre-populate with channel name
        searchInput.setText(channel.name)

        // Cancel button
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        // Apply button - sets the EPG name for this channel
        applyButton.setOnClickListener {
            // If no selection from adapter, use the search text
            val epgName = selectedEpgName ?: searchInput.text.toString().trim()

            // Save the mapping if not empty
            if (epgName.isNotEmpty()) {
                // The mapping is keyed by channel name, not channel id.
                saveEpgMapping(channel.name, epgName)
            }

            dialog.dismiss()
        }

        dialog.show()
    }

    // Helper method to search for EPG matches
    private fun searchEpgMatches(searchText: String, channelName: String, adapter: EpgMatchAdapter) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Show searching message
                Toast.makeText(requireContext(), "Searching EPG sources...", Toast.LENGTH_SHORT).show()

                // Get potential EPG matches from repository
                val matches = withContext(Dispatchers.IO) {
                    repository.getPotentialEpgMatches(searchText)
                }

                // Update adapter with matches
                adapter.updateMatches(matches)

                // Show status message
                if (matches.isEmpty()) {
                    Toast.makeText(requireContext(), "No matches found, you can enter a custom name", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error searching EPG matches", e)
                Toast.makeText(requireContext(), "Error searching EPG data", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Helper method to save EPG mapping
    private fun saveEpgMapping(channelName: String, epgName: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Store the mapping
                val success = withContext(Dispatchers.IO) {
                    repository.setChannelEpgMapping(channelName, epgName)
                }

                // Show result
                if (success) {
                    // The saved mapping shows only after a refresh, which the dialog below offers
                    // right away.
                    Toast.makeText(requireContext(), "EPG mapping saved. Refresh to apply.", Toast.LENGTH_LONG).show()

                    // Ask if user wants to refresh now
                    val dialog = AlertDialog.Builder(requireContext())
                        .setTitle("Refresh Now?")
                        .setMessage("Do you want to refresh the guide now to apply the new EPG mapping?")
                        .setPositiveButton("Yes") { _, _ ->
                            // Refresh the content
                            refreshContent()
                        }
                        .setNegativeButton("Later", null)
                        .create()

                    dialog.show()
                } else {
                    Toast.makeText(requireContext(), "Failed to save EPG mapping", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving EPG mapping", e)
                Toast.makeText(requireContext(), "Error saving EPG mapping", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
