/*
 * Turns a link on one of the listed StreamSB-style mirrors into a media URL by scraping the host's
 * embed page in a single request. resolve runs on the IO dispatcher: it takes a video ID from the
 * link, reuses or builds an /e/ embed URL, fetches it with the original link as Referer and passes
 * the HTML to extractDirectUrl. That method scans the page with a ranked list of regexes for mp4,
 * m3u8 or ts addresses and makes the first acceptable one absolute. Any failure is logged and
 * yields null.
 */
package com.dm.dmplayer.scraper.resolver.impl

import android.util.Log
import com.dm.dmplayer.scraper.LinkResolver
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolver for StreamSB and similar video hosting services
 *
 * Handles various StreamSB mirror domains and extracts direct video URLs
 */
class StreamSBResolver : LinkResolver {

    override val id = "streamsb"
    override val name = "StreamSB Resolver"
    override val supportedDomains = listOf(
        "sbplay.org",
        "sbplay1.org",
        "sbplay2.org",
        "sbplay3.org",
        "streamsb.net",
        "sbembed.com",
        "sbembed1.com",
        "sbembed2.com",
        "sbvideo.net",
        "sbfast.com",
        "sbfull.com",
        "sbthe.com",
        "vidmoly.to",
        "vidmoly.me",
        "watchsb.com",
        "tubesb.com"
    )

    /**
     * Shared by all calls on this instance; timeouts are 10 seconds to connect and 15 per read.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Matches a listed domain anywhere in the URL text, ignoring case, not just in the host part.
     */
    override fun canResolve(url: String): Boolean {
        return supportedDomains.any { domain ->
            url.contains(domain, ignoreCase = true)
        }
    }

    override suspend fun resolve(url: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Resolving StreamSB URL: $url")

            // Extract video ID from the URL
            val videoId = extractVideoId(url)
            if (videoId == null) {
                Log.w(TAG, "Could not extract video ID from URL: $url")
                return@withContext null
            }

            Log.d(TAG, "Extracted video ID: $videoId")

            // Get the embed page
            val embedUrl = getEmbedUrl(url, videoId)
            // The original link, not a fixed site root, is sent as Referer.
            val request = Request.Builder()
                .url(embedUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .addHeader("Referer", url)
                .build()

            val response = httpClient.newCall(request).execute()
            // A non-2xx status ends resolution; the response is closed here because the early
            // return skips the later close.
            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to get embed page: ${response.code}")
                response.close()
                return@withContext null
            }

            // A missing body becomes an empty string, which no pattern matches, so resolution ends
            // with null.
            val html = response.body?.string() ?: ""
            response.close()

            // Extract the direct video URL
            val directUrl = extractDirectUrl(html, videoId, embedUrl)
            if (directUrl != null) {
                Log.d(TAG, "Successfully resolved to: $directUrl")
                return@withContext directUrl
            }

            Log.w(TAG, "Could not find direct URL in embed page")
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving StreamSB URL: $url", e)
        }

        return@withContext null
    }

    private fun extractVideoId(url: String): String? {
        // Various URL patterns
        val patterns = listOf(
            "/e/([a-zA-Z0-9]+)",
            "/embed-([a-zA-Z0-9]+)",
            "/v/([a-zA-Z0-9]+)",
            "/watch/([a-zA-Z0-9]+)",
            "/([a-zA-Z0-9]+)\\.html"
        )

        for (patternStr in patterns) {
            val pattern = Pattern.compile(patternStr)
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                return matcher.group(1)
            }
        }

        return null
    }

    private fun getEmbedUrl(originalUrl: String, videoId: String): String {
        val host = extractHost(originalUrl)
        return if (originalUrl.contains("/embed") || originalUrl.contains("/e/")) {
            originalUrl
        } else {
            "https://$host/e/$videoId"
        }
    }

    private fun extractHost(url: String): String {
        val pattern = Pattern.compile("https?://([^/]+)")
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group(1) ?: "sbplay.org" else "sbplay.org"
    }

    /**
     * Seven patterns are tried in order, each over all of its matches; the first URL passing
     * isValidVideoUrl is returned, so the src:, file: and source: property forms win over the
     * jwplayer, $.get and generic keyword forms.
     */
    private fun extractDirectUrl(html: String, videoId: String, embedUrl: String): String? {
        // Look for various patterns of video URLs in HTML
        val patterns = listOf(
            // Look for src property
            "src:\\s*[\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']",
            // Look for file property
            "file:\\s*[\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']",
            // Look for source property
            "source:\\s*[\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']",
            // Look for video URL in src attribute
            "<source[^>]*src=[\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"'][^>]*>",
            // Look for file in jwplayer setup
            "jwplayer[^{]*\\{[^}]*file:\\s*[\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']",
            // Look for $.get calls
            "\\$\\.get\\([\"']([^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']",
            // Generic patterns for video URLs
            "[\"']([^\"']*(?:stream|video|play)[^\"']*\\.(?:mp4|m3u8|ts)[^\"']*)[\"']"
        )

        for (patternStr in patterns) {
            val pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(html)

            while (matcher.find()) {
                val videoUrl = matcher.group(1)
                if (videoUrl != null && isValidVideoUrl(videoUrl)) {
                    // Make sure it's an absolute URL
                    return when {
                        videoUrl.startsWith("//") -> "https:$videoUrl"
                        videoUrl.startsWith("/") -> "https://${extractHost(embedUrl)}$videoUrl"
                        videoUrl.startsWith("http") -> videoUrl
                        else -> URL(URL(embedUrl), videoUrl).toString()
                    }
                }
            }
        }

        return null
    }

    /**
     * The keyword checks use contains, so any captured string holding play, video or stream passes
     * even without a media extension at its end.
     */
    private fun isValidVideoUrl(url: String): Boolean {
        return url.isNotEmpty() &&
                !url.contains("javascript:") &&
                !url.contains("data:") &&
                (url.endsWith(".mp4") ||
                        url.endsWith(".m3u8") ||
                        url.endsWith(".ts") ||
                        url.contains("stream") ||
                        url.contains("video") ||
                        url.contains("play"))
    }

    companion object {
        private const val TAG = "StreamSBResolver"
    }
}
