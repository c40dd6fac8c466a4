/*
 * Presents a full-screen dialog that lists video sources for one movie or TV episode and reports
 * the chosen source to the caller. A factory method packs the media id, the type and, for
 * episodes, the season and episode numbers into arguments. onCreate reads those arguments back and
 * creates the VideoSourceManager. onViewCreated then uses the manager to fetch the list, falling
 * back to the manager's default list when the type-specific one is empty. Tapping a row runs
 * onSourceSelected, stores that source id as last used and dismisses the dialog, while pressing
 * back twice within two seconds, or a cancel, finishes the hosting activity.
 */
package com.dm.dmplayer

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dm.dmplayer.model.VideoSource
import com.dm.dmplayer.service.VideoSourceManager

/**
 * Callers set onSourceSelected and onDismissListener after newInstance and before showing the
 * dialog. Neither callback is kept in the arguments, so both are null on an instance the system
 * recreates.
 */
class SourceSelectionDialog : DialogFragment() {
    private val TAG = "SourceSelectionDialog"
    private lateinit var sourceAdapter: SourceAdapter
    private lateinit var sourceManager: VideoSourceManager
    private var mediaId: Long = 0
    private var mediaType: String = ""
    /**
     * Season and episode stay null for movies because the movie factory never puts these keys.
     * containsKey is checked because getInt would otherwise return 0.
     */
    private var seasonNumber: Int? = null
    private var episodeNumber: Int? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var sourceCountText: TextView

    // Track back button presses
    private var backPressCount = 0
    /**
     * Holds the time in milliseconds of the last back press that showed the toast. Starting at 0
     * puts the first press outside the two-second window.
     */
    private var lastBackPressTime: Long = 0

    // Callback for when a source is selected
    var onSourceSelected: ((VideoSource) -> Unit)? = null
    /**
     * Runs from both onDismiss and onCancel.
     */
    var onDismissListener: (() -> Unit)? = null

    companion object {
        private const val ARG_MEDIA_ID = "media_id"
        private const val ARG_MEDIA_TYPE = "media_type"
        private const val ARG_SEASON_NUMBER = "season_number"
        private const val ARG_EPISODE_NUMBER = "episode_number"

        // Factory method for movies
        fun newInstance(movieId: Long): SourceSelectionDialog {
            return SourceSelectionDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_MEDIA_ID, movieId)
                    // This type string is passed unchanged to getSourcesForMediaType and also
                    // appears in the source count text.
                    putString(ARG_MEDIA_TYPE, "movie")
                }
            }
        }

        // Factory method for TV shows/episodes
        fun newInstance(showId: Long, seasonNumber: Int, episodeNumber: Int): SourceSelectionDialog {
            return SourceSelectionDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_MEDIA_ID, showId)
                    putString(ARG_MEDIA_TYPE, "tv")
                    putInt(ARG_SEASON_NUMBER, seasonNumber)
                    putInt(ARG_EPISODE_NUMBER, episodeNumber)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, for the theme to take
        // effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        Log.d(TAG, "SourceSelectionDialog onCreate")
        // Retrieve arguments
        arguments?.let {
            mediaId = it.getLong(ARG_MEDIA_ID, 0)
            mediaType = it.getString(ARG_MEDIA_TYPE, "")
            seasonNumber = if (it.containsKey(ARG_SEASON_NUMBER)) it.getInt(ARG_SEASON_NUMBER) else null
            episodeNumber = if (it.containsKey(ARG_EPISODE_NUMBER)) it.getInt(ARG_EPISODE_NUMBER) else null
        }

        Log.d(TAG, "Dialog created - MediaID: $mediaId, MediaType: $mediaType, Season: $seasonNumber, Episode: $episodeNumber")

        // Pre-load sources
        sourceManager = VideoSourceManager(requireContext())
        // The manager is created here because onViewCreated and the row click handler both use
        // this lateinit field. The list fetched here is only logged.
        val sources = sourceManager.getAllSources()
        Log.d(TAG, "Sources preloaded in onCreate: ${sources.size}")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_source_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated called")

        // Set title
        val titleText = view.findViewById<TextView>(R.id.title_text)
        titleText.text = getString(R.string.select_source)

        // Set up source count text
        sourceCountText = view.findViewById(R.id.source_count_text)

        // Get sources based on media type
        val sources = sourceManager.getSourcesForMediaType(mediaType)
        val backupSources = sourceManager.defaultSourcesList()

        // Use backup sources if primary is empty
        val displaySources = if (sources.isEmpty()) backupSources else sources
        Log.d(TAG, "Source options count: ${displaySources.size}")
        Log.d(TAG, "From getSourcesForMediaType: ${sources.size}, from defaultSources: ${backupSources.size}")
        displaySources.forEach {
            Log.d(TAG, "Source option: ${it.id} - ${it.name}")
        }

        // Update source count text
        sourceCountText.text = "Found ${displaySources.size} sources for $mediaType"

        // Set up recycler view with a vertical list layout
        recyclerView = view.findViewById(R.id.sources_grid)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The click lambda runs onSourceSelected before saving the id and dismissing, so the
        // caller gets the choice while the dialog is still attached. The dismiss then triggers
        // onDismiss and onDismissListener.
        sourceAdapter = SourceAdapter(displaySources) { source ->
            Log.d(TAG, "Source clicked: ${source.id}")
            onSourceSelected?.invoke(source)
            sourceManager.saveLastUsedSourceId(source.id)
            dismiss()
        }

        recyclerView.adapter = sourceAdapter

        // Set initial focus on the recycler view
        recyclerView.requestFocus()

        // Handle back button presses on the dialog, which sees them before the focused row does
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // Worked example: a first press at t=50000 gives 50000-0 ≥ 2000, so the toast
                // shows and lastBackPressTime becomes 50000. A second press at 51500 gives 1500 <
                // 2000 and finishes the activity, while a press at 53000 starts a new window.
                val currentTime = System.currentTimeMillis()

                // If back is pressed twice within 2 seconds, finish the hosting activity
                if (currentTime - lastBackPressTime < 2000) {
                    activity?.finish()
                    return@setOnKeyListener true
                }

                // First back press, show toast and update time
                lastBackPressTime = currentTime
                Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
                // Consuming the DOWN event keeps the dialog's own back handling from running, so
                // the first press leaves the dialog open.
                return@setOnKeyListener true
            }
            // Every other key, and the UP half of back, go on to default handling such as D-pad
            // movement through the list.
            return@setOnKeyListener false
        }
    }

    override fun onStart() {
        super.onStart()
        // Ensure dialog is visible
        Log.d(TAG, "Dialog onStart - parent activity: ${activity?.javaClass?.simpleName}")
        dialog?.let {
            // This runs in onStart because the dialog window exists by then. setLayout stretches
            // the window to fill the screen.
            it.window?.let { window ->
                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                // Clearing FLAG_NOT_FOCUSABLE lets the window take key focus, so D-pad and back
                // events reach it.
                window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE)
                // Passing the flag as both value and mask sets only that bit and leaves the other
                // window flags unchanged.
                window.setFlags(
                    LayoutParams.FLAG_KEEP_SCREEN_ON,
                    LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }
        }
        Log.d(TAG, "Dialog onStart - isShowing: ${dialog?.isShowing}, isVisible: $isVisible")
    }

    // Calculate optimal number of columns based on screen width
    private fun calculateColumns(): Int {
        val displayMetrics = resources.displayMetrics
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density

        return when {
            screenWidthDp >= 1200 -> 4 // Large screens: 4 columns
            screenWidthDp >= 800 -> 3  // Medium screens: 3 columns
            else -> 2                  // Small screens: 2 columns
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Fires after any dismissal, including the one that follows a row click.
        onDismissListener?.invoke()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissListener?.invoke()

        // Cancelling the dialog finishes the hosting activity
        activity?.finish()
    }

    /**
     * The adapter is an inner class so row clicks can log with the dialog's TAG. It never changes
     * the list it is given.
     */
    inner class SourceAdapter(
        private val sources: List<VideoSource>,
        private val onItemClick: (VideoSource) -> Unit
    ) : RecyclerView.Adapter<SourceAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_source, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val source = sources[position]
            holder.bind(source)

            // Set click listener
            holder.itemView.setOnClickListener {
                Log.d(TAG, "Source item clicked: ${source.id}")
                onItemClick(source)
            }
        }

        override fun getItemCount(): Int = sources.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val nameText: TextView = view.findViewById(R.id.source_name)
            private val descriptionText: TextView = view.findViewById(R.id.source_description)
            private val logoImage: ImageView = view.findViewById(R.id.source_logo)

            fun bind(source: VideoSource) {
                // The name, description and logo description always show the fixed labels from
                // SourceSelectionDialogLabels, whatever the source. Only the logo image depends on
                // the source.
                nameText.text = DIALOG_SOURCE_NAME_STRING
                descriptionText.text = DIALOG_SOURCE_DESCRIPTION_STRING
                logoImage.contentDescription = DIALOG_SOURCE_LOGO_STRING

                // Load logo based on resource ID
                if (source.logoResId != 0) {
                    logoImage.setImageResource(source.logoResId)
                } else {
                    logoImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.ic_video_source_default
                        )
                    )
                }
            }
        }
    }
}
