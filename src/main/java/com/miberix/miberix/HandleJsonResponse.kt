/*
 * Turns one Wikimedia response into a JSON object or null, and reports retry decisions to the
 * caller through the two Ref holders. A 429 or 5xx status sets a delay from Retry-After, and any
 * other failure status sets stopRetrying. A blank body, non-object JSON or an API error object
 * yields null without touching either flag.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.jvm.internal.Ref
import okhttp3.Response

private suspend fun handleJsonResponse(
    response: Response,
    attemptIndex: Int,
    retryAfterMillis: Ref.ObjectRef<Long?>,
    stopRetrying: Ref.BooleanRef
): JsonObject? {
    val retryable = response.code == 429 || response.code in 500..599
    if (!response.isSuccessful) {
        Log.w("DF_WIKIMEDIA_CAST", "Wikimedia HTTP ${response.code}, tentative ${attemptIndex + 1}/3.")
        if (retryable) {
            // Only a whole-second value converts, so "120" becomes 120000 ms; a date form or a
            // missing header leaves null.
            retryAfterMillis.element = response.header("Retry-After")
                ?.trim()
                ?.toLongOrNull()
                ?.times(1000L)
        } else {
            stopRetrying.element = true
        }
        return null
    }

    val rawBody = response.body?.string()?.takeIf { it.isNotBlank() } ?: return null
    val json = JsonParser.parseString(rawBody).takeIf { it.isJsonObject }?.asJsonObject ?: return null
    val error = json.getAsJsonObject("error")
    if (error != null) {
        Log.w(
            "DF_WIKIMEDIA_CAST",
            "Wikimedia API error=${with(WikimediaCastApi) { error.stringValue("code") }} tentative ${attemptIndex + 1}/3."
        )
        return null
    }

    return json
}
