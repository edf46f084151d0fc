/*
 * Lists the parental-control operations a caller can request, including none.
 */
package com.miberix.miberix

enum class ParentalControlAction {
    NONE,
    CREATE,
    TOGGLE,
    CHANGE,
    DELETE
}
