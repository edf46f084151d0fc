/*
 * Subclassing TypeToken keeps the List<XtreamSeries> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class FavoriteSeriesTypeToken : TypeToken<List<XtreamSeries>>()
