/*
 * Handles key-down events for one cast item, mirroring those focus rules in code: it moves focus
 * itself or consumes keys so focus cannot leave the row.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun LazyItemScope.ActorNavigationKeyHandler(
    index: Int,
    cast: List<CastMember>,
    resolvedWatchFocusRequester: FocusRequester,
    resolvedBackFocusRequester: FocusRequester,
): (KeyEvent) -> Boolean = { event ->
    when {
        // Key-up and other event types pass through unconsumed.
        event.type != KeyEventType.KeyDown -> false
        event.key == Key.DirectionUp -> {
            // runCatching swallows a failing requestFocus call, for example on an unattached
            // requester, and the key still counts as handled.
            runCatching { resolvedWatchFocusRequester.requestFocus() }
            true
        }
        event.key == Key.DirectionLeft && index == 0 -> {
            runCatching { resolvedBackFocusRequester.requestFocus() }
            true
        }
        // Down is always consumed, and Right only at the last index, so neither can move focus out
        // of the row.
        event.key == Key.DirectionDown -> true
        event.key == Key.DirectionRight && index == cast.lastIndex -> true
        else -> false
    }
}
