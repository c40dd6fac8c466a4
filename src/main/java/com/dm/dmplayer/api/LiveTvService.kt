package com.dm.dmplayer.api

import com.dm.dmplayer.model.LiveStreamResponse
import retrofit2.Response
import retrofit2.http.GET

/**
 * The backend's "content" endpoint, the same call as LiveStreamService.getAllContent.
 */
interface LiveTvService {

    @GET("content")
    suspend fun getLiveContent(): Response<LiveStreamResponse>
}
