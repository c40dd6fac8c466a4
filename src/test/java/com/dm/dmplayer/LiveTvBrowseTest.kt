/*
 * Tests the live TV screens: rows built from the backend's playlists with now-playing lines,
 * refresh, channels with non-numeric ids, the demo rows shown without sign-in, a channel opening
 * the player with ClearKey keys, and the standalone guide fragment. Since one JVM runs every test,
 * freshLiveTv resets the three singletons and the repository cache before each test that loads
 * channels, and signs in over HTTP when asked. rows and cards read what the browse fragment and
 * the screen show, and reach walks the player's media3 objects by reflection to find the DRM
 * callback.
 */
package com.dm.dmplayer

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.api.LiveTvService
import com.dm.dmplayer.drm.LocalMediaDrmCallback
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.LiveStreamResponse
import com.dm.dmplayer.model.PlaylistCategory
import com.dm.dmplayer.model.PlaylistItem
import com.dm.dmplayer.repository.LiveTvRepository
import com.dm.dmplayer.service.ChannelEpgMappingManager
import com.dm.dmplayer.service.EpgService
import com.dm.dmplayer.ui.activity.MainActivity
import com.dm.dmplayer.ui.tv.LiveTvBrowseFragment
import com.dm.dmplayer.ui.tv.LiveTvGuideFragment
import com.dm.dmplayer.util.TokenManager
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.util.Base64
import java.util.Collections
import java.util.IdentityHashMap
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response

/** Live TV as a new process meets it (one JVM runs every test): no singletons yet, signed in to the backend if asked. */
internal fun freshLiveTv(signedIn: Boolean = true) {
    // Nulls each class's static instance field by reflection, so the next getInstance builds a new
    // object; getDeclaredField throws if a class has no field by that exact name.
    listOf(EpgService::class.java, LiveTvRepository::class.java, ChannelEpgMappingManager::class.java)
        .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
    // The repository's cached data is cleared too, so the first load goes back to the backend.
    LiveTvRepository.clearCache()
    if (signedIn) {
        // Posts the login form with a blocking call on the test thread and saves the token field
        // of the JSON reply, which makes TokenManager.isLoggedIn true; a reply with no body or no
        // token throws here.
        val form = FormBody.Builder().add("username", "demo").add("password", "demo1234").build()
        val answer = OkHttpClient().newCall(Request.Builder().url("https://media-api.example/api/login").post(form).build()).execute()
        val token = JsonParser.parseString(answer.body!!.string()).asJsonObject["token"].asString
        TokenManager(RuntimeEnvironment.getApplication()).saveToken(token)
    }
}

/** The rows a live TV browse fragment shows: header name to the names on its cards. */
internal fun rows(browse: LiveTvBrowseFragment): Map<String, List<Channel>> {
    // Before the fragment has an adapter this gives an empty map, which loaded() reads as not
    // loaded yet.
    val adapter = browse.adapter ?: return emptyMap()
    // Every adapter entry must be a ListRow and every card a Channel, or the cast throws; two rows
    // with the same header name keep only the later one.
    return (0 until adapter.size()).map { adapter.get(it) as ListRow }.associate { row ->
        row.headerItem.name to (0 until row.adapter.size()).map { row.adapter.get(it) as Channel }
    }
}

/** Each card the screen holds: its title and the line under it. */
internal fun cards(view: View): Map<String, String> = when (view) {
    is ImageCardView -> mapOf(view.titleText.toString() to view.contentText.toString())
    is ViewGroup -> (0 until view.childCount).map { cards(view.getChildAt(it)) }.fold(emptyMap()) { all, more -> all + more }
    else -> emptyMap()
}

/** The first object of [type] that [root] holds, looking through media3's fields and lists nearest first. */
private fun <T> reach(root: Any, type: Class<T>): T? {
    // Objects are tracked by identity, so cycles between media3 objects end and objects with
    // custom equals are still visited once each.
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    // Breadth-first, so an object reachable through fewer fields is found before a deeper one.
    val queue = ArrayDeque(listOf(root))
    while (queue.isNotEmpty()) {
        val next = queue.removeFirst()
        if (type.isInstance(next)) return type.cast(next)
        if (!seen.add(next)) continue
        // Lists and other Iterables contribute their non-null elements; maps are not Iterable and
        // are not opened.
        if (next is Iterable<*>) queue.addAll(next.filterNotNull())
        // Fields are only read from objects whose class is in a media3 package; other objects are
        // just tested against the type and, if Iterable, opened.
        if (next.javaClass.name.startsWith("androidx.media3.")) {
            // Walks the class and each superclass, skipping static and primitive fields, makes
            // private fields readable and queues each non-null value.
            generateSequence<Class<*>>(next.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
                .mapNotNullTo(queue) { it.isAccessible = true; it.get(next) }
        }
    }
    // Null when nothing reachable from the root is of the type.
    return null
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class LiveTvBrowseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A card's content line must be one of the four programme titles followed by a time span, such
     * as "The National (22:00-23:00)".
     */
    private val now = Regex("(CBC News Now|Power & Politics|The National|About That) \\(\\d\\d:\\d\\d-\\d\\d:\\d\\d\\)")

    /**
     * Starts LiveTvGuideActivity through Host.start and returns it with its browse fragment once
     * that fragment's rows are in.
     */
    private fun guideActivity(): Pair<FragmentActivity, LiveTvBrowseFragment> {
        val activity = Host.start(Intent(app, LiveTvGuideActivity::class.java)) as FragmentActivity
        return activity to loaded(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LiveTvBrowseFragment)
    }

    /** [browse] once its rows are in (the repository waits 3 s for the guide). */
    private fun loaded(browse: LiveTvBrowseFragment): LiveTvBrowseFragment {
        // Waits up to 10 s, well past the repository's 3 s guide wait; on timeout the fragment
        // comes back with no rows and the caller's assertions fail.
        val end = System.currentTimeMillis() + 10_000
        while (rows(browse).isEmpty() && System.currentTimeMillis() < end) Host.settle(100)
        return browse
    }

    /**
     * Header 3 of the main screen is live TV; its rows follow the backend's playlists in order,
     * with the Options row last, and a news card's line shows the programme on now.
     */
    @Test
    fun liveTvHeaderListsTheBackendsPlaylistsWithNowAndNext() {
        freshLiveTv()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            Host.settle()
            val main = screen.get()
            val mainFragment = main.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
            mainFragment.setSelectedPosition(3)
            Host.settle(300)

            val rows = rows(loaded(mainFragment.mainFragment as LiveTvBrowseFragment))
            assertEquals(listOf("News", "Sports", "Entertainment", "Options"), rows.keys.toList())
            assertEquals(listOf("RDS", "Sportsnet One", "TSN 1 HD"), rows["Sports"]!!.map { it.name })
            // No repository log line may contain this hex string, which also begins the key id the
            // player test expects.
            assertFalse(ShadowLog.getLogsForTag("LiveTvRepository").any { "0123456789abcdef" in it.msg })
            assertEquals(listOf("Citytv", "Global Toronto", "Local Access 22"), rows["Entertainment"]!!.map { it.name })
            assertTrue(Host.texts(main.window.decorView).containsAll(listOf("News", "Sports", "Entertainment", "Options")))
            val card = cards(main.window.decorView).getValue("CBC News Network")
            // The card's line is the failure message, so a mismatch shows the actual text.
            assertTrue(card, card.matches(now))
        } finally {
            screen.pause().stop().destroy()  // ends the main screen's ANR watchdog thread
        }
    }

    @Test
    fun refreshChannelsLoadsTheRowsAgain() {
        freshLiveTv()
        val (_, browse) = guideActivity()
        // The Options row holds exactly one card, the refresh action, and single() fails
        // otherwise.
        val refresh = rows(browse).getValue("Options").single()

        // Called directly with null view holders; the toast, the cleared cache and the emptied
        // rows asserted next all happen within this call, before any looper time passes.
        browse.onItemViewClickedListener.onItemClicked(null, refresh, null, null)
        assertEquals("Refreshing channels and guide data...", ShadowToast.getTextOfLatestToast())
        assertFalse(LiveTvRepository.hasCachedData())
        assertTrue(rows(browse).isEmpty())
        // loaded() then waits for the rows to come back, in the same order as before.
        assertEquals(listOf("News", "Sports", "Entertainment", "Options"), rows(loaded(browse)).keys.toList())
        assertTrue(LiveTvRepository.hasCachedData())
    }

    /**
     * The repository's api is swapped for an object returning one playlist and one item whose id
     * is not a number, and that item must still show under the playlist's row.
     */
    @Test
    fun aChannelWhoseIdIsNotANumberStaysInItsPlaylistsRow() {
        freshLiveTv(signedIn = false)
        val radio = PlaylistCategory("5", "7", "Radio", "", "5", "", "")
        val item = PlaylistItem(id = "cbc-radio-one", playlistId = "5", name = "CBC Radio One", videoUrl = "https://streams.example/live/radio-one/index.m3u8")
        val backend = object : LiveTvService {
            override suspend fun getLiveContent() = Response.success(LiveStreamResponse(playlists = listOf(radio), playlistItems = listOf(item)))
        }
        // Kotlin keeps a by-lazy property's value in a backing field named api$delegate; putting
        // lazyOf(backend) there makes the repository use the object above. The singleton is
        // created here, right after freshLiveTv reset it, so later getInstance calls return this
        // same object.
        LiveTvRepository::class.java.getDeclaredField("api\$delegate").apply { isAccessible = true }
            .set(LiveTvRepository.getInstance(app), lazyOf(backend))

        assertEquals(listOf("CBC Radio One"), rows(guideActivity().second).getValue("Radio").map { it.name })
    }

    /**
     * Signed out, the backend refuses, and the guide shows the three demo rows instead of the
     * backend's playlists.
     */
    @Test
    fun withoutSignInTheBackendRefusesAndTheDemoRowsShow() {
        freshLiveTv(signedIn = false)
        val (activity, browse) = guideActivity()

        assertEquals(listOf("Featured Channels", "Entertainment", "Sports"), rows(browse).keys.toList())
        assertEquals(listOf("HD Movies", "Sports Network", "News 24/7"), rows(browse).getValue("Featured Channels").map { it.name })
        assertTrue(Host.texts(activity.window.decorView).containsAll(listOf("Live TV", "Featured Channels")))
    }

    /**
     * Clicking a channel starts LiveTvPlayerActivity, which shows the channel's name and plays its
     * manifest. The DRM callback reached inside the player answers a ClearKey request with a JSON
     * list holding exactly one key, whose kid and k are the expected hex values in base64url.
     */
    @Test
    fun aChannelCardOpensThePlayerOnItsStream_aClearKeyChannelGetsItsKeys() {
        freshLiveTv()
        val (activity, browse) = guideActivity()
        val tsn = rows(browse).getValue("Sports").first { it.name == "TSN 1 HD" }

        browse.onItemViewClickedListener.onItemClicked(null, tsn, null, null)
        // Host.start brings up the player as the system would, with the intent the browse screen
        // started.
        val player = Host.start(shadowOf(activity).nextStartedActivity) as LiveTvPlayerActivity
        assertEquals("TSN 1 HD", player.findViewById<TextView>(R.id.top_channel_name).text.toString())
        val exo = player(player)
        assertEquals("https://streams.example/live/tsn1/manifest.mpd", exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The stream host's manifest gave the player its track
        assertEquals(640, exo.currentTracks.groups.single().getTrackFormat(0).width)

        // An empty request with the ClearKey UUID is enough here; the reply bytes are read as the
        // JSON key set.
        val keys = reach(exo, LocalMediaDrmCallback::class.java)!!.executeKeyRequest(C.CLEARKEY_UUID, ExoMediaDrm.KeyRequest(ByteArray(0), ""))
        val key = JsonParser.parseString(String(keys)).asJsonObject["keys"].asJsonArray.single().asJsonObject
        // Turns hex into bytes two digits at a time, then into base64url without padding, as the
        // key set carries them; e.g. "00ff" gives bytes 0 and 255, encoded as "AP8".
        fun base64(hex: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        assertEquals(base64("0123456789abcdef0123456789abcdef"), key["kid"].asString)
        assertEquals(base64("fedcba9876543210fedcba9876543210"), key["k"].asString)
    }

    /**
     * The guide activity's News row lists three channels; a LiveTvGuideFragment hosted alone lists
     * eight channels, and tapping its News category leaves only the news channels and their
     * programmes on screen.
     */
    @Test
    fun guideActivityAndGuideFragmentShowTheirChannels() {
        freshLiveTv()
        val (_, browse) = guideActivity()
        assertEquals(listOf("CBC News Network", "CP24", "CTV News Channel"), rows(browse).getValue("News").map { it.name })

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val guide = LiveTvGuideFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, guide).commitNow()
        Host.settle(300)
        val list = guide.requireView().findViewById<RecyclerView>(R.id.channel_list)
        // The adapter's count covers all eight channels, whether or not each is laid out.
        assertEquals(8, list.adapter!!.itemCount)
        assertTrue(Host.texts(list).containsAll(listOf("ESPN HD", "NBA Basketball", "SportsCenter")))

        guide.requireView().findViewById<ViewGroup>(R.id.category_container).let { categories ->
            (0 until categories.childCount).map { categories.getChildAt(it) }.first { (it as? TextView)?.text?.toString() == "News" }.performClick()
        }
        Host.settle(300)
        // Host.texts reads only views that are shown, so this is the full list on screen after the
        // filter, in order.
        assertEquals(listOf("CNN", "Breaking News", "Anderson Cooper 360", "BBC News", "World News", "BBC Newsnight"), Host.texts(list))
    }

    /**
     * From Sports, moving focus right visits News, Movies and Entertainment in turn, and
     * afterwards only the last focused button is selected, so selection follows focus. This test
     * needs no freshLiveTv.
     */
    @Test
    fun guideFragmentsCategoryRowStepsRightOneCategoryAtATime() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val guide = LiveTvGuideFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, guide).commitNow()
        val categories = guide.requireView().findViewById<ViewGroup>(R.id.category_container)
        val buttons = (0 until categories.childCount).mapNotNull { categories.getChildAt(it) as? TextView }

        var focused: View = buttons.first { it.text == "Sports" }.apply { requestFocus() }
        for (next in listOf("News", "Movies", "Entertainment")) {
            focused = focused.focusSearch(View.FOCUS_RIGHT).apply { requestFocus() }
            assertEquals(next, (focused as TextView).text.toString())
        }
        assertEquals(listOf("Entertainment"), buttons.filter { it.isSelected }.map { it.text.toString() })
    }
}
