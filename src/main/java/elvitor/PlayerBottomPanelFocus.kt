/*
 * Requests focus on the play control when the layout plan reports collapsed; otherwise nothing.
 */
package elvitor

import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusPlayWhenCollapsed(
    plan: SeriesControlsLayoutPlan,
    playFocusRequester: FocusRequester
) {
    if (plan.collapsed) {
        playFocusRequester.requestFocus()
    }
}
