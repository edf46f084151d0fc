/*
 * Subclassing TypeToken keeps the List<XtreamRadio> type argument so Gson can deserialize it.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

class RecentRadiosTypeToken : TypeToken<List<XtreamRadio>>()
