/*
 * Checks that FilterPresenter binds a genre chip: the label text and, for a selected item, a solid
 * background in the detail_accent colour.
 */
package com.dm.dmplayer.presenter

import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import com.dm.dmplayer.R
import com.dm.dmplayer.model.FilterItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterPresenterTest {

    @Test
    fun genreChipInflatesItsLayoutAndShowsTheSelectedState() {
        val context = RuntimeEnvironment.getApplication()
        val presenter = FilterPresenter()
        val holder = presenter.onCreateViewHolder(FrameLayout(context)) as FilterPresenter.FilterViewHolder

        presenter.onBindViewHolder(holder, FilterItem("Action", "28", isSelected = true))

        assertEquals("Action", holder.filterText.text.toString())
        // The cast assumes a selected chip's background is a plain ColorDrawable.
        assertEquals(ContextCompat.getColor(context, R.color.detail_accent), (holder.view.background as ColorDrawable).color)
    }
}
