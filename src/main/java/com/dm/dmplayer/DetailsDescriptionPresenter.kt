/*
 * Fills the title, subtitle and body of a Leanback details description from a Movie.
 * onBindDescription checks the item type, then hands the subtitle and body to two builders that
 * each assemble a SpannableStringBuilder from whichever Movie fields are present. Each builder
 * catches any exception and returns a fixed plain message instead. No state is kept between binds,
 * so every bind rebuilds all three fields.
 */
package com.dm.dmplayer

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

class DetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {

    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        // Every field is still set for a non-Movie item, so none is left blank or showing text
        // from a previous bind.
        if (item !is Movie) {
            Log.e("DetailsDescriptionPresenter", "Item is not a Movie: ${item.javaClass.name}")
            viewHolder.title.text = "Unknown title"
            viewHolder.subtitle.text = ""
            viewHolder.body.text = "Unable to load details"
            return
        }

        val movie = item

        // Title
        viewHolder.title.text = movie.title ?: "Unknown Title"

        // Subtitle - rich text with release date, runtime, rating, genres
        viewHolder.subtitle.text = buildRichSubtitle(movie, viewHolder.view.context)

        // Description/Body - detailed movie information
        viewHolder.body.text = buildDetailedDescription(movie)
    }
    
    /**
     * Each present part is followed by " • ", and the trailing one is trimmed at the end. For
     * example, a date and runtime alone give "date • runtime • ", which becomes "date • runtime".
     */
    private fun buildRichSubtitle(movie: Movie, context: Context): CharSequence {
        return try {
            val builder = SpannableStringBuilder()
            
            // Release date
            if (!movie.releaseDate.isNullOrEmpty()) {
                builder.append(movie.getFormattedReleaseDate())
                builder.append(" • ")
            }
            
            // Runtime
            if (movie.runtime != null && movie.runtime!! > 0) {
                builder.append(movie.getFormattedRuntime())
                builder.append(" • ")
            } else if (movie.runtime == -1 && !movie.studio.isNullOrEmpty()) {
                // A runtime of -1 shows the studio instead
                builder.append(movie.studio)
                builder.append(" • ")
            }
            
            // Rating
            if (movie.voteAverage != null && movie.voteAverage!! > 0) {
                // The average is scaled by 10 and truncated, so 7.46 becomes 74.6 and then "74% ".
                val ratingText = "${(movie.voteAverage!! * 10).toInt()}% "
                val ratingSpan = SpannableString(ratingText)
                // Only the percentage is bold. With exclusive bounds, text appended afterwards,
                // such as the vote count, stays plain.
                ratingSpan.setSpan(StyleSpan(Typeface.BOLD), 0, ratingText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append(ratingSpan)
                if (movie.voteCount != null && movie.voteCount!! > 0) {
                    // The count follows the percent's own trailing space, giving "74% (1200
                    // votes)".
                    builder.append("(${movie.voteCount} votes)")
                }
                builder.append(" • ")
            }
            
            // Genres
            if (movie.genres.isNotEmpty()) {
                // Genres get no trailing separator, so when they are present nothing is trimmed
                // below.
                builder.append(movie.genres.joinToString(", "))
            }
            
            // Remove trailing separator
            val result = builder.toString()
            if (result.endsWith(" • ")) {
                // Three is the length of " • ". delete returns the same builder, so both branches
                // yield it.
                builder.delete(builder.length - 3, builder.length)
            } else {
                builder
            }
        } catch (e: Exception) {
            Log.e("DetailsDescriptionPresenter", "Error building subtitle", e)
            "Error loading details"
        }
    }
    
    private fun buildDetailedDescription(movie: Movie): CharSequence {
        return try {
            val builder = SpannableStringBuilder()
            
            // Plot/Description
            if (!movie.description.isNullOrEmpty()) {
                builder.append(movie.description)
                builder.append("\n\n")
            }
            
            // Additional info
            if (movie.productionCompanies.isNotEmpty()) {
                builder.append("Studios: ")
                builder.append(movie.productionCompanies.joinToString(", "))
                builder.append("\n\n")
            }
            
            if (movie.budget != null || movie.revenue != null) {
                // The inner checks skip zero and negative values. A budget of 0 with a null
                // revenue passes the outer check but writes nothing.
                if (movie.budget != null && movie.budget!! > 0) {
                    builder.append("Budget: ")
                    builder.append(movie.getFormattedBudget())
                    builder.append("\n")
                }
                if (movie.revenue != null && movie.revenue!! > 0) {
                    builder.append("Revenue: ")
                    builder.append(movie.getFormattedRevenue())
                    builder.append("\n")
                }
            }
            
            builder
        } catch (e: Exception) {
            Log.e("DetailsDescriptionPresenter", "Error building description", e)
            "Error loading detailed description"
        }
    }
}
