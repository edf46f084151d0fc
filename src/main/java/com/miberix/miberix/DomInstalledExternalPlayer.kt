/*
 * Pairs an external player's id with its application label text.
 */
package com.miberix.miberix

data class DomInstalledExternalPlayer(
    val playerId: DomExternalPlayerId,
    val applicationLabel: String
)
