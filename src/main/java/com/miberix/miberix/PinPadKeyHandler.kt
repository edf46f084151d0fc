/*
 * Turns Compose key events into PIN pad actions. Digit keys append digits, arrows move a selection
 * index over a 4x3 key grid plus a close control, confirm keys activate the selected entry, and
 * Back or Escape dismiss. The selection, busy flag, loaded security state and remembered top
 * column all live in caller-owned mutable states, so the handler keeps no state of its own. Grid
 * navigation and activation need a loaded state with storage available, while digits are appended
 * even when busy.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Maps number row and numpad digit keys to their digit; any other key gives "".
private fun Key.androidDigitCharacter(): String = when (this) {
    Key.Zero, Key.NumPad0 -> "0"
    Key.One, Key.NumPad1 -> "1"
    Key.Two, Key.NumPad2 -> "2"
    Key.Three, Key.NumPad3 -> "3"
    Key.Four, Key.NumPad4 -> "4"
    Key.Five, Key.NumPad5 -> "5"
    Key.Six, Key.NumPad6 -> "6"
    Key.Seven, Key.NumPad7 -> "7"
    Key.Eight, Key.NumPad8 -> "8"
    Key.Nine, Key.NumPad9 -> "9"
    else -> ""
}

/**
 * Returns true for every key it handles, including arrows it ignores, so those events stop here;
 * unlisted keys return false and pass on to other handlers.
 */
private class PinPadKeyHandler(
    private val appendDigit: (String) -> Unit,
    private val closeControlIndex: Int,
    private val onDismiss: () -> Unit,
    private val activateKeyIndex: (Int) -> Unit,
    private val isBusyState: MutableState<Boolean>,
    private val securityStateState: MutableState<ParentalSecurityState?>,
    private val selectedControlIndexState: MutableIntState,
    private val lastTopColumnState: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val digit = event.key.androidDigitCharacter()
        if (digit.isNotEmpty()) {
            // Both press and release are consumed, but the digit is appended only on release, so
            // one keystroke yields one digit.
            if (event.type == KeyEventType.KeyUp) appendDigit(digit)
            return true
        }

        return when (event.key) {
            Key.DirectionLeft, Key.DirectionRight,
            Key.DirectionUp, Key.DirectionDown -> {
                // Arrows act on press; while busy or before the state loads they are consumed with
                // no effect.
                if (event.type == KeyEventType.KeyDown && !isBusyState.value) {
                    val securityState = securityStateState.value
                    if (securityState?.isStorageAvailable == true) {
                        val currentIndex = selectedControlIndexState.intValue
                        // An out-of-range selection is first snapped to 0 instead of being moved.
                        if (currentIndex < 0 || currentIndex > closeControlIndex) {
                            selectedControlIndexState.intValue = 0
                        } else {
                            val resetIndex = selectedControlIndexState.intValue == closeControlIndex
                            // From the close control only Down leaves it, returning to the column
                            // last exited through the top row, clamped to 0..2.
                            if (resetIndex) {
                                if (event.key == Key.DirectionDown) {
                                    selectedControlIndexState.intValue = lastTopColumnState.intValue.coerceIn(0, 2)
                                }
                            } else {
                                // 4x3 digit grid: rows of three keys, indices 0..11
                                var index = selectedControlIndexState.intValue.coerceIn(0, 11)
                                // Example: index 7 gives row 2, col 1; Up gives 4, Right gives 8
                                // and Left gives 6.
                                val row = index / 3
                                val col = index % 3

                                when (event.key) {
                                    Key.DirectionLeft -> if (col > 0) index -= 1
                                    Key.DirectionRight -> if (col < 2) index += 1
                                    Key.DirectionUp -> {
                                        if (row > 0) {
                                            index -= 3
                                        } else {
                                            // Moving Up from the top row remembers the column, so
                                            // a later Down from the close control can come back to
                                            // it.
                                            lastTopColumnState.intValue = col
                                            index = closeControlIndex
                                        }
                                    }

                                    // Edges clamp: Left at col 0, Right at col 2 and Down on row 3
                                    // leave the index unchanged.
                                    Key.DirectionDown -> if (row < 3) index += 3
                                    else -> Unit
                                }
                                selectedControlIndexState.intValue = index
                            }
                        }
                    } else if (securityStateState.value != null) {
                        selectedControlIndexState.intValue = closeControlIndex
                    }
                }
                true
            }

            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp && !isBusyState.value) {
                    val currentIndex = selectedControlIndexState.intValue
                    // An out-of-range index is reset to 0 without acting, so the next confirm
                    // targets a valid entry.
                    if (currentIndex < 0 || currentIndex > closeControlIndex) {
                        selectedControlIndexState.intValue = 0
                    } else {
                        // The close control dismisses regardless of storage; grid keys activate
                        // only when storage is available.
                        if (selectedControlIndexState.intValue == closeControlIndex) {
                            onDismiss()
                        } else {
                            val securityState = securityStateState.value
                            if (securityState?.isStorageAvailable == true) {
                                activateKeyIndex(selectedControlIndexState.intValue)
                            }
                        }
                    }
                }
                true
            }

            Key.Back,
            Key.Escape -> {
                // Dismisses on release and not while busy, matching the confirm keys.
                if (event.type == KeyEventType.KeyUp && !isBusyState.value) {
                    onDismiss()
                }
                true
            }

            else -> false
        }
    }
}
