/*
 * Renders TvEpisodeModel items as leanback ImageCardViews. onCreateViewHolder builds a card with a
 * fixed-size image, and onBindViewHolder fills in the title, a rating and runtime line and a
 * Glide-loaded still. onUnbindViewHolder drops the image so a recycled card does not show the
 * previous episode.
 */
package com.dm.dmplayer.presenter

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.R
import com.dm.dmplayer.model.TvEpisodeModel

class EpisodePresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(500, 280)
            setBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
            setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
        }
        return ViewHolder(cardView)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Any item that is not a TvEpisodeModel throws ClassCastException here, so rows using this
        // presenter must hold only episodes.
        val episode = item as TvEpisodeModel
        val cardView = viewHolder.view as ImageCardView

        // Set title with episode number
        cardView.titleText = "${episode.episodeNumber}. ${episode.name}"
        
        // Create info text with rating and runtime if available
        val infoItems = listOfNotNull(
            episode.voteAverage?.let { "\u2605 ${String.format("%.1f", it)}" },
            episode.runtime?.let { "${it}min" }
        )
        // listOfNotNull drops missing parts, so the separator appears only between values that are
        // present. With voteAverage 7.84 and runtime 42, the line shows a rating of 7.8 and then
        // 42min; with both null it is empty. String.format uses the default locale, so the decimal
        // mark can vary.
        cardView.contentText = infoItems.joinToString(" \u2022 ")

        // Load episode still image
        Glide.with(cardView.context)
            .load(episode.stillUrl)
            .apply(
                RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_background)
                    .error(R.drawable.default_background)
            )
            .into(cardView.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.mainImage = null
        Glide.with(cardView.context).clear(cardView.mainImageView)
    }
}
