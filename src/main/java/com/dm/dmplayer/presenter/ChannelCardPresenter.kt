package com.dm.dmplayer.presenter

import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.R
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram

class ChannelCardPresenter : Presenter() {
    private val TAG = "ChannelCardPresenter"

    // Regular card dimensions
    private val CARD_WIDTH = 350
    private val CARD_HEIGHT = 196

    // Special card (refresh) dimensions - making it narrower than regular cards
    private val SPECIAL_CARD_WIDTH = 220
    private val SPECIAL_CARD_HEIGHT = 150

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context

        val cardView = ImageCardView(context).apply {
            // Both flags are set so the card can take D-pad focus as well as touch focus.
            isFocusable = true
            isFocusableInTouchMode = true

            // Set dimensions for the card
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)

            // Set background colors
            setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
            setBackgroundColor(ContextCompat.getColor(context, R.color.default_card_background))

            // Set contentDescription for accessibility
            contentDescription = "TV Channel Card"

            // Set selection effects
            setBackgroundResource(R.drawable.channel_card_background_state)
        }

        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        val channel = item as Channel

        // Check if this is a special card (refresh card)
        val isSpecialCard = channel.id == -1L || channel.isRefreshCard

        // Adjust card dimensions based on whether it's a special card
        if (isSpecialCard) {
            // Set on every bind because card views are recycled; without it a refresh item shown
            // in a former channel card would keep 350x196, and the reverse. The refresh icon is
            // then requested 50 px smaller each way, 170x100, so it sits inside the card with a
            // margin.
            cardView.setMainImageDimensions(SPECIAL_CARD_WIDTH, SPECIAL_CARD_HEIGHT)
        } else {
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }

        // Set the title
        cardView.titleText = channel.name

        // For special cards, don't show EPG information
        if (isSpecialCard) {
            // Cleared explicitly so a recycled view does not keep the previous channel's program
            // text.
            cardView.contentText = ""
        } else {
            // Add EPG information with time
            val currentProgram = channel.getCurrentProgram()
            if (currentProgram != null) {
                // If formattedStartTime is "20:00" and formattedEndTime is "21:00", a program
                // titled News shows as "News (20:00-21:00)".
                val programTime = "${currentProgram.getFormattedStartTime()}-${currentProgram.getFormattedEndTime()}"
                val contentText = "${currentProgram.title} ($programTime)"
                Log.d(TAG, "Setting EPG content: $contentText")
                cardView.contentText = contentText
            } else {
                Log.d(TAG, "No current program available")
                // Try next program instead
                if (!channel.epgPrograms.isNullOrEmpty()) {
                    val nextProgram = channel.getNextProgram()
                    if (nextProgram != null) {
                        val nextTime = "${nextProgram.getFormattedStartTime()}-${nextProgram.getFormattedEndTime()}"
                        cardView.contentText = "Next: ${nextProgram.title} ($nextTime)"
                        Log.d(TAG, "Using next program instead")
                    } else {
                        cardView.contentText = "No current program"
                    }
                } else {
                    cardView.contentText = "No program information"
                }
            }
        }

        // Load image using Glide
        if (isSpecialCard) {
            // For special cards, load a refresh image or icon
            Glide.with(cardView.context)
                .load(R.drawable.ic_refresh) // Default refresh icon
                .apply(RequestOptions().fitCenter().override(SPECIAL_CARD_WIDTH-50, SPECIAL_CARD_HEIGHT-50))
                .into(cardView.mainImageView)

            // Style the card to indicate it's special
            cardView.mainImageView.setBackgroundColor(ContextCompat.getColor(cardView.context, R.color.default_card_background))
            // The scale type is set in both branches on every bind, since a recycled view keeps
            // whichever was applied last.
            cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER)
        } else {
            // Regular channel card with logo
            val requestOptions = RequestOptions()
                .placeholder(R.drawable.default_channel_icon)
                .error(R.drawable.default_channel_icon)
                .fitCenter()
                .centerInside()

            // Placeholder and error are the same icon, so a failed load or a null logoUrl still
            // leaves the default channel icon.
            Glide.with(cardView.context)
                .load(channel.logoUrl)
                .apply(requestOptions)
                .into(cardView.mainImageView)

            cardView.mainImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Drops the image so an unbound card holds no bitmap from its last channel.
        cardView.setMainImage(null)
    }
}
