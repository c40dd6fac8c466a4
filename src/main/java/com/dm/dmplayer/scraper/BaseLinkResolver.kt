package com.dm.dmplayer.scraper

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Base for host resolvers: resolve() goes to doResolve(), with OkHttp and regex helpers.
 */
abstract class BaseLinkResolver : LinkResolver {

    protected val TAG: String = javaClass.simpleName

    protected val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    abstract suspend fun doResolve(url: String): String?

    override suspend fun resolve(url: String): String? {
        Log.d(TAG, "[$id] Resolving: $url")
        return doResolve(url)
    }

    override fun canResolve(url: String): Boolean {
        return supportedDomains.any { domain -> url.contains(domain, ignoreCase = true) }
    }

    /**
     * GET the url with a browser User-Agent; the body on a 2xx answer, else null.
     */
    protected suspend fun fetchContent(url: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", getRandomUserAgent())
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.d(TAG, "GET $url failed: HTTP ${response.code}")
                    return@withContext null
                }
                response.body?.string()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching $url: ${e.message}")
            null
        }
    }

    /**
     * The given group of the first match of regex in input, or null.
     */
    protected fun findPattern(regex: String, input: String, group: Int = 1): String? {
        val matcher = Pattern.compile(regex).matcher(input)
        return if (matcher.find()) matcher.group(group) else null
    }

    protected fun getRandomUserAgent(): String = USER_AGENTS.random()

    companion object {
        private val USER_AGENTS = listOf(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0"
        )
    }
}
