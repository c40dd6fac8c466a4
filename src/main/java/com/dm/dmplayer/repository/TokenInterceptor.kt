package com.dm.dmplayer.repository

import com.dm.dmplayer.util.TokenManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" to each request while the token manager holds a token.
 */
class TokenInterceptor(private val tokenManager: TokenManager) : Interceptor {

    constructor(repository: LiveTvRepository) : this(repository.tokenManager)

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenManager.getToken()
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
