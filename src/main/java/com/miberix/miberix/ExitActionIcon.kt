/*
 * Two plain icon constants, CLOSE and CHECK, with no data or behaviour.
 */
package com.miberix.miberix

internal enum class ExitActionIcon {
    CLOSE,
    CHECK,
}
