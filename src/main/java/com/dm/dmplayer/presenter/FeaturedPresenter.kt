/*
 * Binds Movie items into the inflated item_featured layout, whose views FeaturedViewHolder looks
 * up once, so binding touches only cached references. Binding sets the title, a media-type
 * subtitle, a color-coded percentage rating, a media-type badge and a crossfaded Glide image.
 * Unbinding clears that image load on the recycled ImageView.
 */
package com.dm.dmplayer.presenter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R

class FeaturedPresenter : Presenter() {

    /**
     * Each lookup runs once per holder, and every id must exist in item_featured or the non-null
     * properties fail at construction.
     */
    class FeaturedViewHolder(view: View) : ViewHolder(view) {
        val cardView: FrameLayout = view.findViewById(R.id.featured_card)
        val image: ImageView = view.findViewById(R.id.featured_image)
        val title: TextView = view.findViewById(R.id.featured_title)
        val description: TextView = view.findViewById(R.id.featured_description)
        val rating: TextView = view.findViewById(R.id.featured_rating)
        val badge: ImageView = view.findViewById(R.id.featured_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_featured, parent, false)
        
        // Set focus attributes
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        
        return FeaturedViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val movie = item as Movie
        val holder = viewHolder as FeaturedViewHolder

        holder.title.text = movie.title

        // Description based on content type
        val subtitle = when (movie.mediaType) {
            "sport_highlight" -> "Highlights \u2022 ${movie.studio ?: "Sports"}"
            "tv" -> "TV Show \u2022 ${movie.studio ?: "Series"}"
            else -> "Movie \u2022 ${movie.studio ?: "Drama"}"
        }
        // The subtitle chosen above gives the Movie label to any mediaType other than
        // sport_highlight or tv, null included, and a null studio falls back to a per-type
        // default.
        holder.description.text = subtitle

        // Rating display with color coding
        if (movie.voteAverage != null && movie.voteAverage!! > 0) {
            holder.rating.visibility = View.VISIBLE
            // Multiplying by 10 and truncating with toInt gives a whole percent, so 7.3 becomes 73
            // and 3.95 becomes 39.
            val ratingPercent = (movie.voteAverage!! * 10).toInt()
            holder.rating.text = "$ratingPercent%"
            
            // Color code the rating
            val ratingColor = when {
                // Thresholds are checked top down: 70 and above is good, 40 through 69 is medium,
                // and 39 or below is bad.
                ratingPercent >= 70 -> ContextCompat.getColor(holder.view.context, R.color.rating_good)
                ratingPercent >= 40 -> ContextCompat.getColor(holder.view.context, R.color.rating_medium)
                else -> ContextCompat.getColor(holder.view.context, R.color.rating_bad)
            }
            holder.rating.setTextColor(ratingColor)
        } else {
            // Null or non-positive ratings hide the view. Because views are recycled, the other
            // branch must set VISIBLE again each time.
            holder.rating.visibility = View.GONE
        }

        // Set content type badge
        val mediaType = movie.mediaType
        if (!mediaType.isNullOrEmpty()) {
            holder.badge.visibility = View.VISIBLE
            // A non-empty but unrecognized mediaType still ends up hidden through the else branch,
            // which overrides the VISIBLE set just above.
            when (mediaType) {
                "sport_highlight" -> holder.badge.setImageResource(R.drawable.ic_badge_sports)
                "tv" -> holder.badge.setImageResource(R.drawable.ic_badge_tv)
                "movie" -> holder.badge.setImageResource(R.drawable.ic_badge_movie)
                else -> holder.badge.visibility = View.GONE
            }
        } else {
            holder.badge.visibility = View.GONE
        }

        // Load image with crossfade animation
        Glide.with(holder.view.context)
            .load(movie.cardImageUrl)
            .apply(
                RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_featured)
                    .error(R.drawable.placeholder_featured)
            )
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.image)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val holder = viewHolder as FeaturedViewHolder
        // Clearing cancels any pending load, so a late result cannot land in a holder that has
        // been rebound to another movie.
        Glide.with(holder.view.context).clear(holder.image)
    }
}
