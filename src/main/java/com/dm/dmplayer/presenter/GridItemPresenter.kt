/*
 * Presents plain strings as fixed 300 by 150 tiles of centered white text in a leanback grid.
 * Binding only sets the text, and unbinding has nothing to release.
 */
package com.dm.dmplayer.presenter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.dm.dmplayer.R

/**
 * Presenter for grid items
 */
class GridItemPresenter : Presenter() {
    companion object {
        private const val GRID_ITEM_WIDTH = 300
        private const val GRID_ITEM_HEIGHT = 150
    }
    
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = TextView(parent.context).apply {
            // These sizes are raw pixels rather than dp, so the tile's physical size depends on
            // screen density.
            layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setTextSize(22f)
            setBackgroundResource(R.drawable.grid_item_background)
            setPadding(24, 24, 24, 24)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder.view as TextView).apply {
            // The cast throws ClassCastException for any item that is not a String, so rows using
            // this presenter must hold only strings.
            text = item as String
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
