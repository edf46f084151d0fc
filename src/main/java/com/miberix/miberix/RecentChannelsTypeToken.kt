/*
 * Subclassing TypeToken keeps the List<XtreamChannel> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class RecentChannelsTypeToken : TypeToken<List<XtreamChannel>>()
