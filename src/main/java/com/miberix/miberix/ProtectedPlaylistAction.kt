/*
 * Enumerates three playlist actions: OPEN, MANAGE and DELETE_EXPIRED.
 */
package com.miberix.miberix

internal enum class ProtectedPlaylistAction { OPEN, MANAGE, DELETE_EXPIRED }
