package com.dm.dmplayer.scraper.resolver

import android.util.Log
import com.dm.dmplayer.scraper.LinkResolver
import com.dm.dmplayer.scraper.resolver.impl.DoodStreamResolver
import com.dm.dmplayer.scraper.resolver.impl.StreamSBResolver
import com.dm.dmplayer.scraper.resolver.impl.StreamTapeResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manager class for link resolvers
 * Handles the registration and management of different link resolvers
 */
class LinkResolverManager {
    // List of registered resolvers
    private val resolvers = mutableListOf<LinkResolver>()

    /**
     * Order matters: lookup returns the first resolver whose domains match, so StreamSB is tried
     * before DoodStream and StreamTape.
     */
    init {
        // Register default resolvers
        registerResolver(StreamSBResolver())
        registerResolver(DoodStreamResolver())
        registerResolver(StreamTapeResolver())

        Log.d(TAG, "Initialized LinkResolverManager with ${resolvers.size} resolvers")
    }

    /**
     * Register a new resolver
     */
    fun registerResolver(resolver: LinkResolver) {
        // Nothing rejects duplicates or overlapping domains; the earlier registration wins a
        // lookup.
        resolvers.add(resolver)
        Log.d(TAG, "Registered resolver for hosts: ${resolver.supportedDomains}")
    }

    /**
     * Resolve a link to get the direct download URL
     * Returns null if no resolver can handle the URL or if resolution fails
     */
    suspend fun resolveLink(url: String): String? = withContext(Dispatchers.IO) {
        // A missing resolver, a failed resolution and an exception all return null.
        try {
            Log.d(TAG, "Attempting to resolve URL: $url")

            // Find a resolver that can handle this URL
            val resolver = findResolverForUrl(url)

            if (resolver == null) {
                Log.d(TAG, "No resolver found for URL: $url")
                return@withContext null
            }

            Log.d(TAG, "Using resolver: ${resolver::class.simpleName}")

            // Resolve the link
            val resolvedUrl = resolver.resolve(url)

            if (resolvedUrl != null) {
                Log.d(TAG, "Successfully resolved URL to: $resolvedUrl")
            } else {
                Log.w(TAG, "Resolver failed to resolve URL: $url")
            }

            resolvedUrl
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving URL: $url", e)
            null
        }
    }

    /**
     * Find a resolver that can handle the given URL based on its host
     */
    private fun findResolverForUrl(url: String): LinkResolver? {
        val host = extractHost(url)

        if (host == null) {
            Log.w(TAG, "Could not extract host from URL: $url")
            return null
        }

        // Find a resolver that supports this host
        return resolvers.find { resolver ->
            resolver.supportedDomains.any { supportedHost ->
                host.contains(supportedHost, ignoreCase = true)
            }
        }
    }

    /**
     * Extract the host from a URL
     */
    private fun extractHost(url: String): String? {
        val regex = Regex("https?://([^/]+)")
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)
    }

    /**
     * Check if a URL needs resolution
     * (is a link from a supported host)
     */
    fun needsResolution(url: String): Boolean {
        // This uses only host matching and makes no request, so true does not mean resolution will
        // succeed.
        return findResolverForUrl(url) != null
    }

    /**
     * Get a list of all supported hosts
     */
    fun getSupportedHosts(): List<String> {
        // distinct drops domains listed by more than one resolver and keeps registration order.
        return resolvers.flatMap { it.supportedDomains }.distinct()
    }

    companion object {
        private const val TAG = "LinkResolverManager"
    }
}
