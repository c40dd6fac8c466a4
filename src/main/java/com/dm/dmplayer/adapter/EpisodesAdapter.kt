/*
 * Shows a season's episodes as cards with an episode number, title, overview, runtime and
 * thumbnail, and reports a tapped episode to the supplied callback. Data enters only through
 * updateEpisodes, which swaps the whole list and redraws. Given an empty list, it substitutes a
 * single placeholder episode with id -1 and a message, so an empty season shows one explanatory
 * row instead of nothing.
 */
package com.dm.dmplayer.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dm.dmplayer.R
import com.dm.dmplayer.model.TvEpisodeModel

class EpisodesAdapter(
    private val onEpisodeClicked: (TvEpisodeModel) -> Unit
) : RecyclerView.Adapter<EpisodesAdapter.EpisodeViewHolder>() {

    /**
     * Starts empty, so no rows appear until updateEpisodes is first called.
     */
    private var episodes = listOf<TvEpisodeModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        holder.bind(episode)
        
        // The tapped episode object itself goes to the callback, including the placeholder row
        // when it is shown.
        holder.cardView.setOnClickListener {
            onEpisodeClicked(episode)
        }
    }

    override fun getItemCount(): Int = episodes.size

    fun updateEpisodes(newEpisodes: List<TvEpisodeModel>) {
        val validEpisodes = if (newEpisodes.isEmpty()) {
            listOf(
                TvEpisodeModel(
                    -1L,
                    "No episodes available",
                    0,
                    0,
                    "There are no episodes for this season",
                    null,
                    0.0f,
                    null,
                    null
                )
            )
        } else {
            newEpisodes
        }
        episodes = validEpisodes
        // This is a full redraw, because the old and new lists are never compared item by item.
        notifyDataSetChanged()
        Log.d("EpisodesAdapter", "Updated with ${validEpisodes.size} episodes")
    }

    inner class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: View = view.findViewById(R.id.episode_card)
        private val thumbnailImageView: ImageView = view.findViewById(R.id.episode_thumbnail)
        private val titleTextView: TextView = view.findViewById(R.id.episode_title)
        private val episodeNumberTextView: TextView = view.findViewById(R.id.episode_number)
        private val descriptionTextView: TextView = view.findViewById(R.id.episode_description)
        private val durationTextView: TextView = view.findViewById(R.id.episode_duration)

        fun bind(episode: TvEpisodeModel) {
            titleTextView.text = episode.name
            episodeNumberTextView.text = "E${episode.episodeNumber}"
            descriptionTextView.text = episode.overview

            // Display duration if available
            episode.runtime?.let { runtime ->
                if (runtime > 0) {
                    // A runtime of 45 shows as "45 min". Zero or below hides the field, and every
                    // path sets visibility so a recycled view never keeps an earlier episode's
                    // duration.
                    durationTextView.visibility = View.VISIBLE
                    durationTextView.text = "$runtime min"
                } else {
                    durationTextView.visibility = View.GONE
                }
            } ?: run {
                // A null runtime hides the field the same way a zero runtime does.
                durationTextView.visibility = View.GONE
            }

            // Load thumbnail using episode.stillPath
            val imageUrl = if (!episode.stillPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w300${episode.stillPath}" else null
            // A null or empty still path leaves imageUrl null. That case and any failed load both
            // end on default_background through the error drawable. Each bind starts a new Glide
            // request on the view, so a recycled card doesn't keep an earlier thumbnail.
            Glide.with(itemView.context)
                .load(imageUrl)
                .centerCrop()
                .placeholder(R.drawable.default_background)
                .error(R.drawable.default_background)
                .into(thumbnailImageView)
        }
    }
}
