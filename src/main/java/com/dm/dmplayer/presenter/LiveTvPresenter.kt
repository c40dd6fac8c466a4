/*
 * Displays live channels, modelled as Movie objects, as ImageCardViews with a title suffix, the
 * studio as secondary text, a live badge and a Glide-loaded thumbnail. Image dimensions are
 * applied on each bind rather than at creation. Unbinding clears the badge and the main image so
 * recycled cards start empty.
 */
package com.dm.dmplayer.presenter

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R

/**
 * Presenter for displaying live TV channels
 */
class LiveTvPresenter : Presenter() {

    companion object {
        private const val CARD_WIDTH = 313  // 16:9 aspect ratio for smaller size
        private const val CARD_HEIGHT = 176
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
            setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
        }
        return ViewHolder(cardView)
    }

    @Suppress("DEPRECATION")
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // The cast throws ClassCastException for anything that is not a Movie.
        val channel = item as Movie // Reusing Movie class for live TV channels
        val cardView = viewHolder.view as ImageCardView

        cardView.titleText = "${channel.title} \uD83D\uDD34 LIVE"
        cardView.contentText = channel.studio
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        
        // Add live indicator badge
        cardView.setBadgeImage(ContextCompat.getDrawable(cardView.context, R.drawable.ic_live_indicator))

        val cardImageUrl = channel.cardImageUrl
        
        // A failed or null URL shows the movie drawable in place of the thumbnail.
        Glide.with(cardView.context)
            .load(cardImageUrl)
            .centerCrop()
            .error(ContextCompat.getDrawable(
                cardView.context, R.drawable.movie))
            .into(cardView.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Both the badge and the main image are reset, so a card rebound to another item shows
        // neither until bind sets them again.
        cardView.badgeImage = null
        cardView.mainImage = null
    }
}
