/*
 * Calls ContentManager's suspend functions directly inside runBlocking against the backend's fixed
 * catalogue, checking page contents, the empty page past the end, the cache and its refresh and
 * clearing, and the dropping of shows without a backdrop.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager
import com.dm.dmplayer.content.ContentManager.MovieCategory
import com.dm.dmplayer.content.ContentManager.TvShowCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ContentManager against the TMDB stand-in (stubs/tmdb.py), which pages by 5. */
@RunWith(RobolectricTestRunner::class)
class ContentManagerTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own
     * ContentManager.
     */
    private val manager = ContentManager(RuntimeEnvironment.getApplication())

    @Test
    fun categoryPagesAreFetchedOnceAndCachedUntilRefreshedOrCleared() = runBlocking {
        val first = manager.getMoviesByCategory(MovieCategory.ACTION)
        assertEquals(listOf("The Iron Horizon", "Last Light Protocol", "Midnight Express Run", "Crimson Harbor", "Steel Thunder"),
            first.map { it.title })
        assertEquals(listOf("Lone Star Rising", "Course Folle"), manager.getMoviesByCategory(MovieCategory.ACTION, page = 2).map { it.title })
        // Seven Action movies fill page one and two, so page three comes back empty.
        assertTrue(manager.getMoviesByCategory(MovieCategory.ACTION, page = 3).isEmpty())

        // A second call for the same page returns the very list cached by the first, not a copy.
        assertSame(first, manager.getMoviesByCategory(MovieCategory.ACTION))
        val refreshed = manager.getMoviesByCategory(MovieCategory.ACTION, forceRefresh = true)
        assertNotSame(first, refreshed)
        // forceRefresh fetches a new list object with equal contents.
        assertEquals(first, refreshed)
        manager.clearCache()
        // clearCache drops the cached page, so the next call fetches again and returns a new list.
        assertNotSame(refreshed, manager.getMoviesByCategory(MovieCategory.ACTION))
    }

    @Test
    fun trendingShowsPageOnward() = runBlocking {
        // page 2 of trending (newest first) holds Pixel Pals, which has no backdrop, then four more
        assertEquals(listOf("Office Hours", "Wild Frontier", "The Harbor Detectives", "Family Dinner"),
            manager.getTVShowsByCategory(TvShowCategory.TRENDING, page = 2).map { it.title })
    }

    @Test
    fun showRowsDropShowsWithoutBackdrop() = runBlocking {
        // page 2 of Action & Adventure holds Mountain Rescue and Pixel Pals, which has no backdrop
        assertEquals(listOf("Mountain Rescue"), manager.getTVShowsByCategory(TvShowCategory.ACTION, page = 2).map { it.title })
    }
}
