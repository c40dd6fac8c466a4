/*
 * Checks the live TV guide rules: EpgService reading an XMLTV file in several time formats and
 * matching guide channels to the app's names. It also covers ChannelNameMatcher's normalising and
 * the two channel orderings. The guide test writes epg_CA.xml, waits out any load of the shared
 * EpgService, preloads our names and only then queries. Waiting matters because the cache fills
 * after preloadEpgData returns.
 */
package com.dm.dmplayer.service

import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram
import com.dm.dmplayer.repository.ChannelComparator
import com.dm.dmplayer.repository.PlayerChannelComparator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshStart() = com.dm.dmplayer.freshLiveTv(signedIn = false)

    /**
     * Polls every 20 ms for up to 5 s, then returns either way, so a timeout is caught by the
     * assertions that follow.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun guideTimesInEachXmltvFormatAndChannelNamesMatchOurChannels() {
        // One programme per guide channel, all from the start of this hour (UTC) to an hour later, each written another way
        val start = System.currentTimeMillis() / 3_600_000 * 3_600_000
        // Integer division floors start to the hour, so 1_700_003_599_999 ms gives
        // 1_700_002_800_000. at writes one instant in a given pattern and zone, so each channel
        // spells the same hour its own way.
        fun at(pattern: String, zone: String, ms: Long) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(ms)
        // Bravo is written in -05:00 local time with its offset, Delta without a space before its
        // offset, and Echo with no offset. Foxtrot uses epoch ms and Hotel ISO form with Z; all
        // must parse to the same instants. Meteo Media matches none of our names.
        val guide = listOf(
            "Alpha HD" to (at("yyyyMMddHHmmss", "UTC", start) + " +0000" to at("yyyyMMddHHmmss", "UTC", start + 3_600_000) + " +0000"),
            "Bravo Channel (West)" to (at("yyyyMMddHHmmss", "GMT-05:00", start) + " -0500" to at("yyyyMMddHHmmss", "GMT-05:00", start + 3_600_000) + " -0500"),
            "Delta" to (at("yyyyMMddHHmmss", "UTC", start) + "+0000" to at("yyyyMMddHHmmss", "UTC", start + 3_600_000) + "+0000"),
            "Echo" to (at("yyyyMMddHHmmss", "UTC", start) to at("yyyyMMddHHmmss", "UTC", start + 3_600_000)),
            "Foxtrot" to ("$start" to "${start + 3_600_000}"),
            "Hotel" to (at("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC", start) to at("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC", start + 3_600_000)),
            "Meteo Media" to (at("yyyyMMddHHmmss", "UTC", start) + " +0000" to at("yyyyMMddHHmmss", "UTC", start + 3_600_000) + " +0000")
        )
        // Each guide channel gets the id name.ca, and its single programme points at that id.
        File(app.getExternalFilesDir(null), "epg_CA.xml").writeText("<tv>" +
            guide.joinToString("") { (name, _) -> "<channel id=\"$name.ca\"><display-name>$name</display-name></channel>" } +
            guide.joinToString("") { (name, times) ->
                "<programme start=\"${times.first}\" stop=\"${times.second}\" channel=\"$name.ca\"><title>$name news</title></programme>"
            } + "</tv>")
        val epg = EpgService.getInstance(app)
        // The shared instance may already be loading, so that load is waited out before the
        // preload.
        waitFor { !epg.isLoadingData }
        // Most of our names are shorter than their guide names, and Gamma has no guide entry at
        // all.
        val ours = listOf("Alpha", "Bravo Channel", "Delta", "Echo", "Foxtrot", "Hotel", "Gamma")
        runBlocking { epg.preloadEpgData(ours) }
        waitFor { epg.epgDataCache.isNotEmpty() && !epg.isLoadingData }

        fun programmes(name: String) = runBlocking { epg.getEpgForChannel(Channel(1, name = name, logoUrl = "", streamUrl = "")) }
        for (name in ours - "Gamma") {
            val programme = programmes(name).single()
            // The channel name is the failure message, so a failure names the format that parsed
            // wrong.
            assertEquals(name, start, programme.startTimeMs)
            assertEquals(name, start + 3_600_000, programme.endTimeMs)
        }
        assertEquals("Alpha HD news", programmes("Alpha").single().title)
        assertEquals("Bravo Channel (West) news", programmes("Bravo Channel").single().title)
        assertTrue(programmes("Gamma").isEmpty())
        // Programmes of a guide channel that none of ours matches are not cached.
        assertFalse(epg.epgDataCache.values.flatten().any { it.title == "Meteo Media news" })

        // A mapping to a guide channel gives its programmes; a name not in the guide is refused
        assertFalse(epg.setChannelEpgMapping("Gamma", "Nowhere"))
        assertTrue(epg.setChannelEpgMapping("Gamma", "Alpha"))
        // Gamma now gets Alpha's programme, titled after the guide's own name, Alpha HD.
        assertEquals("Alpha HD news", programmes("Gamma").single().title)
    }

    @Test
    fun aVariationWordIsDroppedOnlyWhereItStandsAlone() {
        val matcher = ChannelNameMatcher()
        // Normalising upper-cases the name and keeps CITYTV as one word.
        assertEquals("CITYTV NEWS", matcher.normalizeChannelName("CityTV News"))
        // The trailing HD is expected to be ignored, and CityTV News is preferred over CityNews.
        assertEquals("CityTV News", matcher.findBestMatch("CityTV News HD", listOf("CityNews", "CityTV News"), null))
    }

    @Test
    fun categoryRowsPutGuidedChannelsFirst_thePlayerListGoesByNameThenId() {
        // One programme is enough to count a channel as guided.
        val programme = listOf(EpgProgram(1, "News", null, 0, 1))
        fun channel(id: Long, name: String, epg: List<EpgProgram>? = null) = Channel(id, name = name, logoUrl = "", streamUrl = "", epgPrograms = epg)
        val channels = listOf(channel(4, "cp24"), channel(3, "Global", programme), channel(2, "CBC"), channel(1, "cbc"),
            channel(5, "Atlantic", emptyList()), channel(6, "Zed", programme))

        // Guided Global and Zed come first by name. Atlantic's empty list counts as unguided, and
        // the rest follow by name.
        assertEquals(listOf("Global", "Zed", "Atlantic", "CBC", "cbc", "cp24"), channels.sortedWith(ChannelComparator()).map { it.name })
        // The player order ignores guides and sorts by name without regard to case, breaking equal
        // names by id. So cbc (id 1) comes before CBC (id 2).
        assertEquals(listOf(5L, 1, 2, 4, 3, 6), channels.sortedWith(PlayerChannelComparator()).map { it.id })
    }
}
