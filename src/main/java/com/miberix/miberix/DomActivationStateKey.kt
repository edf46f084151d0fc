/*
 * Activation states, whose declared order positions the entries in domActivationStateText's lists.
 */
package com.miberix.miberix

enum class DomActivationStateKey {
    PAYMENT_REQUIRED,
    CODE_CANCELLED,
    ACCESS_BLOCKED,
}
