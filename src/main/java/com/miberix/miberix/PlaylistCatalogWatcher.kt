/*
 * Polls every 3 seconds, and whenever no background catalog work is running for the connected
 * playlist, turns sync states left as running into interruption errors.
 */
package com.miberix.miberix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Vérifie à faible fréquence que le catalogue connecté ne reste pas bloqué si le worker est interrompu. */
internal suspend fun watchPlaylistCatalog(connectedPlaylistCacheKey:String?, catalogRepository:DomCatalogRepository) {
    // A null key means nothing is connected, so there is nothing to watch.
    val key=connectedPlaylistCacheKey ?: return
    val sections=listOf("live","movies","series","radios")
    // The parameter cannot change, so this loop ends only when the caller's coroutine is
    // cancelled.
    while(connectedPlaylistCacheKey==key){
        delay(3000L)
        if(!DomPremiumBackgroundSync.isPlaylistCatalogWorkRunning(key)){withContext(Dispatchers.IO){
            sections.forEach{section->if(catalogRepository.getSyncState(key,section)?.status=="running")catalogRepository.markSyncError(key,section,"Synchronisation interrompue.")}
            val radios=catalogRepository.getSyncState(key,"radios");val complete=catalogRepository.getSyncState(key,"radios_complete_counts_v1")
            // Radios showing success become an error if the complete-counts pass is still running
            // or has failed.
            if(radios?.status=="success"&&(complete?.status=="running"||complete?.status=="error"))catalogRepository.markSyncError(key,"radios","Synchronisation des radios incomplète.")}}
    }
}
