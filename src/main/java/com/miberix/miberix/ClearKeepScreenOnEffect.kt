/*
 * Clears the window's keep-screen-on flag when a Compose DisposableEffect is disposed; a null
 * activity or window makes disposal do nothing.
 */
package com.miberix.miberix

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearKeepScreenOnEffect(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }
}
