package com.dm.dmplayer.scraper

/**
 * Interface for host-specific link resolution
 */
interface LinkResolver {
    val id: String
    val name: String
    val supportedDomains: List<String>
    
    /**
     * Resolve the given video link
     * @param url The initial video link
     * @return The resolved URL, or null
     */
    suspend fun resolve(url: String): String?
    
    /**
     * Check if this resolver can handle the given URL
     */
    fun canResolve(url: String): Boolean
}
