package com.dm.dmplayer.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R
import com.dm.dmplayer.model.LiveTvChannel

/**
 * Rows of the guide's channel list (item_channel): name, current show and next show.
 */
class ChannelAdapter(
    private var channels: List<LiveTvChannel>
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    private var onFocusChangeListener: ((LiveTvChannel, View, Boolean) -> Unit)? = null

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val channelTitle: TextView = view.findViewById(R.id.channel_title)
        val currentShow: TextView = view.findViewById(R.id.current_show)
        val nextShow: TextView = view.findViewById(R.id.next_show)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        view.isFocusable = true
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.channelTitle.text = channel.name
        holder.currentShow.text = channel.currentShow
        holder.nextShow.text = channel.nextShow
        // The listener is read when focus changes, so one set after binding still fires
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            onFocusChangeListener?.invoke(channel, view, hasFocus)
        }
    }

    override fun getItemCount(): Int = channels.size

    // Called with the row's channel, its view and whether it gained focus
    fun setOnFocusChangeListener(listener: (LiveTvChannel, View, Boolean) -> Unit) {
        onFocusChangeListener = listener
    }

    fun updateChannels(newChannels: List<LiveTvChannel>) {
        channels = newChannels
        notifyDataSetChanged()
    }
}
