package com.dm.dmplayer.scraper.impl.resolvers

import android.util.Log
import com.dm.dmplayer.scraper.BaseLinkResolver
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * DoodStream resolver
 *
 * This resolver handles URLs from the DoodStream hosts
 */
class DoodStreamResolver : BaseLinkResolver() {

    override val id: String = "doodstream"
    override val name: String = "DoodStream"

    override val supportedDomains: List<String> = listOf(
        "dood.to", "dood.so", "dood.ws", "dood.la", "dood.pm",
        "dood.wf", "doodstream.com", "dooood.com"
    )

    /**
     * Resolve a DoodStream link to get the direct download URL
     */
    override suspend fun doResolve(url: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Resolving DoodStream URL: $url")

            // Get the page content
            val html = fetchContent(url) ?: return@withContext null

            // Extract the pass_md5 hash
            val pass = findPattern("pass_md5\\s*=\\s*'([^']+)'", html)

            if (pass == null) {
                Log.d(TAG, "No pass_md5 found in DoodStream page")
                return@withContext null
            }

            // Extract the token
            val token = findPattern("/pass_md5/([^'\"]+)", html)

            // The match starts after "/pass_md5/" and stops at the first quote. Without both pass
            // and token the method returns null rather than a partial URL.
            if (token == null) {
                Log.d(TAG, "No token found in DoodStream page")
                return@withContext null
            }

            // Construct the direct URL
            val host = extractDomain(url) ?: return@withContext null
            val directUrl = "https://$host/download/$pass/$token"

            // Follow the URL to get the final destination
            val request = Request.Builder()
                .url(directUrl)
                .header("User-Agent", getRandomUserAgent())
                .head()
                .build()

            // HEAD fetches no body. OkHttp follows redirects, so the response's request URL is the
            // final location, not directUrl.
            val response = httpClient.newCall(request).execute()
            val finalUrl = response.request.url.toString()

            Log.d(TAG, "Resolved DoodStream URL: $finalUrl")
            finalUrl
        } catch (e: Exception) {
            // Network and parse failures all become null, so callers see one failure value.
            Log.e(TAG, "Error resolving DoodStream URL: ${e.message}", e)
            null
        }
    }

    /**
     * Extract domain from URL
     */
    private fun extractDomain(url: String): String? {
        // The group keeps any port and stops at the first slash. A URL without http(s) yields
        // null.
        val pattern = Pattern.compile("https?://([^/]+)")
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group(1) else null
    }
}
