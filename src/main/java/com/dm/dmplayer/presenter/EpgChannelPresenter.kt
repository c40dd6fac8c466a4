package com.dm.dmplayer.presenter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R

/**
 * Presenter for channels in the EPG/expanded content view
 * Displays channel information with a Live indicator
 */
class EpgChannelPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_epg_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Items must be Movie; any other type throws ClassCastException.
        val movie = item as Movie
        val holder = viewHolder as ChannelViewHolder

        // Set channel name with LIVE badge
        holder.channelName.text = "${movie.title} \uD83D\uDD34 LIVE"

        // Set program info
        holder.programTitle.text = if (!movie.description.isNullOrEmpty())
            movie.description
        else
            "Live Programming"

        // Set additional channel info
        holder.channelInfo.text = "Live TV"

        // Load channel logo with Glide
        val imageUrl = movie.cardImageUrl
        // A null or empty URL starts no Glide request and shows the default icon directly.
        if (!imageUrl.isNullOrEmpty()) {
            // A CustomTarget is used, so the image reaches the ImageView only through the
            // callbacks below, not through Glide's own view handling. The holder keeps the target
            // so that onUnbindViewHolder can clear it.
            holder.logoTarget = Glide.with(holder.view.context)
                .load(movie.cardImageUrl)
                .centerCrop()
                .error(R.drawable.default_channel_icon)
                .into(object : CustomTarget<Drawable>() {
                    // The transition is ignored, so the drawable appears at once with no
                    // animation.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        holder.channelLogo.setImageDrawable(resource)
                    }

                    // While loading, and when loading fails, the view shows the default icon, not
                    // the logo of the channel it showed before.
                    override fun onLoadStarted(placeholder: Drawable?) {
                        holder.channelLogo.setImageDrawable(
                            ContextCompat.getDrawable(holder.view.context, R.drawable.default_channel_icon)
                        )
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        holder.channelLogo.setImageDrawable(errorDrawable)
                    }

                    // Glide calls this when the request is cleared; the loaded drawable may be
                    // reused after that, so the view must stop referencing it and falls back to
                    // the default icon.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        holder.channelLogo.setImageDrawable(
                            ContextCompat.getDrawable(
                                holder.view.context,
                                R.drawable.default_channel_icon
                            )
                        )
                    }
                })
        } else {
            holder.channelLogo.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.view.context,
                    R.drawable.default_channel_icon
                )
            )
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val holder = viewHolder as ChannelViewHolder
        Glide.with(holder.view.context).clear(holder.logoTarget)
    }

    class ChannelViewHolder(view: View) : ViewHolder(view) {
        /**
         * All four ids must exist in item_epg_channel, or building the holder fails.
         */
        val channelLogo: ImageView = view.findViewById(R.id.epg_channel_logo)
        val channelName: TextView = view.findViewById(R.id.epg_channel_name)
        val programTitle: TextView = view.findViewById(R.id.epg_program_title)
        val channelInfo: TextView = view.findViewById(R.id.epg_channel_info)
        var logoTarget: CustomTarget<Drawable>? = null
    }
}
