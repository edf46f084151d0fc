/*
 * Subclassing TypeToken keeps the List<XtreamMovie> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class RecentMoviesTypeToken : TypeToken<List<XtreamMovie>>()
