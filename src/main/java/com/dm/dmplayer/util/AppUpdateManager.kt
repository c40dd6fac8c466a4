package com.dm.dmplayer.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.dm.dmplayer.BuildConfig
import com.dm.dmplayer.R
import com.dm.dmplayer.model.VersionInfo
import com.dm.dmplayer.model.VersionResponse
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the backend whether a newer build exists, and downloads an APK with a progress dialog and
 * hands it to the package installer.
 */
class AppUpdateManager {
    private val httpClient = OkHttpClient()
    private val gson = Gson()

    // A download waiting for the storage permission (only asked below Android 10)
    private var pendingDownloadUrl: String? = null
    private var pendingActivity: FragmentActivity? = null

    /**
     * Calls back with true when the backend reports an update for this version code, after
     * offering it in a dialog; a failed check calls back with false.
     */
    fun checkForUpdates(activity: Activity, onResult: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val versionInfo = try {
                withContext(Dispatchers.IO) { fetchVersionInfo() }
            } catch (e: Exception) {
                Log.e(TAG, "Update check failed", e)
                null
            }

            val updateAvailable = versionInfo?.update_available == true
            Log.d(TAG, "Version check: current ${BuildConfig.VERSION_CODE}, latest ${versionInfo?.code}, update $updateAvailable")
            if (updateAvailable && !activity.isFinishing) {
                showUpdateDialog(activity, versionInfo!!)
            }
            onResult(updateAvailable)
        }
    }

    private fun fetchVersionInfo(): VersionInfo? {
        val request = Request.Builder()
            .url("${BACKEND_BASE_URL}version?code=${BuildConfig.VERSION_CODE}")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e(TAG, "Version check returned HTTP ${response.code}")
                return null
            }
            val versionResponse = gson.fromJson(response.body?.string(), VersionResponse::class.java)
            return if (versionResponse?.success == true) versionResponse.data else null
        }
    }

    private fun showUpdateDialog(activity: Activity, versionInfo: VersionInfo) {
        // A forced update cannot be dismissed or put off.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Update available: ${versionInfo.name}")
            .setMessage(versionInfo.update_message)
            .setCancelable(!versionInfo.force_update)
            .setPositiveButton("Update") { _, _ ->
                (activity as? FragmentActivity)?.let { startUpdate(versionInfo.update_url, it) }
            }
        if (!versionInfo.force_update) {
            builder.setNegativeButton("Later", null)
        }
        builder.show()
    }

    fun startUpdate(url: String, activity: FragmentActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The download resumes in onPermissionResult.
            pendingDownloadUrl = url
            pendingActivity = activity
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_REQUEST_CODE
            )
            return
        }
        downloadAndInstall(url, activity)
    }

    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) return
        val url = pendingDownloadUrl
        val activity = pendingActivity
        pendingDownloadUrl = null
        pendingActivity = null
        if (url == null || activity == null) return

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadAndInstall(url, activity)
        } else {
            Log.w(TAG, "Storage permission denied, update not downloaded")
            Toast.makeText(activity, "Storage permission is needed to download the update", Toast.LENGTH_LONG).show()
        }
    }

    private fun downloadAndInstall(url: String, activity: FragmentActivity) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null)
        val progressText = dialogView.findViewById<TextView>(R.id.progressText)
        val progressPercentText = dialogView.findViewById<TextView>(R.id.progressPercentText)
        val downloadSizeText = dialogView.findViewById<TextView>(R.id.downloadSizeText)
        progressText.text = "Downloading update..."
        progressPercentText.text = "0%"
        downloadSizeText.text = ""

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.show()

        val apkFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                withContext(Dispatchers.IO) {
                    downloadApk(url, apkFile) { downloaded, total ->
                        activity.runOnUiThread {
                            if (total > 0) {
                                progressPercentText.text = "${downloaded * 100 / total}%"
                                downloadSizeText.text = "${formatSize(downloaded)} / ${formatSize(total)}"
                            } else {
                                downloadSizeText.text = formatSize(downloaded)
                            }
                        }
                    }
                }
                progressText.text = "Download complete"
                dialog.dismiss()
                Log.d(TAG, "Downloaded ${apkFile.length()} bytes to ${apkFile.absolutePath}")
                installApk(activity, apkFile)
            } catch (e: Exception) {
                Log.e(TAG, "Update download failed", e)
                dialog.dismiss()
                Toast.makeText(activity, "Update download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reports progress each time the whole percentage changes, and once at the end.
     */
    private fun downloadApk(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("Empty response")
            val total = body.contentLength()
            target.parentFile?.mkdirs()

            body.byteStream().use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    var lastPercent = -1L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val percent = if (total > 0) downloaded * 100 / total else -1L
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(downloaded, total)
                        }
                    }
                    onProgress(downloaded, total)
                }
            }
        }
    }

    private fun installApk(activity: FragmentActivity, apkFile: File) {
        try {
            val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Could not start the package installer", e)
            Toast.makeText(activity, "Could not install update: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun formatSize(bytes: Long): String =
        String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))

    companion object {
        private const val TAG = "AppUpdateManager"
        private const val BACKEND_BASE_URL = "https://media-api.example/api/"
        private const val STORAGE_PERMISSION_REQUEST_CODE = 1001
        private const val APK_FILE_NAME = "update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
