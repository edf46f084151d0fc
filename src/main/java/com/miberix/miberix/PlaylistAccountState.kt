/*
 * Lists the four states a playlist account can be in.
 */
package com.miberix.miberix

enum class PlaylistAccountState { EXPIRED, OFFLINE, VALID, UNAVAILABLE }
