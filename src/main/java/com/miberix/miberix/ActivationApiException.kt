/*
 * An IOException that carries an HTTP status, an API code, a message and optional JSON details.
 */
package com.miberix.miberix

import com.google.gson.JsonObject
import java.io.IOException

class ActivationApiException(
    val httpStatus: Int,
    val apiCode: String,
    override val message: String,
    val details: JsonObject? = null,
) : IOException(message)
