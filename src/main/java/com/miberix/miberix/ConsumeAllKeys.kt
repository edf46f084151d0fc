/*
 * Key handler that returns true for every KeyEvent, marking each as consumed.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.KeyEvent

private object ConsumeAllKeys : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = true
}
