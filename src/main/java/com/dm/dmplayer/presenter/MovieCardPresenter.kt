/*
 * Shows leanback grid items as poster-sized image cards. onCreateViewHolder builds a focusable
 * ImageCardView sized by ContentManager's poster dimensions. onBindViewHolder fills that card one
 * of three ways, depending on whether the item is a Movie, a FilterItem or anything else.
 * onUnbindViewHolder drops the main image before the card is reused.
 */
package com.dm.dmplayer.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R
import com.dm.dmplayer.content.ContentManager
import com.dm.dmplayer.model.FilterItem

class MovieCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(ContentManager.POSTER_WIDTH, ContentManager.POSTER_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        // A Movie gets its title, studio and card image, with the default background drawable
        // shown if the image fails to load.
        if (item is Movie) {
            cardView.titleText = item.title
            cardView.contentText = item.studio
            cardView.setInfoAreaBackgroundColor(cardView.context.resources.getColor(R.color.default_background))
            Glide.with(cardView.context)
                .load(item.cardImageUrl)
                .error(R.drawable.default_background)
                .into(cardView.mainImageView)
        } else if (item is FilterItem) {
            cardView.titleText = item.title
            cardView.contentText = "Category"
            // Selection state shows only through the info-area colour, so rebinding after
            // isSelected changes is what updates the card.
            if (item.isSelected) {
                cardView.setInfoAreaBackgroundColor(
                    cardView.context.resources.getColor(R.color.selected_background)
                )
            } else {
                cardView.setInfoAreaBackgroundColor(
                    cardView.context.resources.getColor(R.color.default_background)
                )
            }
            Glide.with(cardView.context)
                .load(R.drawable.default_background)
                .into(cardView.mainImageView)
        } else {
            // Other item types get only text; the main image is not set here.
            cardView.titleText = item.toString()
            cardView.contentText = ""
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Clearing the image keeps a recycled card from briefly showing the previous item's
        // poster.
        cardView.mainImage = null
    }
}
