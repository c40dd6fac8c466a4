/*
 * Shows TV seasons as poster cards. Size, centre-crop scaling, info-area colour and card type are
 * fixed once per view holder, so binding only sets the text, background and poster for one
 * TvSeasonModel. Unbinding clears the badge, the image and any Glide load still tied to the card's
 * image view, so a recycled card starts empty.
 */
package com.dm.dmplayer.presenter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.R
import com.dm.dmplayer.model.TvSeasonModel

class SeasonPresenter : Presenter() {
    
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            
            // Set main image size for season posters
            val width = parent.resources.getDimensionPixelSize(R.dimen.tv_season_card_width)
            // Both sizes come from dimension resources, so they follow the device's density and
            // resource qualifiers.
            val height = parent.resources.getDimensionPixelSize(R.dimen.tv_season_card_height)
            setMainImageDimensions(width, height)
            
            // Enable scaling
            setMainImageScaleType(ImageView.ScaleType.CENTER_CROP)
            
            // Set info area background
            setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.details_buttons_background))

            // Puts the info area under the image with an extra region below it.
            setCardType(BaseCardView.CARD_TYPE_INFO_UNDER_WITH_EXTRA)
            setBadgeImage(null)
        }
        return ViewHolder(cardView)
    }
    
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Only TvSeasonModel items are expected; any other item type makes this cast throw
        // ClassCastException.
        val season = item as TvSeasonModel
        val cardView = viewHolder.view as ImageCardView
        
        // Set title and content
        cardView.titleText = "Season ${season.seasonNumber}"
        // With the title set above, seasonNumber 2 and episodeCount 10 show as "Season 2" over "10
        // episodes".
        cardView.contentText = "${season.episodeCount} episodes"
        cardView.setBackgroundResource(R.drawable.rounded_card_background)
        
        // Load poster image
        Glide.with(cardView.context)
            .load(season.posterUrl)
            .apply(RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.default_background)
                .error(R.drawable.default_background))
            .into(cardView.mainImageView)
    }
    
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.setBadgeImage(null)
        cardView.mainImage = null
        // Clearing through Glide cancels an in-flight request, so a late poster for an earlier
        // season cannot land in this recycled card.
        Glide.with(cardView.context).clear(cardView.mainImageView)
    }
}
