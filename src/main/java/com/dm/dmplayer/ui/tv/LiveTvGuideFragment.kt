/*
 * Shows a live TV guide with a clock and date header, a horizontal row of category buttons and a
 * vertical channel list fed from a fixed in-memory channel list. Focusing or clicking a category
 * calls filterChannels, which hands the matching channels to ChannelAdapter. The two last-focused
 * fields record where focus was, so D-pad left and the list's own focus listener can send focus
 * back there. onViewCreated must bind the views and build the adapter before the first category
 * button gets focus, because that button's focus listener filters through the adapter.
 */
package com.dm.dmplayer.ui.tv

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R
import com.dm.dmplayer.adapters.ChannelAdapter
import com.dm.dmplayer.model.LiveTvChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveTvGuideFragment : Fragment() {
    private val TAG = "LiveTvGuideFragment"
    
    private lateinit var timeText: TextView
    private lateinit var dateText: TextView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var channelList: RecyclerView
    private lateinit var adapter: ChannelAdapter

    // Track last focused items
    private var lastFocusedCategory: View? = null
    /**
     * Set by the adapter's focus callback whenever a channel row gains focus, and read when focus
     * comes back into the channel list.
     */
    private var lastFocusedChannel: View? = null

    // Reference to parent fragment
    private var parentBrowseFragment: LiveTvBrowseFragment? = null

    /**
     * The first entry, "All", is the one filterChannels treats as no filter and the one
     * setupCategories marks as selected at start.
     */
    private val demoCategories = listOf(
        "All", "Sports", "News", "Movies", "Entertainment", "Kids", "Music"
    )

    /**
     * The third constructor argument is the category string that filterChannels compares exactly
     * against the category names.
     */
    private val demoChannels = listOf(
        LiveTvChannel("1", "ESPN HD", "Sports", 
            "https://upload.wikimedia.org/wikipedia/commons/thumb/2/2f/ESPN_logo.svg/1200px-ESPN_logo.svg.png",
            "", "NBA Basketball", "SportsCenter"),
        LiveTvChannel("2", "CNN", "News",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/b/b1/CNN.svg/1200px-CNN.svg.png",
            "", "Breaking News", "Anderson Cooper 360"),
        LiveTvChannel("3", "HBO", "Movies",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/d/de/HBO_logo.svg/1200px-HBO_logo.svg.png",
            "", "Game of Thrones", "Succession"),
        LiveTvChannel("4", "Discovery", "Entertainment",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/f/f1/2019_Discovery_logo.svg/1200px-2019_Discovery_logo.svg.png",
            "", "Gold Rush", "Deadliest Catch"),
        LiveTvChannel("5", "Disney Junior", "Kids",
            "https://upload.wikimedia.org/wikipedia/en/thumb/b/bb/Disney_Junior.svg/1200px-Disney_Junior.svg.png",
            "", "Mickey Mouse Clubhouse", "Bluey"),
        LiveTvChannel("6", "MTV", "Music",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/6/68/MTV_2021_%28brand_version%29.svg/1200px-MTV_2021_%28brand_version%29.svg.png",
            "", "Music Videos", "MTV Unplugged"),
        LiveTvChannel("7", "FOX Sports", "Sports",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/0/0c/FOX_Sports_logo.svg/1200px-FOX_Sports_logo.svg.png",
            "", "NFL Sunday", "MLB Tonight"),
        LiveTvChannel("8", "BBC News", "News",
            "https://upload.wikimedia.org/wikipedia/commons/thumb/a/a2/BBC_News_2022.svg/1200px-BBC_News_2022.svg.png",
            "", "World News", "BBC Newsnight")
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves this null when the fragment has no parent or the parent is some
        // other type.
        parentBrowseFragment = parentFragment as? LiveTvBrowseFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_live_tv_guide_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        timeText = view.findViewById(R.id.time_text)
        dateText = view.findViewById(R.id.date_text)
        categoryContainer = view.findViewById(R.id.category_container)
        channelList = view.findViewById(R.id.channel_list)

        // setupChannelList must run before any category button is focused, because the button's
        // focus listener calls filterChannels, which uses the lateinit adapter.
        setupDateTime()
        setupCategories()
        setupChannelList()

        // Set up focus handling
        view.isFocusableInTouchMode = true
        view.requestFocus()

        // Request focus to first category button
        categoryContainer.getChildAt(0)?.requestFocus()

        // Set up key handling
        view.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only DPAD_RIGHT and DPAD_LEFT are handled, and only when focus is in the
                // matching pane; every other case falls through to false so default focus search
                // still runs.
                when (keyCode) {
                    // getChildAt(0) is the first row currently laid out, which is not item 0 if
                    // the list has scrolled.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (categoryContainer.hasFocus()) {
                            // Move from categories to guide content
                            channelList.getChildAt(0)?.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    // Returns to the last category that had focus, or to the first button if none
                    // has been recorded.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (channelList.hasFocus()) {
                            // Move from guide content back to categories
                            lastFocusedCategory?.requestFocus() ?: run {
                                categoryContainer.getChildAt(0)?.requestFocus()
                            }
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed.
            false
        }
    }

    /**
     * Returns true when the list has no LinearLayoutManager; otherwise it is true only when
     * adapter position 0 is the first visible item, so a list scrolled to show item 3 first gives
     * false.
     */
    private fun isFirstItemInRow(recyclerView: RecyclerView): Boolean {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return true
        return layoutManager.findFirstVisibleItemPosition() == 0
    }

    /**
     * The text is formatted once, with the device's default locale, when the view is created.
     */
    private fun setupDateTime() {
        val currentDate = Date()
        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
        val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        
        timeText.text = timeFormat.format(currentDate)
        dateText.text = dateFormat.format(currentDate)
    }

    private fun setupCategories() {
        // Clearing first means a repeat call rebuilds the row instead of adding more buttons to
        // it.
        categoryContainer.removeAllViews()
        // This local is captured by every button's focus listener, so all buttons share one
        // current selection.
        var selectedCategory = "All" // Initialize default selected category
        // The id that the next button takes, given out while building the one before it.
        var nextId = View.NO_ID
        
        // Add category buttons with spacers
        demoCategories.forEachIndexed { index, category ->
            // Add the category button
            val button = layoutInflater.inflate(R.layout.item_category_button, categoryContainer, false) as TextView
            button.apply {
                text = category
                tag = category

                // Set initial selection state and styling
                if (category == "All") {
                    isSelected = true
                    updateButtonStyles(button, true)
                    lastFocusedCategory = button
                } else {
                    updateButtonStyles(button, false)
                }

                // Add focus navigation hints
                if (index == 0) {
                    nextFocusLeftId = android.R.id.home
                }

                // The button keeps its selected look after losing focus while it is still the
                // chosen category, so focus moving away from the row leaves the chosen category
                // highlighted.
                setOnFocusChangeListener { v, hasFocus ->
                    v.isSelected = hasFocus || v.tag == selectedCategory
                    updateButtonStyles(v as TextView, v.isSelected)
                    if (hasFocus) {
                        // The button losing focus ran first, while selectedCategory was still its
                        // own, so it is deselected here.
                        (lastFocusedCategory as? TextView)?.takeIf { it != v }?.let {
                            it.isSelected = false
                            updateButtonStyles(it, false)
                        }
                        lastFocusedCategory = v
                        selectedCategory = v.tag as String
                        filterChannels(selectedCategory)
                    }
                }

                // The container holds both buttons and spacers; spacers are plain Views, so the
                // safe cast skips them and only buttons are restyled by tag.
                setOnClickListener {
                    // Deselect all other buttons and update their styles
                    for (i in 0 until categoryContainer.childCount) {
                        val child = categoryContainer.getChildAt(i) as? TextView
                        child?.let {
                            val isSelected = it.tag == category
                            it.isSelected = isSelected
                            updateButtonStyles(it, isSelected)
                        }
                    }
                    filterChannels(category)
                }
            }
            categoryContainer.addView(button)

            // Add spacer between categories
            if (category != demoCategories.last()) {
                val spacer = View(context)
                val spacerSize = resources.getDimensionPixelSize(R.dimen.category_button_spacing)
                val params = LinearLayout.LayoutParams(spacerSize, ViewGroup.LayoutParams.MATCH_PARENT)
                spacer.layoutParams = params
                categoryContainer.addView(spacer)
            }

            // Set up navigation for the button
            if (index == 0) {
                // For the first button this replaces the left hint set inside apply, so NO_ID is
                // the value that holds.
                button.nextFocusLeftId = View.NO_ID
            } else {
                // The first button keeps its inflated id; every later button takes the id created
                // in the previous iteration.
                button.id = nextId
            }
            // Each button except the last creates the id its right neighbour will take. For
            // example, button 0 points right to a new id g1, button 1 takes g1 and points to g2,
            // and button 6 takes g6 with no right target.
            if (index < demoCategories.size - 1) {
                nextId = View.generateViewId()
                button.nextFocusRightId = nextId
            }
        }
    }
    
    /**
     * requireContext throws if the fragment is not attached, so this must only run while it has a
     * context.
     */
    private fun updateButtonStyles(button: TextView, isSelected: Boolean) {
        if (isSelected) {
            button.setBackgroundResource(R.drawable.bg_category_selected)
            button.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
        } else {
            button.setBackgroundResource(R.drawable.bg_category_normal)
            button.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
        }
    }

    private fun setupChannelList() {
        adapter = ChannelAdapter(demoChannels)
        // Only gaining focus is recorded, so the field keeps the last row that held focus after
        // the list loses it.
        adapter.setOnFocusChangeListener { _, view, hasFocus ->
            if (hasFocus) {
                lastFocusedChannel = view
            }
        }

        channelList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@LiveTvGuideFragment.adapter

            // Set up focus handling
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && this@LiveTvGuideFragment.adapter.itemCount > 0) {
                    lastFocusedChannel?.requestFocus() ?: run {
                        getChildAt(0)?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Matching is an exact, case-sensitive string compare. For example, "News" keeps only channels
     * 2 and 8, while "All" passes the full list unchanged.
     */
    private fun filterChannels(category: String) {
        val filteredChannels = if (category == "All") {
            demoChannels
        } else {
            demoChannels.filter { it.category == category }
        }
        adapter.updateChannels(filteredChannels)
    }
}
