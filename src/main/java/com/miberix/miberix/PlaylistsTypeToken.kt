/*
 * Subclassing TypeToken keeps the List<Playlist> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class PlaylistsTypeToken : TypeToken<List<Playlist>>()
