/*
 * Gates the main screen behind a login check and then hosts the main browse fragment. onCreate
 * runs the token check on a background dispatcher inside mainScope; it either hands off to the
 * login screen or places MainFragment in its container, retrying through mainHandler when that
 * fails. The same handler also holds an app-update check delayed by 3 seconds. onPause clears
 * every pending handler task, so a pause before they fire drops both the update check and any
 * pending retry. Permission results go to whichever update manager was last registered through
 * setAppUpdateManager.
 */
package com.dm.dmplayer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dm.dmplayer.BuildConfig
import com.dm.dmplayer.DMPlayerApplication
import com.dm.dmplayer.LoginActivity
import com.dm.dmplayer.MainFragment
import com.dm.dmplayer.R
import com.dm.dmplayer.util.ANRWatchDog
import com.dm.dmplayer.util.AppUpdateManager
import com.dm.dmplayer.util.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    /**
     * Assigned only inside checkAuthenticationAsync; reading it before that coroutine has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tokenManager: TokenManager
    private val TAG = "MainActivity"
    /**
     * The explicit Job lets onDestroy cancel every coroutine launched here, including a pending
     * authentication check.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var anrWatchdog: ANRWatchDog
    /**
     * Stays null until setAppUpdateManager is called; while null, permission results are not
     * forwarded anywhere.
     */
    private var currentAppUpdateManager: AppUpdateManager? = null

    companion object {
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY = 500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Policies are installed before super.onCreate so that disk or network access done during
        // the rest of creation is also logged.
        if (BuildConfig.DEBUG) {
            enableStrictMode()
        }
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity onCreate")

        // Initialize ANR watchdog
        anrWatchdog = ANRWatchDog(this, 3000L) // 3 second timeout
        anrWatchdog.start()

        setContentView(R.layout.activity_main)

        mainHandler.postDelayed({
            Log.d(TAG, "Executing scheduled update check")
            checkForUpdates()
        }, 3000)

        mainScope.launch {
            try {
                // Check authentication before initializing fragments
                val isLoggedIn = checkAuthenticationAsync()

                if (!isLoggedIn) {
                    Log.d(TAG, "No valid authentication token found, redirecting to login")
                    startLoginActivity()
                    return@launch
                }

                initializeMainContent(savedInstanceState)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error during authentication check", e)
                showError("Error initializing app: ${e.message}")
                startLoginActivity()
            }
        }
    }

    /**
     * Runs off the main thread, so any storage access in TokenManager does not block the UI; the
     * result resumes on Dispatchers.Main.
     */
    private suspend fun checkAuthenticationAsync(): Boolean = withContext(Dispatchers.Default) {
        tokenManager = TokenManager(this@MainActivity)
        tokenManager.isLoggedIn()
    }

    private fun initializeMainContent(savedInstanceState: Bundle?) {
        Log.d(TAG, "User is authenticated")

        // After recreation the FragmentManager restores the previous fragment on its own, so
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            addMainFragmentWithRetry()
        } else {
            Log.d(TAG, "Using existing fragment from saved state")
        }
    }

    private fun addMainFragmentWithRetry(retryCount: Int = 0) {
        try {
            Log.d(TAG, "Creating new MainFragment (attempt ${retryCount + 1})")
            val mainFragment = MainFragment()

            // commitNow applies the transaction synchronously, so the lookup just below already
            // sees its result.
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_browse_fragment, mainFragment)
                .commitNow()

            // Verify fragment was added successfully
            if (supportFragmentManager.findFragmentById(R.id.main_browse_fragment) != null) {
                Log.d(TAG, "MainFragment successfully added to container")
            } else {
                handleFragmentAddFailure(retryCount)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating MainFragment", e)
            handleFragmentAddFailure(retryCount, e)
        }
    }

    private fun handleFragmentAddFailure(retryCount: Int, error: Exception? = null) {
        // Attempts carry retryCount 0, 1, 2 and 3; a failure at 0 schedules retryCount 1 after 500
        // ms, and only a failure at 3 reaches the error branch, giving four attempts in total.
        if (retryCount < MAX_RETRIES) {
            Log.w(TAG, "Failed to add MainFragment, retrying in ${RETRY_DELAY}ms")
            mainHandler.postDelayed({
                addMainFragmentWithRetry(retryCount + 1)
            }, RETRY_DELAY)
        } else {
            Log.e(TAG, "Failed to add MainFragment after $MAX_RETRIES attempts")
            showError(error?.let { "Error initializing app: ${it.message}" }
                ?: "Failed to initialize main screen after multiple attempts")
        }
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every callback on this handler, both the delayed update check and
        // any scheduled fragment retry.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        anrWatchdog.stop()
        // Cancelling the scope also aborts an authentication check still in flight.
        mainScope.cancel()

    }


    private fun showError(message: String) {
        Log.e(TAG, "Error: $message")
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun startLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing keeps this activity out of the back stack, so backing out of the login screen
        // does not return here.
        finish()
    }

    private fun enableStrictMode() {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build()
        )
    }

    private fun checkForUpdates() {
        Log.d(TAG, "Initiating update check")
        try {
            // A failed cast to DMPlayerApplication is caught below and reported as a toast, like
            // any other error from the check.
            val appUpdateManager = (application as DMPlayerApplication).appUpdateManager
            appUpdateManager.checkForUpdates(this) { updateAvailable ->
                Log.d(TAG, "Update check complete, update available: $updateAvailable")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during update check", e)
            Toast.makeText(this, "Failed to check for updates: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Registers the manager that will receive permission results; checkForUpdates itself uses the
     * application's manager, not this field.
     */
    fun setAppUpdateManager(updateManager: AppUpdateManager) {
        currentAppUpdateManager = updateManager
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        currentAppUpdateManager?.onPermissionResult(requestCode, grantResults)
    }
}
