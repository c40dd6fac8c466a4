/*
 * Lists EPG programmes with their time range, title and description, and highlights whichever one
 * is airing at the moment a row is bound. updatePrograms replaces the data wholesale and redraws
 * everything. One long-press handler, set through setOnItemLongClickListener, is shared by every
 * row and receives no item or position.
 */
package com.dm.dmplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R
import com.dm.dmplayer.model.EpgProgram

/**
 * Adapter for showing EPG (Electronic Program Guide) data in the Live TV UI
 */
class LiveTvEpgAdapter(
    private var programs: List<EpgProgram>
) : RecyclerView.Adapter<LiveTvEpgAdapter.EpgViewHolder>() {

    /**
     * Stays null until a listener is set. Long presses before then are still consumed but do
     * nothing.
     */
    private var onItemLongClickListener: (() -> Unit)? = null

    class EpgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val programTime: TextView = view.findViewById(R.id.program_time)
        val programTitle: TextView = view.findViewById(R.id.program_title)
        val programDescription: TextView = view.findViewById(R.id.program_description)
        val currentIndicator: View = view.findViewById(R.id.current_indicator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_epg_program, parent, false)
        
        // Attached once per created view, and the field is read at press time, so a listener set
        // after rows already exist still applies. Returning true marks the long press as handled.
        view.setOnLongClickListener {
            onItemLongClickListener?.invoke()
            true
        }
        
        return EpgViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        val program = programs[position]
        
        // Format and set program time
        holder.programTime.text = "${program.getFormattedStartTime()} - ${program.getFormattedEndTime()}"
        
        // Set program title and description
        holder.programTitle.text = program.title
        holder.programDescription.text = program.description
        
        // Highlight current program
        val currentTime = System.currentTimeMillis()
        // The start is inclusive and the end exclusive, so a programme from 20:00 to 21:00 counts
        // as airing at 20:00 but not at 21:00. The clock is read at bind time, so the highlight
        // only moves when rows are rebound.
        val isCurrentlyAiring = currentTime >= program.startTimeMs && currentTime < program.endTimeMs
        holder.currentIndicator.visibility = if (isCurrentlyAiring) View.VISIBLE else View.GONE
        
        // Both branches set the background so a recycled row doesn't carry the highlight into a
        // programme that isn't airing.
        if (isCurrentlyAiring) {
            // This is the currently airing program - highlight it
            holder.itemView.setBackgroundResource(R.drawable.current_program_background)
        } else {
            // Not currently airing - standard background
            holder.itemView.setBackgroundColor(0)  // Transparent
        }
    }

    override fun getItemCount(): Int = programs.size

    fun updatePrograms(newPrograms: List<EpgProgram>) {
        programs = newPrograms
        notifyDataSetChanged()
    }
    
    fun setOnItemLongClickListener(listener: () -> Unit) {
        onItemLongClickListener = listener
    }
}
