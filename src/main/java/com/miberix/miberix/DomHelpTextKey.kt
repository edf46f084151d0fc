package com.miberix.miberix

/**
 * Order must match the string order in every helpRow of DomHelpLocalization.
 */
enum class DomHelpTextKey {
    OFFICIAL_MESSAGES,
    NO_MESSAGES,
    MESSAGES_HINT,
    NEW,
    SHORT_LINK_HELP,
    CREATE_SHORT_LINK,
    SHORT_LINK_SERVICE,
    SHORT_LINK_STEPS,
    SHORT_LINK_WARNING,
    LIFETIME_LICENSE,
    SUBSCRIPTION,
    QR_OR_TV_CODE,
    PERMANENT,
    ANNUAL,
}
