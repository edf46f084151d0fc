/*
 * Passes a synopsis lookup by stream id to PCloudSynopsisApi and returns its nullable result as
 * is.
 */
package com.miberix.miberix

suspend fun fetchPCloudSynopsis(streamId: Int): String? = PCloudSynopsisApi.getSynopsis(streamId)
