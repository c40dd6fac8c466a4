/*
 * Exercises the playback activities end to end under Robolectric. It covers PlaybackActivity's
 * routing by media type, the Videasy player's server fallback and error screen, the leanback
 * fragment's choice of media source, VideoPlayerActivity's keys and its recovery from decoder
 * failures, and the WebView-based embedded player. Tests start activities through Host.start or
 * Robolectric.buildActivity, move to the redirected activity with Host.follow, and read private
 * ExoPlayer fields by reflection. awaitManifest takes a getter rather than a player, so a player
 * rebuilt during the wait is still the one checked.
 */
package com.dm.dmplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.PlayerView
import com.dm.dmplayer.model.TvEpisodeModel
import com.dm.dmplayer.scraper.PlayerState
import com.dm.dmplayer.service.TvShowDetailsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun intent(type: Class<*>) = Intent(app, type)

    /** Watch, as DetailsFragment and the episode lists start it. */
    private fun watch(movie: Movie?): Activity = Host.start(intent(PlaybackActivity::class.java).putExtra("Movie", movie))

    /** Where PlaybackActivity sends a Movie: it decides in onCreate, so nothing needs to settle. */
    private fun route(movie: Movie?): PlaybackActivity =
        Robolectric.buildActivity(PlaybackActivity::class.java, intent(PlaybackActivity::class.java).putExtra("Movie", movie)).setup().get()

    /**
     * The !! throws when the PlayerView has no player attached yet.
     */
    private fun videasyPlayer(activity: Activity) = activity.findViewById<PlayerView>(R.id.player_view).player!!

    private fun awaitManifest(player: () -> Player): Player {
        // Polls up to 40 times with a 100 ms settle each, about 4 seconds, until there is a
        // manifest or a positive duration. The getter is called again on each pass, and the last
        // player is returned even on timeout, so the caller's assertion reports the failure.
        repeat(40) { if (player().currentManifest != null || player().duration > 0) return player(); Host.settle(100) }
        return player()
    }

    private fun fragmentPlayer(activity: Activity): Player {
        val fragment = (activity as PlaybackActivity).supportFragmentManager.findFragmentById(R.id.video_fragment)!!
        // The leanback fragment keeps its ExoPlayer in a private field; the cast to
        // PlaybackActivity fails for any other activity.
        return PlaybackVideoFragment::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(fragment) as Player
    }

    @Test
    fun watchMovie_playsTheStreamOfTheFirstServerThatHasIt_aTitleWithAnAmpersandToo() {
        val player = Host.follow(watch(Movie(900101, "The Silent Harbor", mediaType = "movie"))) as VideasyPlayerActivity
        Host.settle(500)

        assertEquals(PlayerState.PLAYING, player.playerState)
        // Oxygen holds no stream for this title: Hydrogen's is played, and its playlist came from the stream host
        assertEquals("https://streams.example/cdn/the-silent-harbor-2019.mpd",
            videasyPlayer(player).currentMediaItem!!.localConfiguration!!.uri.toString())
        // 4000 ms is the duration reported once the stream's manifest has loaded.
        assertEquals(4000L, awaitManifest { videasyPlayer(player) }.duration)
        // "2/5" reports that the second of five servers supplied the stream.
        assertEquals("Server: Hydrogen (2/5)", player.findViewById<TextView>(R.id.server_text).text.toString())

        // A title with an ampersand reaches the servers whole
        val salt = Host.follow(watch(Movie(900104, "Salt & Pepper", mediaType = "movie"))) as VideasyPlayerActivity
        Host.settle(500)
        assertEquals(PlayerState.PLAYING, salt.playerState)
        assertEquals("https://streams.example/myflixerzupcloud/salt-pepper-2020.m3u8",
            videasyPlayer(salt).currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun watchEpisode_playsTheShowsEpisodeStream() {
        val show = Movie(900201, "Harbor Patrol", mediaType = "tv")
        // The 5 and 2 are expected to become "s2e5" in the episode's stream URL.
        val episode = TvEpisodeModel(5550, "Low Tide", 5, 2, null, null, null, null, null)
        // convertEpisodeToMovie builds the Movie that is passed to watch.
        val player = Host.follow(watch(TvShowDetailsService(app).convertEpisodeToMovie(show, episode))) as VideasyPlayerActivity
        Host.settle(500)

        assertEquals(PlayerState.PLAYING, player.playerState)
        assertEquals("https://streams.example/1movies/harbor-patrol-2018/s2e5.mpd",
            videasyPlayer(player).currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(4000L, awaitManifest { videasyPlayer(player) }.duration)
    }

    @Test
    fun watchTitleNoServerHas_showsTheErrorWithRetry() {
        val player = Host.follow(watch(Movie(900103, "Paper Moons", mediaType = "movie"))) as VideasyPlayerActivity
        Host.settle(500)

        // When no server has a stream, the state is ERROR and the error view is on screen.
        assertEquals(PlayerState.ERROR, player.playerState)
        assertTrue(player.findViewById<View>(R.id.error_view).isShown)
        assertTrue(Host.texts(player.window.decorView).containsAll(listOf("No server has a stream for this title", "Retry")))
        // Focus on Retry lets a remote press it straight away. The click switches the state to
        // LOADING at once, with no settle in between.
        assertTrue(player.findViewById<View>(R.id.retry_button).isFocused)
        player.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(PlayerState.LOADING, player.playerState)
    }

    @Test
    fun liveMovie_playsInTheLeanbackPlayer() {
        // A live Movie with its own URL stays in PlaybackActivity's leanback fragment instead of
        // moving to another activity.
        val playback = watch(Movie(1, "News 24", videoUrl = "https://streams.example/live/news24.mpd", mediaType = "live"))

        val player = awaitManifest { fragmentPlayer(playback) }
        assertTrue(player.currentManifest is DashManifest)
        assertEquals(4000L, player.duration)
        // The DASH manifest gives the 4000 ms duration, and the player reaches STATE_READY.
        assertEquals(Player.STATE_READY, player.playbackState)
    }

    @Test
    fun leanbackPlayer_picksTheMediaSourceByUrl_andClearKeyWithKeys() {
        // Each call starts a new PlaybackActivity and waits on that activity's fragment player.
        fun manifestOf(url: String, clearKey: String? = null): Player {
            val playback = watch(Movie(2, "Live", videoUrl = url, mediaType = "live", clearKey = clearKey))
            return awaitManifest { fragmentPlayer(playback) }
        }

        // An m3u8 URL must give an HLS manifest.
        assertTrue(manifestOf("https://streams.example/live/a.m3u8").currentManifest is HlsManifest)
        assertTrue(manifestOf("https://streams.example/live/a.mpd",
            "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100").currentManifest is DashManifest)
        // With a key pair, the fragment is expected to log that it took the ClearKey DASH path.
        assertTrue(ShadowLog.getLogsForTag("PlaybackVideoFragment").any { it.msg == "Creating DASH media source with ClearKey DRM" })
        // An mp4 URL leaves currentManifest null, since a plain file has no manifest object.
        assertNull(manifestOf("https://streams.example/live/a.mp4").currentManifest)
    }

    @Test
    fun fullScreenPlayer_playsItsUrl_keysSeekAndTogglePlay_backHidesTheControllerThenCloses() {
        val activity = Host.start(intent(VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.VIDEO_URL, "https://streams.example/vod/film.mpd")
            .putExtra(VideoPlayerActivity.VIDEO_TITLE, "Film"))
        // The PlayerView's player is fetched inside the getter, so it is read again on each poll.
        val player = awaitManifest { activity.findViewById<PlayerView>(R.id.player_view).player!! }
        assertTrue(player.currentManifest is DashManifest)
        assertTrue(player.isPlaying)
        assertTrue(Host.texts(activity.window.decorView).contains("Film"))

        fun press(key: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        // ENTER pauses playback, which shows as playWhenReady turning false.
        press(KeyEvent.KEYCODE_ENTER)
        assertFalse(player.playWhenReady)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // One DPAD_RIGHT moves the position to 4000 ms, within 1 ms.
        assertEquals(4000.0, player.currentPosition.toDouble(), 1.0)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // DPAD_LEFT returns the position to 0, and DPAD_CENTER resumes playback.
        assertEquals(0L, player.currentPosition)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.playWhenReady)

        // Back with the controller shown only hides it; once the controller has hidden itself, Back closes the player
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        Host.settle(500)
        press(KeyEvent.KEYCODE_ENTER)
        // The 4000 ms settle after ENTER gives the controller time to hide itself before the final
        // BACK.
        Host.settle(4000)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullScreenPlayer_rebuildsOnceAfterADecoderFailure_thenShowsTheError_andNotOnceStopped() {
        // buildActivity keeps the controller, so the test can drive pause, stop, start and resume
        // itself.
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent(VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.VIDEO_URL, "https://streams.example/vod/film.mpd")).setup()
        val activity = controller.get()
        fun field(name: String) = VideoPlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)
        // Calls the activity's own listener directly with ERROR_CODE_DECODER_INIT_FAILED, instead
        // of making ExoPlayer fail.
        fun decoderFails() = (field("playerListener") as Player.Listener)
            .onPlayerError(PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))

        // Leaving within the half second: no player is built behind the stopped screen
        decoderFails()
        controller.pause().stop()
        Host.settle(700)
        // The settle lasts past the half second. The player field is still null, so the delayed
        // rebuild did not run on the stopped activity.
        assertNull(field("player"))
        // Back again, the player is rebuilt; the same failure now shows the error
        controller.start().resume()
        // This failure comes after the rebuild that followed start and resume, so the error
        // message is shown instead of another rebuild.
        decoderFails()
        Host.settle(700)
        assertTrue(activity.findViewById<View>(R.id.error_message).isShown)
    }

    @Test
    fun embeddedPlayer_retriesAFailedPageTwiceOnly_andPausesTheWebViewInTheBackground() {
        val url = "https://vidsrc.to/embed/movie/900101"
        val controller = Robolectric.buildActivity(EmbeddedPlayerActivity::class.java,
            intent(EmbeddedPlayerActivity::class.java).putExtra("source_url", url)).setup()
        val webView = controller.get().findViewById<WebView>(R.id.web_view)
        val web = shadowOf(webView)
        // A minimal main-frame GET for the last loaded URL, enough for the client's
        // onReceivedError.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(web.lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            // A host lookup failure, as WebView reports it when the name does not resolve.
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed load as WebView reports it: started, the error, then finished
        fun failLoad() {
            web.webViewClient.onPageStarted(webView, web.lastLoadedUrl, null)
            web.webViewClient.onReceivedError(webView, request, error)
            web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
            Host.settle(1200)
        }

        failLoad()
        // After the first failure, the page reloads through the proxy with the source URL encoded
        // as its url parameter.
        assertEquals("https://api.example/webview/player.php?url=" + Uri.encode(url), web.lastLoadedUrl)
        failLoad()
        failLoad()
        // After three failures the last load is the direct URL again, and no later proxy load has
        // replaced it.
        assertEquals(url, web.lastLoadedUrl)

        controller.pause()
        // Pausing the activity must also pause the WebView.
        assertTrue(web.wasOnPauseCalled())
    }

    @Test
    fun embeddedPlayer_loadsDirectlyThenThroughTheProxy_cursorFollowsTheKeys() {
        val url = "https://vidsrc.to/embed/movie/900101"
        val activity = Host.start(intent(EmbeddedPlayerActivity::class.java).putExtra("source_url", url))
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val web = shadowOf(webView)
        // The first load goes straight to the source URL, not through the proxy.
        assertEquals(url, web.lastLoadedUrl)
        // Robolectric's WebView is laid out to nothing: give it a screen's size
        webView.right = 1280
        webView.bottom = 720

        val cursor = activity.findViewById<View>(R.id.virtual_cursor)
        val x = cursor.x
        val y = cursor.y
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // One DPAD_RIGHT and one DPAD_DOWN each move the cursor 50 px along their axis, inside the
        // 1280 by 720 bounds given above.
        assertEquals(x + 50f, cursor.x)
        assertEquals(y + 50f, cursor.y)
        assertTrue(cursor.isShown)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M))
        // Each M press switches between the proxy URL and the direct URL.
        assertEquals("https://api.example/webview/player.php?url=" + Uri.encode(url), web.lastLoadedUrl)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M))
        assertEquals(url, web.lastLoadedUrl)
    }

    @Test
    fun mediaTypes_routeToTheirPlayers() {
        fun started(movie: Movie?) = shadowOf(route(movie)).nextStartedActivity

        // Both a null media type and "tv" go to VideasyPlayerActivity with the id as tmdb_id. A
        // null type is sent as "movie", and no season extra is sent for these.
        for ((type, sent) in listOf(null to "movie", "tv" to "tv")) {
            val next = started(Movie(42, "Title", mediaType = type))
            assertEquals(VideasyPlayerActivity::class.java.name, next.component!!.className)
            assertEquals(42L, next.getLongExtra("tmdb_id", 0))
            assertEquals(sent, next.getStringExtra("media_type"))
            assertFalse(next.hasExtra("season"))
        }
        val live = route(Movie(7, "Live", videoUrl = "https://streams.example/live/x.m3u8", mediaType = "live", releaseDate = "2024-03-01"))
        // A live Movie starts no other activity and shows PlaybackVideoFragment instead.
        assertNull(shadowOf(live).nextStartedActivity)
        assertTrue(live.supportFragmentManager.findFragmentById(R.id.video_fragment) is PlaybackVideoFragment)
        // Choosing another source asks SimpleSourceActivity, which searches by title and year
        live.showSourceSelectionDialog()
        val picking = shadowOf(live).nextStartedActivity
        assertEquals(SimpleSourceActivity::class.java.name, picking.component!!.className)
        // Only the year is passed on from the release date, together with the title.
        assertEquals("Live" to "2024", picking.getStringExtra("title") to picking.getStringExtra("year"))
        // No Movie at all: the leanback player has nothing to play and closes
        assertTrue(route(null).isFinishing)
    }

    @Test
    fun episodeTitles_giveSeasonAndEpisode_fromSxxEyy() {
        // The tagline carries the show's id, and the "tv_episode" type makes PlaybackActivity
        // parse the title.
        fun started(title: String, tagline: String?) =
            shadowOf(route(Movie(5550, title, mediaType = "tv_episode", tagline = tagline))).nextStartedActivity

        // From "S12E05" the extras get season 12 and episode 5; the tagline's id becomes tmdb_id
        // and the type becomes tv.
        val next = started("Harbor Patrol - S12E05: Low Tide", "900201")
        assertEquals(900201L, next.getLongExtra("tmdb_id", 0))
        assertEquals("tv", next.getStringExtra("media_type"))
        assertEquals(12, next.getIntExtra("season", 0))
        assertEquals(5, next.getIntExtra("episode", 0))

        // With no SxxEyy pattern and no tagline, the episode's own id 5550 is sent, and neither
        // season nor episode is set.
        val unnumbered = started("Harbor Patrol - Special", null)
        assertEquals(5550L, unnumbered.getLongExtra("tmdb_id", 0))
        assertFalse(unnumbered.hasExtra("season") || unnumbered.hasExtra("episode"))
    }
}
