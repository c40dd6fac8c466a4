/*
 * Checks how EpgChannelPresenter fills a channel row's logo, using one holder built from a bare
 * FrameLayout parent. A logo that fails to load must end on the default channel icon. A row
 * rebound with no logo URL must do the same instead of keeping the earlier channel's logo.
 */
package com.dm.dmplayer.presenter

import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.dm.dmplayer.Host
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpgChannelPresenterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val presenter = EpgChannelPresenter()
    private val holder = presenter.onCreateViewHolder(FrameLayout(context)) as EpgChannelPresenter.ChannelViewHolder
    /**
     * Drawables are compared by constant state, since two loads of one resource are separate
     * objects that share that state.
     */
    private val defaultIcon = ContextCompat.getDrawable(context, R.drawable.default_channel_icon)!!.constantState

    @Test
    fun aLogoThatFailsShowsTheDefaultIcon() {
        presenter.onBindViewHolder(holder, Movie(2, "TSN 1 HD", cardImageUrl = "https://image.tmdb.org/logos/tsn1.png"))
        // Gives the image load time to fail and set its error drawable.
        Host.settle(3000)

        // Glide's error drawable is its own copy of the icon, so it is told by its resource
        assertEquals(R.drawable.default_channel_icon, holder.channelLogo.drawable?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun aRecycledRowGetsNoLogoOfTheChannelItShowedBefore() {
        presenter.onBindViewHolder(holder, Movie(1, "Global", cardImageUrl = "https://image.tmdb.org/t/p/w500/global.png"))
        // Unbinding and then binding the same holder is how a recycled row gets reused.
        presenter.onUnbindViewHolder(holder)
        presenter.onBindViewHolder(holder, Movie(2, "Local Access 22", cardImageUrl = ""))
        Host.settle(3000)

        // The empty URL must leave the default icon, not the first channel's logo.
        assertEquals(defaultIcon, holder.channelLogo.drawable?.constantState)
    }
}
