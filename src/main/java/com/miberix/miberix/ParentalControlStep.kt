package com.miberix.miberix

/**
 * Private at top level, so only code in this file can use these steps.
 */
private enum class ParentalControlStep {
    MANAGE,
    VERIFY_CURRENT_PIN,
    ENTER_NEW_PIN,
    CONFIRM_NEW_PIN
}
