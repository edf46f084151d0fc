/*
 * Subclassing TypeToken keeps the List<XtreamRadio> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class FavoriteRadiosTypeToken : TypeToken<List<XtreamRadio>>()
