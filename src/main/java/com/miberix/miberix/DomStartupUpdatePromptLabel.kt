/*
 * Names the two buttons whose text domStartupUpdatePromptLabel returns.
 */
package com.miberix.miberix

enum class DomStartupUpdatePromptLabel {
    LATER,
    UPDATE_NOW,
}
