package com.dm.dmplayer.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R
import com.dm.dmplayer.models.ScrapedSource

/**
 * Lists scraped sources in item_source rows; a click hands the source to onSourceClick.
 */
class SourcesAdapter(
    private val onSourceClick: (ScrapedSource) -> Unit
) : RecyclerView.Adapter<SourcesAdapter.ViewHolder>() {

    private val sources = mutableListOf<ScrapedSource>()

    fun updateSources(newSources: List<ScrapedSource>) {
        sources.clear()
        sources.addAll(newSources)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source = sources[position]
        holder.bind(source)
        holder.itemView.setOnClickListener { onSourceClick(source) }
    }

    override fun getItemCount(): Int = sources.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameText: TextView = view.findViewById(R.id.source_name)
        private val descriptionText: TextView = view.findViewById(R.id.source_description)

        fun bind(source: ScrapedSource) {
            nameText.text = source.title
            descriptionText.text = "${source.quality}p • ${source.source}${if (source.isDirect) " • Direct" else ""}"
        }
    }
}
