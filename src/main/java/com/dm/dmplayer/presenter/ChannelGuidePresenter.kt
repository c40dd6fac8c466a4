/*
 * Binds Movie items into rows inflated from item_tv_channel for a Leanback list.
 * onCreateViewHolder inflates the row and looks up its views once in ChannelViewHolder.
 * onBindViewHolder fills the title and the description, or a fallback text, and starts a Glide
 * logo load. onUnbindViewHolder clears that load when the row is recycled. Items must be Movie and
 * holders ChannelViewHolder, or the casts throw ClassCastException.
 */
package com.dm.dmplayer.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R

/**
 * Presenter for EPG (Electronic Program Guide) channel display
 */
class ChannelGuidePresenter : Presenter() {

    /**
     * Passing parent with attachToRoot false gives the row its layout params, while the list
     * attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_tv_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Cast to Movie
        val movie = item as Movie
        // This cast holds because onCreateViewHolder only returns ChannelViewHolder.
        val holder = viewHolder as ChannelViewHolder

        // Bind channel name
        holder.channelName.text = movie.title

        // Bind program information
        holder.channelProgram.text = if(!movie.description.isNullOrEmpty()) movie.description else "Live Programming"

        // Load channel logo with Glide
        Glide.with(holder.view.context)
            .load(movie.cardImageUrl)
            .apply(RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.default_channel_icon)
                .error(R.drawable.default_channel_icon))
            .into(holder.channelLogo)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clearing cancels any pending logo request, so a recycled row does not later receive the
        // previous channel's image.
        val holder = viewHolder as ChannelViewHolder

        // Clear image resources
        Glide.with(holder.view.context).clear(holder.channelLogo)
    }

    /**
     * ViewHolder for channel items in the EPG
     */
    class ChannelViewHolder(view: View) : ViewHolder(view) {
        /**
         * Views are looked up once per inflated row, and each bind reuses these references.
         */
        val channelLogo: ImageView = view.findViewById(R.id.channel_logo)
        val channelName: TextView = view.findViewById(R.id.channel_name)
        val channelProgram: TextView = view.findViewById(R.id.channel_program)
        val liveIndicator: TextView = view.findViewById(R.id.live_indicator)
    }
}
