/*
 * Keys for accessibility labels; their declaration order sets each translation row's label
 * positions.
 */
package com.miberix.miberix

enum class DomAccessibilityTextKey {
    OPEN_SEASONS_LIST,
    CLOSE_SEASONS_LIST,
    SHOW_PASSWORD,
    HIDE_PASSWORD,
    NO_BROWSER_AVAILABLE,
}
