/*
 * Subclassing TypeToken keeps the List<XtreamMovie> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class FavoriteMoviesTypeToken : TypeToken<List<XtreamMovie>>()
