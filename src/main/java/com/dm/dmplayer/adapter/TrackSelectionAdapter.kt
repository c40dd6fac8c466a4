package com.dm.dmplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R

/**
 * Rows of the track panel: title, optional description and a mark on the selected option.
 * A click hands the option to onOptionSelected.
 */
class TrackSelectionAdapter(
    private var options: List<TrackOption>,
    private val onOptionSelected: (TrackOption) -> Unit
) : RecyclerView.Adapter<TrackSelectionAdapter.TrackViewHolder>() {

    class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.track_option_title)
        val description: TextView = view.findViewById(R.id.track_option_description)
        val selectedIcon: View = view.findViewById(R.id.track_selected_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_track_option, parent, false)
        // Focusable so the D-pad can move through the options
        view.isFocusable = true
        view.setBackgroundResource(R.drawable.track_option_background)
        return TrackViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val option = options[position]
        holder.title.text = option.name
        holder.description.text = option.description
        // Every branch sets visibility, because recycled rows keep the previous option's state
        holder.description.visibility = if (option.description.isEmpty()) View.GONE else View.VISIBLE
        holder.selectedIcon.visibility = if (option.isSelected) View.VISIBLE else View.INVISIBLE
        holder.itemView.isSelected = option.isSelected
        holder.itemView.setOnClickListener {
            onOptionSelected(option)
        }
    }

    override fun getItemCount(): Int = options.size

    fun updateOptions(newOptions: List<TrackOption>) {
        options = newOptions
        notifyDataSetChanged()
    }
}
