/*
 * Disposal result that sets the window's background blur radius back to 0 when the effect is
 * disposed.
 */
package com.miberix.miberix

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class LanguageDialogWindowBlurDisposable(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // setBackgroundBlurRadius exists only from API 31 (S), and any exception it throws is
        // swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { window?.setBackgroundBlurRadius(0) }
        }
    }
}
