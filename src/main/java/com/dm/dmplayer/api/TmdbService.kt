/*
 * Declares the TMDB v3 calls that Retrofit turns into HTTP requests against NetworkModule's TMDB
 * base URL. Each call takes the key as an api_key query parameter and returns a Retrofit Response.
 * A non-2xx status therefore comes back as an unsuccessful Response that the caller must check,
 * not as an exception. Every list-style call, whether trending, popular, top rated, discover,
 * search, similar or recommendations, decodes into TrendingMoviesResponse, so movies and shows
 * share one parsing path.
 */
package com.dm.dmplayer.api

import com.dm.dmplayer.model.CreditsResponse
import com.dm.dmplayer.model.GenresResponse
import com.dm.dmplayer.model.MovieItem
import com.dm.dmplayer.model.ReleaseDatesResponse
import com.dm.dmplayer.model.TrendingMoviesResponse
import com.dm.dmplayer.model.TvDetailsResponse
import com.dm.dmplayer.model.TvSeasonDetailsResponse
import com.dm.dmplayer.model.VideosResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3 endpoints, relative to NetworkModule's base URL. Null query values are left out of the
 * request.
 */
interface TmdbService {

    /**
     * page defaults to 1 here and for trending TV, while the popular and top-rated calls need it
     * passed.
     */
    @GET("trending/movie/week")
    suspend fun getTrendingMovies(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int = 1
    ): Response<TrendingMoviesResponse>

    @GET("movie/popular")
    suspend fun getPopularMovies(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int
    ): Response<TrendingMoviesResponse>

    @GET("movie/top_rated")
    suspend fun getTopRatedMovies(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int
    ): Response<TrendingMoviesResponse>

    @GET("trending/tv/week")
    suspend fun getTrendingTVShows(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int = 1
    ): Response<TrendingMoviesResponse>

    @GET("tv/popular")
    suspend fun getPopularTVShows(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int
    ): Response<TrendingMoviesResponse>

    @GET("tv/top_rated")
    suspend fun getTopRatedTVShows(
        @Query("api_key") apiKey: String,
        @Query("page") page: Int
    ): Response<TrendingMoviesResponse>

    /**
     * Null optional filters are left out of the query, so passing only genreId and page gives an
     * unfiltered genre listing; certification.lte is read within certification_country.
     */
    @GET("discover/movie")
    suspend fun getMoviesByGenre(
        @Query("api_key") apiKey: String,
        @Query("with_genres") genreId: Int,
        @Query("page") page: Int,
        @Query("certification_country") certificationCountry: String? = null,
        @Query("certification.lte") certificationLte: String? = null,
        @Query("with_original_language") withOriginalLanguage: String? = null
    ): Response<TrendingMoviesResponse>

    /**
     * Both optional filters are dropped when null; vote_count.gte keeps only shows with at least
     * that many votes.
     */
    @GET("discover/tv")
    suspend fun getShowsByGenre(
        @Query("api_key") apiKey: String,
        @Query("with_genres") genreId: Int,
        @Query("page") page: Int,
        @Query("with_original_language") withOriginalLanguage: String? = null,
        @Query("vote_count.gte") voteCountGte: Int? = null
    ): Response<TrendingMoviesResponse>

    @GET("genre/movie/list")
    suspend fun getMovieGenres(@Query("api_key") apiKey: String): Response<GenresResponse>

    @GET("genre/tv/list")
    suspend fun getTvGenres(@Query("api_key") apiKey: String): Response<GenresResponse>

    /**
     * The movie id fills the {movie_id} segment, so 550 gives movie/550/release_dates.
     */
    @GET("movie/{movie_id}/release_dates")
    suspend fun getMovieCertifications(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<ReleaseDatesResponse>

    /**
     * The multi search returns movies and shows in one list, and MovieItem's mediaType tells them
     * apart.
     */
    @GET("search/multi")
    suspend fun searchContent(
        @Query("api_key") apiKey: String,
        @Query("query") query: String
    ): Response<TrendingMoviesResponse>

    /**
     * Unlike the list calls, this one decodes straight into a single MovieItem.
     */
    @GET("movie/{movie_id}")
    suspend fun getMovieDetails(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<MovieItem>

    /**
     * TV details use their own TvDetailsResponse type, not MovieItem.
     */
    @GET("tv/{tv_id}")
    suspend fun getTvDetails(
        @Path("tv_id") tvId: Long,
        @Query("api_key") apiKey: String
    ): Response<TvDetailsResponse>

    @GET("movie/{movie_id}/credits")
    suspend fun getMovieCredits(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<CreditsResponse>

    /**
     * The similar, recommendations and videos calls come in movie and tv pairs of the same shape;
     * the id passed must be of the kind the path names.
     */
    @GET("movie/{movie_id}/similar")
    suspend fun getSimilarMovies(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<TrendingMoviesResponse>

    @GET("tv/{tv_id}/similar")
    suspend fun getSimilarTvShows(
        @Path("tv_id") tvId: Long,
        @Query("api_key") apiKey: String
    ): Response<TrendingMoviesResponse>

    @GET("movie/{movie_id}/recommendations")
    suspend fun getMovieRecommendations(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<TrendingMoviesResponse>

    @GET("tv/{tv_id}/recommendations")
    suspend fun getTvRecommendations(
        @Path("tv_id") tvId: Long,
        @Query("api_key") apiKey: String
    ): Response<TrendingMoviesResponse>

    @GET("movie/{movie_id}/videos")
    suspend fun getMovieVideos(
        @Path("movie_id") movieId: Long,
        @Query("api_key") apiKey: String
    ): Response<VideosResponse>

    @GET("tv/{tv_id}/videos")
    suspend fun getTvVideos(
        @Path("tv_id") tvId: Long,
        @Query("api_key") apiKey: String
    ): Response<VideosResponse>

    /**
     * For example, tvId 1399 with seasonNumber 2 gives tv/1399/season/2.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    suspend fun getTvSeasonDetails(
        @Path("tv_id") tvId: Long,
        @Path("season_number") seasonNumber: Int,
        @Query("api_key") apiKey: String
    ): Response<TvSeasonDetailsResponse>

    /**
     * All three path segments are required, so tvId 1, season 2 and episode 3 give
     * tv/1/season/2/episode/3/videos.
     */
    @GET("tv/{tv_id}/season/{season_number}/episode/{episode_number}/videos")
    suspend fun getTvEpisodeVideos(
        @Path("tv_id") tvId: Long,
        @Path("season_number") seasonNumber: Int,
        @Path("episode_number") episodeNumber: Int,
        @Query("api_key") apiKey: String
    ): Response<VideosResponse>
}
