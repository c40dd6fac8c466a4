/*
 * Loads a TV show's seasons, a season's episodes and an episode's trailer link through
 * TmdbService, and turns an episode into a Movie. Each network call switches to the IO dispatcher.
 * Each one catches every exception and returns an empty list or null instead of throwing. The
 * three lookups are independent and can be called in any order. convertEpisodeToMovie makes no
 * network call and only copies fields across.
 */
package com.dm.dmplayer.service

import android.content.Context
import android.util.Log

import com.dm.dmplayer.Movie
import com.dm.dmplayer.api.NetworkModule
import com.dm.dmplayer.api.TmdbService
import com.dm.dmplayer.model.TvEpisodeModel
import com.dm.dmplayer.model.TvSeasonModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TvShowDetailsService(private val context: Context) {
    /**
     * A single service instance is created per object and shared by all three suspend methods.
     */
    private val tmdbService: TmdbService = NetworkModule.createTmdbService()
    private val TAG = "TvShowDetailsService"
    
    // Get TV show details with seasons
    suspend fun getTvShowSeasons(tvShowId: Long): List<TvSeasonModel> = withContext(Dispatchers.IO) {
        // A failed request and a show with no seasons both come back as an empty list, so callers
        // cannot tell them apart.
        try {
            val response = tmdbService.getTvDetails(tvShowId, "YOUR_TMDB_API_KEY")
            
            if (response.isSuccessful && response.body() != null) {
                val tvShow = response.body()!!
                val seasons = mutableListOf<TvSeasonModel>()
                
                // Seasons are built from the show's season count; each takes its episode count and
                // air date from the show's entry for that season
                for (i in 1..tvShow.numberOfSeasons) {
                    // The loop starts at 1, so a season numbered 0 is never produced. A null
                    // seasons list, or no entry with that number, gives 0 episodes and a null air
                    // date. For example, with numberOfSeasons 3 and entries only for 1 and 3,
                    // three seasons are returned and Season 2 has 0 episodes.
                    val season = tvShow.seasons?.find { it.seasonNumber == i }
                    seasons.add(
                        TvSeasonModel(
                            id = i.toLong(),
                            name = "Season $i",
                            seasonNumber = i,
                            episodeCount = season?.episodeCount ?: 0,
                            airDate = season?.airDate,
                            posterPath = tvShow.posterPath,
                            overview = "Season $i of ${tvShow.name}"
                        )
                    )
                }
                
                // A labelled return is needed because the body is a lambda passed to withContext.
                return@withContext seasons
            } else {
                Log.e(TAG, "Error fetching TV show details: ${response.code()}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching TV show details", e)
            return@withContext emptyList()
        }
    }
    
    /**
     * Episodes are returned exactly as the service parsed them, with no mapping or filtering.
     */
    suspend fun getSeasonEpisodes(tvShowId: Long, seasonNumber: Int): List<TvEpisodeModel> = withContext(Dispatchers.IO) {
        try {
            val response = tmdbService.getTvSeasonDetails(tvShowId, seasonNumber, "YOUR_TMDB_API_KEY")
            
            if (response.isSuccessful && response.body() != null) {
                Log.d(TAG, "Successfully fetched ${response.body()?.episodes?.size} episodes")
                // A body with a null episodes field yields an empty list rather than null.
                return@withContext response.body()?.episodes ?: emptyList()
            } else {
                Log.e(TAG, "Error fetching season details: ${response.code()}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching season episodes", e)
            return@withContext emptyList()
        }
    }
    
    /**
     * The result is a URL built by getYoutubeUrl, or null when the request fails, nothing matches,
     * or an exception occurs.
     */
    suspend fun getEpisodeTrailer(tvShowId: Long, seasonNumber: Int, episodeNumber: Int): String? = withContext(Dispatchers.IO) {
        try {
            val response = tmdbService.getTvEpisodeVideos(tvShowId, seasonNumber, episodeNumber, "YOUR_TMDB_API_KEY")
            
            if (response.isSuccessful && response.body() != null) {
                // Try to get a YouTube trailer
                val videos = response.body()!!.results
                
                // First try to find an official YouTube trailer, then any YouTube video
                val trailer = videos.find { 
                    // If the list holds a YouTube teaser followed by an official YouTube trailer,
                    // the trailer is chosen. If no official trailer exists, the first YouTube
                    // video of any type is used, such as that teaser.
                    it.type.equals("Trailer", ignoreCase = true) && 
                    it.site.equals("YouTube", ignoreCase = true) && 
                    it.isOfficial 
                } ?: videos.find { 
                    it.site.equals("YouTube", ignoreCase = true)
                }
                
                if (trailer != null) {
                    Log.d(TAG, "Found episode trailer: ${trailer.name}")
                    return@withContext trailer.getYoutubeUrl()
                }
            }
            
            // Both a non-successful response and a response with no YouTube video fall through to
            // here.
            return@withContext null
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching episode videos", e)
            return@withContext null
        }
    }
    
    fun convertEpisodeToMovie(tvShow: Movie, episode: TvEpisodeModel, videoUrl: String? = null): Movie {
        return Movie(
            id = episode.id,
            title = "${tvShow.title} - S${episode.seasonNumber}E${episode.episodeNumber}: ${episode.name}",
            description = episode.overview,
            backgroundImageUrl = tvShow.backgroundImageUrl,
            cardImageUrl = episode.stillUrl ?: tvShow.cardImageUrl,
            videoUrl = videoUrl,
            studio = tvShow.studio,
            category = "tv_episode",
            mediaType = "tv_episode",
            tagline = "${tvShow.id}",
            releaseDate = episode.airDate,
            runtime = episode.runtime,
            voteAverage = episode.voteAverage
        )
    }
}
