/*
 * Disposal for a help dialog DisposableEffect: resets the dialog window's background blur radius
 * to 0, skipping a null window.
 */
package com.miberix.miberix

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class HelpDialogWindowBlurResult(
    private val scope: DisposableEffectScope,
    private val dialogWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // setBackgroundBlurRadius exists only from API 31; exceptions are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { dialogWindow?.setBackgroundBlurRadius(0) }
        }
    }
}
