/*
 * Fills the text area of a details screen from a Movie: the title, a subtitle built from release
 * year and studio, and the description as the body.
 */
package com.dm.dmplayer.presenter

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import com.dm.dmplayer.Movie

class TvShowDetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    
    override fun onBindDescription(viewHolder: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
        val movie = item as Movie
        
        // Set the show title
        viewHolder.title.text = movie.title
        
        // Set the subtitle (year • studio/network)
        val subtitleText = StringBuilder()
        
        // Add year if available
        movie.releaseDate?.let { date ->
            if (date.isNotEmpty()) {
                // Keeps the first four characters as the year, e.g. "2019-05-01" gives "2019".
                subtitleText.append(date.take(4))
                subtitleText.append(" • ")
            }
        }
        
        // Add network/studio if available
        movie.studio?.let { studio ->
            if (studio.isNotEmpty()) {
                subtitleText.append(studio)
            }
        }
        
        // Set subtitle
        if (subtitleText.isNotEmpty()) {
            // With a year but an empty studio the builder holds "2019 • ", and removeSuffix trims
            // it to "2019"; with neither, the subtitle is hidden.
            viewHolder.subtitle.text = subtitleText.toString().removeSuffix(" • ")
            viewHolder.subtitle.visibility = android.view.View.VISIBLE
        } else {
            viewHolder.subtitle.visibility = android.view.View.GONE
        }
        
        // Set the show description/overview
        movie.description?.let { description ->
            viewHolder.body.text = description
            viewHolder.body.maxLines = 6 // Show up to 6 lines
        }
    }
}
