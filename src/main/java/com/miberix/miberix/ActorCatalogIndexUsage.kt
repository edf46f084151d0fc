/*
 * Whether an actor catalog index is built anew or reused.
 */
package com.miberix.miberix

enum class ActorCatalogIndexUsage {
    BUILDING,
    REUSING,
}
