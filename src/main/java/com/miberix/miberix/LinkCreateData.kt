/*
 * Holds one LinkSessionWithCode, the data payload carried inside LinkCreateEnvelope.
 */
package com.miberix.miberix

internal data class LinkCreateData(
    val linkSession: LinkSessionWithCode,
)
