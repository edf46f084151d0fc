/*
 * Suspends until the deferred movie info completes, then returns it or rethrows its failure.
 */
package com.miberix.miberix

import kotlinx.coroutines.Deferred

suspend fun awaitServerInfoDeferred(serverInfoDeferred: Deferred<MovieInfo>): MovieInfo = serverInfoDeferred.await()
