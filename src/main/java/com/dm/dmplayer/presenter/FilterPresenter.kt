/*
 * Shows filter choices as text buttons whose colors reflect selection and focus. Binding sets the
 * label and the resting colors through updateViewHolderState. It then installs a focus listener
 * that paints the accent while the view is focused and restores the selection colors when focus
 * leaves. Unbinding removes that listener so the recycled view stops holding the old item.
 */
package com.dm.dmplayer.presenter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.dm.dmplayer.R
import com.dm.dmplayer.model.FilterItem

class FilterPresenter : Presenter() {

    class FilterViewHolder(view: View) : ViewHolder(view) {
        val filterText: TextView = view.findViewById(R.id.filter_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_filter_button, parent, false)
        return FilterViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val holder = viewHolder as FilterViewHolder
        
        // Handle FilterItem and other item types
        when (item) {
            is FilterItem -> {
                holder.filterText.text = item.title
                updateViewHolderState(holder, item.isSelected)
            }
            else -> {
                // Other item types: take the title out of toString()
                holder.filterText.text = item.toString().substringAfter("title=").substringBefore(",")
                updateViewHolderState(holder, false)
            }
        }

        // Handle focus
        holder.view.setOnFocusChangeListener { view, hasFocus ->
            val context = view.context
            if (hasFocus) {
                holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.detail_accent))
                holder.filterText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            } else {
                // The lambda captures the item bound at this time, so selection is read from that
                // item when focus leaves. Items that are not FilterItem always revert to the
                // unselected colors.
                val filterItem = item as? FilterItem
                val isSelected = filterItem?.isSelected ?: false
                updateViewHolderState(holder, isSelected)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.setOnFocusChangeListener(null)
    }

    /**
     * Focus and selection use the same accent colors, so a selected item looks the same whether or
     * not it has focus.
     */
    private fun updateViewHolderState(holder: FilterViewHolder, isSelected: Boolean) {
        val context = holder.view.context
        if (isSelected) {
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.detail_accent))
            holder.filterText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        } else {
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.details_buttons_background))
            holder.filterText.setTextColor(ContextCompat.getColor(context, R.color.filter_text_normal))
        }
    }
}
