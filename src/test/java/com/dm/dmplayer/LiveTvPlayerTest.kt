/*
 * Drives the live TV player activity under Robolectric on a landscape screen and covers channel
 * zapping, the mini and full guides, closing the player mid-work, pairing a channel with a guide
 * name, the track panel, and refreshing the guide. Each test starts from freshLiveTv in the
 * @Before method. The play helper then waits for EPG data, finds the channel by name through
 * LiveTvRepository, starts the activity with that channel's extras, and waits until the mini guide
 * has an adapter. Keys go through dispatchKeyEvent followed by Host.settle. Assertions read view
 * texts, dialogs and toasts, or the private ExoPlayer that the top-level player function reads by
 * reflection.
 */
package com.dm.dmplayer

import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.repository.LiveTvRepository
import com.dm.dmplayer.service.ChannelEpgMappingManager
import com.dm.dmplayer.service.EpgService
import java.io.Serializable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The player's player, to read what it plays. */
internal fun player(activity: LiveTvPlayerActivity) =
    LiveTvPlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as ExoPlayer

/**
 * The qualifier gives every test in the class a 1920dp by 1080dp configuration, so the mini guide,
 * the full guide and the panels are laid out at a TV-sized width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp")
class LiveTvPlayerTest {
    /**
     * The same application context is passed to the EpgService, LiveTvRepository and
     * ChannelEpgMappingManager singletons, so the tests and the activity share their state.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Uses freshLiveTv's default arguments; the mapping test calls it again with signedIn = false
     * and checks what survives.
     */
    @Before
    fun signIn() = freshLiveTv()

    /** Opens the player on a channel as its card does, once the guide is in (as the browse screen leaves it). */
    private fun play(name: String): LiveTvPlayerActivity {
        val epg = EpgService.getInstance(app)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds until some channel in the EPG cache has entries.
        // Past the deadline it carries on anyway, so a guide that never loaded shows up later as a
        // failed guide assertion rather than here.
        while (epg.epgDataCache.values.all { it.isEmpty() } && System.currentTimeMillis() < end) Thread.sleep(20)
        // runBlocking runs the suspend repository call on the test thread; first throws
        // NoSuchElementException when no channel has exactly this name.
        val channel = runBlocking { LiveTvRepository.getInstance(app).getChannelsForPlayer() }.first { it.name == name }
        // The intent carries both the separate id, name, logo and URL fields and the whole channel
        // object as a Serializable extra.
        val intent = Intent(app, LiveTvPlayerActivity::class.java).putExtra("channel_id", channel.id)
            .putExtra("channel_name", channel.name).putExtra("channel_logo", channel.logoUrl)
            .putExtra("channel_url", channel.streamUrl).putExtra("channel", channel as Serializable)
        // The cast fails if Host.start hands back any activity other than the live TV player.
        val player = Host.start(intent) as LiveTvPlayerActivity
        val loaded = System.currentTimeMillis() + 10_000
        // Settles in 100 ms steps for up to 10 seconds until the mini guide list has an adapter,
        // which the tests that open the mini guide depend on.
        while (player.findViewById<RecyclerView>(R.id.mini_guide_recycler).adapter == null && System.currentTimeMillis() < loaded) {
            Host.settle(100)
        }
        return player
    }

    private fun key(activity: LiveTvPlayerActivity, code: Int) {
        // Only ACTION_DOWN is sent, never ACTION_UP, so the activity's key handling must act on
        // the down event alone.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        Host.settle(700)
    }

    /** BACK first closes the controls, when they show. */
    private fun hideControls(activity: LiveTvPlayerActivity) {
        // BACK is sent only while the overlay is VISIBLE, so callers can use this helper whether
        // or not the controls are up when the player opens.
        if (activity.findViewById<View>(R.id.playback_controls_overlay).visibility == View.VISIBLE) key(activity, KeyEvent.KEYCODE_BACK)
    }

    private fun text(activity: LiveTvPlayerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The row of [list] showing [label]. */
    private fun row(list: RecyclerView, label: String) =
        (0 until list.childCount).map { list.getChildAt(it) }.first { label in Host.texts(it) }

    @Test
    fun channelUpAndDownZapThroughTheListAndRound() {
        val player = play("TSN 1 HD")

        // TSN 1 HD has number 9. DPAD_DOWN goes from there to CBC News Network, number 1, and the
        // player's current media item switches to that channel's stream.
        key(player, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("CBC News Network", text(player, R.id.top_channel_name))
        assertEquals("1", text(player, R.id.channel_number_big))
        assertEquals("https://streams.example/live/cbc-news-network/index.m3u8",
            player(player).currentMediaItem!!.localConfiguration!!.uri.toString())

        // CHANNEL_UP from number 1 comes back round to number 9. The name is read from the big
        // channel name view this time.
        key(player, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("TSN 1 HD", text(player, R.id.channel_name_big))
        assertEquals("9", text(player, R.id.channel_number_big))
    }

    @Test
    fun miniGuideAndFullGuideShowTheChannelsWithTheirProgrammes() {
        val player = play("CBC News Network")
        hideControls(player)

        key(player, KeyEvent.KEYCODE_DPAD_LEFT)
        val mini = Host.texts(player.findViewById(R.id.mini_guide_container))
        // The count must reach nine across the nine channel names, so the guide lists every
        // channel in the lineup.
        assertEquals(9, mini.count { it in listOf("CBC News Network", "Citytv", "CP24", "CTV News Channel", "Global Toronto",
            "Local Access 22", "RDS", "Sportsnet One", "TSN 1 HD") })
        // Any one of the four programme titles is accepted, because which CBC programme is current
        // depends on the clock when the test runs.
        assertTrue(mini.any { it.startsWith("Now: CBC News Now") || it.startsWith("Now: Power & Politics") ||
            it.startsWith("Now: The National") || it.startsWith("Now: About That") })
        // The placeholder text stands for a channel whose guide has no programmes.
        assertTrue("No program information" in mini)
        key(player, KeyEvent.KEYCODE_BACK)
        Host.settle(300)

        // GUIDE is sent after BACK and an extra 300 ms settle, and must make the full guide
        // visible.
        key(player, KeyEvent.KEYCODE_GUIDE)
        val guide = player.findViewById<View>(R.id.full_epg_guide)
        assertEquals(View.VISIBLE, guide.visibility)
        assertTrue(Host.texts(guide).containsAll(listOf("TSN 1 HD", "Sportsnet One", "No program information")))
        // The time header row is expected to hold exactly 24 child views.
        assertEquals(24, player.findViewById<android.view.ViewGroup>(R.id.time_header_container).childCount)
    }

    @Test
    fun closingThePlayerDuringASwitchAndAGuideLookupEndsBoth() {
        val player = play("CBC News Network")
        hideControls(player)
        key(player, KeyEvent.KEYCODE_DPAD_LEFT)

        // The click on Citytv and the long click on Local Access 22 are both left unsettled, so
        // their work is still pending when the activity is torn down.
        row(player.findViewById(R.id.mini_guide_recycler), "Citytv").performClick()
        row(player.findViewById(R.id.mini_guide_recycler), "Local Access 22").performLongClick()
        // A lookup that ends before the close may show its matches; none shows after it
        val shownBeforeClosing = ShadowAlertDialog.getLatestAlertDialog()
        // Reads Robolectric's private controller from the activity's shadow, so pause, stop and
        // destroy run on the same instance that Host.start created.
        ReflectionHelpers.getField<ActivityController<*>>(shadowOf(player), "controller").pause().stop().destroy()
        Host.settle()
        // After destroy the activity's player field must be null.
        assertNull(LiveTvPlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player))
        assertSame(shownBeforeClosing, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun longPressMapsAChannelToAGuideName_theMappingOutlivesARestart() {
        val player = play("CBC News Network")
        hideControls(player)
        key(player, KeyEvent.KEYCODE_DPAD_LEFT)

        // A long click on a row opens a dialog that lists guide names to pair the channel with.
        row(player.findViewById(R.id.mini_guide_recycler), "Local Access 22").performLongClick()
        Host.settle()
        val matches = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Select EPG Match for Local Access 22", matches.title)
        // Picks the first item starting with "Citytv (", so whatever follows the parenthesis does
        // not matter.
        matches.clickOnItem(matches.items.indexOfFirst { it.startsWith("Citytv (") })
        Host.settle()
        assertTrue(ShadowToast.showedToast("Successfully paired Local Access 22 with Citytv"))

        // After freshLiveTv(signedIn = false), the mapping manager must still return Citytv for
        // the channel, so the pairing outlives that reset.
        freshLiveTv(signedIn = false)
        assertEquals("Citytv", ChannelEpgMappingManager.getInstance(app).getEpgNameForChannel("Local Access 22"))
    }

    @Test
    fun trackPanelListsTheStreamsTracksAndAppliesTheChoice() {
        // This device has an H.264 decoder
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    // The decoder declares AVC Baseline at level 4.1 with a flexible YUV420 colour
                    // format, and ExoPlayer checks the stream's video track against these
                    // capabilities.
                    profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel41 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Clears ExoPlayer's cached decoder list so the codec added above is seen, not a list
        // cached before it was registered.
        MediaCodecUtil.clearDecoderInfoCache()
        val player = play("Sportsnet One")

        // The quality button opens the track panel, and focus is expected on its close button.
        player.findViewById<ImageButton>(R.id.btn_quality).performClick()
        Host.settle(500)
        assertTrue(player.findViewById<View>(R.id.track_selection_close).isFocused)
        val list = player.findViewById<RecyclerView>(R.id.track_selection_list)
        // dropLast(1) leaves out the panel's final text. The expected list shows a single 360p
        // option besides Auto.
        assertEquals(listOf("Video Quality", "Auto (Recommended)", "Let the player select the best quality", "360p", "640x360, 0.5 Mbps"),
            Host.texts(player.findViewById(R.id.track_selection_panel)).dropLast(1))

        row(list, "360p").performClick()
        Host.settle(500)
        // single fails unless choosing 360p left exactly one override.
        val override = player(player).trackSelectionParameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_VIDEO, override.type)
        // The override's only selected track index points at a format 640 pixels wide.
        assertEquals(640, override.mediaTrackGroup.getFormat(override.trackIndices.single()).width)
    }

    @Test
    fun refreshEpgLoadsTheCurrentChannelsProgrammesAgain() {
        val player = play("Local Access 22")
        // Local Access 22 starts with no guide data, so the placeholder title is shown.
        assertEquals("No Program Information", text(player, R.id.program_title))
        // Mapping the channel to Citytv through EpgService changes nothing on screen until Refresh
        // EPG is chosen from the settings list.
        EpgService.getInstance(app).setChannelEpgMapping("Local Access 22", "Citytv")

        player.findViewById<ImageButton>(R.id.btn_settings).performClick()
        Host.settle(500)
        row(player.findViewById(R.id.settings_options_recycler), "Refresh EPG").performClick()
        Host.settle()
        assertEquals("Program guide updated", ShadowToast.getTextOfLatestToast())
        // Any of three Citytv titles is accepted, because the current programme depends on the
        // time of day.
        assertTrue(text(player, R.id.program_title) in listOf("Breakfast Television", "Hudson & Rex", "Citytv News"))
    }
}
