/*
 * Shows a TV show's details screen (poster, title, metadata, description, a seasons row and a
 * watchlist toggle) for the Movie object serialized in the host activity's intent. onViewCreated
 * runs the setup in a fixed order: views and adapters, then the Movie and services, then static
 * content and listeners, then the asynchronous seasons load. Choosing a season opens a dialog that
 * loads that season's episodes and stores them as currentEpisodes. Watch Latest plays the first of
 * those stored episodes, so it finds nothing until a season dialog has loaded. Playback converts
 * an episode into a Movie and starts PlaybackActivity; every coroutine runs on the main thread
 * under one Job that onDestroy cancels.
 */
package com.dm.dmplayer

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dm.dmplayer.adapter.EpisodesAdapter
import com.dm.dmplayer.adapter.SeasonsAdapter
import com.dm.dmplayer.model.TvEpisodeModel
import com.dm.dmplayer.model.TvSeasonModel
import com.dm.dmplayer.service.TvShowDetailsService
import com.dm.dmplayer.util.WatchlistManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope, so each bare launch call in it becomes a child of job
 * and runs on the main thread.
 */
class ModernTvShowDetailsFragment : Fragment(), CoroutineScope {
    
    /**
     * Cancelled in onDestroy, which cancels every coroutine started here; launches made after that
     * cancellation do not run.
     */
    private val job = Job()
    /**
     * Because the scope already uses Dispatchers.Main, the withContext(Dispatchers.Main) blocks
     * below stay on the same thread rather than switching.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    
    val TAG = "ModernTvDetails"
    private lateinit var posterImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var metadataTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var watchLatestButton: Button
    private lateinit var watchlistButton: Button
    private lateinit var loadingIndicator: ProgressBar
    
    lateinit var seasonsRecyclerView: RecyclerView
    lateinit var episodesRecyclerView: RecyclerView
    lateinit var seasonsHeader: TextView
    lateinit var seasonsCount: TextView
    lateinit var episodesHeader: TextView
    lateinit var selectedSeasonName: TextView
    
    lateinit var seasonsAdapter: SeasonsAdapter
    private lateinit var episodesAdapter: EpisodesAdapter
    private var selectedSeason: TvSeasonModel? = null
    /**
     * Episodes from the most recent successful season dialog load; empty until then, and replaced
     * each time a different season loads.
     */
    private var currentEpisodes: List<TvEpisodeModel> = emptyList()
    
    lateinit var tvShow: Movie
    lateinit var tvDetailsService: TvShowDetailsService
    /**
     * Replaced by the result of loadTvShowData and handed to seasonsAdapter.
     */
    var seasons: List<TvSeasonModel> = emptyList()
    
    private lateinit var watchlistManager: WatchlistManager
    /**
     * Mirrors the WatchlistManager state for tvShow; set once in onViewCreated and flipped only
     * when the manager reports success.
     */
    private var isInWatchlist = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.modern_tv_details_layout, container, false)
    }
    
    /**
     * The order matters: views must be bound before any lateinit view is touched, and tvShow and
     * watchlistManager must be set before the watchlist check and setupInitialUI read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Initialize views
        initializeViews(view)
        
        // Get the Movie object from the activity intent
        tvShow = requireActivity().intent.getSerializableExtra("Movie") as Movie
        
        // Initialize services
        tvDetailsService = TvShowDetailsService(requireContext())
        // Created before the isInWatchlist check just below, which is its first use.
        watchlistManager = WatchlistManager(requireContext())
        
        // Check if in watchlist
        isInWatchlist = watchlistManager.isInWatchlist(tvShow)
        // Sets the button label to match the state read just above, before any click can happen.
        updateWatchlistButtonText()
        
        // Setup Initial UI
        setupInitialUI()
        // Listeners are attached only after tvShow and watchlistManager exist, because both click
        // handlers use them.
        setupClickListeners()
        
        // Request initial focus on the watch latest button for better D-pad navigation
        watchLatestButton.requestFocus()
        
        // Load TV show details and seasons
        loadTvShowData()
    }
    
    /**
     * Binds every view, configures both horizontal rows and creates the adapters. The episodes
     * section it makes visible here is hidden again by setupInitialUI later in onViewCreated, so
     * it starts out hidden.
     */
    private fun initializeViews(view: View) {
        posterImageView = view.findViewById(R.id.tv_show_poster)
        titleTextView = view.findViewById(R.id.tv_show_title)
        metadataTextView = view.findViewById(R.id.tv_show_meta)
        descriptionTextView = view.findViewById(R.id.tv_show_description)
        watchLatestButton = view.findViewById(R.id.btn_watch_latest)
        watchlistButton = view.findViewById(R.id.btn_watchlist)
        seasonsRecyclerView = view.findViewById(R.id.seasons_recycler_view)
        episodesRecyclerView = view.findViewById(R.id.episodes_recycler_view)
        seasonsHeader = view.findViewById(R.id.seasons_header)
        seasonsCount = view.findViewById(R.id.seasons_count)
        episodesHeader = view.findViewById(R.id.episodes_header)
        selectedSeasonName = view.findViewById(R.id.selected_season_name)
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        
        // Setup RecyclerView with horizontal layout for seasons
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        seasonsRecyclerView.layoutManager = layoutManager
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        seasonsRecyclerView.setHasFixedSize(true)
        
        // Add item decoration for spacing
        val spacing = resources.getDimensionPixelSize(R.dimen.season_card_spacing)
        // Each season card, including the last one, gets an offset on its right side only; with
        // spacing 16px, there are 16px between cards and 16px after the final card.
        seasonsRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.right = spacing
            }
        })
        
        // Setup RecyclerView for episodes with horizontal layout
        val episodesLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        episodesRecyclerView.layoutManager = episodesLayoutManager
        episodesRecyclerView.setHasFixedSize(true)
        
        // Setup focus traversal for better D-pad navigation
        setupFocusTraversal(view)
        
        // Create adapters for seasons and episodes
        seasonsAdapter = SeasonsAdapter { season -> onSeasonSelected(season) }
        // Clicking an episode in this inline row plays it directly, without the dialog.
        episodesAdapter = EpisodesAdapter { episode -> playEpisode(episode) }
        
        // Set adapters to RecyclerViews
        seasonsRecyclerView.adapter = seasonsAdapter
        episodesRecyclerView.adapter = episodesAdapter
        
        // Show the episodes section with a season prompt
        episodesHeader.visibility = View.VISIBLE
        selectedSeasonName.visibility = View.VISIBLE
        selectedSeasonName.text = "Select a season"
        episodesRecyclerView.visibility = View.VISIBLE
    }
    
    /**
     * Wires the D-pad path: either button leads down to the seasons row, and the seasons row leads
     * down to the episodes row.
     */
    private fun setupFocusTraversal(rootView: View) {
        // Make buttons focusable
        watchLatestButton.isFocusable = true
        watchLatestButton.isFocusableInTouchMode = true
        watchlistButton.isFocusable = true
        watchlistButton.isFocusableInTouchMode = true
        
        // Make RecyclerViews focusable
        seasonsRecyclerView.isFocusable = true
        // The rows themselves take focus so that nextFocusDownId can land on them.
        episodesRecyclerView.isFocusable = true
        
        // Set initial focus specifically to the watch latest button when the view is created
        watchLatestButton.requestFocus()
        
        // From the buttons, go down to seasons
        watchLatestButton.nextFocusDownId = seasonsRecyclerView.id
        // Both buttons point at the same target, so pressing down from either one reaches the
        // seasons row.
        watchlistButton.nextFocusDownId = seasonsRecyclerView.id
        
        // From seasons, go to episodes
        seasonsRecyclerView.nextFocusDownId = episodesRecyclerView.id
    }
    
    /**
     * Fills in the fields already present on tvShow, so the screen shows content before the
     * seasons request returns.
     */
    private fun setupInitialUI() {
        // Set basic info immediately
        titleTextView.text = tvShow.title
        
        // Set metadata
        val metadata = StringBuilder()
        // Keeps the first four characters of the date, so "2019-05-01" becomes "2019"; a shorter
        // string is kept whole.
        tvShow.releaseDate?.let { metadata.append(it.take(4)) }
        // The studio is appended only while the text is under ten characters, which a
        // four-character year or an empty builder satisfies, giving "2019 • HBO" or "HBO".
        if (metadata.length < 10 && tvShow.studio?.isNotEmpty() == true) {
            if (metadata.isNotEmpty()) metadata.append(" \u2022 ")
            metadata.append(tvShow.studio)
        }
        metadataTextView.text = metadata.toString()
        
        // Set description
        descriptionTextView.maxLines = 2
        descriptionTextView.text = tvShow.description
        
        // Load poster image
        if (!tvShow.backgroundImageUrl.isNullOrEmpty()) {
            // The background image wins over the card image. If both are empty nothing is loaded
            // and the view keeps its layout default; a failed load shows default_background.
            Glide.with(this)
                .load(tvShow.backgroundImageUrl)
                .centerCrop()
                .error(R.drawable.default_background)
                .into(posterImageView)
        } else if (!tvShow.cardImageUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(tvShow.cardImageUrl)
                .centerCrop()
                .error(R.drawable.default_background)
                .into(posterImageView)
        }
        
        // Hide episodes section initially
        episodesHeader.visibility = View.GONE
        // Undoes the visibility set at the end of initializeViews.
        selectedSeasonName.visibility = View.GONE
        episodesRecyclerView.visibility = View.GONE
    }
    
    private fun setupClickListeners() {
        // Watch Latest button
        watchLatestButton.setOnClickListener {
            findAndPlayLatestEpisode()
        }
        
        // Watchlist button
        watchlistButton.setOnClickListener {
            toggleWatchlist()
        }
    }
    
    /**
     * The loading indicator is shown before launch, and both the success path and the failure path
     * hide it again.
     */
    private fun loadTvShowData() {
        showLoading(true)
        
        launch {
            try {
                // Load seasons
                seasons = tvDetailsService.getTvShowSeasons(tvShow.id)
                
                // Show the seasons on the main thread
                withContext(Dispatchers.Main) {
                    // The indicator is hidden before the adapter update, in the same main-thread
                    // block.
                    showLoading(false)
                    seasonsAdapter.updateSeasons(seasons)
                }
                
            } catch (e: Exception) {
                // On failure, seasons keeps its previous value and the adapter is not updated;
                // only a log entry and a toast result.
                Log.e(TAG, "Error loading TV show data", e)
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    Toast.makeText(context, "Error loading TV show data: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Marks the season in the row's adapter, then opens the episodes dialog for it.
     */
    private fun onSeasonSelected(season: TvSeasonModel) {
        selectedSeason = season
        seasonsAdapter.setSelectedSeason(season)
        
        // Show dialog with episodes for this season
        showEpisodesDialog(season)
    }
    
    /**
     * Each call builds a new dialog with its own adapter. The dialog is shown right away with an
     * empty list that fills in once the load finishes; if the load fails, the dialog is dismissed
     * with only a log entry.
     */
    private fun showEpisodesDialog(season: TvSeasonModel) {
        val dialog = Dialog(requireContext(), R.style.FullWidthDialog)
        val dialogView = layoutInflater.inflate(R.layout.dialog_episodes_list, null)
        dialog.setContentView(dialogView)
        
        val titleText = dialogView.findViewById<TextView>(R.id.dialog_title)
        val episodesList = dialogView.findViewById<RecyclerView>(R.id.episodes_list)
        
        titleText.text = season.name
        
        // Vertical list of episodes
        episodesList.layoutManager = LinearLayoutManager(context)
        
        // When an episode is clicked, dismiss the dialog and play the episode
        val episodesDialogAdapter = EpisodesAdapter { episode ->
            dialog.dismiss()
            playEpisode(episode)
        }
        episodesList.adapter = episodesDialogAdapter
        
        // Load episodes for the selected season
        launch {
            try {
                val episodes = tvDetailsService.getSeasonEpisodes(tvShow.id, season.seasonNumber)
                // This assignment is what makes the season's episodes available to the Watch
                // Latest button.
                currentEpisodes = episodes
                episodesDialogAdapter.updateEpisodes(episodes)
                // Moves D-pad focus into the list once it has items.
                episodesList.requestFocus()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading episodes", e)
                dialog.dismiss()
            }
        }
        
        // The window attributes are changed after show() and then written back through
        // it.attributes so the new size takes effect.
        dialog.show()
        
        // Set dialog size
        val window = dialog.window
        window?.let {
            val params = it.attributes
            
            // Width and height come from fixed dimension resources instead of matching the screen.
            params.width = resources.getDimensionPixelSize(R.dimen.episodes_dialog_width)
            params.height = resources.getDimensionPixelSize(R.dimen.episodes_dialog_height)
            
            // Remove margins
            params.horizontalMargin = 0f
            params.verticalMargin = 0f
            
            it.attributes = params
            
            // Let the dialog extend past the screen decorations
            it.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }
    
    /**
     * Takes the first item of whichever season the dialog loaded last; before any dialog load it
     * only shows a toast.
     */
    private fun findAndPlayLatestEpisode() {
        // Play the first episode in the currentEpisodes list
        if (currentEpisodes.isNotEmpty()) {
            playEpisode(currentEpisodes.first())
        } else {
            Toast.makeText(context, "No episodes available", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Wraps the episode in a Movie built by the service from the show, the episode and a fixed URL
     * string, then starts PlaybackActivity with it.
     */
    fun playEpisode(episode: TvEpisodeModel) {
        launch {
            try {
                showLoading(true)
                val sampleUrl = "https://commondatastorage.googleapis.com/android-tv/Sample%20videos/Demo%20Slam/Google%20Demo%20Slam_%2020ft%20Search.mp4"
                
                // Convert episode to movie for playback
                val episodeMovie = tvDetailsService.convertEpisodeToMovie(tvShow, episode, sampleUrl)
                
                // Launch playback
                val playbackIntent = Intent(activity, PlaybackActivity::class.java)
                // Uses the same "Movie" extra key that this fragment reads from its own activity's
                // intent.
                playbackIntent.putExtra("Movie", episodeMovie)
                startActivity(playbackIntent)
                
                // Runs right after startActivity returns; if anything above throws, the catch
                // block hides the indicator instead.
                showLoading(false)
            } catch (e: Exception) {
                Log.e(TAG, "Error playing episode", e)
                // Already on the main thread, so this block only groups the UI updates.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    Toast.makeText(context, "Error playing episode: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * The result is null when the manager reports failure; in that case the flag, the button label
     * and the toast are all left alone. For example, with isInWatchlist false and a successful
     * add, the flag becomes true and the button switches to the remove text.
     */
    private fun toggleWatchlist() {
        val result = if (isInWatchlist) {
            val removed = watchlistManager.removeFromWatchlist(tvShow)
            if (removed) getString(R.string.removed_from_watchlist) else null
        } else {
            val added = watchlistManager.addToWatchlist(tvShow)
            if (added) getString(R.string.added_to_watchlist) else null
        }
        
        result?.let {
            isInWatchlist = !isInWatchlist
            updateWatchlistButtonText()
            
            // Show toast
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Reads only isInWatchlist, so call it after every change to that flag.
     */
    private fun updateWatchlistButtonText() {
        watchlistButton.text = if (isInWatchlist) 
            getString(R.string.remove_from_watchlist) 
        else 
            getString(R.string.add_to_watchlist)
    }
    
    /**
     * GONE rather than INVISIBLE, so the indicator takes up no layout space while hidden.
     */
    fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Cancelling the job stops any seasons, episodes or playback coroutine that is still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
