/*
 * Builds a three-row Leanback settings screen of plain string items and reacts to a click by
 * matching the clicked label text. onActivityCreated first creates the token store, then installs
 * an empty rows adapter, then fills it with rows and attaches the click listener. Sign Out clears
 * the stored token and replaces the host activity with LoginActivity. Manual Update gets the
 * application's update manager, passes it to MainActivity when that is the host, and starts a
 * download. Every other label is only logged.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import com.dm.dmplayer.presenter.GridItemPresenter
import com.dm.dmplayer.ui.activity.MainActivity
import com.dm.dmplayer.util.TokenManager

class SettingsFragment : RowsSupportFragment() {
    private val TAG = "SettingsFragment"

    private lateinit var tokenManager: TokenManager
    private lateinit var rowsAdapter: ArrayObjectAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        tokenManager = TokenManager(requireContext())

        // setupUI must run before loadSettingsOptions, because the rows are added to rowsAdapter,
        // a lateinit that throws if it is read before assignment.
        setupUI()
        loadSettingsOptions()
    }

    private fun setupUI() {
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        adapter = rowsAdapter
    }

    private fun loadSettingsOptions() {
        // Account settings
        val accountAdapter = ArrayObjectAdapter(GridItemPresenter())
        accountAdapter.add("My Profile")
        accountAdapter.add("Subscription")
        accountAdapter.add("Sign Out")

        // App settings
        val appAdapter = ArrayObjectAdapter(GridItemPresenter())
        appAdapter.add("Language")
        appAdapter.add("Playback Quality")
        appAdapter.add("Clear Cache")
        appAdapter.add("Manual Update")

        // Support section
        val supportAdapter = ArrayObjectAdapter(GridItemPresenter())
        supportAdapter.add("About")
        supportAdapter.add("Help & FAQ")
        supportAdapter.add("Contact Support")

        // Add rows
        rowsAdapter.add(ListRow(HeaderItem(0, "Account"), accountAdapter))
        rowsAdapter.add(ListRow(HeaderItem(1, "Application"), appAdapter))
        rowsAdapter.add(ListRow(HeaderItem(2, "Support"), supportAdapter))

        // Dispatch is by exact label text, so renaming one of the strings added above without
        // changing the branch here sends that item to the logging fallback.
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is String) {
                when (item) {
                    "Sign Out" -> {
                        tokenManager.clearToken()
                        val intent = Intent(activity, LoginActivity::class.java)
                        startActivity(intent)
                        // Finishing the host removes it from the back stack, so Back from the
                        // login screen cannot return to the signed-in screen.
                        activity?.finish()
                    }
                    "Manual Update" -> {
                        checkForUpdates()
                    }
                    else -> {
                        Log.d(TAG, "Clicked on: $item")
                    }
                }
            }
        }
    }

    private fun checkForUpdates() {
        try {
            // If activity is null or the application is not DMPlayerApplication, this cast throws
            // and the catch below shows an error toast.
            val application = activity?.application as DMPlayerApplication
            val updateManager = application.appUpdateManager
            Toast.makeText(context, "Starting update download...", Toast.LENGTH_SHORT).show()
            val downloadUrl = "https://downloads.example/app/update.apk"
            // Hand the update manager to MainActivity
            val mainActivity = activity
            // Only a MainActivity host receives the manager; any other host still starts the
            // download.
            if (mainActivity is MainActivity) {
                mainActivity.setAppUpdateManager(updateManager)
            }

            // requireActivity throws IllegalStateException when the fragment is detached, and the
            // catch below handles that too.
            updateManager.startUpdate(downloadUrl, requireActivity())

        } catch (e: Exception) {
            Log.e(TAG, "Error downloading update", e)
            Toast.makeText(context, "Error downloading update: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
