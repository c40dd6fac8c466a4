/*
 * Drives the app shell through launch, sign-in, the main screen's five headers, sign-out, the
 * update check and the ANR watchdog thread. Tests that skip login save a token through the shared
 * TokenManager before launching. Helpers fill the login form by view id and select main-screen
 * headers by position, returning the fragment each header shows.
 */
package com.dm.dmplayer

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dm.dmplayer.ui.activity.MainActivity
import com.dm.dmplayer.ui.tv.LiveTvBrowseFragment
import com.dm.dmplayer.util.TokenManager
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This uses the same token storage as the app, so saving a token here counts as being signed
     * in.
     */
    private val tokens = TokenManager(app)

    /**
     * Starts the intent the launcher would use, and the !! fails at once if the manifest has no
     * launcher activity.
     */
    private fun launch() = Host.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun signIn(login: Activity, user: String, password: String) {
        login.findViewById<EditText>(R.id.username_edit_text).setText(user)
        login.findViewById<EditText>(R.id.password_edit_text).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        Host.settle()
    }

    /**
     * Assumes main_browse_fragment holds a MainFragment, and the cast throws otherwise.
     */
    private fun mainFragment(main: Activity) =
        (main as MainActivity).supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment

    /**
     * Selects the header at position and returns the fragment MainFragment shows for it, read
     * after the pause.
     */
    private fun openHeader(main: Activity, position: Int): Fragment {
        mainFragment(main).setSelectedPosition(position)
        Host.settle(300)
        return mainFragment(main).mainFragment
    }

    @Test
    fun firstStartSignsInAndOpensTheMainScreen_laterStartsGoStraightThere() {
        val login = Host.follow(launch())
        assertTrue(login is LoginActivity)

        signIn(login, "demo", "demo1234")
        val main = Host.follow(login)
        assertTrue(main is MainActivity)
        assertTrue(Host.texts(main.window.decorView).containsAll(listOf("Home", "Movies", "TV Shows", "Live TV", "Settings")))

        // A later launch is expected to skip login because the token saved at sign-in is kept.
        assertTrue(Host.follow(launch()) is MainActivity)
    }

    @Test
    fun emptyFieldAndWrongCredentialsShowTheirMessages() {
        val login = Host.follow(launch())
        // An empty password is rejected before the credentials are checked, with its own message.
        signIn(login, "demo", "")
        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast())
        signIn(login, "demo", "wrong")
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        // Neither failed attempt may store a token or start another activity.
        assertFalse(tokens.isLoggedIn())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun eachHeaderOpensItsFragment() {
        tokens.saveToken("token")
        val main = launch()
        // Header positions 0 to 4 must map to these fragments in this order.
        listOf(HomeFragment::class, MoviesByCategoryFragment::class, TVShowsFragment::class,
            LiveTvBrowseFragment::class, SettingsFragment::class).forEachIndexed { position, type ->
            assertTrue(type.isInstance(openHeader(main, position)))
        }
    }

    @Test
    fun signOutClearsTheTokenAndReturnsToLogin() {
        tokens.saveToken("token")
        val main = launch()
        val settings = openHeader(main, 4) as SettingsFragment
        // Clicks the Sign Out item by passing its label to the settings listener.
        settings.onItemViewClickedListener.onItemClicked(null, "Sign Out", null, null)
        assertFalse(tokens.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun updateCheckFindsTheNewerVersion_manualUpdateDownloadsAndHandsItToTheInstaller() {
        tokens.saveToken("token")
        val main = launch()
        // Waits past the update check, which must show a dialog naming the newer version.
        Host.settle(3500)
        assertEquals("Update available: 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val settings = openHeader(main, 4) as SettingsFragment
        settings.onItemViewClickedListener.onItemClicked(null, "Manual Update", null, null)
        Host.settle()
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download lands as update.apk in the app's external Downloads directory and must have
        // the stub file's contents.
        val apk = File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertEquals(File("stubs/data/update.apk").readText(), apk.readText())
    }

    @Test
    fun anrWatchdogStartsAndStopsWithTheActivity() {
        tokens.saveToken("token")
        // Watchdog threads are found by name among live threads. Subtracting the set taken before
        // setup isolates the one this activity started, and single fails if none or several
        // appear.
        fun watchdogs() = Thread.getAllStackTraces().keys.filter { it.name == "ANRWatchDog" && it.isAlive }.toSet()
        val before = watchdogs()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val watchdog = (watchdogs() - before).single()
        controller.pause().stop().destroy()
        // join waits up to one second for the thread to end after destroy.
        watchdog.join(1000)
        assertFalse(watchdog.isAlive)
    }
}
