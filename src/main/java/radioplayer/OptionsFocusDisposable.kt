/*
 * On dispose, hands focus back to the options requester, and runCatching swallows any exception
 * the focus request throws.
 */
package radioplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

private class OptionsFocusDisposable(
    private val scope: DisposableEffectScope,
    private val optionsFocusRequester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { optionsFocusRequester.requestFocus() }
    }
}
