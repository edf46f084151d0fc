/*
 * Clears the window's background blur when the effect is disposed, by setting the radius to 0 on
 * Android 12 (API 31, S) and above.
 */
package com.miberix.miberix

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class WindowBlurReset(
    private val scope: DisposableEffectScope,
    private val window: Window?
) : DisposableEffectResult {

    override fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { window?.setBackgroundBlurRadius(0) }
        }
    }
}
