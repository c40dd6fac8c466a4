/*
 * Signs a user in and hands off to MainActivity. onCreate binds the form, and a button click runs
 * attemptLogin, which checks the fields and then launches a coroutine on mainScope. That coroutine
 * calls requestToken on the IO dispatcher and turns its LoginResult into either a saved token plus
 * a new MainActivity, or a toast. showLoading brackets the request so the button can't start a
 * second one while the spinner shows, and onDestroy cancels mainScope.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dm.dmplayer.ui.activity.MainActivity
import com.dm.dmplayer.util.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Signs in against the backend: POST login with form fields username and password answers
 * {"success":true,"token":"..."} or HTTP 401. The token is saved and MainActivity starts again.
 */
class LoginActivity : FragmentActivity() {
    private val TAG = "LoginActivity"
    /**
     * The Main dispatcher lets the coroutine body touch views directly, and the Job gives
     * onDestroy one handle to cancel everything launched here.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * requestToken calls this client synchronously, so it must only be used off the main thread.
     */
    private val httpClient = OkHttpClient()

    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var loginProgress: ProgressBar
    private lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tokenManager = TokenManager(this)
        usernameEditText = findViewById(R.id.username_edit_text)
        passwordEditText = findViewById(R.id.password_edit_text)
        loginButton = findViewById(R.id.login_button)
        loginProgress = findViewById(R.id.login_progress)
        findViewById<TextView>(R.id.login_title).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.welcome_text).text = getString(R.string.sign_in)

        loginProgress.visibility = View.GONE
        loginButton.setOnClickListener { attemptLogin() }
        usernameEditText.requestFocus()
    }

    private fun attemptLogin() {
        // The username is trimmed but the password is sent exactly as typed, spaces included; if
        // either is empty, no request is made.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            showMessage("Please enter your username and password")
            return
        }

        // The button is disabled before the launch, so repeated presses can't queue parallel
        // logins.
        showLoading(true)
        mainScope.launch {
            try {
                // requestToken blocks on the network call, so it runs on IO, and the code below
                // resumes on Main for the UI work.
                val result = withContext(Dispatchers.IO) { requestToken(username, password) }
                showLoading(false)
                when (result) {
                    is LoginResult.Success -> {
                        Log.d(TAG, "Login successful for $username")
                        tokenManager.saveToken(result.token)
                        // Calling finish() after starting MainActivity takes the login screen off
                        // the back stack.
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                    is LoginResult.Failure -> showMessage(result.message)
                }
            } catch (e: Exception) {
                // This catch receives any exception from the request or from parsing the body, not
                // only network errors, and clears the spinner because the showLoading(false) above
                // was skipped.
                Log.e(TAG, "Login request failed", e)
                showLoading(false)
                showMessage("Could not reach the server: ${e.message}")
            }
        }
    }

    private fun requestToken(username: String, password: String): LoginResult {
        val formBody = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .build()
        val request = Request.Builder()
            .url(LOGIN_URL)
            .post(formBody)
            .build()

        // use closes the response on every return path inside the block.
        httpClient.newCall(request).execute().use { response ->
            if (response.code == 401) {
                return LoginResult.Failure("Invalid username or password")
            }
            if (!response.isSuccessful) {
                return LoginResult.Failure("Login failed (HTTP ${response.code})")
            }
            // A missing body parses as {}, which gives success false and an empty token, so it
            // ends as a Failure.
            val json = JSONObject(response.body?.string() ?: "{}")
            val token = json.optString("token")
            // Both conditions must hold: {"success":true,"token":""} and
            // {"success":false,"token":"abc"} both become Failures.
            return if (json.optBoolean("success") && token.isNotEmpty()) {
                LoginResult.Success(token)
            } else {
                LoginResult.Failure("Invalid username or password")
            }
        }
    }

    private fun showLoading(loading: Boolean) {
        loginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        loginButton.isEnabled = !loading
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        mainScope.cancel()
    }

    /**
     * Because the class is sealed, the when in attemptLogin covers both cases without an else
     * branch.
     */
    private sealed class LoginResult {
        class Success(val token: String) : LoginResult()
        class Failure(val message: String) : LoginResult()
    }

    companion object {
        private const val LOGIN_URL = "https://media-api.example/api/login"
    }
}
