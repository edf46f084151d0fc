/*
 * On disposal, sets the dialog window's background blur radius back to zero.
 */
package com.miberix.miberix

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class WindowBlurDisposable(
    private val scope: DisposableEffectScope,
    private val dialogWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // setBackgroundBlurRadius exists only from API 31 (S), so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null window is skipped, and failures are caught so dispose does not throw.
            runCatching {
                dialogWindow?.setBackgroundBlurRadius(0)
            }
        }
    }
}
