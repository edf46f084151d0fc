/*
 * Builds one shared OkHttpClient lazily from DomHttpClientProvider.client, set for short HTTP/1.1
 * calls that fail fast instead of retrying.
 */
package com.miberix.miberix

import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

object PCloudHttpClient {
    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The pool keeps no idle connections, so each call opens a fresh one; callTimeout caps a
        // whole call at 4 seconds.
        DomHttpClientProvider.client.newBuilder()
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
