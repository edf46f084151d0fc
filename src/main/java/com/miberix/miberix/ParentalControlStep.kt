package com.miberix.miberix

/**
 * The pages of ParentalControlScreen: the overview, then the PIN entries an action goes through.
 */
internal enum class ParentalControlStep {
    MANAGE,
    VERIFY_CURRENT_PIN,
    ENTER_NEW_PIN,
    CONFIRM_NEW_PIN
}
