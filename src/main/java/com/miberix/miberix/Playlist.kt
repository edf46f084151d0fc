/*
 * Holds one playlist's login details; the PIN fields default to an unprotected playlist with no
 * salt, no hash and zero iterations.
 */
package com.miberix.miberix

data class Playlist(val name: String, val server: String, val username: String, val password: String, val type: String,
                    val pinProtected: Boolean = false, val pinSalt: String? = null,
                    val pinHash: String? = null, val pinIterations: Int = 0,
                    val remoteId: String? = null)
