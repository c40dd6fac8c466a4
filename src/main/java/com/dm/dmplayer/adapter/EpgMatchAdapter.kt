/*
 * Lists candidate EPG names with their match scores and keeps one single-choice selection. A click
 * stores that row's index, redraws the old and new rows so only one shows as selected, then passes
 * the name to the callback. updateMatches clears the selection, and getSelectedEpgName reads it
 * back.
 */
package com.dm.dmplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R

class EpgMatchAdapter(private var matches: List<Pair<String, Double>>, private val onItemClick: (String) -> Unit) : RecyclerView.Adapter<EpgMatchAdapter.MatchViewHolder>() {

    /**
     * Holds an index into matches, not a name. NO_POSITION means nothing is chosen. The index only
     * fits the list it was set against, which is why updateMatches resets it.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    class MatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val epgName: TextView = view.findViewById(R.id.epg_name)
        val matchScore: TextView = view.findViewById(R.id.match_score)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg_match, parent, false)
        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        val match = matches[position]
        holder.epgName.text = match.first
        // The score is taken as a fraction, and toInt truncates, so 0.876 shows as "87% match".
        holder.matchScore.text = "${(match.second * 100).toInt()}% match"

        // Set on every bind so a recycled view doesn't keep the selected state of the row it
        // showed before.
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            val previousSelected = selectedPosition
            selectedPosition = position
            notifyItemChanged(previousSelected)
            notifyItemChanged(selectedPosition)
            onItemClick(match.first)
        }
    }

    override fun getItemCount(): Int = matches.size

    fun updateMatches(newMatches: List<Pair<String, Double>>) {
        matches = newMatches
        selectedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    fun getSelectedEpgName(): String? {
        // The bounds check returns null instead of throwing when the stored index is past the end
        // of the list.
        return if (selectedPosition != RecyclerView.NO_POSITION && selectedPosition < matches.size) {
            matches[selectedPosition].first
        } else null
    }
}
