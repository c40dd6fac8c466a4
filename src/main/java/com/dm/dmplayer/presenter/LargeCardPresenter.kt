/*
 * Shows Movie items as ImageCardViews with a 480 by 720 main image. Binding fills in the title,
 * the studio and a Glide-loaded card image, and unbinding releases the image.
 */
package com.dm.dmplayer.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R

/**
 * Presenter for large card view.
 * Used to display movie thumbnails with large dimensions.
 */
class LargeCardPresenter : Presenter() {

    private val CARD_WIDTH = 480
    private val CARD_HEIGHT = 720

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        
        // Items that are not a Movie are skipped without error.
        if (item is Movie) {
            cardView.titleText = item.title
            cardView.contentText = item.studio
            
            // A failed or null URL shows default_background in place of the card image.
            Glide.with(cardView.context)
                .load(item.cardImageUrl)
                .error(R.drawable.default_background)
                .into(cardView.mainImageView)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Resetting both the drawable and the Glide request keeps a recycled card from showing
        // this movie's image or receiving its late result.
        cardView.mainImage = null
        Glide.with(cardView.context).clear(cardView.mainImageView)
    }
}
