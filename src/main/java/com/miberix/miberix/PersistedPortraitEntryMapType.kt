/*
 * Captures the full generic map type so Gson can deserialize persisted portrait entries despite
 * type erasure.
 */
package com.miberix.miberix

import com.google.gson.reflect.TypeToken

private class PersistedPortraitEntryMapType :
    TypeToken<Map<String, WikimediaCastApi.PersistedPortraitEntry>>()
