/*
 * Plays one live TV stream full screen with ExoPlayer and layers remote-friendly overlays over it:
 * playback controls, a program info panel, a channel switch banner, a slide-in mini guide, a full
 * 24-hour guide, a settings list, a track picker and a three-step wizard that links a channel to
 * an EPG source. onCreate binds the views, reads the starting channel from the intent extras and
 * starts loading the channel list, while the player is built in onStart or onResume and released
 * in onStop or onPause, depending on SDK level. Every key event passes through dispatchKeyEvent,
 * which routes it according to which overlay is visible. Channel switches go through
 * switchToChannel, which loads program data off the main thread before continueChannelSwitch
 * rebuilds the player, and all timers share one main-thread Handler.
 */
package com.dm.dmplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dm.dmplayer.adapter.EpgMatchAdapter
import com.dm.dmplayer.adapter.LiveTvChannelAdapter
import com.dm.dmplayer.adapter.TrackOption
import com.dm.dmplayer.adapter.TrackSelectionAdapter
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.repository.LiveTvRepository
import com.dm.dmplayer.util.MediaSourceFactory
import com.dm.dmplayer.util.TrackUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveTvPlayerActivity : FragmentActivity() {

    // Player components
    private var player: ExoPlayer? = null
    /**
     * Hosts the current ExoPlayer: initializePlayer attaches each new player to it, and it takes
     * focus back when the mini guide, the track panel or the full guide closes.
     */
    private lateinit var playerView: PlayerView
    /**
     * Shown while loadAllChannels runs and whenever the player reports buffering; playerListener
     * hides it again once the stream reaches the ready state.
     */
    private lateinit var progressBar: ProgressBar

    // Controls and overlay
    private lateinit var playbackControlsOverlay: ConstraintLayout
    private lateinit var topControlBar: LinearLayout
    private lateinit var bottomControlBar: LinearLayout

    // Program info panel
    private lateinit var programInfoPanel: ConstraintLayout
    /**
     * Filled by updateProgramInfoPanel from the current channel's program, or with placeholder
     * text when the channel has no program for now.
     */
    private lateinit var programTitle: TextView
    private lateinit var programTime: TextView
    private lateinit var programDescription: TextView
    /**
     * Holds the percent of the current program already elapsed, clamped to 0..100, and is hidden
     * when the program has no positive duration.
     */
    private lateinit var programProgress: ProgressBar
    /**
     * Receives the channel logo from updateChannelInfoUI; updateProgramInfoPanel writes the
     * default icon here only when the logo URL is empty, so the two never overwrite each other.
     */
    private lateinit var programIcon: ImageView

    // Top control bar elements
    private lateinit var topChannelName: TextView
    /**
     * Written by updateClock once a minute.
     */
    private lateinit var controlCurrentTime: TextView

    // Channel switch indicator
    private lateinit var channelSwitchIndicator: LinearLayout
    /**
     * Shows the channel's 1-based position in allChannels, not its id.
     */
    private lateinit var channelNumberBig: TextView
    private lateinit var channelNameBig: TextView
    /**
     * Always set to the fixed text "TV" by showChannelSwitchIndicator.
     */
    private lateinit var channelCategory: TextView

    // Mini guide
    private lateinit var miniGuideContainer: ConstraintLayout
    /**
     * Lists allChannels once setupMiniGuide has run; tapping a row switches channel while the
     * guide stays open.
     */
    private lateinit var miniGuideRecycler: RecyclerView

    // Track selection panel
    private lateinit var trackSelectionPanel: ConstraintLayout
    private lateinit var trackPanelTitle: TextView
    /**
     * Its adapter is the TrackSelectionAdapter created in onCreate, and updateTrackSelectionPanel
     * casts it back to that type, so any other adapter set here would make that cast throw.
     */
    private lateinit var trackSelectionList: RecyclerView
    private lateinit var trackSelectionClose: Button

    // Settings panel
    private lateinit var settingsPanel: ConstraintLayout

    // EPG Wizard
    private lateinit var epgWizardContainer: ConstraintLayout
    /**
     * Holds the wizard's three steps, indexed 0 to 2: pick a channel, name the EPG source,
     * confirm.
     */
    private lateinit var wizardFlipper: ViewFlipper

    // Multi-view
    private lateinit var multiViewContainer: LinearLayout

    // Retained references for compatibility with existing methods
    private lateinit var originalChannelInfoLayout: ConstraintLayout
    /**
     * The fields from here down to guideChannelLogo are bound in onCreate either to views of the
     * current layout that share an id with a newer field, or to hidden placeholder views, so code
     * that writes to them always finds a view.
     */
    private lateinit var originalCurrentProgramText: TextView
    private lateinit var originalCurrentTimeText: TextView
    /**
     * Nullable unlike its neighbours; when the layout has the mini guide list, it points at that
     * same RecyclerView.
     */
    private var channelListRecyclerView: RecyclerView? = null
    private lateinit var originalEpgRecyclerView: RecyclerView
    private lateinit var originalInfoOverlay: ConstraintLayout
    /**
     * When the layout has channel_number_big, this is the same TextView as channelNumberBig, so
     * writes through either field land in one view.
     */
    private lateinit var channelNumberText: TextView
    private lateinit var channelNameText: TextView
    private lateinit var channelLogoImage: ImageView
    private lateinit var guideChannelLogo: ImageView

    // Channel data
    private var currentChannelId: Long = -1
    /**
     * currentChannelId starts at -1 and stays there when the intent has no extras, and
     * loadAllChannels looks up the full channel only for ids of 0 or more. These four values
     * mirror currentChannel and are rewritten together in onCreate and continueChannelSwitch.
     */
    private var currentChannelName: String = ""
    private var currentChannelLogo: String = ""
    private var currentChannelUrl: String = ""
    /**
     * Source for the program panel, the channel banner and EPG refreshes; it stays null until a
     * switch only when the intent carried no extras.
     */
    private var currentChannel: Channel? = null
    /**
     * Replaced only when fetchPlayerChannels returns a non-empty list. Channel stepping, the
     * banner number, the mini guide and the full guide all look channels up by their position in
     * it.
     */
    private var allChannels: List<Channel> = emptyList()

    // Player state
    private var playbackPosition: Long = 0
    private var currentMediaItemIndex: Int = 0
    /**
     * Saved from the outgoing player in releasePlayer and applied to the next one in
     * initializePlayer, so a paused stream stays paused after a channel switch or a lifecycle
     * rebuild.
     */
    private var playWhenReady: Boolean = true
    /**
     * Drops to false as soon as hiding starts, while the overlay view stays VISIBLE until its 300
     * ms fade ends; key and Back handling check both values.
     */
    private var isControlsVisible: Boolean = false
    private var channelsVisible: Boolean = false
    private var epgVisible: Boolean = false
    /**
     * Changed only by toggleMultiView. While it is true, Back leaves multi-view before it closes
     * the full guide or exits.
     */
    private var isMultiViewMode: Boolean = false
    /**
     * Set when a channel is tapped in wizard step 0; showEpgWizard does not clear it, so a channel
     * picked in an earlier session still satisfies step 0.
     */
    private var selectedWizardChannel: Channel? = null
    /**
     * Holds one of the TRACK_SELECTION_TYPE_* values and decides both which options the track
     * panel lists and how handleTrackSelection applies a tap.
     */
    private var currentTrackSelectionType = TRACK_SELECTION_TYPE_VIDEO

    /**
     * Bound to the main looper, so every posted runnable, including the clock, the auto-hide
     * timers and the delayed focus requests, runs on the UI thread; onDestroy removes all of them
     * in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that the pending auto-hide can be removed before a new one is posted; without that,
     * an older callback would still hide the controls early.
     */
    private var controlsHideTimer: Runnable? = null
    /**
     * Same pattern for the channel switch banner: the previous runnable is removed before a new
     * one is posted.
     */
    private var channelSwitchTimer: Runnable? = null
    private var channelInfoTimer: Runnable? = null
    private var clockUpdateTimer: Runnable? = null

    // EPG handling
    internal lateinit var repository: LiveTvRepository

    companion object {
        private const val TAG = "LiveTvPlayerActivity"
        /**
         * Intent extra keys read in onCreate. A full Channel may also arrive under the literal key
         * "channel", and it then overrides all four values.
         */
        const val CHANNEL_ID = "channel_id"
        const val CHANNEL_NAME = "channel_name"
        const val CHANNEL_LOGO = "channel_logo"
        const val CHANNEL_URL = "channel_url"

        // Time out for controls auto-hide (3 seconds)
        private const val CONTROLS_AUTO_HIDE_TIMEOUT_MS = 3000L

        // Track selection types
        private const val TRACK_SELECTION_TYPE_VIDEO = 0
        private const val TRACK_SELECTION_TYPE_AUDIO = 1
        private const val TRACK_SELECTION_TYPE_SUBTITLE = 2
    }

    /**
     * Added to each new player in initializePlayer and removed in releasePlayer, so only the
     * current player drives these views. Only the buffering and ready states change the UI; idle
     * and ended leave the progress bar as it is.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    progressBar.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    // The ready state comes again after every rebuffer, not only after the first
                    // load, so the program panel is refreshed at each of those points.
                    progressBar.visibility = View.GONE
                    // Update program info when stream is ready
                    updateProgramInfoPanel()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {}

        override fun onRenderedFirstFrame() {}
        override fun onVideoSizeChanged(videoSize: VideoSize) {}
    }

    /**
     * Order matters here: all views are bound before anything reads them, and the track list gets
     * its adapter before setupControlButtons can open the track panel. loadAllChannels returns at
     * once and finishes later, so allChannels is still empty when onCreate ends.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this screen exists; onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_live_tv_player)

        // Initialize repository for EPG handling
        repository = LiveTvRepository(this)

        // Core Player UI elements - absolutely essential
        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.progress_bar)

        // Essential modern UI components
        playbackControlsOverlay = findViewById(R.id.playback_controls_overlay)
        topControlBar = findViewById(R.id.top_control_bar)
        bottomControlBar = findViewById(R.id.bottom_control_bar)

        // Program info panel
        programInfoPanel = findViewById(R.id.program_info_panel)
        programTitle = findViewById(R.id.program_title)
        programTime = findViewById(R.id.program_time)
        programDescription = findViewById(R.id.program_description)
        programProgress = findViewById(R.id.program_progress)
        programIcon = findViewById(R.id.program_icon)

        // Top control bar
        topChannelName = findViewById(R.id.top_channel_name)
        controlCurrentTime = findViewById(R.id.control_current_time)

        // Channel switch indicator
        channelSwitchIndicator = findViewById(R.id.channel_switch_indicator)
        channelNumberBig = findViewById(R.id.channel_number_big)
        channelNameBig = findViewById(R.id.channel_name_big)
        channelCategory = findViewById(R.id.channel_category)

        // Mini guide
        miniGuideContainer = findViewById(R.id.mini_guide_container)
        miniGuideRecycler = findViewById(R.id.mini_guide_recycler)

        // Track selection panel
        trackSelectionPanel = findViewById(R.id.track_selection_panel)
        trackPanelTitle = findViewById(R.id.track_panel_title)
        trackSelectionList = findViewById(R.id.track_selection_list)
        trackSelectionClose = findViewById(R.id.track_selection_close)

        // Settings panel
        settingsPanel = findViewById(R.id.settings_panel)

        // EPG Wizard
        epgWizardContainer = findViewById(R.id.epg_wizard_container)
        wizardFlipper = findViewById(R.id.wizard_flipper)

        // Multi-view
        multiViewContainer = findViewById(R.id.multi_view_container)

        // Non-critical UI elements - use safe approach
        try {
            // For these UI elements, we'll use the modern UI to avoid null check errors
            // These will reference the same UI elements that exist in the modern layout
            val contentView = findViewById<ViewGroup>(android.R.id.content)

            // Only use original UI references if they actually exist in the layout
            // otherwise create dummy views to avoid null reference issues
            originalChannelInfoLayout = findViewById<ConstraintLayout>(R.id.program_info_panel) ?:
                    ConstraintLayout(this).apply {
                        // A generated id keeps the placeholder apart from views in the layout, and
                        // being GONE while attached to the content root, it takes no space and is
                        // never seen.
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            // Resolves to the same view as programTitle whenever that id exists in the layout.
            originalCurrentProgramText = findViewById<TextView>(R.id.program_title) ?:
                    TextView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            // Resolves to controlCurrentTime when present, so updateClock then writes the same
            // text to one view twice.
            originalCurrentTimeText = findViewById<TextView>(R.id.control_current_time) ?:
                    TextView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            // channelListRecyclerView and originalEpgRecyclerView both resolve to
            // miniGuideRecycler when it exists; setupMiniGuide then reaches that one view through
            // two fields.
            channelListRecyclerView = findViewById<RecyclerView>(R.id.mini_guide_recycler) ?:
                    RecyclerView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            originalEpgRecyclerView = findViewById<RecyclerView>(R.id.mini_guide_recycler) ?:
                    RecyclerView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            originalInfoOverlay = findViewById<ConstraintLayout>(R.id.mini_guide_container) ?:
                    ConstraintLayout(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            channelNumberText = findViewById<TextView>(R.id.channel_number_big) ?:
                    TextView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

            // Resolves to the same view as programIcon when present.
            guideChannelLogo = findViewById<ImageView>(R.id.program_icon) ?:
                    ImageView(this).apply {
                        id = View.generateViewId()
                        visibility = View.GONE
                        contentView.addView(this)
                    }

        } catch (e: Exception) {
            // Fallback if any view finding fails
            Log.w(TAG, "Some original UI elements not found - using modern UI only", e)

            // Create hidden dummy views for legacy code references
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            // If any lookup above threw, each of the eight fields is assigned again as a fresh
            // hidden view, including those already bound, so every one of them holds a view either
            // way.
            originalChannelInfoLayout = ConstraintLayout(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            originalCurrentProgramText = TextView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            originalCurrentTimeText = TextView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            channelListRecyclerView = RecyclerView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            originalEpgRecyclerView = RecyclerView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            originalInfoOverlay = ConstraintLayout(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            channelNumberText = TextView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }

            guideChannelLogo = ImageView(this).apply {
                id = View.generateViewId()
                visibility = View.GONE
                contentView.addView(this)
            }
        }

        // Extract channel data from intent
        intent.extras?.let {
            // When extras exist but carry no id, the default 0 replaces -1, so loadAllChannels
            // still searches for a channel whose id is 0.
            currentChannelId = it.getLong(CHANNEL_ID, 0)
            currentChannelName = it.getString(CHANNEL_NAME) ?: "Unknown Channel"
            currentChannelLogo = it.getString(CHANNEL_LOGO) ?: ""
            currentChannelUrl = it.getString(CHANNEL_URL) ?: ""

            // Try to get the serialized channel object if passed
            val serializedChannel = it.getSerializable("channel") as? Channel
            // A missing key and a value that is not a Channel both make the safe cast give null
            // and lead to the else branch. A full Channel wins over the separate extras and also
            // carries the DRM flag, clear key and user agent that buildMediaSource reads, which
            // the four simple extras do not provide.
            if (serializedChannel != null) {
                Log.d(TAG, "Received full channel object: ${serializedChannel.name}")
                currentChannel = serializedChannel
                currentChannelId = serializedChannel.id
                currentChannelName = serializedChannel.name
                currentChannelLogo = serializedChannel.logoUrl
                currentChannelUrl = serializedChannel.streamUrl
            } else {
                // If no channel object, create one from the basic data
                currentChannel = Channel(
                    id = currentChannelId,
                    name = currentChannelName,
                    logoUrl = currentChannelLogo,
                    streamUrl = currentChannelUrl
                )
            }
        }

        // Configure track selection UI
        trackSelectionList.layoutManager = LinearLayoutManager(this)
        // Starts empty; updateTrackSelectionPanel fills it each time a track panel opens and again
        // after every selection.
        trackSelectionList.adapter = TrackSelectionAdapter(emptyList()) { option ->
            handleTrackSelection(option)
        }

        trackSelectionClose.setOnClickListener {
            hideTrackSelectionPanel()
        }

        // Setup all the UI controls
        setupControlButtons()

        // Load channel data
        loadAllChannels()

        setImmersiveMode()
        // Starts the clock runnable, which runs once right away and then reposts itself.
        setupClock()
    }

    /**
     * Wires the on-screen control buttons. Each one calls the same method that the matching remote
     * key or settings row uses, so touch and remote paths behave alike.
     */
    private fun setupControlButtons() {
        // Channel navigation buttons
        findViewById<ImageButton>(R.id.btn_previous_channel).setOnClickListener {
            switchToPreviousChannel()
        }
        findViewById<ImageButton>(R.id.btn_next_channel).setOnClickListener {
            switchToNextChannel()
        }

        // Playback controls
        findViewById<ImageButton>(R.id.btn_rewind).setOnClickListener {
            rewindPlayback()
        }
        findViewById<ImageButton>(R.id.btn_play_pause).setOnClickListener {
            togglePlayPause()
        }
        findViewById<ImageButton>(R.id.btn_forward).setOnClickListener {
            forwardPlayback()
        }

        // Advanced features
        findViewById<ImageButton>(R.id.btn_multi_view).setOnClickListener {
            toggleMultiView()
        }

        // Track selection buttons
        findViewById<ImageButton>(R.id.btn_quality).setOnClickListener {
            showVideoQualityOptions()
        }

        findViewById<ImageButton>(R.id.btn_audio_track).setOnClickListener {
            showAudioTrackOptions()
        }

        findViewById<ImageButton>(R.id.btn_subtitle).setOnClickListener {
            showSubtitleOptions()
        }

        // EPG/Settings button
        findViewById<ImageButton>(R.id.btn_settings).setOnClickListener {
            showSettingsPanel()
        }

        // Track panel close button
        trackSelectionClose.setOnClickListener {
            hideTrackSelectionPanel()
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly and
     * they hide again by themselves. The LAYOUT_* flags lay the content out as if the bars were
     * absent, so showing them does not resize the player.
     */
    private fun setImmersiveMode() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
    }

    /**
     * Because the runnable reposts itself, it fires about every 60 seconds after the immediate
     * first run until onDestroy removes all handler callbacks. Ticks are not aligned to minute
     * boundaries, so the shown time can lag the wall clock by up to a minute.
     */
    private fun setupClock() {
        // Update the clock every minute
        val clockRunnable = object : Runnable {
            override fun run() {
                updateClock()
                handler.postDelayed(this, 60000) // Update every minute
            }
        }
        handler.post(clockRunnable)
    }

    private fun updateClock() {
        // The pattern gives text such as "2:05 PM"; the AM/PM marker follows the default locale.
        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
        val currentTime = timeFormat.format(Date())

        // Update control bar time - this should exist in modern UI
        controlCurrentTime.text = currentTime

        // Try to update original time text if it exists separately
        try {
            originalCurrentTimeText.text = currentTime
        } catch (e: Exception) {
            // Ignore if not found
        }
    }

    /**
     * Pushes the current channel's name and logo into the views. The older fields are written
     * inside a try, so any exception there stops only that block and the top bar name and program
     * icon below still update.
     */
    private fun updateChannelInfoUI() {
        // Update the channel information display
        try {
            // Try to update main channel info fields
            channelNameText.text = currentChannelName
            // Shows the raw channel id, not the list position that channelNumberBig shows.
            channelNumberText.text = currentChannelId.toString()

            // An empty logo URL skips Glide and leaves whatever image the view already holds; a
            // failed load falls back to the default channel icon.
            if (currentChannelLogo.isNotEmpty()) {
                Glide.with(this)
                    .load(currentChannelLogo)
                    .placeholder(R.drawable.default_channel_icon)
                    .error(R.drawable.default_channel_icon)
                    .into(channelLogoImage)
            }
        } catch (e: Exception) {
            // Ignore if original UI elements don't exist
        }

        // Always update modern UI elements
        topChannelName.text = currentChannelName

        // Update program icon if available
        if (currentChannelLogo.isNotEmpty()) {
            Glide.with(this)
                .load(currentChannelLogo)
                .placeholder(R.drawable.default_channel_icon)
                .error(R.drawable.default_channel_icon)
                .into(programIcon)
        }
    }

    // Override dispatchKeyEvent to handle remote control/keyboard input
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys are caught here before the focused view sees them, but only on ACTION_DOWN. A key
        // that handleKeyEvent declines, and every ACTION_UP, goes on to normal dispatch, so
        // focused lists and buttons still receive them.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (handleKeyEvent(event.keyCode, event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Routes a key by which overlay is visible, in this order: the mini guide, then the case with
     * no panel open (controls shown or not), then any other panel, where only Back is taken.
     * Returning false passes the key to the focused view. For example, with the full guide open,
     * DPAD_DOWN returns false and moves focus in the guide's list, while Back goes to
     * handleBackButton.
     */
    private fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false

        Log.d(TAG, "Key event: $keyCode")

        // Check if guide is visible
        val isGuideVisible = findViewById<ConstraintLayout>(R.id.full_epg_guide).visibility == View.VISIBLE
        val isMiniGuideVisible = miniGuideContainer.visibility == View.VISIBLE
        val isSettingsVisible = settingsPanel.visibility == View.VISIBLE
        val isTrackPanelVisible = trackSelectionPanel.visibility == View.VISIBLE

        // Handle mini guide first - most specific
        if (isMiniGuideVisible) {
            // While the mini guide is open, only Back and DPAD_RIGHT are taken, and both close it.
            // Up, Down and OK fall through so the guide's list can move focus and select a
            // channel.
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    hideMiniGuide()
                    return true
                }
            }
            // Let other keys be handled by the mini guide itself
            return false
        }

        if (!isGuideVisible && !isMiniGuideVisible && !isSettingsVisible && !isTrackPanelVisible) {
            // If the controls overlay is showing, handle controls-specific keys
            if (isControlsVisible && playbackControlsOverlay.visibility == View.VISIBLE) {
                // Reset controls hide timer when a key is pressed
                scheduleControlsHiding()

                // Up selects the previous channel and Down the next, in the order of allChannels.
                // For example, with channels [A, B, C] and A on screen, Up wraps to C.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                        switchToPreviousChannel()
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        switchToNextChannel()
                        return true
                    }

                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        togglePlayPause()
                        return true
                    }

                    KeyEvent.KEYCODE_BACK -> {
                        hidePlaybackControls()
                        return true
                    }
                }
                // Let the controls handle other keys
                return false
            }

            // No UI visible - handle main playback keys
            when (keyCode) {
                // Channel navigation
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    switchToPreviousChannel()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    switchToNextChannel()
                    return true
                }

                // Mini guide
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    showMiniGuide()
                    return true
                }

                // Full guide
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_GUIDE -> {
                    showFullEpgGuide()
                    return true
                }

                // Play/pause
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    togglePlayPause()
                    return true
                }

                // Show info
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO -> {
                    showChannelInfo()
                    return true
                }

                // Back button
                KeyEvent.KEYCODE_BACK -> {
                    handleBackButton()
                    return true
                }

                // Enter/OK button to show controls
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    togglePlaybackControls()
                    return true
                }
            }
            // Unlisted keys, such as volume keys, return false and reach the system's normal
            // handling.
            return false
        }

        // Other panels handle their own keys, except Back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handleBackButton always returns true, so Back is consumed whenever a panel is open.
            return handleBackButton()
        }
        return false
    }

    /**
     * Closes exactly one layer per press, in priority order: track panel, settings, EPG wizard,
     * mini guide, playback controls, multi-view, full guide. Only when none of these is open does
     * it release the player and finish, so leaving takes one press per open layer plus one more.
     * Always returns true.
     */
    private fun handleBackButton(): Boolean {
        when {
            // Check if any panel is open
            trackSelectionPanel.visibility == View.VISIBLE -> {
                hideTrackSelectionPanel()
            }

            settingsPanel.visibility == View.VISIBLE -> {
                hideSettingsPanel()
            }

            epgWizardContainer.visibility == View.VISIBLE -> {
                hideEpgWizard()
            }

            miniGuideContainer.visibility == View.VISIBLE -> {
                hideMiniGuide()
            }

            // Check if controls are visible
            isControlsVisible && playbackControlsOverlay.visibility == View.VISIBLE -> {
                hidePlaybackControls()
            }

            // Check if in multi-view mode
            isMultiViewMode -> {
                toggleMultiView()
            }

            // Check if guide is visible
            findViewById<ConstraintLayout>(R.id.full_epg_guide).visibility == View.VISIBLE -> {
                // The full guide has no hide helper; it is closed by setting GONE directly, here,
                // in its close button and after a channel tap.
                findViewById<ConstraintLayout>(R.id.full_epg_guide).visibility = View.GONE
            }

            // If nothing else is visible, exit the app
            else -> {
                // Releasing before finish stops playback at once, instead of leaving it running
                // until onStop.
                releasePlayer()
                finish()
            }
        }
        return true
    }

    /**
     * Slides in from the left: the container is placed one width to the left of its slot and
     * animated to 0 over 300 ms. A container that has never been laid out has width 0 and so
     * appears without sliding.
     */
    private fun showMiniGuide() {
        // Show mini guide with slide-in animation
        miniGuideContainer.visibility = View.VISIBLE
        miniGuideContainer.translationX = -miniGuideContainer.width.toFloat()

        miniGuideContainer.animate()
            .translationX(0f)
            .setDuration(300)
            .start()

        // Find current channel position and scroll to it
        val currentPosition = allChannels.indexOfFirst { it.id == currentChannelId }
        // A result of -1 means the current channel is not in allChannels, which is also the case
        // before the list loads, and the list is then left where it was.
        if (currentPosition >= 0) {
            miniGuideRecycler.scrollToPosition(currentPosition)
        }

        // Ensure other panels are hidden
        hideTrackSelectionPanel()
        // hideTrackSelectionPanel animates even when the panel is already gone, and its end action
        // finds the mini guide visible and leaves focus alone. hidePlaybackControls does nothing
        // when the overlay is not showing.
        hidePlaybackControls()
    }

    /**
     * Mirror of showMiniGuide: it slides the container one width to the left and only then sets
     * GONE. Until the 300 ms animation ends, handleKeyEvent still treats the guide as open.
     */
    private fun hideMiniGuide() {
        miniGuideContainer.animate()
            .translationX(-miniGuideContainer.width.toFloat())
            .setDuration(300)
            .withEndAction {
                miniGuideContainer.visibility = View.GONE
                // Return focus to player, unless the track panel that hid this guide now holds it
                if (trackSelectionPanel.visibility != View.VISIBLE) playerView.requestFocus()
            }
            .start()
    }

    /**
     * Rebuilds the settings adapter on every showSettingsPanel call. Clicks are dispatched by row
     * position, so the options list and the when below must stay in the same order, and a new row
     * needs a matching branch.
     */
    private fun setupSettingsOptions() {
        val settingsRecyclerView = findViewById<RecyclerView>(R.id.settings_options_recycler)
        settingsRecyclerView.layoutManager = LinearLayoutManager(this)

        val options = listOf(
            Pair("Video Quality", "Change video resolution and bitrate"),
            Pair("Audio Track", "Select audio language"),
            Pair("Subtitles", "Enable or disable closed captions"),
            Pair("TV Guide", "Open full program guide"),
            Pair("Multi-View", "Watch multiple channels"),
            Pair("Refresh EPG", "Update program information")
        )

        // Each option opens the matching feature and closes the settings panel
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(android.R.layout.simple_list_item_2, parent, false)
                // Rows must be focusable for the D-pad to reach and click them.
                itemView.isFocusable = true
                return object : RecyclerView.ViewHolder(itemView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (title, description) = options[position]
                holder.itemView.findViewById<TextView>(android.R.id.text1).text = title
                holder.itemView.findViewById<TextView>(android.R.id.text2).text = description
                // Settings starts closing before the chosen feature opens; hideSettingsPanel sets
                // GONE only after its 300 ms slide, so the two overlap briefly.
                holder.itemView.setOnClickListener {
                    hideSettingsPanel()
                    when (position) {
                        0 -> showVideoQualityOptions()
                        1 -> showAudioTrackOptions()
                        2 -> showSubtitleOptions()
                        3 -> showFullEpgGuide()
                        4 -> toggleMultiView()
                        5 -> refreshEpgData()
                    }
                }
            }

            override fun getItemCount(): Int = options.size
        }
        settingsRecyclerView.adapter = adapter
    }

    /**
     * Slides in from the right edge, the side opposite the mini guide, using the panel's current
     * width as the start offset.
     */
    private fun showSettingsPanel() {
        // Setup options if not already done
        setupSettingsOptions()

        // Show settings panel with slide-in animation
        settingsPanel.visibility = View.VISIBLE
        settingsPanel.translationX = settingsPanel.width.toFloat()

        settingsPanel.animate()
            .translationX(0f)
            .setDuration(300)
            .start()
    }

    internal fun hideSettingsPanel() {
        settingsPanel.animate()
            .translationX(settingsPanel.width.toFloat())
            .setDuration(300)
            .withEndAction {
                settingsPanel.visibility = View.GONE
            }
            .start()
    }

    internal fun showVideoQualityOptions() {
        // All three track entry points set the type first, since updateTrackSelectionPanel reads
        // it to choose the options, then fill the list, then show the panel.
        currentTrackSelectionType = TRACK_SELECTION_TYPE_VIDEO
        updateTrackSelectionPanel("Video Quality")
        showTrackSelectionPanel()
    }

    internal fun showAudioTrackOptions() {
        currentTrackSelectionType = TRACK_SELECTION_TYPE_AUDIO
        updateTrackSelectionPanel("Audio Tracks")
        showTrackSelectionPanel()
    }

    internal fun showSubtitleOptions() {
        currentTrackSelectionType = TRACK_SELECTION_TYPE_SUBTITLE
        updateTrackSelectionPanel("Subtitles")
        showTrackSelectionPanel()
    }

    /**
     * The title also serves as state: handleTrackSelection passes the current title text back in
     * when it rebuilds the list after a change.
     */
    private fun updateTrackSelectionPanel(title: String) {
        trackPanelTitle.text = title
        val options = when (currentTrackSelectionType) {
            TRACK_SELECTION_TYPE_VIDEO -> getVideoTrackOptions()
            TRACK_SELECTION_TYPE_AUDIO -> getAudioTrackOptions()
            TRACK_SELECTION_TYPE_SUBTITLE -> getSubtitleTrackOptions()
            else -> emptyList()
        }

        (trackSelectionList.adapter as TrackSelectionAdapter).updateOptions(options)
    }

    /**
     * Builds the quality list from the player's current tracks: an auto row first, then one row
     * per video track from TrackUtils, whose pair gives the row's title and subtitle. A row is
     * marked when its id equals TrackUtils' selected id, and auto is marked when that id is
     * "auto". With no player the list is empty, without even the auto row.
     */
    private fun getVideoTrackOptions(): List<TrackOption> {
        val options = mutableListOf<TrackOption>()
        player?.let { exoPlayer ->
            val trackGroups = exoPlayer.currentTracks
            val videoTracks = TrackUtils.getVideoTrackInfo(trackGroups)
            val currentVideoTrack = TrackUtils.getSelectedVideoTrackId(trackGroups)

            // Always add auto option first
            options.add(
                TrackOption(
                    "auto",
                    "Auto (Recommended)",
                    "Let the player select the best quality",
                    currentVideoTrack == "auto"
                )
            )

            // Add individual tracks
            videoTracks.forEach { (trackId, resolution) ->
                options.add(
                    TrackOption(
                        trackId,
                        resolution.first,
                        resolution.second,
                        trackId == currentVideoTrack
                    )
                )
            }
        }
        return options
    }

    /**
     * Same shape as the video list, without an auto row. When TrackUtils reports no audio tracks,
     * one marked "default" row is added, so the panel is never blank while a player exists.
     * Tapping it sends "default" to TrackUtils.setAudioTrackSelection like any other id.
     */
    private fun getAudioTrackOptions(): List<TrackOption> {
        val options = mutableListOf<TrackOption>()
        player?.let { exoPlayer ->
            val trackGroups = exoPlayer.currentTracks
            val audioTracks = TrackUtils.getAudioTrackInfo(trackGroups)
            val currentAudioTrack = TrackUtils.getSelectedAudioTrackId(trackGroups)

            audioTracks.forEach { (trackId, trackInfo) ->
                options.add(
                    TrackOption(
                        trackId,
                        trackInfo.first,
                        trackInfo.second,
                        trackId == currentAudioTrack
                    )
                )
            }

            // If no tracks found, add a default option
            if (options.isEmpty()) {
                options.add(
                    TrackOption(
                        "default",
                        "Default Audio",
                        "Default audio track",
                        true
                    )
                )
            }
        }
        return options
    }

    /**
     * The "Off" row always comes first and is always built with selected set to true, whatever the
     * player holds; subtitle rows after it are marked by matching TrackUtils' selected id. Off is
     * present even with no player.
     */
    private fun getSubtitleTrackOptions(): List<TrackOption> {
        val options = mutableListOf<TrackOption>()

        // Add "Off" option
        options.add(
            TrackOption(
                "off",
                "Off",
                "",
                true
            )
        )

        player?.let { exoPlayer ->
            val trackGroups = exoPlayer.currentTracks
            val subtitleTracks = TrackUtils.getSubtitleTrackInfo(trackGroups)
            val currentSubtitleTrack = TrackUtils.getSelectedSubtitleTrackId(trackGroups)

            subtitleTracks.forEach { (trackId, title) ->
                options.add(
                    TrackOption(
                        trackId,
                        title,
                        "",
                        trackId == currentSubtitleTrack
                    )
                )
            }
        }

        return options
    }

    /**
     * Turns a tapped row into new trackSelectionParameters on the player, according to the panel
     * type set when it opened, then rebuilds the list so the marks follow the new choice. Nothing
     * happens when there is no player.
     */
    private fun handleTrackSelection(option: TrackOption) {
        player?.let { exoPlayer ->
            when (currentTrackSelectionType) {
                TRACK_SELECTION_TYPE_VIDEO -> {
                    // Handle video track selection through track selection parameters
                    val parameters = exoPlayer.trackSelectionParameters

                    // Special handling for "auto" option
                    if (option.id == "auto") {
                        // Auto clears every explicit video override, so the player's adaptive
                        // selection chooses the quality again.
                        val builder = parameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)

                        exoPlayer.trackSelectionParameters = builder.build()
                    } else {
                        val newParameters = TrackUtils.setVideoTrackSelection(parameters, option.id)
                        exoPlayer.trackSelectionParameters = newParameters
                    }
                }

                TRACK_SELECTION_TYPE_AUDIO -> {
                    // Handle audio track selection through track selection parameters
                    val parameters = exoPlayer.trackSelectionParameters
                    val newParameters = TrackUtils.setAudioTrackSelection(parameters, option.id)
                    exoPlayer.trackSelectionParameters = newParameters
                }

                TRACK_SELECTION_TYPE_SUBTITLE -> {
                    // Handle subtitle selection through track selection parameters
                    if (option.id == "off") {
                        // Disable subtitles
                        val builder = exoPlayer.trackSelectionParameters
                            .buildUpon()
                            .setPreferredTextLanguage("")
                            .setSelectUndeterminedTextLanguage(false)
                        // Off works through language preferences rather than overrides: an empty
                        // preferred text language, and tracks with an undetermined language are no
                        // longer picked.
                        exoPlayer.trackSelectionParameters = builder.build()
                    } else {
                        val parameters = exoPlayer.trackSelectionParameters
                        val newParameters = TrackUtils.setSubtitleTrackSelection(parameters, option.id)
                        exoPlayer.trackSelectionParameters = newParameters
                    }
                }
            }

            // Update the UI to reflect the selection
            updateTrackSelectionPanel(trackPanelTitle.text.toString())
        }
    }

    /**
     * Opens the panel with a 300 ms fade from 0 to 1 and a scale from 90% to full size, then
     * closes the mini guide and controls. Visibility is set before hideMiniGuide runs, so that
     * method's end action sees the panel and does not move focus to the player.
     */
    private fun showTrackSelectionPanel() {
        trackSelectionPanel.visibility = View.VISIBLE
        trackSelectionPanel.alpha = 0f
        trackSelectionPanel.scaleX = 0.9f
        trackSelectionPanel.scaleY = 0.9f

        trackSelectionPanel.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .start()

        // Hide other panels
        hideMiniGuide()
        hidePlaybackControls()

        // Focus the close button
        trackSelectionPanel.isFocusable = true
        // Delayed 200 ms, part way through the 300 ms open animation, before focus moves to the
        // Close button.
        handler.postDelayed({
            trackSelectionClose.requestFocus()
        }, 200)
    }

    /**
     * Reverse of showTrackSelectionPanel: it fades and shrinks to 90%, then sets GONE.
     */
    private fun hideTrackSelectionPanel() {
        trackSelectionPanel.animate()
            .alpha(0f)
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(300)
            .withEndAction {
                trackSelectionPanel.visibility = View.GONE
                // Return focus to player, unless the mini guide that hid this panel now holds it
                if (miniGuideContainer.visibility != View.VISIBLE) playerView.requestFocus()
            }
            .start()
    }

    /**
     * Always restarts at step 0 and rebuilds the step 0 list, but leaves selectedWizardChannel,
     * the search text and the Next button label as they were.
     */
    private fun showEpgWizard() {
        // Reset the wizard
        wizardFlipper.displayedChild = 0

        // Populate channel list for step 1
        setupEpgWizardData()

        // Show wizard with fade-in animation
        epgWizardContainer.visibility = View.VISIBLE
        epgWizardContainer.alpha = 0f

        epgWizardContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }

    private fun hideEpgWizard() {
        epgWizardContainer.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                epgWizardContainer.visibility = View.GONE
            }
            .start()
    }

    /**
     * Wires the three wizard steps. Step 0 picks a channel, and tapping one also advances; step 1
     * takes an EPG source name, typed or picked from search results, and saves the mapping; step 2
     * confirms and closes. setOnClickListener keeps only the last listener, so reopening the
     * wizard replaces these handlers instead of stacking them.
     */
    private fun setupEpgWizardData() {
        // Setup wizard buttons and data
        val wizardChannelList = findViewById<RecyclerView>(R.id.wizard_channel_list)
        wizardChannelList.layoutManager = LinearLayoutManager(this)

        val wizardAdapter = LiveTvChannelAdapter(allChannels, currentChannelId) { channel ->
            selectedWizardChannel = channel
            wizardFlipper.showNext()
        }
        wizardChannelList.adapter = wizardAdapter

        // Setup wizard navigation buttons
        val cancelButton = findViewById<Button>(R.id.wizard_cancel)
        val previousButton = findViewById<Button>(R.id.wizard_previous)
        val nextButton = findViewById<Button>(R.id.wizard_next)

        cancelButton.setOnClickListener {
            hideEpgWizard()
        }

        previousButton.setOnClickListener {
            // Previous stops at step 0, since ViewFlipper.showPrevious on the first child would
            // wrap to the last.
            if (wizardFlipper.displayedChild > 0) {
                wizardFlipper.showPrevious()
            }
        }

        nextButton.setOnClickListener {
            when (wizardFlipper.displayedChild) {
                0 -> {
                    if (selectedWizardChannel != null) {
                        wizardFlipper.showNext()
                    } else {
                        Toast.makeText(this, "Please select a channel first", Toast.LENGTH_SHORT).show()
                    }
                }
                1 -> {
                    val searchInput = findViewById<EditText>(R.id.wizard_search_input)
                    val epgSourceName = searchInput.text.toString()
                    // Saving only needs a non-empty name; the 3-character minimum applies to
                    // searching, not to saving.
                    if (epgSourceName.isNotEmpty() && selectedWizardChannel != null) {
                        // Save the EPG mapping
                        setEpgMapping(selectedWizardChannel?.name ?: "", epgSourceName)

                        // Show confirmation
                        val confirmationText = findViewById<TextView>(R.id.wizard_confirmation_text)
                        // setEpgMapping finishes in the background and reports its own result by
                        // toast, so the confirmation text and step change happen before the save
                        // is known to succeed.
                        confirmationText.text = "Channel '${selectedWizardChannel?.name}' is now mapped to '$epgSourceName' in the EPG data source."

                        wizardFlipper.showNext()
                        // The same button serves as Finish on step 2.
                        nextButton.text = "Finish"
                    } else {
                        Toast.makeText(this, "Please enter an EPG source name", Toast.LENGTH_SHORT).show()
                    }
                }
                2 -> {
                    hideEpgWizard()
                    // Refresh EPG data for the current channel if it's the one that was mapped
                    if (selectedWizardChannel?.id == currentChannelId) {
                        // Only a mapping for the channel on screen triggers a program refresh
                        // here.
                        refreshCurrentChannelEpg()
                    }
                }
            }
        }

        // Setup search button in step 2
        val searchButton = findViewById<Button>(R.id.wizard_search_button)
        searchButton.setOnClickListener {
            val searchInput = findViewById<EditText>(R.id.wizard_search_input)
            val searchText = searchInput.text.toString()
            // Searching needs at least 3 characters: "abc" runs a search, while "ab" only shows a
            // toast.
            if (searchText.length >= 3) {
                searchEpgSources(searchText)
            } else {
                Toast.makeText(this, "Please enter at least 3 characters", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs searchPotentialEpgMatches on the IO dispatcher and shows the results in step 1.
     * Choosing a match only copies its name into the input, so saving still waits for Next. Each
     * search replaces the previous adapter, and any exception is logged and reported by toast.
     */
    private fun searchEpgSources(query: String) {
        // Search for EPG sources that might match the query
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Show loading indicator
                Toast.makeText(this@LiveTvPlayerActivity, "Searching...", Toast.LENGTH_SHORT).show()

                // Call our dedicated function to find matches
                val matches = withContext(Dispatchers.IO) {
                    searchPotentialEpgMatches(query)
                }

                // Update UI with the matches
                val matchesList = findViewById<RecyclerView>(R.id.wizard_epg_matches)
                val matchAdapter = EpgMatchAdapter(matches) { selectedSource ->
                    // When an EPG source is selected, update the search input
                    findViewById<EditText>(R.id.wizard_search_input).setText(selectedSource)
                }
                matchesList.adapter = matchAdapter

                // If no matches found, show message
                if (matches.isEmpty()) {
                    Toast.makeText(this@LiveTvPlayerActivity,
                        "No matches found. You can enter a custom name.",
                        Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error searching EPG sources", e)
                Toast.makeText(this@LiveTvPlayerActivity,
                    "Error searching EPG sources",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The boolean from saveChannelEpgMapping picks the success or failure toast, and an exception
     * gets its own message. The mapping is keyed by channel name, not by id.
     */
    private fun setEpgMapping(channelName: String, epgSourceName: String) {
        // Save the mapping between channel and EPG source
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Call our dedicated function to save the mapping
                val success = withContext(Dispatchers.IO) {
                    saveChannelEpgMapping(channelName, epgSourceName)
                }

                if (success) {
                    Toast.makeText(this@LiveTvPlayerActivity,
                        "EPG mapping saved successfully",
                        Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@LiveTvPlayerActivity,
                        "Failed to save EPG mapping",
                        Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving EPG mapping", e)
                Toast.makeText(this@LiveTvPlayerActivity,
                    "Error saving EPG mapping",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads currentChannel once, fetches that channel's programs on IO, then copies the new list
     * onto whatever currentChannel holds when the fetch ends and redraws the panel. An empty
     * result still replaces the old programs, unlike refreshEpgData, which keeps them.
     */
    private fun refreshCurrentChannelEpg() {
        // Trigger a refresh of the EPG data for the current channel
        val channel = currentChannel ?: return

        // Show loading indicator
        Toast.makeText(this,
            "Refreshing program guide...",
            Toast.LENGTH_SHORT).show()

        // Launch a coroutine to fetch the EPG data
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Call our dedicated function to load EPG programs
                val updatedPrograms = withContext(Dispatchers.IO) {
                    refreshCurrentChannelEpgPrograms(channel)
                }

                // Update the current channel with new programs
                currentChannel = currentChannel?.copy(epgPrograms = updatedPrograms)

                // Update UI
                updateProgramInfoPanel()

                // Show feedback to the user
                Toast.makeText(this@LiveTvPlayerActivity,
                    "Updated EPG: ${updatedPrograms.size} programs",
                    Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing EPG", e)
                Toast.makeText(this@LiveTvPlayerActivity,
                    "Error refreshing EPG",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * From API 24 a window can stay visible while paused, for example in multi-window mode, so the
     * player is built in onStart and released in onStop; below 24 the pair is onResume and
     * onPause. The four callbacks below keep exactly one of these pairs active.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT >= 24) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 24 and above, onStart has already built the player, so this check skips the build
        // unless the player is null at this point.
        if (Util.SDK_INT < 24 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT < 24) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            releasePlayer()
        }
    }

    /**
     * Stops and releases any player still held, then drops every pending handler callback,
     * including the clock, the auto-hide timers and delayed focus requests, so none of them runs
     * after destruction.
     */
    override fun onDestroy() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Properly stop and release the player to free up resources
        player?.apply {
            stop() // Stop playback immediately
            clearMediaItems() // Clear any pending media items
            release() // Release decoder resources
        }
        player = null
        // Clear all pending callbacks
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Builds a fresh ExoPlayer for currentChannelUrl on every call, with no reuse across channels.
     * It begins with releasePlayer, so two calls in a row still leave one player. If no media
     * source can be built, a toast is shown and the player is still prepared, with no media. 500
     * ms later the channel banner and the controls appear, unless the activity is finishing.
     */
    private fun initializePlayer() {
        Log.d(TAG, "Initializing player for channel: ${currentChannel?.name} (ID: ${currentChannel?.id})")

        // Release any existing player resources first
        releasePlayer()

        // Create a new player instance
        val newPlayer = ExoPlayer.Builder(this).build().apply {
            // Set the player view
            playerView.player = this

            // Build the media source using our extracted factory
            val mediaSource = buildMediaSource(currentChannelUrl)
            if (mediaSource != null) {
                setMediaSource(mediaSource)
            } else {
                Log.e(TAG, "Failed to build media source for URL: $currentChannelUrl")
                Toast.makeText(
                    this@LiveTvPlayerActivity,
                    "Error loading media",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Apply playback parameters
            playWhenReady = this@LiveTvPlayerActivity.playWhenReady

            // Add listeners
            addListener(playerListener)

            // Prepare the player
            prepare()
        }

        // Set the player reference
        player = newPlayer

        // Show initial channel info
        handler.postDelayed({
            // Skips the overlays when Back has finished the activity during the 500 ms wait.
            if (!isFinishing) {
                showChannelInfo()
                showPlaybackControls()  // Show controls initially
            }
        }, 500)
    }

    /**
     * Passes the stream URL with the current channel's DRM flag, clear key and user agent to
     * MediaSourceFactory; each is false or null when currentChannel is null. initializePlayer
     * always passes a non-null String, so the early return is never taken from there, and an empty
     * URL still reaches the factory.
     */
    private fun buildMediaSource(uri: String?): MediaSource? {
        // Return null if URI is null
        if (uri == null) return null

        // Get DRM configuration if needed
        val isDrmProtected = currentChannel?.isDrmProtected ?: false
        val drmKeys = currentChannel?.clearKey
        val userAgent = currentChannel?.userAgent

        // Create the data source factory
        val dataSourceFactory = DefaultHttpDataSource.Factory()

        // Use the dedicated MediaSourceFactory to create the appropriate media source
        return MediaSourceFactory.create(
            uri = uri,
            dataSourceFactory = dataSourceFactory,
            isDrmProtected = isDrmProtected,
            drmKeys = drmKeys,
            userAgent = userAgent
        )
    }

    /**
     * Saves the position, item index and play-when-ready state of the outgoing player, then stops
     * it, removes playerListener and releases it. With no player it only clears the auto-hide
     * timer.
     */
    private fun releasePlayer() {
        player?.let {
            playbackPosition = it.currentPosition
            currentMediaItemIndex = it.currentMediaItemIndex
            playWhenReady = it.playWhenReady

            // Stop playback first
            it.stop()

            it.removeListener(playerListener)
            it.clearMediaItems()
            it.release()
        }
        // A null controlsHideTimer gives a fresh empty Runnable, which matches nothing posted, so
        // the call then does nothing. A pending auto-hide is cancelled here, and
        // initializePlayer's delayed showPlaybackControls posts a new one.
        player = null

        // Clear any pending timers
        handler.removeCallbacks(controlsHideTimer ?: Runnable { })
    }

    /**
     * Makes sure the target channel has program data before switching: without EPG data, its
     * programs are fetched on IO, written back with applyEpgProgramsToChannel and copied into a
     * new Channel, and any error falls back to the channel as passed. continueChannelSwitch then
     * runs back on the main thread. oldChannelId is read before the coroutine starts, so the
     * comparison uses the channel that was on screen at the time of the call.
     */
    private fun switchToChannel(channel: Channel, keepGuideOpen: Boolean = false) {
        // Store the old channel ID for comparison
        val oldChannelId = currentChannelId

        // Use a coroutine to avoid blocking the UI thread for long operations. It ends with the
        // activity, so a switch still loading when the screen closes builds no player.
        lifecycleScope.launch {
            // Load program data for the new channel (non-blocking)
            val updatedChannel = withContext(Dispatchers.IO) {
                if (!channel.hasEpgData) {
                    try {
                        val epgPrograms = refreshCurrentChannelEpgPrograms(channel)
                        // Apply program data to this channel
                        applyEpgProgramsToChannel(channel, epgPrograms)
                        Log.d(TAG, "Loaded ${epgPrograms.size} programs for channel ${channel.name}")
                        channel.copy(epgPrograms = epgPrograms)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading program data: ${e.message}")
                        channel // Use original channel on error
                    }
                } else {
                    Log.d(TAG, "Channel ${channel.name} already has EPG data")
                    channel // Channel already has EPG data
                }
            }

            // Continue with channel switch on main thread
            continueChannelSwitch(updatedChannel, oldChannelId, keepGuideOpen)
        }
    }

    /**
     * Returns at once when the target id equals oldChannelId, so reselecting the current channel
     * does not rebuild the player, though switchToChannel has already done its EPG load by then.
     * Otherwise the current-channel fields are updated first, because initializePlayer and
     * buildMediaSource read currentChannelUrl and currentChannel. After the releasePlayer here,
     * initializePlayer's own release finds no player and does nothing.
     */
    internal fun continueChannelSwitch(channel: Channel, oldChannelId: Long, keepGuideOpen: Boolean = false) {
        // Check if we're actually changing channels
        if (oldChannelId == channel.id) {
            // Already on this channel
            return
        }

        // Update current channel data
        currentChannelId = channel.id
        currentChannelName = channel.name
        currentChannelLogo = channel.logoUrl
        currentChannelUrl = channel.streamUrl
        currentChannel = channel

        // Show channel info with new modern UI
        showChannelSwitchIndicator(channel)

        // Release current player resources properly
        releasePlayer()

        // Initialize new player
        initializePlayer()

        // Update channel info in the UI
        updateChannelInfoUI()

        // Update program info panel if visible
        if (isControlsVisible) {
            updateProgramInfoPanel()
        }

        // Hide mini guide after selection if not specified to keep it open
        if (!keepGuideOpen) {
            // Key and button switches pass false, so hideMiniGuide runs even when the guide is
            // already closed, and its end action then returns focus to the player unless the track
            // panel is showing.
            hideMiniGuide()
        }
    }

    /**
     * Steps one forward in allChannels and wraps from the last channel to the first: with 3
     * channels at index 2, it goes to index 0. If the current id is not in the list (index -1,
     * which is also the case before channels load), nothing happens.
     */
    private fun switchToNextChannel(keepGuideOpen: Boolean = false) {
        val currentIndex = allChannels.indexOfFirst { it.id == currentChannelId }
        if (currentIndex != -1 && currentIndex < allChannels.size - 1) {
            switchToChannel(allChannels[currentIndex + 1], keepGuideOpen)
        } else if (currentIndex != -1) {
            // Wrap around to the first channel
            allChannels.firstOrNull()?.let {
                switchToChannel(it, keepGuideOpen)
            }
        }
    }

    /**
     * Steps one back and wraps from index 0 to the last channel. With a single channel, both
     * stepping methods target the current one, and continueChannelSwitch then treats it as
     * unchanged.
     */
    private fun switchToPreviousChannel(keepGuideOpen: Boolean = false) {
        val currentIndex = allChannels.indexOfFirst { it.id == currentChannelId }
        if (currentIndex > 0) {
            switchToChannel(allChannels[currentIndex - 1], keepGuideOpen)
        } else if (currentIndex == 0) {
            // Wrap around to the last channel
            allChannels.lastOrNull()?.let {
                switchToChannel(it, keepGuideOpen)
            }
        }
    }

    /**
     * If the banner is already up, only its 3-second timer restarts and its text stays as it is;
     * otherwise the banner is filled from currentChannel. With no current channel, nothing
     * appears.
     */
    private fun showChannelInfo() {
        // If channel switch indicator is already visible, just reset the timer
        if (channelSwitchIndicator.visibility == View.VISIBLE) {
            channelSwitchTimer?.let { handler.removeCallbacks(it) }

            channelSwitchTimer = Runnable {
                channelSwitchIndicator.visibility = View.GONE
            }
            handler.postDelayed(channelSwitchTimer!!, 3000) // Hide after 3 seconds
            return
        }

        // Show the modern channel switch indicator
        currentChannel?.let { channel ->
            showChannelSwitchIndicator(channel)
        }
    }

    // Helper method to show the modern channel switch indicator
    private fun showChannelSwitchIndicator(channel: Channel) {
        // The number shown is the 1-based list position, so index 4 shows "5". A channel missing
        // from allChannels gives -1, so "0" is shown.
        val channelIndex = allChannels.indexOfFirst { it.id == channel.id }

        // Update UI elements
        channelNumberBig.text = (channelIndex + 1).toString()
        channelNameBig.text = channel.name
        channelCategory.text = "TV"

        // Show the indicator
        channelSwitchIndicator.visibility = View.VISIBLE

        // Set auto-hide timer
        channelSwitchTimer?.let { handler.removeCallbacks(it) }
        // Only the latest switch's 3-second countdown can hide the banner, so rapid switches keep
        // it up until 3 seconds after the last one.
        channelSwitchTimer = Runnable {
            channelSwitchIndicator.visibility = View.GONE
        }
        handler.postDelayed(channelSwitchTimer!!, 3000) // Hide after 3 seconds
    }

    // Full EPG guide
    internal fun showFullEpgGuide() {
        // Rebuilds the whole guide each time it opens: the channel list adapter, the scroll sync
        // listeners, the 24 hour headers and the close button. A channel tap starts the switch and
        // closes the guide at once, without waiting for the EPG load in switchToChannel.
        val guideView = findViewById<ConstraintLayout>(R.id.full_epg_guide)
        guideView.visibility = View.VISIBLE

        // Setup channels recycler view
        val channelsRecyclerView = findViewById<RecyclerView>(R.id.full_guide_channels)
        channelsRecyclerView.layoutManager = LinearLayoutManager(this)

        val adapter = LiveTvChannelAdapter(allChannels, currentChannelId) { channel ->
            switchToChannel(channel)
            guideView.visibility = View.GONE
        }
        channelsRecyclerView.adapter = adapter

        // Setup synchronized scrolling for the time headers and program rows
        val timeHeaders = findViewById<HorizontalScrollView>(R.id.time_headers)
        val programsScrollView = findViewById<HorizontalScrollView>(R.id.programs_scroll_view)

        // Each scroll view copies its horizontal offset to the other. This does not loop, because
        // View.scrollTo with an unchanged offset fires no scroll-change callback.
        timeHeaders.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            programsScrollView.scrollTo(scrollX, 0)
        }

        programsScrollView.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            timeHeaders.scrollTo(scrollX, 0)
        }

        // Initialize the time headers (24 hours)
        val timeHeaderContainer = findViewById<LinearLayout>(R.id.time_header_container)
        // Old headers are removed first; otherwise each opening would append another 24.
        timeHeaderContainer.removeAllViews()

        // Headers start at the top of the current hour: at 14:37 the first one reads 14:00 and the
        // last reads 13:00 the next day. Milliseconds are not reset, which the HH:mm format does
        // not show.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        // The 24 headers together span 24 × 500 = 12,000 px. The scroll sync copies raw pixel
        // offsets, so content in programs_scroll_view lines up with these headers only at this
        // same width per hour.
        val timeSlotWidth = 500 // Width of each hour block in pixels

        // Create time headers for 24 hours
        for (i in 0 until 24) {
            val timeHeader = LayoutInflater.from(this).inflate(
                R.layout.item_time_header,
                timeHeaderContainer,
                false
            ) as TextView

            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            timeHeader.text = timeFormat.format(calendar.time)

            val params = LinearLayout.LayoutParams(timeSlotWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            timeHeaderContainer.addView(timeHeader, params)

            calendar.add(Calendar.HOUR_OF_DAY, 1)
        }

        // Setup close button
        findViewById<Button>(R.id.guide_close_button).setOnClickListener {
            guideView.visibility = View.GONE
            playerView.requestFocus()
        }

        // Focus on the channels list
        channelsRecyclerView.requestFocus()

        // Find and scroll to current channel
        val position = allChannels.indexOfFirst { it.id == currentChannelId }
        if (position >= 0) {
            channelsRecyclerView.scrollToPosition(position)
        }
    }

    // Refresh EPG data
    internal fun refreshEpgData() {
        // Reloads the current channel's programs through repository.getEpgForChannel. An empty
        // result keeps the old programs and only shows a message. The call is made here without
        // withContext, unlike the other fetches in this class.
        Toast.makeText(this, "Refreshing program data...", Toast.LENGTH_SHORT).show()

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // With no current channel, the coroutine returns at once, after the refreshing
                // toast has already appeared.
                val channel = currentChannel ?: return@launch
                val updatedPrograms = repository.getEpgForChannel(channel)

                if (updatedPrograms.isNotEmpty()) {
                    currentChannel = channel.copy(epgPrograms = updatedPrograms)
                    updateProgramInfoPanel()
                    Toast.makeText(this@LiveTvPlayerActivity, "Program guide updated", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@LiveTvPlayerActivity, "No program information available", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@LiveTvPlayerActivity, "Failed to refresh program data", Toast.LENGTH_SHORT).show()
                Log.e(TAG, "Error refreshing EPG data", e)
            }
        }
    }

    /**
     * Fetches the channel list on IO, then on the main thread stores it, builds the mini guide and
     * replaces currentChannel with the list entry that has the same id. The progress bar is hidden
     * on every path (success, empty list or error), and playerListener may show it again while
     * buffering. An empty result leaves allChannels empty, so channel stepping and the guides show
     * nothing.
     */
    private fun loadAllChannels() {
        progressBar.visibility = View.VISIBLE

        // Use a coroutine to load channels
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Load channels off the main thread
                val channels = withContext(Dispatchers.IO) {
                    fetchPlayerChannels()
                }

                if (channels.isNotEmpty()) {
                    allChannels = channels
                    Log.d(TAG, "Loaded ${channels.size} channels")

                    // Set up the mini guide with channels
                    setupMiniGuide()

                    // If we have a channel ID, try to find the full channel object
                    if (currentChannelId >= 0) {
                        // currentChannel is replaced only on an id match, and the player already
                        // built from the intent's URL is not rebuilt here.
                        val channel = channels.find { it.id == currentChannelId }
                        if (channel != null) {
                            Log.d(TAG, "Found current channel: ${channel.name}")
                            currentChannel = channel

                            // Update UI
                            updateChannelInfoUI()
                        }
                    }
                } else {
                    Log.e(TAG, "No channels loaded")
                    Toast.makeText(this@LiveTvPlayerActivity, "No channels available", Toast.LENGTH_LONG).show()
                }

                progressBar.visibility = View.GONE
            } catch (e: Exception) {
                Log.e(TAG, "Error loading channels", e)
                Toast.makeText(this@LiveTvPlayerActivity, "Error loading channels: ${e.message}", Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }
    }

    // Toggle play/pause state
    private fun togglePlayPause() {
        // Branches on isPlaying, so a player that is buffering with playWhenReady true counts as
        // not playing, and a press then calls play() instead of pausing. The icon shows the action
        // that the next press performs.
        player?.let {
            if (it.isPlaying) {
                it.pause()
                findViewById<ImageButton>(R.id.btn_play_pause).setImageResource(R.drawable.ic_play)
            } else {
                it.play()
                findViewById<ImageButton>(R.id.btn_play_pause).setImageResource(R.drawable.ic_pause)
            }
            // Show controls to indicate the state change
            showPlaybackControls()
        }
    }

    // Rewind by 10 seconds
    private fun rewindPlayback() {
        player?.let {
            // Seeks 10 s back, floored at 0: from 4,000 ms the target is 0, not -6,000.
            val newPosition = (it.currentPosition - 10000).coerceAtLeast(0)
            it.seekTo(newPosition)
            showPlaybackControls()
        }
    }

    // Forward by 30 seconds
    private fun forwardPlayback() {
        player?.let {
            // Seeks 30 s ahead, capped at the player's duration: at 50 s into a 60 s item, the
            // target is 60 s.
            val newPosition = (it.currentPosition + 30000).coerceAtMost(it.duration)
            it.seekTo(newPosition)
            showPlaybackControls()
        }
    }

    // Toggle multi-view mode
    internal fun toggleMultiView() {
        // Only swaps which view is shown; the player is not touched and keeps running behind the
        // hidden playerView, and Back returns to single view through handleBackButton.
        isMultiViewMode = !isMultiViewMode

        if (isMultiViewMode) {
            // Switch to multi-view mode
            multiViewContainer.visibility = View.VISIBLE
            playerView.visibility = View.GONE

            Toast.makeText(this, "Multi-view mode is under development", Toast.LENGTH_SHORT).show()
        } else {
            // Switch back to single view
            multiViewContainer.visibility = View.GONE
            playerView.visibility = View.VISIBLE
        }

        hidePlaybackControls()
    }

    // Toggle playback controls visibility
    private fun togglePlaybackControls() {
        if (isControlsVisible) {
            hidePlaybackControls()
        } else {
            showPlaybackControls()
        }
    }

    // Show playback controls
    private fun showPlaybackControls() {
        // Cancel any pending hide operations
        controlsHideTimer?.let { handler.removeCallbacks(it) }

        // Show controls with animation
        if (playbackControlsOverlay.visibility != View.VISIBLE) {
            // The fade-in, from alpha 0 to 1 over 300 ms, runs only when the overlay is not
            // already visible.
            playbackControlsOverlay.alpha = 0f
            playbackControlsOverlay.visibility = View.VISIBLE

            playbackControlsOverlay.animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }

        // Every call restarts the countdown below, so each control press or handled key while the
        // controls show keeps them up for another 3 seconds.
        isControlsVisible = true

        // Update program info
        updateProgramInfoPanel()

        // Schedule hiding the controls after timeout
        scheduleControlsHiding()
    }

    /**
     * Called on every show and on each key handled while the controls are up. The runnable checks
     * isControlsVisible again, so a countdown that outlives a manual hide does nothing.
     */
    private fun scheduleControlsHiding() {
        // Cancel any existing hide timer
        controlsHideTimer?.let { handler.removeCallbacks(it) }

        // Create and schedule a new hide operation
        controlsHideTimer = Runnable {
            if (isControlsVisible) {
                hidePlaybackControls()
            }
        }
        handler.postDelayed(controlsHideTimer!!, CONTROLS_AUTO_HIDE_TIMEOUT_MS)

        // Log for debugging
        Log.d(TAG, "Controls hide timer scheduled for ${CONTROLS_AUTO_HIDE_TIMEOUT_MS}ms")
    }

    /**
     * Does nothing when the overlay is not VISIBLE. The flag drops at once, while the view fades
     * for 300 ms and only then becomes GONE.
     */
    private fun hidePlaybackControls() {
        if (playbackControlsOverlay.visibility == View.VISIBLE) {
            playbackControlsOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    playbackControlsOverlay.visibility = View.GONE
                }
                .start()

            isControlsVisible = false
        }
    }

    /**
     * Shows the program that getCurrentProgram returns for the current channel, with its start and
     * end times and elapsed percent. With no program it shows placeholder text, and with no
     * current channel it hides the panel. It runs on every ready state, on every controls show and
     * after EPG refreshes.
     */
    private fun updateProgramInfoPanel() {
        currentChannel?.let { channel ->
            topChannelName.text = channel.name

            // Get current program info
            val currentProgram = channel.getCurrentProgram()
            if (currentProgram != null) {
                // Update program information panel
                programTitle.text = currentProgram.title
                // A null description is replaced with fixed text.
                programDescription.text = currentProgram.description ?: "No description available"

                val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
                val startTime = timeFormat.format(Date(currentProgram.startTimeMs))
                val endTime = timeFormat.format(Date(currentProgram.endTimeMs))
                programTime.text = "$startTime - $endTime"

                // Update progress bar
                val currentTime = System.currentTimeMillis()
                val totalDuration = currentProgram.endTimeMs - currentProgram.startTimeMs
                if (totalDuration > 0) {
                    // Multiplying by 100 before dividing keeps whole-number precision: a 10:00 to
                    // 11:00 program (3,600,000 ms) at 10:15 gives 900,000 × 100 / 3,600,000 = 25.
                    // The clamp covers a clock outside the program's span; 10 minutes early gives
                    // -16, which is shown as 0.
                    val progress = ((currentTime - currentProgram.startTimeMs) * 100 / totalDuration).toInt()
                    programProgress.progress = progress.coerceIn(0, 100)
                    programProgress.visibility = View.VISIBLE
                } else {
                    programProgress.visibility = View.GONE
                }

                // Set program icon, keeping the channel logo that updateChannelInfoUI loads into it
                if (currentChannelLogo.isEmpty()) programIcon.setImageResource(R.drawable.default_channel_icon)

                // Make sure the panel is visible
                programInfoPanel.visibility = View.VISIBLE
            } else {
                // No EPG data available
                programTitle.text = "No Program Information"
                programDescription.text = "Program guide data not available for this channel"
                programTime.text = ""
                programProgress.visibility = View.GONE
                programInfoPanel.visibility = View.VISIBLE
            }
        } ?: run {
            programInfoPanel.visibility = View.GONE
        }
    }

    // Setup mini guide to use the LiveTvChannelAdapter directly
    private fun setupMiniGuide() {
        // Set up the RecyclerView in mini guide container
        miniGuideRecycler.layoutManager = LinearLayoutManager(this)

        // Create the adapter directly using allChannels
        val adapter = LiveTvChannelAdapter(allChannels, currentChannelId) { channel ->
            switchToChannel(channel, keepGuideOpen = true)
        }
        // Mini guide taps pass keepGuideOpen = true, so the guide stays up for browsing while the
        // player switches behind it.
        miniGuideRecycler.adapter = adapter

        // Focus on current channel
        val currentPosition = allChannels.indexOfFirst { it.id == currentChannelId }
        if (currentPosition >= 0) {
            miniGuideRecycler.scrollToPosition(currentPosition)
            // Focus is set 100 ms later, after the scroll has had a chance to lay the row out. If
            // that row's holder does not exist yet, findViewHolderForAdapterPosition returns null
            // and focus is left alone.
            handler.postDelayed({
                if (miniGuideRecycler.childCount > 0) {
                    val viewHolder = miniGuideRecycler.findViewHolderForAdapterPosition(currentPosition)
                    viewHolder?.itemView?.requestFocus()
                }
            }, 100)
        }

        // Also update the legacy channel list if it exists (for compatibility)
        try {
            // Only try to update legacy views if they exist
            channelListRecyclerView?.let {
                // When channelListRecyclerView is the mini guide list itself, this replaces the
                // layout manager and adapter set just above with equivalent ones that behave the
                // same on a tap.
                it.layoutManager = LinearLayoutManager(this)
                val legacyAdapter = LiveTvChannelAdapter(allChannels, currentChannelId) { channel ->
                    switchToChannel(channel, keepGuideOpen = true)
                }
                it.adapter = legacyAdapter
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up legacy channel list", e)
        }
    }
}
