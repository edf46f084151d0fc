/*
 * Asks XtreamApi whether this playlist's account can be added.
 */
package com.miberix.miberix

internal suspend fun Playlist.validationResult(): PlaylistValidationResult {
    return XtreamApi.validateAccountForAddition(this)
}
