package com.dm.dmplayer.repository

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" to each request while the repository's token manager holds a token.
 */
class TokenInterceptor(private val repository: LiveTvRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = repository.tokenManager.getToken()
        val request = if (!token.isNullOrEmpty()) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        return chain.proceed(request)
    }
}
