package com.miberix.miberix

import android.content.Context
import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Enrichit la distribution avec les portraits Wikimedia, puis complète avec les portraits
 * R2 et pCloud. Chaque source R2 / pCloud dispose de 1,5 s au plus ; au-delà, elle est ignorée.
 */
suspend fun WikimediaCastApi.enrichMissingPortraits(
    context: Context,
    cast: List<CastMember>
): List<CastMember> {
    if (cast.isEmpty()) return cast
    return coroutineScope {
        // Both fetches start before the Wikimedia call, so their 1.5 s limits run alongside it
        // instead of after it.
        val r2PortraitsDeferred = async {
            withTimeoutOrNull(1_500L) {
                enrichMissingPortraitsFromR2(cast)
            }
        }
        val pCloudPortraitsDeferred = async {
            withTimeoutOrNull(1_500L) {
                enrichMissingPortraitsFromPCloud(cast)
            }
        }
        val wikimediaPortraits = enrichMissingPortraitsFromWikimedia(context, cast)
        // A timed-out R2 fetch yields null, and the unchanged cast is merged in its place.
        val r2Portraits = r2PortraitsDeferred.await() ?: cast
        val portraitsWithR2 = mergeActorPortraitSources(wikimediaPortraits, r2Portraits)
        val pCloudPortraits = pCloudPortraitsDeferred.await()
        // On a pCloud timeout the second merge is skipped and the R2-merged list is returned.
        if (pCloudPortraits == null) {
            Log.d("DF_WIKIMEDIA_CAST", "Délai pCloud dépassé ; les portraits R2 restent affichés.")
            portraitsWithR2
        } else {
            mergeActorPortraitSources(portraitsWithR2, pCloudPortraits)
        }
    }
}
