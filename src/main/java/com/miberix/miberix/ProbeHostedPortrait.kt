/*
 * Maps a portrait probe response to a lookup result: success gives Found with the URL, 404 or 410
 * gives NotFound, and any other status gives NetworkFailure.
 */
package com.miberix.miberix

import okhttp3.Response

internal suspend fun probeHostedPortrait(
    response: Response,
    imageUrl: String
): WikimediaCastApi.HostedPortraitLookupResult {
    return when {
        response.isSuccessful -> WikimediaCastApi.HostedPortraitLookupResult.Found(imageUrl)
        response.code == 404 || response.code == 410 -> WikimediaCastApi.HostedPortraitLookupResult.NotFound
        else -> WikimediaCastApi.HostedPortraitLookupResult.NetworkFailure
    }
}
