/*
 * Retrofit endpoint definitions for live content and channels. Each suspend call returns the raw
 * Response wrapping a LiveStreamResponse.
 */
package com.dm.dmplayer.service

import com.dm.dmplayer.model.LiveStreamResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface LiveStreamService {

    

    @GET("content")
    suspend fun getAllContent(): Response<LiveStreamResponse>
    
    @GET("channels/featured")
    suspend fun getFeaturedChannels(): Response<LiveStreamResponse>
    
    @GET("channels")
    suspend fun getAllChannels(): Response<LiveStreamResponse>
    
    /**
     * The category id is substituted into the URL path.
     */
    @GET("channels/category/{categoryId}")
    suspend fun getChannelsByCategory(@Path("categoryId") categoryId: String): Response<LiveStreamResponse>
    
    @GET("channels/{channelId}")
    suspend fun getChannelDetails(@Path("channelId") channelId: String): Response<LiveStreamResponse>
    
    /**
     * The search text is sent as the "query" URL parameter.
     */
    @GET("channels/search")
    suspend fun searchChannels(@Query("query") query: String): Response<LiveStreamResponse>
}
