/*
 * Four severity levels for activation status messages, informational through error.
 */
package com.miberix.miberix

enum class ActivationTone {
    INFO,
    SUCCESS,
    WARNING,
    ERROR,
}
