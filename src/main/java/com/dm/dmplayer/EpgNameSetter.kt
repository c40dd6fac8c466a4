package com.dm.dmplayer

import android.widget.EditText

// Puts the picked EPG name into the setup wizard's search input.
internal class EpgNameSetter(private val activity: LiveTvPlayerActivity) : (String) -> Unit {
    override fun invoke(epgName: String) {
        // Replaces any text already typed into the search input.
        activity.findViewById<EditText>(R.id.wizard_search_input).setText(epgName)
    }
}
