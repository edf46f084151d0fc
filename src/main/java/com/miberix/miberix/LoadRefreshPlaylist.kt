package com.miberix.miberix

import android.content.Context

/** Carica l'ultima playlist salvata per il refresh. */
internal fun loadRefreshPlaylist(
    context: Context,
): Playlist? = PlaylistStorage.loadLastPlaylist(context)
