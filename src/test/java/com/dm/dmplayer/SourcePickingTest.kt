/*
 * Checks the screens and dialog where a user picks a video source, and what each hands back.
 * SimpleSourceActivity scrapes and lists TextView entries in source_container, with scraped ones
 * under a heading and six embedded players last, and returns the pick in its result intent.
 * SourceSelectionActivity and SourceSelectionDialog list six providers and return, or call back
 * with, the chosen one. SourcesActivity lists scraped rows and opens VideoPlayerActivity instead.
 * VideoSourceManager is checked for keeping added sources across instances.
 */
package com.dm.dmplayer

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.model.VideoSource
import com.dm.dmplayer.service.VideoSourceManager
import com.dm.dmplayer.ui.activity.SourcesActivity
import com.dm.dmplayer.ui.activity.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourcePickingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The six embedded player entries, in the order expected at the end of each list.
     */
    private val embedded = listOf("VidFast", "VidSrc.to", "Embed.su", "VidLink", "VidSrc.dev", "MoviesAPI").map { "$it [Embedded]" }

    /** Starts SimpleSourceActivity with these extras and waits until its scraping is done. */
    private fun pickSource(extras: Intent.() -> Unit): Activity {
        val activity = Host.start(Intent(app, SimpleSourceActivity::class.java).apply(extras))
        // Checks at most 150 times with Host.settle(100) between checks, and returns the activity
        // even if the indicator never hides. A slow scrape therefore shows up as wrong entries in
        // the assertions, not as a hang.
        repeat(150) { if (activity.findViewById<View>(R.id.loading_indicator).visibility == View.GONE) return activity; Host.settle(100) }
        return activity
    }

    /**
     * Every text inside source_container, headings included, as Host.texts returns them.
     */
    private fun entries(activity: Activity) = Host.texts(activity.findViewById<LinearLayout>(R.id.source_container))

    private fun click(activity: Activity, text: String) {
        val container = activity.findViewById<LinearLayout>(R.id.source_container)
        (0 until container.childCount).map { container.getChildAt(it) as TextView }.first { it.text == text }.performClick()
    }

    /**
     * Returns only the rows the RecyclerView holds as children, read after Host.settle(200).
     */
    private fun rows(list: RecyclerView): List<View> {
        Host.settle(200)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun movieListsScrapedSourcesResolvedThenEmbeddedPlayers_andReturnsThePick() {
        val activity = pickSource {
            putExtra("media_id", 101L); putExtra("media_type", "movie"); putExtra("title", "The Iron Horizon"); putExtra("year", "2024")
        }

        val shown = entries(activity)
        // Scraped entries show the capitalised source name, the quality followed by p, and a
        // lightning mark. The HD quality therefore shows as HDp, and the fallback heading and
        // embedded players follow.
        assertEquals(listOf("Free Sources", "Vidsrc_Vidplay [1080p] ⚡", "Fmovies_direct [1080p] ⚡", "Vidsrc_Vidplay [720p] ⚡",
            "Vidsrc_DoodStream [720p] ⚡", "Moviesonline [720p] ⚡", "Moviesonline_direct [720p] ⚡", "Fmovies_doodstream [720p] ⚡",
            "Lookmovie2.to [HDp] ⚡", "Lookmovie2.to [HDp] ⚡", "Embedded Players (Fallback)") + embedded, shown)

        // This source is non-direct in SourceLoadingManager's results. Its pick is still expected
        // to carry a resolved stream link, is_direct true and a title ending in [Resolved].
        click(activity, "Moviesonline [720p] ⚡")
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A scraped pick is identified as SCRAPED_ followed by the source name in lower case.
        assertEquals("SCRAPED_moviesonline", result.getStringExtra("selected_source"))
        assertEquals("https://streams.example/streamsb/m101/master.m3u8", result.getStringExtra("source_url"))
        assertTrue(result.getBooleanExtra("is_direct", false))
        assertEquals("The Iron Horizon (2024) - MoviesOnline [Resolved]", result.getStringExtra("source_title"))
    }

    @Test
    fun episodeListsTheEpisodesSources_andAnEmbeddedPickReturnsItsEpisodeUrl() {
        val activity = pickSource {
            putExtra("media_id", 201L); putExtra("media_type", "tv"); putExtra("title", "Starfall Station"); putExtra("year", "2022")
            putExtra("season_number", 1); putExtra("episode_number", 2)
        }

        val shown = entries(activity)
        // Only some scraped entries are checked here, but the embedded players must still be the
        // last six.
        assertTrue(shown.containsAll(listOf("Vidsrc_Vidplay [1080p] ⚡", "Vidsrc_DoodStream [720p] ⚡", "Fmovies_doodstream [720p] ⚡")))
        assertEquals(embedded, shown.takeLast(6))

        click(activity, "VidSrc.to [Embedded]")
        val result = shadowOf(activity).resultIntent
        assertEquals("VIDSRC", result.getStringExtra("selected_source"))
        // The embedded link is built from media id, season and episode: 201, 1 and 2 give
        // tv/201/1/2.
        assertEquals("https://vidsrc.to/embed/tv/201/1/2", result.getStringExtra("source_url"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun titleNoSiteHoldsListsOnlyTheEmbeddedPlayers() {
        val activity = pickSource {
            putExtra("media_id", 114L); putExtra("media_type", "movie"); putExtra("title", "Course Folle"); putExtra("year", "2022")
        }

        // With nothing scraped, the list holds only the embedded players with neither heading, and
        // the status text says so.
        assertEquals(embedded, entries(activity))
        assertEquals("No sources found. Falling back to embedded players...", activity.findViewById<TextView>(R.id.status_text).text)
    }

    @Test
    fun sourceSelectionActivityListsTheProviders_andReturnsTheChosenId() {
        val activity = Host.start(Intent(app, SourceSelectionActivity::class.java)
            .putExtra("media_id", 101L).putExtra("media_type", "movie"))

        val rows = rows(activity.findViewById(R.id.sources_recycler_view))
        // Rows are told apart by the resource each logo drawable was created from, in provider
        // order.
        assertEquals(listOf(R.drawable.ic_vidfast, R.drawable.ic_vidsrc, R.drawable.ic_embedsu, R.drawable.ic_vidlink,
            R.drawable.ic_vidsrcdev, R.drawable.ic_moviesapi),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.source_logo).drawable).createdFromResId })

        // Row 2 is the third provider, so EMBEDSU is returned with RESULT_OK.
        rows[2].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("EMBEDSU", shadowOf(activity).resultIntent.getStringExtra("selected_source_id"))
    }

    @Test
    fun sourceSelectionDialogListsTheProviders_andHandsBackTheChosenOne() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var chosen: VideoSource? = null
        // Passing season and episode makes the dialog treat the media as tv, as its count text
        // shows.
        val dialog = SourceSelectionDialog.newInstance(201L, 1, 2).apply { onSourceSelected = { chosen = it } }
        dialog.show(host.supportFragmentManager, "sources")
        Host.settle(300)

        val view = dialog.requireView()
        assertEquals("Select Source", view.findViewById<TextView>(R.id.title_text).text)
        assertEquals("Found 6 sources for tv", view.findViewById<TextView>(R.id.source_count_text).text)
        val list = view.findViewById<RecyclerView>(R.id.sources_grid)
        assertEquals(6, list.adapter!!.itemCount)

        // Row 1 is the second provider; the callback gets it and the dialog closes.
        rows(list)[1].performClick()
        Host.settle(200)
        assertEquals("VIDSRC", chosen?.id)
        // Closing may remove the dialog or only hide it, so either result passes.
        assertTrue(dialog.dialog == null || !dialog.dialog!!.isShowing)
    }

    @Test
    fun sourceSelectionDialog_firstBackOnAFocusedRowOnlyWarns_theSecondClosesTheHost() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = SourceSelectionDialog.newInstance(101L)
        dialog.show(host.supportFragmentManager, "sources")
        Host.settle(300)
        // requestFocus must succeed, because the warning is expected only while a row has focus.
        assertTrue(rows(dialog.requireView().findViewById(R.id.sources_grid))[0].requestFocus())

        // Each back press sends a down event followed by an up event to the dialog.
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dialog.dialog!!.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        back()
        assertFalse(host.isFinishing)
        assertTrue(dialog.dialog!!.isShowing)
        back()
        assertTrue(host.isFinishing)
    }

    @Test
    fun addedSourcesStayListed_forTheNextManager() {
        // Each source is added through a new VideoSourceManager, so the list must persist beyond
        // one instance.
        listOf("ONE", "TWO").forEach { VideoSourceManager(app).addSource(VideoSource(it, it, "")) }
        // Added sources follow the six defaults, in the order they were added.
        assertEquals(listOf("VIDFAST", "VIDSRC", "EMBEDSU", "VIDLINK", "VIDSRCDEV", "MOVIESAPI", "ONE", "TWO"),
            VideoSourceManager(app).getAllSources().map { it.id })
    }

    @Test
    fun sourcesActivityListsTheProvidersSources_andOpensThePlayerWithTheChosenOne() {
        val activity = Host.start(Intent(app, SourcesActivity::class.java)
            .putExtra("title", "The Iron Horizon").putExtra("year", "2024").putExtra("tmdb_id", "101"))
        Host.settle(1000)

        assertEquals("The Iron Horizon (2024)", activity.findViewById<TextView>(R.id.titleText).text)
        assertEquals("Tap a source to play", activity.findViewById<TextView>(R.id.statusText).text)
        val rows = rows(activity.findViewById(R.id.sourcesRecyclerView))
        // Each row yields two texts, a title and then a quality, site and Direct line. Six strings
        // therefore mean three rows, from 1080p down to 480p.
        assertEquals(listOf("The Iron Horizon - Demo Source 1080p", "1080p • demo • Direct", "The Iron Horizon - Demo Source 720p",
            "720p • demo • Direct", "The Iron Horizon - Demo Source 480p", "480p • demo • Direct"), rows.flatMap { Host.texts(it) })

        // Row 1 is the 720p source, so the player opens with that source's title and stream link.
        rows[1].performClick()
        Host.settle(300)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        assertEquals("The Iron Horizon - Demo Source 720p", started.getStringExtra("videoTitle"))
        assertTrue(started.getStringExtra("videoUrl")!!.endsWith("ElephantsDream.mp4"))
    }
}
