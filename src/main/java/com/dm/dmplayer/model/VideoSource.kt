/*
 * Describes one video source and builds the address to load for a given media id. generateUrl
 * returns the tag verbatim when it starts with "http". Otherwise it switches on id across seven
 * fixed ids. Each id gives a movie form, or an episode form when mediaType is "tv" and both season
 * and episode are present. Any other id yields an empty string. The flags, sourceType, userAgent
 * and logoResId are only carried as data, and generateUrl reads none of them.
 */
package com.dm.dmplayer.model

import android.util.Log
import java.io.Serializable

/**
 * With the defaults, a source built from id, name and description alone routes purely by id.
 * Equality compares all ten fields, so the same id with a different tag is a different value.
 */
data class VideoSource(
    val id: String,
    val name: String,
    val description: String,
    val logoResId: Int = 0,
    val supportsMovies: Boolean = true,
    val supportsTV: Boolean = true,
    val requiresEmbeddedPlayer: Boolean = false,
    val sourceType: SourceType = SourceType.DIRECT_URL,
    val userAgent: String? = null,
    val tag: String? = null
) : Serializable {
    /**
     * generateUrl never consults this value; the address depends only on tag and id.
     */
    enum class SourceType {
        DIRECT_URL,      // Use URLs directly
        EMBEDDED_PLAYER, // Needs embedded player
        EXTERNAL_APP     // Opens in external app
    }
    
    /**
     * mediaId is inserted as plain decimal digits. mediaType is matched case-sensitively against
     * "tv", so any other string, including "TV", gets the movie form.
     */
    fun generateUrl(mediaId: Long, mediaType: String, seasonNumber: Int? = null, episodeNumber: Int? = null): String {
        Log.d("VideoSource", "Generating URL - Source: $id, MediaType: $mediaType, ID: $mediaId, Season: $seasonNumber, Episode: $episodeNumber")
        
        // Jika tag berisi URL langsung, gunakan URL tersebut
        if (!tag.isNullOrEmpty() && tag.startsWith("http")) {
            // Any tag starting with "http" (so "https" too) wins over id, and mediaId, season and
            // episode are then ignored; a null, empty or non-URL tag falls through to the id
            // switch.
            Log.d("VideoSource", "Using direct URL from tag: $tag")
            return tag
        }
        
        // Ids match exactly and case-sensitively, so "vidsrc" lands in the else branch; the empty
        // string it returns is the only sign of an unknown id.
        return when (id) {
            "VIDSRC" -> { // VidSrc API
                // A "tv" request missing either season or episode falls to the movie form, still
                // using the series id. For example, mediaId 1399, season 1, episode 2 gives a path
                // ending tv/1399/1/2.
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format untuk series: https://vidsrc.to/embed/tv/{id}/{season}/{episode}
                    val generatedUrl = "https://vidsrc.to/embed/tv/$mediaId/$seasonNumber/$episodeNumber"
                    Log.d("VideoSource", "Generated VidSrc TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format untuk movies: https://vidsrc.to/embed/movie/{id}
                    val generatedUrl = "https://vidsrc.to/embed/movie/$mediaId"
                    Log.d("VideoSource", "Generated VidSrc movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            "SUPEREMBED" -> { // SuperEmbed
                // This source passes the id as query parameters rather than path segments. The
                // episode form appends s and e to the same base, so mediaId 550, season 1, episode
                // 2 ends in video_id=550&tmdb=1&s=1&e=2.
                val baseUrl = "https://multiembed.mov/?video_id=$mediaId&tmdb=1"
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    val generatedUrl = "$baseUrl&s=$seasonNumber&e=$episodeNumber"
                    Log.d("VideoSource", "Generated SuperEmbed TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    Log.d("VideoSource", "Generated SuperEmbed movie URL: $baseUrl")
                    baseUrl
                }
            }
            "EMBEDSU" -> { // Embed.su
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format untuk series: https://embed.su/embed/tv/{id}/{season}/{episode}
                    val generatedUrl = "https://embed.su/embed/tv/$mediaId/$seasonNumber/$episodeNumber"
                    Log.d("VideoSource", "Generated Embed.su TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format untuk movies: https://embed.su/embed/movie/{id}
                    val generatedUrl = "https://embed.su/embed/movie/$mediaId"
                    Log.d("VideoSource", "Generated Embed.su movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            "MOVIESAPI" -> { // MoviesAPI
                // Unlike the sources above, this path has no embed segment: the kind and id follow
                // the host directly.
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format untuk series: https://moviesapi.club/tv/{id}/{season}/{episode}
                    val generatedUrl = "https://moviesapi.club/tv/$mediaId/$seasonNumber/$episodeNumber"
                    Log.d("VideoSource", "Generated MoviesAPI TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format untuk movies: https://moviesapi.club/movie/{id}
                    val generatedUrl = "https://moviesapi.club/movie/$mediaId"
                    Log.d("VideoSource", "Generated MoviesAPI movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            "VIDSRCDEV" -> { // VidSrc.dev
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format for TV shows: https://vidsrc.dev/embed/tv/{id}/{season}/{episode}
                    val generatedUrl = "https://vidsrc.dev/embed/tv/$mediaId/$seasonNumber/$episodeNumber"
                    Log.d("VideoSource", "Generated VidSrc.dev TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format for movies: https://vidsrc.dev/embed/movie/{id}
                    val generatedUrl = "https://vidsrc.dev/embed/movie/$mediaId"
                    Log.d("VideoSource", "Generated VidSrc.dev movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            "VIDFAST" -> { // VidFast
                // Both forms end with the autoPlay=true query parameter, and the log lines here do
                // not name the source.
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format untuk series: https://vidfast.pro/tv/{id}/{season}/{episode}?autoPlay=true
                    val generatedUrl = "https://vidfast.pro/tv/$mediaId/$seasonNumber/$episodeNumber?autoPlay=true"
                    Log.d("VideoSource", "Generated TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format untuk movies: https://vidfast.pro/movie/{id}?autoPlay=true
                    val generatedUrl = "https://vidfast.pro/movie/$mediaId?autoPlay=true"
                    Log.d("VideoSource", "Generated movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            "VIDLINK" -> { // VidLink
                // This is the last known id; anything not matched by here returns an empty string.
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    // Format untuk series: https://vidlink.pro/tv/{id}/{season}/{episode}
                    val generatedUrl = "https://vidlink.pro/tv/$mediaId/$seasonNumber/$episodeNumber"
                    Log.d("VideoSource", "Generated VidLink TV episode URL: $generatedUrl")
                    generatedUrl
                } else {
                    // Format untuk movies: https://vidlink.pro/movie/{id}
                    val generatedUrl = "https://vidlink.pro/movie/$mediaId"
                    Log.d("VideoSource", "Generated VidLink movie URL: $generatedUrl")
                    generatedUrl
                }
            }
            else -> ""
        }
    }
}
