package com.dm.dmplayer.api

import android.content.Context
import com.dm.dmplayer.repository.TokenInterceptor
import com.dm.dmplayer.service.LiveStreamService
import com.dm.dmplayer.util.TokenManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services for TMDB and for the app's backend.
 */
object NetworkModule {
    private const val TMDB_BASE_URL = "https://api.themoviedb.org/3/"
    private const val BACKEND_BASE_URL = "https://media-api.example/api/"

    fun createTmdbService(): TmdbService {
        return Retrofit.Builder()
            .baseUrl(TMDB_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbService::class.java)
    }

    /**
     * Backend calls carry the saved token as "Authorization: Bearer <token>" through the TokenInterceptor
     * that LiveTvRepository uses; without a token the request goes out as it is.
     */
    fun createLiveStreamService(context: Context): LiveStreamService {
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(TokenInterceptor(TokenManager(context)))
            .build()

        return Retrofit.Builder()
            .baseUrl(BACKEND_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LiveStreamService::class.java)
    }
}
