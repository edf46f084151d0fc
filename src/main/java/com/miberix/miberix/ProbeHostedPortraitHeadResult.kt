/*
 * Uses the same mapping as probeHostedPortrait, but returns null instead of a result when the
 * server rejects the request method. This lets a caller tell "no verdict" apart from a real
 * failure.
 */
package com.miberix.miberix

import okhttp3.Response

private suspend fun probeHostedPortraitHeadResult(
    response: Response,
    imageUrl: String
): WikimediaCastApi.HostedPortraitLookupResult? {
    return when {
        response.isSuccessful -> WikimediaCastApi.HostedPortraitLookupResult.Found(imageUrl)
        response.code == 404 || response.code == 410 -> WikimediaCastApi.HostedPortraitLookupResult.NotFound
        // 405/501: the server rejects the method, so this probe gives no verdict.
        response.code == 405 || response.code == 501 -> null
        else -> WikimediaCastApi.HostedPortraitLookupResult.NetworkFailure
    }
}
