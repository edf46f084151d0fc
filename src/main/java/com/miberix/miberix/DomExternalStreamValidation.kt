package com.miberix.miberix

/**
 * Result of validateExternalStreamUri. Only VALID lets a stream be handed to an external player.
 */
enum class DomExternalStreamValidation {
    VALID,
    EMPTY,
    TOO_LONG,
    CONTROL_CHARACTER,
    MALFORMED,
    UNSUPPORTED_SCHEME,
    MISSING_HOST,
}
