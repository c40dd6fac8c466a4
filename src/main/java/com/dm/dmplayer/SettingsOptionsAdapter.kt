/*
 * Shows settings options as title and description rows and, on a tap, runs a player activity
 * action picked by the row's position, then closes the settings panel.
 */
package com.dm.dmplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SettingsOptionsAdapter(
    private val settingsOptions: List<Pair<String, String>>,
    private val activity: LiveTvPlayerActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_settings_option, parent, false)
        return SettingsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = settingsOptions[position]
        (holder as SettingsViewHolder).apply {
            title.text = option.first
            description.text = option.second
            
            itemView.setOnClickListener {
                // The action is chosen by index, not by the option text, so the list passed in
                // must keep this order; a tap on position 6 or later only hides the panel.
                when (position) {
                    0 -> activity.showVideoQualityOptions()
                    1 -> activity.showAudioTrackOptions()
                    2 -> activity.showSubtitleOptions()
                    3 -> activity.showFullEpgGuide()
                    4 -> activity.toggleMultiView()
                    5 -> activity.refreshEpgData()
                }
                activity.hideSettingsPanel()
            }
        }
    }

    override fun getItemCount(): Int = settingsOptions.size

    inner class SettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both ids must exist in item_settings_option, since a missing one fails as soon as the
         * holder is created.
         */
        val title: TextView = view.findViewById(R.id.settings_title)
        val description: TextView = view.findViewById(R.id.settings_description)
    }
}
