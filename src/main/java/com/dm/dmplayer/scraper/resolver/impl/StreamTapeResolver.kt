/*
 * Turns a StreamTape-family page URL into a direct video URL by fetching the page and searching
 * its HTML. canResolve picks URLs by domain, and resolve does the blocking HTTP call on the IO
 * dispatcher. resolve then hands the HTML to extractStreamTapeUrl, which tries four regex
 * strategies in a fixed order and returns the first result that passes isValidVideoUrl, made
 * absolute by makeAbsoluteUrl. A failed request, a page with no match, or any exception is logged
 * and gives null.
 */
package com.dm.dmplayer.scraper.resolver.impl

import android.util.Log
import com.dm.dmplayer.scraper.LinkResolver
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * StreamTape Resolver
 * Handles streamtape.com and variants (streamtape.co, streamtape.net, etc.)
 */
class StreamTapeResolver : LinkResolver {
    
    companion object {
        private const val TAG = "StreamTapeResolver"
    }
    
    /**
     * One client serves every resolve call, with a 10 s connect and 15 s read timeout; redirects
     * are followed, so the HTML read is that of the final page.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    
    override val id: String = "streamtape"
    override val name: String = "StreamTape Resolver"
    
    override val supportedDomains: List<String> = listOf(
        "streamtape.com",
        "streamtape.co",
        "streamtape.net",
        "streamtape.to",
        "strtape.tech",
        "strtape.cloud",
        "tapecontent.net",
        "streamta.pe"
    )
    
    /**
     * This is a case-insensitive substring test, so "STREAMTAPE.COM" matches, and so does any URL
     * that contains a listed domain anywhere, including in its path or query.
     */
    override fun canResolve(url: String): Boolean {
        return supportedDomains.any { domain ->
            url.contains(domain, ignoreCase = true)
        }
    }
    
    /**
     * Returns null on a non-2xx status, when no pattern matches, or when the call or the parsing
     * throws.
     */
    override suspend fun resolve(url: String): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Resolving StreamTape URL: $url")
            
            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .addHeader("Referer", "https://streamtape.com/")
                .build()
            
            val response = httpClient.newCall(request).execute()
            // The response is closed before the early return so its connection is released.
            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to get StreamTape page: ${response.code}")
                response.close()
                return@withContext null
            }
            
            // A missing body becomes an empty string, which no pattern matches, so extraction then
            // yields null.
            val html = response.body?.string() ?: ""
            response.close()
            
            val directUrl = extractStreamTapeUrl(html)
            if (directUrl != null) {
                Log.d(TAG, "Successfully resolved to: $directUrl")
                return@withContext directUrl
            }
            
            Log.w(TAG, "Could not find direct URL in StreamTape page")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving StreamTape URL: $url", e)
        }
        return@withContext null
    }
    
    /**
     * Extract direct video URL from StreamTape HTML
     */
    private fun extractStreamTapeUrl(html: String): String? {
        try {
            // Method 1: Look for direct video URL in HTML
            val directPattern = Pattern.compile("""(?:src|file)\s*[:=]\s*["']([^"']*\.(?:mp4|m3u8)[^"']*)["']""", Pattern.CASE_INSENSITIVE)
            val directMatcher = directPattern.matcher(html)
            if (directMatcher.find()) {
                val url = directMatcher.group(1)
                if (url != null && isValidVideoUrl(url)) {
                    return makeAbsoluteUrl(url)
                }
            }
            
            // Method 2: Extract from token pattern
            val tokenPattern = Pattern.compile("""token=([^&"'\s]+)""")
            val idPattern = Pattern.compile("""id=([^&"'\s]+)""")
            
            val tokenMatcher = tokenPattern.matcher(html)
            val idMatcher = idPattern.matcher(html)
            
            if (tokenMatcher.find() && idMatcher.find()) {
                val token = tokenMatcher.group(1)
                val id = idMatcher.group(1)
                
                if (token != null && id != null) {
                    // Construct the direct video URL
                    val videoUrl = "https://streamtape.com/get_video?id=$id&token=$token"
                    Log.d(TAG, "Constructed StreamTape URL: $videoUrl")
                    return videoUrl
                }
            }
            
            // Method 3: Look for source element
            val sourcePattern = Pattern.compile("""<video[^>]*>.*?<source[^>]*src=["']([^"']*)["'][^>]*.*?</video>""", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
            val sourceMatcher = sourcePattern.matcher(html)
            if (sourceMatcher.find()) {
                val url = sourceMatcher.group(1)
                if (url != null && isValidVideoUrl(url)) {
                    return makeAbsoluteUrl(url)
                }
            }
            
            // Method 4: Look in JavaScript variables
            val jsPatterns = listOf(
                """videoUrl\s*=\s*["']([^"']*)["']""",
                """video_url\s*=\s*["']([^"']*)["']""",
                """src\s*=\s*["']([^"']*streamtape[^"']*)["']""",
                """url\s*=\s*["']([^"']*\.(?:mp4|m3u8)[^"']*)["']"""
            )
            
            // The patterns run in list order and only the first match of each is examined. The
            // first one that passes validation wins.
            for (patternStr in jsPatterns) {
                val pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE)
                val matcher = pattern.matcher(html)
                if (matcher.find()) {
                    val url = matcher.group(1)
                    if (url != null && isValidVideoUrl(url)) {
                        return makeAbsoluteUrl(url)
                    }
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting StreamTape URL", e)
        }
        
        return null
    }
    
    private fun makeAbsoluteUrl(url: String): String {
        return when {
            url.startsWith("http") -> url
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> "https://streamtape.com$url"
            else -> "https://streamtape.com/$url"
        }
    }
    
    /**
     * The value must be non-empty and contain neither "javascript:" nor "data:". It must then end
     * in .mp4 or .m3u8 or contain "video", "stream" or "get_video". So "/a.mp4?t=1" is rejected,
     * because it has a query after the extension and none of the keywords.
     */
    private fun isValidVideoUrl(url: String): Boolean {
        return url.isNotEmpty() && 
               !url.contains("javascript:") && 
               !url.contains("data:") &&
               (url.endsWith(".mp4") || url.endsWith(".m3u8") || url.contains("video") || url.contains("stream") || url.contains("get_video"))
    }
}
