package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Consuma i tasti Sinistra, Destra e Giù premuti mentre il dialog refresh è aperto.
 */
internal object RefreshDialogNavKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Only key-down is consumed, and Up is not listed. Up and key-up events pass on to normal
     * focus handling.
     */
    override fun invoke(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown &&
            event.key in setOf(
                Key.DirectionLeft,
                Key.DirectionRight,
                Key.DirectionDown
            )
}
