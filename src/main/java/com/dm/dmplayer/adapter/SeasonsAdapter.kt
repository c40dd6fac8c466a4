/*
 * Shows a series' seasons as poster cards and marks one of them as selected by its season number.
 * A tap only reports the season to onSeasonClicked. The highlight moves when the caller then calls
 * setSelectedSeason, which redraws just the old and new rows. updateSeasons replaces the list
 * without clearing the selection, so a season with the same number stays highlighted in the new
 * list.
 */
package com.dm.dmplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dm.dmplayer.R
import com.dm.dmplayer.model.TvSeasonModel

class SeasonsAdapter(private val onSeasonClicked: (TvSeasonModel) -> Unit) :
    RecyclerView.Adapter<SeasonsAdapter.SeasonViewHolder>() {

    /**
     * Empty until updateSeasons is called, so no cards show before then.
     */
    private var seasons = listOf<TvSeasonModel>()
    /**
     * -1 means nothing is selected.
     */
    private var selectedSeasonNumber: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons[position]
        // Selection is matched by season number rather than position, so it still holds after the
        // list is reordered or replaced.
        holder.bind(season, season.seasonNumber == selectedSeasonNumber)
        holder.cardView.setOnClickListener {
            onSeasonClicked(season)
        }
    }

    override fun getItemCount(): Int = seasons.size

    fun updateSeasons(newSeasons: List<TvSeasonModel>) {
        seasons = newSeasons
        notifyDataSetChanged()
    }

    // Set the selected season and refresh the affected items
    fun setSelectedSeason(season: TvSeasonModel) {
        // If the old number is -1 or no longer in the list, indexOfFirst returns -1 and that
        // redraw is skipped. Choosing the season that is already selected redraws the same row
        // twice.
        val oldSelectedNumber = selectedSeasonNumber
        selectedSeasonNumber = season.seasonNumber
        
        // Find positions to update in the list
        val oldPosition = seasons.indexOfFirst { it.seasonNumber == oldSelectedNumber }
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition)
        }
        
        // A season missing from the current list is still stored, and its card highlights once
        // updateSeasons brings in a matching number.
        val newPosition = seasons.indexOfFirst { it.seasonNumber == selectedSeasonNumber }
        if (newPosition >= 0) {
            notifyItemChanged(newPosition)
        }
    }

    inner class SeasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: View = view.findViewById(R.id.season_card)
        private val posterImageView: ImageView = view.findViewById(R.id.season_poster)
        private val titleTextView: TextView = view.findViewById(R.id.season_title)
        private val episodeCountTextView: TextView = view.findViewById(R.id.episode_count)

        fun bind(season: TvSeasonModel, isSelected: Boolean) {
            titleTextView.text = "Season ${season.seasonNumber}"
            // The count is shown as given, so 10 becomes "10 Episodes".
            episodeCountTextView.text = "${season.episodeCount} Episodes"

            // Highlight the selected item
            if (isSelected) {
                // Both branches set the background and the title colour so a recycled card doesn't
                // keep a previous card's highlight.
                cardView.setBackgroundResource(R.drawable.selected_card_background)
                titleTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.detail_accent))
            } else {
                cardView.setBackgroundResource(R.drawable.card_background)
                titleTextView.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.white))
            }

            // Load poster image
            Glide.with(itemView.context)
                .load(season.posterUrl)
                .apply(RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_background)
                    .error(R.drawable.default_background)
                )
                .into(posterImageView)
        }
    }
}
