/*
 * Checks the scraping layer against stubbed hosts. It covers LinkResolverManager turning host
 * links into stream links and matching hosts, one site scraper, and ScraperManager merging and
 * ordering results from several scrapers. The merge test feeds ScraperManager in-test Fixed
 * scrapers, so its ordering and resolution rules are checked on known input. SourceLoadingManager
 * is watched only through loadingState, whose last state carries the sources. loadSources returns
 * before scraping ends, so each test waits on that flow.
 */
package com.dm.dmplayer

import com.dm.dmplayer.scraper.ContentScraper
import com.dm.dmplayer.scraper.ScraperManager
import com.dm.dmplayer.scraper.ScraperSource
import com.dm.dmplayer.scraper.SourceLoadingManager
import com.dm.dmplayer.scraper.SourceLoadingState
import com.dm.dmplayer.scraper.impl.FMoviesScraper
import com.dm.dmplayer.scraper.resolver.LinkResolverManager
import com.dm.dmplayer.scraper.resolver.impl.DoodStreamResolver
import com.dm.dmplayer.scraper.resolver.impl.StreamTapeResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScraperRulesTest {

    @Test
    fun linkResolverManagerResolvesEachHostsLinkToItsStream() = runBlocking {
        val resolvers = LinkResolverManager()
        // Each supported host's link maps to a stream on the stub stream host, except the last
        // one, which keeps its own host.
        assertEquals("https://streams.example/dood/m102/720.mp4", resolvers.resolveLink("https://dood.watch/e/m102"))
        assertEquals("https://streams.example/streamsb/t201s2e1/master.m3u8", resolvers.resolveLink("https://sbembed.com/embed-t201s2e1.html"))
        assertEquals("https://streams.example/streamtape/m105/720.mp4", resolvers.resolveLink("https://streamtape.com/e/m105"))
        assertEquals("https://vidmoly.to/streamsb/m102/master.m3u8", resolvers.resolveLink("https://vidmoly.to/e/m102"))
        // An id with no stream behind it resolves to null rather than throwing.
        assertNull(resolvers.resolveLink("https://streamtape.com/e/m999"))
    }

    @Test
    fun resolversMatchLinksByHost() {
        val resolvers = LinkResolverManager()
        // needsResolution accepts host variants: a www prefix, a numbered domain, and a short
        // domain over plain http.
        assertTrue(resolvers.needsResolution("https://www.dood.to/e/abc"))
        assertTrue(resolvers.needsResolution("https://sbplay2.org/e/abc"))
        assertTrue(resolvers.needsResolution("http://streamta.pe/v/abc"))
        // An embed page on an unhandled host needs no resolution, and neither does a link that
        // already points at a stream.
        assertFalse(resolvers.needsResolution("https://vidsrc.to/embed/movie/101"))
        assertFalse(resolvers.needsResolution("https://streams.example/dood/m101/720.mp4"))
        // the resolvers' own check looks for a host anywhere in the link
        assertTrue(DoodStreamResolver().canResolve("https://example.com/go?to=DOOD.SO/e/abc"))
        // Each resolver claims only its own hosts, so StreamTapeResolver turns down a link for
        // another host.
        assertFalse(StreamTapeResolver().canResolve("https://dood.to/e/abc"))
    }

    @Test
    fun fmoviesTakesAProtocolRelativeFileLinkOnItsOwnHost() = runBlocking {
        // single throws unless exactly one scraped source is direct, so a missing or repeated
        // direct source fails here.
        val direct = FMoviesScraper().scrapeMovie("The Iron Horizon", "101", null, "2024").single { it.isDirect }
        assertEquals("https://streams.example/fmovies/m101/1080.m3u8", direct.link)
        assertEquals("streams.example", direct.host)
    }

    /**
     * Fixed returns its preset list for every movie query, and a null list makes scrapeMovie throw
     * like a failing site.
     */
    private class Fixed(override val id: String, private val found: List<ScraperSource>?) : ContentScraper {
        override val name = id
        override val requiresPremium = false
        override val supportsMovies = true
        override val supportsTV = false
        override suspend fun scrapeMovie(title: String, tmdbId: String, imdbId: String?, year: String?) = found ?: error("site down")
        override suspend fun scrapeEpisode(title: String, tmdbId: String, imdbId: String?, year: String?, season: Int, episode: Int) = found!!
    }

    /**
     * Builds a source with every other field fixed, so only link, quality and directness vary
     * between cases.
     */
    private fun source(link: String, quality: String, direct: Boolean) = ScraperSource("T", link, quality, "s", direct, "Unknown")

    @Test
    fun scraperManagerPutsDirectFirstThenHigherQuality_resolvingEveryIndirectCopy() = runBlocking {
        val manager = ScraperManager(RuntimeEnvironment.getApplication())
        val dood = source("https://dood.to/e/m101", "720", false)
        // Scraper a gives the same indirect link twice, to show that duplicates are kept and each
        // copy is resolved.
        manager.registerScraper(Fixed("a", listOf(dood, source("https://streams.example/a/hd.mp4", "HD", true), dood)))
        // A scraper that throws is expected to lose only its own results.
        manager.registerScraper(Fixed("broken", null))
        manager.registerScraper(Fixed("b", listOf(source("https://example.com/embed/1", "1080", false),
            source("https://streams.example/b/480.mp4", "480", true), source("https://streams.example/b/1080.mp4", "1080", true))))

        // Expected order, traced: resolved copies count as direct, and direct sources sort by
        // quality, giving 1080, 720, 720, 480, then HD, which has no number. The example.com embed
        // has no resolver, stays indirect and comes last.
        val found = manager.scrapeMovie("T", "101")
        assertEquals(listOf("https://streams.example/b/1080.mp4", "https://streams.example/dood/m101/720.mp4",
            "https://streams.example/dood/m101/720.mp4", "https://streams.example/b/480.mp4", "https://streams.example/a/hd.mp4",
            "https://example.com/embed/1"), found.map { it.link })
        assertEquals(listOf(true, true, true, true, true, false), found.map { it.isDirect })
        // A resolved copy keeps its title plus the suffix " [Resolved]".
        assertEquals("T [Resolved]", found[1].title)
        // Every Fixed reports supportsTV false, so the episode search is expected to give an empty
        // list.
        assertEquals(emptyList<ScraperSource>(), manager.scrapeEpisode("T", "101", season = 1, episode = 1))
    }

    @Test
    fun sourceLoadingManagerReportsLoadingThenTheSourcesFound() = runBlocking {
        val manager = SourceLoadingManager()
        val seen = mutableListOf<SourceLoadingState>()
        // The collector starts before loadSources so it records the intermediate loading states,
        // not only the last one.
        val watching = launch(Dispatchers.IO) { manager.loadingState.collect { seen.add(it) } }

        manager.loadSources("The Iron Horizon", "101", year = "2024")
        // The timeout makes a load that never completes fail instead of hanging.
        val done = withTimeout(20_000) { manager.loadingState.first { it.progress.startsWith("Completed") } }
        // runBlocking waits for its child coroutines, so the collector must be cancelled before
        // the test can return.
        watching.cancel()

        assertTrue(seen.any { it.isLoading && it.totalScrapers == 2 })
        assertFalse(done.isLoading)
        assertEquals("Completed! Found 5 sources", done.progress)
        // Direct sources lead, ordered from 1080 down, and the two non-direct ones follow.
        assertEquals(listOf("vidsrc_Vidplay" to "1080", "moviesonline_direct" to "720", "vidsrc_Vidplay" to "720",
            "moviesonline" to "720", "vidsrc_DoodStream" to "720"), done.sources.map { it.source to it.quality })
        assertEquals(listOf(true, true, true, false, false), done.sources.map { it.isDirect })
    }

    @Test
    fun sourceLoadingManagerCancelledMidLoadStaysIdle() = runBlocking {
        val manager = SourceLoadingManager()
        manager.loadSources("The Iron Horizon", "101", year = "2024")
        // Cancelling only once scraping has started means the cancel meets work still in flight.
        withTimeout(20_000) { manager.loadingState.first { it.progress.startsWith("Scraping") } }
        manager.cancelLoading()
        // The pause gives any scraping still running time to publish, so a state written after the
        // cancel would show here.
        delay(2_000)
        // A cancelled load must leave the default state, with no partial sources or progress
        // message.
        assertEquals(SourceLoadingState(), manager.loadingState.value)
    }
}
