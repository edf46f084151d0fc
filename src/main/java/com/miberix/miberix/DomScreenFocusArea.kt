/*
 * Identifies which pane of a screen holds focus.
 */
package com.miberix.miberix

enum class DomScreenFocusArea {
    CATEGORY,
    CONTENT,
}
