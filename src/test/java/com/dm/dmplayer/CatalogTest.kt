/*
 * Drives the catalogue screens under Robolectric on a landscape TV configuration: home rows, movie
 * and TV genre chips with paging, search, movie and show details, and watchlist changes. Each test
 * either starts MainActivity through startMain and switches headers with header(), or adds a
 * catalogue fragment directly to a host. Loads come back asynchronously, so await polls a
 * condition while Host.settle runs the main looper and lets replies posted from background threads
 * arrive. Cards are selected or pressed either through the leanback rows with select(), or at once
 * through the fragment's listeners (selectNow, clickNow) to race a request still in flight. Every
 * main screen started is kept in mainScreens and torn down after each test.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.model.FilterItem
import com.dm.dmplayer.ui.activity.MainActivity
import com.dm.dmplayer.util.TokenManager
import com.dm.dmplayer.util.WatchlistManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The catalogue screens from the main screen's headers, against the TMDB stand-in (stubs/tmdb.py, pages of 5), on a
 * TV-sized screen so that every details action lays out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CatalogTest {
    /**
     * One application for the whole test; SharedPreferences written through it by TokenManager and
     * WatchlistManager are what the screens started later read.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every controller startMain creates, in start order; the watchlist test calls startMain
     * twice, so both screens end up here.
     */
    private val mainScreens = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the main screen as Host.start does, keeping it to close after the test (its ANR watchdog thread ends then). */
    private fun startMain(): MainActivity {
        // TokenManager.isLoggedIn is true for any non-empty token, and it is saved before setup()
        // so the value is already in preferences when the activity is created.
        TokenManager(app).saveToken("token")
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        mainScreens += controller
        // The default 1500 ms lets the first loads post their results back before the caller looks
        // at the screen.
        Host.settle()
        return controller.get()
    }

    /**
     * JUnit runs this after every test, including failing ones, so no main screen outlives its
     * test.
     */
    @After
    fun closeMainScreens() = mainScreens.forEach { it.pause().stop().destroy() }

    /**
     * Selecting a header position makes the browse fragment show that header's fragment, which
     * mainFragment then returns; the casts in the tests rely on 0 being home, 1 movies and 2 TV
     * shows. The 300 ms settle lets the fragment swap take place.
     */
    private fun header(main: MainActivity, position: Int): Fragment {
        val browse = main.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        browse.setSelectedPosition(position)
        Host.settle(300)
        return browse.mainFragment
    }

    /**
     * Polls for up to 8 s of wall time, 100 ms of looper time per round; on timeout it returns
     * quietly, so the assertion that follows is what reports the failure.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < end) Host.settle(100)
    }

    /**
     * Cards here are Movie or FilterItem; any other item is compared by its toString.
     */
    private fun title(item: Any?) = when (item) {
        is Movie -> item.title
        is FilterItem -> item.title
        else -> item.toString()
    }

    /** Each row's header and the titles of its cards, in order. */
    private fun rows(adapter: ObjectAdapter?): Map<String, List<String>> =
        (0 until (adapter?.size() ?: 0)).map { adapter!!.get(it) }.filterIsInstance<ListRow>()
            .associate { row -> row.headerItem.name to (0 until row.adapter.size()).map { title(row.adapter.get(it)) } }

    /** Moves the selection to a card as the D-pad does, and presses it if asked. */
    private fun select(fragment: RowsSupportFragment, row: Int, item: Int, press: Boolean = false) {
        // SelectItemViewHolderTask scrolls the row to the card; smooth is false so it jumps
        // without animation. The item task runs on the card's view holder once it is selected, so
        // performClick reaches the same click listener a real press does.
        fragment.setSelectedPosition(row, false, ListRowPresenter.SelectItemViewHolderTask(item).apply {
            // Without press no item task is set, and the card is only selected, which is what the
            // paging checks in the tests use.
            if (press) itemTask = object : Presenter.ViewHolderTask() {
                override fun run(holder: Presenter.ViewHolder) { holder.view.performClick() }
            }
        })
        // Lets the selection and click callbacks run and any activity they start get recorded for
        // Host.follow.
        Host.settle(300)
    }

    /** Selects or presses a card at once, before any reply comes back, as a quick D-pad press does. */
    private fun selectNow(fragment: RowsSupportFragment, row: Int, item: Int) {
        // Both view holders are passed as null, so only the item and its ListRow reach the
        // listener; nothing is laid out or scrolled and no looper time passes.
        val listRow = fragment.adapter.get(row) as ListRow
        (fragment.onItemViewSelectedListener as OnItemViewSelectedListener).onItemSelected(null, listRow.adapter.get(item), null, listRow)
    }

    /**
     * Same as selectNow for clicks; with no settle after it, the click's loading work is still
     * pending when the test's next step runs.
     */
    private fun clickNow(fragment: RowsSupportFragment, row: Int, item: Int) {
        val listRow = fragment.adapter.get(row) as ListRow
        (fragment.onItemViewClickedListener as OnItemViewClickedListener).onItemClicked(null, listRow.adapter.get(item), null, listRow)
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; leanback
     * action buttons are TextViews, so an action's label matches. Unlike Host.texts it does not
     * skip hidden views, and the !! throws when no view holds the label.
     */
    private fun click(root: View, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
        Host.settle(300)
    }

    /**
     * The movie saved before start appears in both Continue Watching and My Watchlist, and the 18
     * row headers come in a fixed order. Pressing the first Trending TV Shows card then leads to
     * TvShowDetailsActivity carrying that card's Movie in the "Movie" extra.
     */
    @Test
    fun homeShowsTheCatalogueRowsAndTheWatchlistRows_aShowCardOpensTheShowScreen() {
        // Saved before startMain so home's first load already finds it in the watchlist.
        WatchlistManager(app).addToWatchlist(Movie(104, "The Quiet Orchard", mediaType = "movie"))
        val main = startMain()
        val home = header(main, 0) as HomeFragment
        await { home.adapter.size() > 0 }

        val rows = rows(home.adapter)
        assertEquals(listOf("Continue Watching", "Trending Movies", "Trending TV Shows", "Popular Movies", "Action Movies",
            "Comedy Movies", "Popular TV Shows", "Drama Movies", "Sci-Fi Movies", "Action & Adventure Shows", "Comedy Shows",
            "Horror Movies", "Drama Shows", "Sci-Fi & Fantasy Shows", "Family Movies", "Top Rated Movies", "Top Rated TV Shows",
            "My Watchlist"), rows.keys.toList())
        assertEquals(listOf("Last Light Protocol", "The Iron Horizon", "Nebula Drift", "Grandma's Great Escape", "Midnight Express Run"),
            rows["Trending Movies"])
        assertEquals(listOf("Hollow Pines"), rows["Horror Movies"])
        assertEquals(listOf("Office Hours", "Family Dinner"), rows["Comedy Shows"])
        assertEquals(listOf("The Quiet Orchard"), rows["Continue Watching"])
        assertEquals(listOf("The Quiet Orchard"), rows["My Watchlist"])
        // Host.texts skips views that are not shown, so the first two texts are what the screen
        // opens on: the Continue Watching header and its single card.
        assertEquals(listOf("Continue Watching", "The Quiet Orchard"), Host.texts(home.requireView()).take(2))

        select(home, rows.keys.indexOf("Trending TV Shows"), 0, press = true)
        // follow keeps starting what each screen started inside the app's package until nothing
        // more is pending, and returns the last screen.
        val show = Host.follow(main)
        assertTrue(show is TvShowDetailsActivity)
        assertEquals(rows["Trending TV Shows"]!![0], (show.intent.getSerializableExtra("Movie") as Movie).title)
    }

    /**
     * A fresh HomeFragment is added, given one idle so its loads start, then removed before any
     * reply is delivered; after 1500 ms of settling its adapter must still be empty, so replies
     * arriving after removal add no rows.
     */
    @Test
    fun homeLeftWhileItsRowsLoadAddsNoRows() {
        val browse = startMain().supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        val home = HomeFragment()
        browse.childFragmentManager.beginTransaction().add(home, null).commitNow()
        // idle() runs the work already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle()
        browse.childFragmentManager.beginTransaction().remove(home).commitNow()
        Host.settle()
        assertEquals(0, home.adapter.size())
    }

    /**
     * MovieFragment is added straight to the browse fragment's child manager; clicking card 4 of
     * the first row (Action, per the next assertion) cuts the 10 rows down to the categories row
     * plus one Action row. A second MovieFragment removed while loading must then log nothing at
     * ERROR level under its tag.
     */
    @Test
    fun movieFiltersShowOnlyTheChosenCategory_andClosingWhileTheyLoadIsNoError() {
        val browse = startMain().supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        val movies = MovieFragment()
        browse.childFragmentManager.beginTransaction().add(movies, null).commitNow()
        // Ten rows is the unfiltered movie view once every load has landed.
        await { movies.adapter.size() == 10 }
        clickNow(movies, 0, 4)
        await { movies.adapter.size() == 2 }
        assertEquals(listOf("Movie Categories", "Action"), rows(movies.adapter).keys.toList())

        val closing = MovieFragment()
        browse.childFragmentManager.beginTransaction().add(closing, null).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        browse.childFragmentManager.beginTransaction().remove(closing).commitNow()
        Host.settle(1000)
        // ShadowLog keeps every log call made during the test, so an error logged by a late reply
        // after removal would be found here.
        assertTrue(ShadowLog.getLogsForTag("MovieFragment").none { it.type == Log.ERROR })
    }

    /**
     * TestBrowseFragment is hosted in a plain FragmentActivity, and its header and two items must
     * be on screen.
     */
    @Test
    fun testBrowseScreenShowsItsRows() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TestBrowseFragment()).commitNow()
        Host.settle(300)
        assertTrue(Host.texts(activity.window.decorView).containsAll(listOf("Home", "Test Item 1", "Test Item 2")))
    }

    /**
     * Movies open on the genre chips and the Action page; selecting card 4 of row 1, the fifth and
     * last card of page one, appends page two for 5 + 2 = 7 titles. Pressing Comedy swaps the
     * Movies row to Comedy's four titles.
     */
    @Test
    fun moviesShowGenreChipsAndPageThroughTheChosenGenre() {
        val movies = header(startMain(), 1) as MoviesByCategoryFragment
        await { rows(movies.adapter)["Movies"].orEmpty().isNotEmpty() }

        val chips = rows(movies.adapter)["Movie Categories"]!!
        assertEquals(listOf("Action", "Adventure", "Animation", "Comedy"), chips.take(4))
        assertEquals(listOf("The Iron Horizon", "Last Light Protocol", "Midnight Express Run", "Crimson Harbor", "Steel Thunder"),
            rows(movies.adapter)["Movies"])

        select(movies, 1, 4)
        // More than five cards means a second page was appended after the first five.
        await { rows(movies.adapter)["Movies"]!!.size > 5 }
        assertEquals(listOf("Lone Star Rising", "Course Folle"), rows(movies.adapter)["Movies"]!!.drop(5))

        select(movies, 0, chips.indexOf("Comedy"), press = true)
        await { rows(movies.adapter)["Movies"].orEmpty().isNotEmpty() }
        assertEquals(listOf("Paper Kites", "Laughing Matters", "Grandma's Great Escape", "Course Folle"), rows(movies.adapter)["Movies"])

        // Action chosen while Comedy's next page is on its way still pages on from its own first page
        selectNow(movies, 1, 3)
        // If Action had picked up a page counter left at 2 by Comedy, its next request would ask
        // for page 3, which is empty, and the row would stay at 5 instead of reaching 7.
        clickNow(movies, 0, chips.indexOf("Action"))
        await { rows(movies.adapter)["Movies"].orEmpty().isNotEmpty() }
        select(movies, 1, 4)
        await { rows(movies.adapter)["Movies"]!!.size > 5 }
        assertEquals(7, rows(movies.adapter)["Movies"]!!.size)
    }

    /**
     * TV shows name their results row after the chosen genre, so the waits key on the genre name.
     * Here selecting card 0 of row 1 already brings in more shows, after which the row ends with
     * Pixel Pals.
     */
    @Test
    fun tvShowsShowGenreChipsAndPageThroughTheChosenGenre() {
        val shows = header(startMain(), 2) as TVShowsFragment
        await { rows(shows.adapter)["Action & Adventure"].orEmpty().isNotEmpty() }

        val chips = rows(shows.adapter)["TV Show Categories"]!!
        assertEquals(listOf("Action & Adventure", "Animation", "Comedy"), chips.take(3))
        // Seoul Nights is left out by language, Nightshift Medics by genre
        assertEquals(listOf("Starfall Station", "Dragon's Reach", "Wild Frontier", "Blackwater Run", "Mountain Rescue"),
            rows(shows.adapter)["Action & Adventure"])

        select(shows, 1, 0)
        await { rows(shows.adapter)["Action & Adventure"]!!.size > 5 }
        assertEquals("Pixel Pals", rows(shows.adapter)["Action & Adventure"]!!.last())

        // Pressing the Comedy chip replaces the Action & Adventure row with a Comedy row of two
        // shows.
        select(shows, 0, chips.indexOf("Comedy"), press = true)
        await { rows(shows.adapter)["Comedy"].orEmpty().isNotEmpty() }
        assertEquals(listOf("Office Hours", "Family Dinner"), rows(shows.adapter)["Comedy"])

        // Action & Adventure chosen while Comedy's next page is on its way starts from its own first page
        selectNow(shows, 1, 0)
        // The click comes right after Comedy's next-page request starts, with no looper time
        // between them, and the assertion below expects exactly Action & Adventure's first five
        // titles, nothing appended from either genre.
        clickNow(shows, 0, chips.indexOf("Action & Adventure"))
        await { rows(shows.adapter)["Action & Adventure"].orEmpty().isNotEmpty() }
        assertEquals(listOf("Starfall Station", "Dragon's Reach", "Wild Frontier", "Blackwater Run", "Mountain Rescue"),
            rows(shows.adapter)["Action & Adventure"])
    }

    /**
     * Presses the search orb through the title view, follows to SearchActivity, then queries in
     * upper case; one match per row shows that matching ignores case and finds part of a name in
     * movies, shows and people. A submitted query with no match leaves only a No Results row.
     */
    @Test
    fun searchOrbOpensSearch_whichFindsMoviesShowsAndPeopleByPartOfTheName_andSaysWhenNothingMatches() {
        val main = startMain()
        (main.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment)
            .titleViewAdapter!!.searchAffordanceView.performClick()
        val activity = Host.follow(main)
        val search = (activity as SearchActivity).supportFragmentManager.findFragmentById(R.id.search_fragment) as SearchFragment

        // false sets the query without submitting it.
        search.setSearchQuery("STAR", false)
        // Moves the looper clock 300 ms ahead so work the query posted with a delay of up to that
        // length comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The map is keyed by header, so this waits until no row is headed "Searching...".
        await { "Searching..." !in rows(search.rowsAdapter) }
        assertEquals(mapOf("Movies" to listOf("Lone Star Rising"), "TV Shows" to listOf("Starfall Station"),
            "People" to listOf("Ava Starling")), rows(search.rowsAdapter))

        search.setSearchQuery("zzz", true)
        await { "Searching..." !in rows(search.rowsAdapter) }
        assertEquals(mapOf("No Results" to listOf("No Results Found")), rows(search.rowsAdapter))
    }

    /**
     * The first Popular Movies card opens DetailsActivity, whose adapter holds the overview row
     * first and at least one more row once loaded; on a TV-sized screen all three actions plus the
     * watchlist action are visible. Play Trailer starts an ACTION_VIEW intent on a video link, and
     * Watch Now starts PlaybackActivity with the movie, id 101.
     */
    @Test
    fun movieCardOpensItsDetails_trailerAndWatchStartTheirScreens() {
        val main = startMain()
        val home = header(main, 0) as HomeFragment
        await { home.adapter.size() > 0 }
        select(home, rows(home.adapter).keys.indexOf("Popular Movies"), 0, press = true)

        val details = Host.follow(main) as DetailsActivity
        val fragment = details.supportFragmentManager.findFragmentById(R.id.details_fragment) as DetailsFragment
        await { fragment.adapter.size() > 1 }
        val overview = fragment.adapter.get(0) as DetailsOverviewRow
        assertEquals("The Iron Horizon", (overview.item as Movie).title)
        assertEquals(listOf("Last Light Protocol"), rows(fragment.adapter)["Related Movies"])
        val screen = Host.texts(details.window.decorView)
        // The screen's texts are the failure message, so a missing action shows what was there
        // instead.
        assertTrue(screen.toString(), screen.containsAll(listOf("The Iron Horizon", "Watch Now", "Play Trailer", "Add to Watchlist")))

        click(details.window.decorView, "Play Trailer")
        val trailer = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, trailer.action)
        assertEquals("https://www.youtube.com/watch?v=ihTrailer01", trailer.dataString)

        click(details.window.decorView, "Watch Now")
        val watch = shadowOf(details).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, watch.component!!.className)
        assertEquals(101L, (watch.getSerializableExtra("Movie") as Movie).id)
    }

    /**
     * The first Action & Adventure card opens TvShowDetailsActivity with two season cards; a
     * season card opens a dialog listing its three episodes, and an episode card starts
     * PlaybackActivity. The Movie passed on is titled show, season and episode, e.g. Starfall
     * Station, season 1, episode 1 "Docking" gives "Starfall Station - S1E1: Docking".
     */
    @Test
    fun showCardOpensItsSeasons_aSeasonListsItsEpisodes_anEpisodeStartsPlayback() {
        val main = startMain()
        val shows = header(main, 2) as TVShowsFragment
        await { rows(shows.adapter)["Action & Adventure"].orEmpty().isNotEmpty() }
        select(shows, 1, 0, press = true)

        val details = Host.follow(main) as TvShowDetailsActivity
        val seasons = details.findViewById<RecyclerView>(R.id.seasons_recycler_view)
        await { seasons.childCount == 2 }
        assertTrue(Host.texts(details.window.decorView).containsAll(listOf("Starfall Station", "Season 1", "3 Episodes", "Season 2", "2 Episodes")))

        seasons.getChildAt(0).findViewById<View>(R.id.season_card).performClick()
        // The episodes appear in the dialog most recently shown, not in the activity's own views.
        val dialog = ShadowDialog.getLatestDialog()
        val episodes = dialog.findViewById<RecyclerView>(R.id.episodes_list)
        await { episodes.childCount == 3 }
        assertTrue(Host.texts(dialog.window!!.decorView).containsAll(listOf("Season 1", "Docking", "Air Quota", "Signal")))

        episodes.getChildAt(0).findViewById<View>(R.id.episode_card).performClick()
        Host.settle(300)
        val watch = shadowOf(details).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, watch.component!!.className)
        assertEquals("Starfall Station - S1E1: Docking", (watch.getSerializableExtra("Movie") as Movie).title)
    }

    @Test
    fun leavingTheShowDetailsBeforeItsSeasonsLoadDoesNotCrash() {
        // Anything passed to the test thread's uncaught-exception handler while the screen is torn
        // down and its loads come back is kept here; the old handler is restored in finally even
        // when the test fails.
        var crash: Throwable? = null
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val intent = Intent(app, TvShowDetailsActivity::class.java).putExtra("Movie", Movie(201, "Starfall Station", mediaType = "tv"))
            val screen = Robolectric.buildActivity(TvShowDetailsActivity::class.java, intent).setup()
            // A second TvShowDetailsFragment is added to the content view so its season load is
            // also under way when the screen goes away.
            screen.get().supportFragmentManager.beginTransaction().add(android.R.id.content, TvShowDetailsFragment()).commitNow()
            // Destroyed right after the fragment commits, so every season reply arrives after
            // destruction during the settle that follows.
            screen.pause().stop().destroy()
            Host.settle()
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(null, crash)
    }

    /**
     * Each homeRows call starts a new main screen, which stands in for reopening the app;
     * watchlist changes made through the movie and show details screens in between must show in
     * its rows.
     */
    @Test
    fun watchlistChangesMadeOnTheDetailsScreensShowInHomeAfterARestart() {
        fun homeRows(): Map<String, List<String>> {
            val home = header(startMain(), 0) as HomeFragment
            await { home.adapter.size() > 0 }
            return rows(home.adapter)
        }
        // WatchlistManager matches entries on id and mediaType together, so 104 as a movie and 201
        // as tv are two separate entries.
        val movie = Intent(app, DetailsActivity::class.java).putExtra("Movie", Movie(104, "The Quiet Orchard", mediaType = "movie"))
        val show = Intent(app, TvShowDetailsActivity::class.java).putExtra("Movie", Movie(201, "Starfall Station", mediaType = "tv"))

        click(Host.start(movie).window.decorView, "Add to Watchlist")
        val showScreen = Host.start(show)
        showScreen.findViewById<Button>(R.id.btn_watchlist).performClick()
        assertEquals("Remove from Watchlist", showScreen.findViewById<Button>(R.id.btn_watchlist).text.toString())
        // The show was added second and is listed first, since WatchlistManager puts each new
        // entry at the head of the list.
        assertEquals(listOf("Starfall Station", "The Quiet Orchard"), homeRows()["My Watchlist"])

        // A new DetailsActivity for the same movie offers Remove, so it read the saved watchlist
        // when it started.
        click(Host.start(movie).window.decorView, "Remove from Watchlist")
        val rows = homeRows()
        // Continue Watching follows the watchlist here too, as in the home test, so it drops the
        // movie along with My Watchlist.
        assertEquals(listOf("Starfall Station"), rows["Continue Watching"])
        assertEquals(listOf("Starfall Station"), rows["My Watchlist"])
    }
}
