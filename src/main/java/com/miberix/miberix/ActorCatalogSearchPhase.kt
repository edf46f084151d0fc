/*
 * Stages of an actor catalog search, from idle through index building, searching and fallback
 * scan.
 */
package com.miberix.miberix

enum class ActorCatalogSearchPhase {
    IDLE,
    LOADING_FILMOGRAPHY,
    BUILDING_INDEX,
    SEARCHING_INDEX,
    FALLBACK_SCAN,
}
