package com.dm.dmplayer.scraper.impl.resolvers

import android.util.Log
import com.dm.dmplayer.scraper.BaseLinkResolver
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * StreamSB resolver
 *
 * This resolver handles URLs from the StreamSB hosts
 */
class StreamSBResolver : BaseLinkResolver() {

    override val id: String = "streamsb"
    override val name: String = "StreamSB"

    override val supportedDomains: List<String> = listOf(
        "sbplay.org", "sbplay.one", "sbplay1.com", "sbplay2.com", "sbplay3.com",
        "sbembed.com", "sbembed1.com", "sbvideo.net", "streamsb.net", "sbcloud1.com"
    )

    /**
     * Resolve a StreamSB link to get the direct download URL
     */
    override suspend fun doResolve(url: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Resolving StreamSB URL: $url")

            // Extract the ID from the URL
            val id = findPattern("/(e|d|embed)/([^?&/]+)", url, 2)

            if (id == null) {
                Log.d(TAG, "No ID found in StreamSB URL")
                return@withContext null
            }

            // Construct the embed URL
            val domain = extractDomain(url) ?: "sbplay.org"
            // The page is always fetched in its /d/ form, whatever prefix the input used.
            val embedUrl = "https://$domain/d/$id"

            // Get the page content
            val html = fetchContent(embedUrl) ?: return@withContext null

            // Extract the download link
            val downloadLink = findPattern("class=\"btn[^\"]*\"\\s+href=\"([^\"]+)\"\\s+download", html)
            // The first match wins: download button, then source tag, then JSON "file" field.
            if (downloadLink != null) {
                return@withContext downloadLink
            }

            // Alternative: extract from source tag
            val sourceLink = findPattern("<source src=\"([^\"]+)\"", html)
            if (sourceLink != null) {
                return@withContext sourceLink
            }

            // Alternative: extract from JSON
            val jsonLink = findPattern("\\{\"file\":\"([^\"]+)\"", html)
            if (jsonLink != null) {
                return@withContext jsonLink.replace("\\", "")
            }

            Log.d(TAG, "No video source found in StreamSB page")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving StreamSB URL: ${e.message}", e)
            null
        }
    }

    /**
     * Extract domain from URL
     */
    private fun extractDomain(url: String): String? {
        val pattern = Pattern.compile("https?://([^/]+)")
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group(1) else null
    }
}
