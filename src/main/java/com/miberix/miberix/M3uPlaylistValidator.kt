/*
 * Probes a playlist URL over HTTP and turns the outcome into a PlaylistValidationResult. validate
 * first parses the string with parseM3uHttpUrlOrNull and returns INVALID_CONTENT when that gives
 * null. Otherwise it passes validateOnce to validateWithSingleRetry. validateOnce makes one
 * request through the shared DomHttpClientProvider client, sorts the response by status code, and
 * hands the lines of a successful body to classifyM3uProbe.
 */
package com.miberix.miberix

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object M3uPlaylistValidator {

    private val client: OkHttpClient = DomHttpClientProvider.client

    suspend fun validate(url: String): PlaylistValidationResult {
        val httpUrl = parseM3uHttpUrlOrNull(url)
            ?: return PlaylistValidationResult.INVALID_CONTENT
        return validateWithSingleRetry { validateOnce(httpUrl) }
    }

    private suspend fun validateOnce(requestUrl: HttpUrl): PlaylistValidationAttempt {
        return try {
            val request = Request.Builder()
                .url(requestUrl)
                .header("User-Agent", "")
                .build()
            val call = client.newCall(request)
            // The call timeout covers the whole call, including reading the body, for at most 25
            // seconds.
            call.timeout().timeout(25L, TimeUnit.SECONDS)
            call.executeCancellable { response ->
                when {
                    // This is checked before the 400..499 range, so a code that
                    // isRetryableValidationHttpCode accepts stays retryable even if it is a 4xx
                    // code.
                    isRetryableValidationHttpCode(response.code) -> PlaylistValidationAttempt.RETRYABLE_FAILURE
                    response.code in 400..499 -> PlaylistValidationAttempt.INVALID_CONTENT
                    !response.isSuccessful -> PlaylistValidationAttempt.CONNECTION_FAILURE
                    else -> {
                        val body = response.body
                            ?: return@executeCancellable PlaylistValidationAttempt.RETRYABLE_FAILURE
                        body.charStream().buffered().useLines { lines ->
                            classifyM3uProbe(lines, requestUrl)
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown before the general Exception handler, so cancellation is never turned into
            // a validation result.
            throw error
        } catch (error: IOException) {
            PlaylistValidationAttempt.RETRYABLE_FAILURE
        } catch (error: IllegalArgumentException) {
            PlaylistValidationAttempt.INVALID_CONTENT
        } catch (error: Exception) {
            PlaylistValidationAttempt.RETRYABLE_FAILURE
        }
    }
}
