/*
 * Shows live TV channels as focusable rows in a RecyclerView and keeps one selected channel by id.
 * Binding fills each row with a name, a position-based number, a Glide-loaded logo and a now/next
 * line taken from the channel's EPG list. Clicking a row calls the callback and then moves the
 * selection, which re-renders the old and new rows; focus changes restyle a row, and focus takes
 * priority over selection. A long press starts a dialog flow: the repository lists candidate EPG
 * names, the user picks one, the mapping is stored, and the EPG is fetched again.
 */
package com.dm.dmplayer.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dm.dmplayer.R
import com.dm.dmplayer.model.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Selection is held as a channel id rather than a position, so the default of -1 highlights a row
 * only if some channel has that id.
 */
class LiveTvChannelAdapter(
    private val channels: List<Channel>,
    private var selectedChannelId: Long = -1,
    private val onChannelSelected: (Channel) -> Unit
) : RecyclerView.Adapter<LiveTvChannelAdapter.ChannelViewHolder>() {

    val TAG = "LiveTvChannelAdapter"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_tv_channel, parent, false)
            
        // Rows must be focusable for D-pad navigation to land on them; focus in touch mode lets a
        // row keep focus, and so fire its focus listener, even when the device is in touch mode.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
            
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // A row counts as selected when its channel id equals the adapter's current
        // selectedChannelId, checked fresh on every bind.
        holder.bind(channel, channel.id == selectedChannelId)
        
        // The listener is replaced on every bind, so it always captures the channel now shown in
        // this holder; the callback runs before setSelectedChannel, so during the callback the
        // adapter still holds the old selection.
        holder.itemView.setOnClickListener {
            Log.d(TAG, "Channel clicked: ${channel.name}")
            onChannelSelected(channel)
            setSelectedChannel(channel.id)
        }
        
        // Use native focus system only
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            holder.setFocused(hasFocus)
            
            if (hasFocus) {
                if (channel.id != selectedChannelId) {
                    // We're just tracking what's focused, we don't change selection yet
                }
            }
        }
    }

    override fun getItemCount(): Int = channels.size

    fun setSelectedChannel(channelId: Long) {
        // Both indexes are looked up by id, the old one before the assignment and the new one
        // after it; indexOfFirst gives -1 when nothing matches, which skips that notify.
        val oldSelectedPosition = channels.indexOfFirst { it.id == selectedChannelId }
        selectedChannelId = channelId
        val newSelectedPosition = channels.indexOfFirst { it.id == selectedChannelId }
        
        // Example: with id 7 selected at index 2, selecting id 9 at index 5 notifies 2 and 5, and
        // each rebind recomputes its highlight; selecting the same id again notifies the same
        // index twice.
        if (oldSelectedPosition >= 0) {
            notifyItemChanged(oldSelectedPosition)
        }
        if (newSelectedPosition >= 0) {
            notifyItemChanged(newSelectedPosition)
        }
    }

    /**
     * Inner, so setFocused can read the adapter's channels list and selectedChannelId directly.
     */
    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelLayout: ConstraintLayout = itemView.findViewById(R.id.channel_layout)
        private val channelLogo: ImageView = itemView.findViewById(R.id.channel_logo)
        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val channelNumber: TextView = itemView.findViewById(R.id.channel_number)
        private val nowPlaying: TextView = itemView.findViewById(R.id.now_playing)
        val progress: android.widget.ProgressBar = itemView.findViewById(R.id.channel_progress)
        val selectionIndicator: View = itemView.findViewById(R.id.selection_indicator)

        fun bind(channel: Channel, isSelected: Boolean) {
            // Get part of the URL to determine what type of stream it is
            val urlType = when {
                channel.streamUrl.contains(".m3u8") -> "HLS"
                channel.streamUrl.contains(".mpd") -> "DASH"
                channel.streamUrl.contains(".mp4") -> "MP4"
                else -> "???"
            }
            
            // Show detailed info in debug builds only
            if (com.dm.dmplayer.BuildConfig.DEBUG) {
                // Show the channel ID on the channel name as well
                channelName.text = "${channel.name} [$urlType] (ID: ${channel.originalId})"
            } else {
                // In release builds just show the name without technical details
                channelName.text = channel.name
            }
            
            // Set channel number
            channelNumber.text = (bindingAdapterPosition + 1).toString()
            
            // Log channel binding with both IDs
            Log.d(TAG, "Binding channel: ${channel.name} (ID: ${channel.id}, Original ID: ${channel.originalId}), URL Type: $urlType, DRM: ${channel.isDrmProtected}")

            // Load channel logo
            Glide.with(itemView)
                .load(channel.logoUrl)
                .placeholder(R.drawable.default_channel_icon)
                .error(R.drawable.default_channel_icon)
                .into(channelLogo)

            // Handle EPG data - safely get programs
            val epgPrograms = channel.epgPrograms ?: emptyList()
            Log.d(TAG, "Binding channel ${channel.name} with ${epgPrograms.size} EPG programs")
            
            val currentTime = System.currentTimeMillis()
            
            // Display program information
            if (epgPrograms.isNotEmpty()) {
                // Try to find the current program first
                val currentProgram = epgPrograms.firstOrNull { program ->
                    program.startTimeMs <= currentTime && program.endTimeMs > currentTime
                }
                
                if (currentProgram != null) {
                    // Show currently airing program
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                    val startTime = timeFormat.format(Date(currentProgram.startTimeMs))
                    val endTime = timeFormat.format(Date(currentProgram.endTimeMs))
                    nowPlaying.text = "Now: ${currentProgram.title} (${startTime}-${endTime})"
                    Log.d(TAG, "Showing current program: ${currentProgram.title}")
                    
                    // Set progress bar for current program
                    val duration = currentProgram.endTimeMs - currentProgram.startTimeMs
                    if (duration > 0) {
                        // Multiplying before dividing keeps the Long math precise: for a 10:00 to
                        // 11:00 program at 10:15, elapsed 900,000 ms times 100 divided by
                        // 3,600,000 gives 25. The local val shadows the progress field, which is
                        // why the bar is reached through this.
                        val progress = ((currentTime - currentProgram.startTimeMs) * 100 / duration).toInt()
                        this.progress.progress = progress.coerceIn(0, 100)
                        this.progress.visibility = View.VISIBLE
                    } else {
                        this.progress.visibility = View.GONE
                    }
                } else {
                    // No current program, try to find next program
                    val nextProgram = epgPrograms.firstOrNull { it.startTimeMs > currentTime }
                    if (nextProgram != null) {
                        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                        val startTime = timeFormat.format(Date(nextProgram.startTimeMs))
                        val endTime = timeFormat.format(Date(nextProgram.endTimeMs))
                        nowPlaying.text = "Next: ${nextProgram.title} (${startTime}-${endTime})"
                        Log.d(TAG, "Showing next program: ${nextProgram.title}")
                    } else {
                        nowPlaying.text = "No current program"
                    }
                    // The bar is hidden in both the "Next" and the "No current program" cases,
                    // because there is no running program to measure.
                    progress.visibility = View.GONE
                }
            } else {
                nowPlaying.text = "No program information"
                Log.d(TAG, "No EPG data for channel ${channel.name}")
                progress.visibility = View.GONE
            }

            // Set selection/focus state
            updateAppearance(isSelected, false)
            
            // Set long click listener for EPG pairing
            itemView.setOnLongClickListener {
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                onChannelLongPress(channel, bindingAdapterPosition, itemView)
                true
            }
        }
        
        fun setFocused(focused: Boolean) {
            // Selection is read from the adapter's live state, not from the value passed to the
            // last bind, so it is correct even after setSelectedChannel runs.
            val isSelected = channels[bindingAdapterPosition].id == selectedChannelId
            updateAppearance(isSelected, focused)
        }
        
        private fun updateAppearance(isSelected: Boolean, isFocused: Boolean) {
            // Apply visual appearance
            when {
                // Focus is checked first, so a row that is both focused and selected shows the
                // focused background; the text colour is the same for either state.
                isFocused -> {
                    // Focused state
                    channelLayout.setBackgroundResource(R.drawable.focused_channel_background)
                }
                isSelected -> {
                    // Selected state
                    channelLayout.setBackgroundResource(R.drawable.selected_channel_background)
                }
                else -> {
                    // Normal state
                    channelLayout.setBackgroundResource(R.drawable.normal_channel_background)
                }
            }
            
            // Make sure text is visible in all states
            if (isFocused || isSelected) {
                channelName.setTextColor(itemView.context.getColor(R.color.selected_channel_text))
                channelNumber.setTextColor(itemView.context.getColor(R.color.selected_channel_text))
            } else {
                channelName.setTextColor(itemView.context.getColor(R.color.normal_channel_text))
                channelNumber.setTextColor(itemView.context.getColor(R.color.normal_channel_text))
            }
        }
    }

    private fun onChannelLongPress(channel: Channel, position: Int, view: View) {
        // One repository instance serves the match lookup, the mapping save and the EPG refresh
        // that can follow.
        val repository = com.dm.dmplayer.repository.LiveTvRepository(view.context)
        
        // Show loading dialog
        val loadingDialog = android.app.AlertDialog.Builder(view.context)
            .setTitle("Finding EPG Matches")
            .setMessage("Looking for potential EPG matches for ${channel.name}...")
            .setCancelable(false)
            .create()
        loadingDialog.show()
        
        // Find potential matches in background, for as long as the screen showing the row lives
        view.findViewTreeLifecycleOwner()!!.lifecycleScope.launch {
            try {
                // Each result is a name and score pair; the score is shown as a percentage, so
                // 0.873 becomes "87.3% match".
                val potentialMatches = repository.getPotentialEpgMatches(channel.name, 10)
                loadingDialog.dismiss()
                
                if (potentialMatches.isEmpty()) {
                    android.widget.Toast.makeText(view.context, "No potential EPG matches found", android.widget.Toast.LENGTH_LONG).show()
                    return@launch
                }
                
                // Create list of items for selection
                val items = potentialMatches.map { (name, score) ->
                    "$name (${String.format("%.1f%%", score * 100)} match)"
                }.toTypedArray()
                
                // Show selection dialog
                android.app.AlertDialog.Builder(view.context)
                    .setTitle("Select EPG Match for ${channel.name}")
                    .setItems(items) { _, which ->
                        val selectedEpgName = potentialMatches[which].first
                        
                        // Store the mapping
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                            // The repository reports success as a Boolean, and only a true result
                            // leads to the EPG refresh.
                            val success = repository.setChannelEpgMapping(channel.name, selectedEpgName)
                            if (success) {
                                android.widget.Toast.makeText(view.context, "Successfully paired ${channel.name} with $selectedEpgName", android.widget.Toast.LENGTH_LONG).show()
                                // Refresh the channel's EPG data
                                refreshChannelEpg(channel, position, repository, view.context)
                            } else {
                                android.widget.Toast.makeText(view.context, "Failed to pair channel with EPG", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                    
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadingDialog.dismiss()
                android.widget.Toast.makeText(view.context, "Error: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun refreshChannelEpg(channel: Channel, position: Int, repository: com.dm.dmplayer.repository.LiveTvRepository, context: android.content.Context) {
        // Refresh EPG data for this channel in background
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            try {
                // The EPG is fetched for the channel object captured at long-press time, after its
                // mapping has been stored.
                val updatedEpgData = repository.getEpgForChannel(channel)
                Log.d(TAG, "Refreshed EPG data for ${channel.name}: ${updatedEpgData.size} programs")
                
                // Update the specific item in the adapter
                if (updatedEpgData.isNotEmpty()) {
                    // Notify that the item changed to refresh the view
                    notifyItemChanged(position)
                    
                    // The copy with the new EPG data is not stored in the channel list
                    val updatedChannel = channel.copy(epgPrograms = updatedEpgData)
                    
                    // The toast asks for a restart because the refreshed programs are never
                    // written back into the adapter's list.
                    android.widget.Toast.makeText(context, "EPG updated for ${channel.name} - Restart the app to see latest data", android.widget.Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Failures here are only logged, so the user sees no message when the refresh
                // fails.
                Log.e(TAG, "Error refreshing EPG data", e)
            }
        }
    }
}
