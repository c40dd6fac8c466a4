/*
 * Turns a link on one of the listed mirror hosts into a playable media URL by fetching the host's
 * embed page and scraping it. resolve runs on the IO dispatcher. It takes a video ID from the
 * link, reuses or builds an /e/ embed URL, downloads that page and hands the HTML to
 * extractDoodUrl. That method first tries a two-request path: it reads a pass_md5 path from the
 * page, fetches it for a token and appends the token to a /download/ path from the same page. If
 * that fails, it falls back to regex scans for mp4 or m3u8 addresses, and any failure along the
 * way is logged and yields null.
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
 * Resolver for DoodStream and similar services
 *
 * Handles various DoodStream mirror domains and extracts direct download links
 */
class DoodStreamResolver : LinkResolver {

    override val id = "doodstream"
    override val name = "DoodStream Resolver"
    override val supportedDomains = listOf(
        "doodstream.com",
        "dood.to",
        "dood.watch",
        "dood.so",
        "dood.cx",
        "dood.la",
        "dood.ws",
        "dood.sh",
        "dooood.com",
        "dood.pm",
        "doodstream.co",
        "dood.yt",
        "dood.stream",
        "ds2play.com",
        "ds2video.com",
        "d0o0d.com",
        "doods.pro"
    )

    /**
     * One client per resolver instance, reused for both the embed page and the pass_md5 request;
     * connecting may take up to 10 seconds and each read up to 15.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Plain case-insensitive substring test, so a listed domain anywhere in the URL text counts,
     * not only in the host part.
     */
    override fun canResolve(url: String): Boolean {
        return supportedDomains.any { domain ->
            url.contains(domain, ignoreCase = true)
        }
    }

    override suspend fun resolve(url: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Resolving DoodStream URL: $url")

            // Extract video ID from the URL
            val videoId = extractVideoId(url)
            // Without an ID no embed URL can be built, so the call stops before any network
            // request.
            if (videoId == null) {
                Log.w(TAG, "Could not extract video ID from URL: $url")
                return@withContext null
            }

            Log.d(TAG, "Extracted video ID: $videoId")

            // Get the embed page
            val embedUrl = getEmbedUrl(url, videoId)
            // The Referer is always the doodstream.com root, whichever mirror the embed URL points
            // to.
            val request = Request.Builder()
                .url(embedUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .addHeader("Referer", "https://doodstream.com/")
                .build()

            val response = httpClient.newCall(request).execute()
            // A non-2xx status ends resolution; the response is closed here because the early
            // return skips the later close.
            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to get embed page: ${response.code}")
                response.close()
                return@withContext null
            }

            // A missing body becomes an empty string, which matches none of the patterns in
            // extractDoodUrl, so the result is null.
            val html = response.body?.string() ?: ""
            response.close()

            // Extract the direct video URL
            val directUrl = extractDoodUrl(html, embedUrl)
            if (directUrl != null) {
                Log.d(TAG, "Successfully resolved to: $directUrl")
                return@withContext directUrl
            }

            Log.w(TAG, "Could not find direct URL in embed page")
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving DoodStream URL: $url", e)
        }

        return@withContext null
    }

    private fun extractVideoId(url: String): String? {
        // Various URL patterns for different DoodStream formats
        val patterns = listOf(
            "/e/([a-zA-Z0-9]+)",
            "/d/([a-zA-Z0-9]+)",
            "/f/([a-zA-Z0-9]+)",
            "/embed/([a-zA-Z0-9]+)",
            "/v/([a-zA-Z0-9]+)",
            "/([a-zA-Z0-9]+)$"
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

        // If already an embed URL, use it as is
        if (originalUrl.contains("/e/") || originalUrl.contains("/embed/")) {
            return originalUrl
        }

        // Otherwise, construct embed URL
        return "https://$host/e/$videoId"
    }

    /**
     * Returns the text between the scheme and the next slash, port included, and falls back to
     * doodstream.com when the string has no http or https prefix.
     */
    private fun extractHost(url: String): String {
        val pattern = Pattern.compile("https?://([^/]+)")
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group(1) ?: "doodstream.com" else "doodstream.com"
    }

    private fun extractDoodUrl(html: String, embedUrl: String): String? {
        try {
            // Method 1: Look for the pass_md5 path
            val md5Pattern = Pattern.compile("'(/pass_md5/[^']*)'")
            val md5Matcher = md5Pattern.matcher(html)

            if (md5Matcher.find()) {
                val md5Path = md5Matcher.group(1)
                if (md5Path != null) {
                    val host = extractHost(embedUrl)
                    val md5Url = "https://$host$md5Path"

                    Log.d(TAG, "Found MD5 path: $md5Path")

                    // Request the MD5 page to get the token
                    val md5Request = Request.Builder()
                        .url(md5Url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .addHeader("Referer", embedUrl)
                        .build()

                    val md5Response = httpClient.newCall(md5Request).execute()
                    if (md5Response.isSuccessful) {
                        // The whole body, trimmed, is taken as the token; an empty or missing body
                        // skips straight to the regex fallback.
                        val token = md5Response.body?.string()?.trim()
                        md5Response.close()

                        if (!token.isNullOrEmpty()) {
                            Log.d(TAG, "Got token: $token")

                            // Build the direct download URL
                            val downloadPattern = Pattern.compile("\\$\\.get\\('(/download/[^']*)'")
                            val downloadMatcher = downloadPattern.matcher(html)

                            if (downloadMatcher.find()) {
                                val downloadPath = downloadMatcher.group(1)
                                if (downloadPath != null) {
                                    val directUrl = "https://$host$downloadPath$token"
                                    Log.d(TAG, "Built direct URL: $directUrl")
                                    return directUrl
                                }
                            }
                        }
                    } else {
                        // A failed token request is closed and control falls through to Method 2
                        // instead of returning.
                        md5Response.close()
                    }
                }
            }

            // Method 2: Look for direct video sources in the HTML
            val patterns = listOf(
                "file:\\s*[\"']([^\"']*\\.(?:mp4|m3u8)[^\"']*)[\"']",
                "src:\\s*[\"']([^\"']*\\.(?:mp4|m3u8)[^\"']*)[\"']",
                "<source[^>]*src=[\"']([^\"']*\\.(?:mp4|m3u8)[^\"']*)[\"'][^>]*>",
                "[\"']([^\"']*(?:stream|video|download)[^\"']*\\.(?:mp4|m3u8)[^\"']*)[\"']"
            )

            // Patterns run in list order and, within each, matches in page order; the first
            // candidate passing isValidVideoUrl is returned, so an earlier pattern outranks a
            // later one even when its match sits further down the page.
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

        } catch (e: Exception) {
            // Network errors on the token request and malformed URLs in the final step both end
            // here as null instead of propagating.
            Log.e(TAG, "Error extracting DoodStream URL", e)
        }

        return null
    }

    /**
     * Rejects strings containing javascript: or data: anywhere; the extension checks use endsWith,
     * so a URL with a query after .mp4 passes only through one of the keyword checks.
     */
    private fun isValidVideoUrl(url: String): Boolean {
        return url.isNotEmpty() &&
                !url.contains("javascript:") &&
                !url.contains("data:") &&
                (url.endsWith(".mp4") ||
                        url.endsWith(".m3u8") ||
                        url.contains("stream") ||
                        url.contains("video") ||
                        url.contains("download"))
    }

    companion object {
        private const val TAG = "DoodStreamResolver"
    }
}
