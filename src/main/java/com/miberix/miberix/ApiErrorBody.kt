/*
 * Holds a server error's code, message and optional JSON details.
 */
package com.miberix.miberix

import com.google.gson.JsonObject

internal data class ApiErrorBody(
    val code: String = "unknown_error",
    val message: String = "Erreur du serveur.",
    val details: JsonObject? = null,
)
