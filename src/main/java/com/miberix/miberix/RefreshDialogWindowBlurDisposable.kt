/*
 * Removes the background blur from a dialog window when a Compose DisposableEffect ends, only on
 * Android 12 (API S) or later.
 */
package com.miberix.miberix

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class RefreshDialogWindowBlurDisposable(
    private val scope: DisposableEffectScope,
    private val dialogWindow: Window?
) : DisposableEffectResult {
    override fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Radius 0 clears the blur; a null window is skipped and any exception is swallowed by
            // runCatching.
            runCatching { dialogWindow?.setBackgroundBlurRadius(0) }
        }
    }
}
