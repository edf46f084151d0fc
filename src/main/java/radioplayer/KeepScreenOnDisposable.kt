/*
 * Clears the root view's keep-screen-on flag when the effect is disposed, so the display can sleep
 * again.
 */
package radioplayer

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val rootView: View) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = false
    }
}
