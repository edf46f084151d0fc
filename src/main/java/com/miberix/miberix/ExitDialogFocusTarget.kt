/*
 * Four plain constants, NONE, NO, YES and CLOSE, with no behaviour attached.
 */
package com.miberix.miberix

internal enum class ExitDialogFocusTarget {
    NONE,
    NO,
    YES,
    CLOSE,
}
