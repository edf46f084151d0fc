/*
 * A key callback for a channel list that reacts only to the left direction key. On key down it
 * passes all of its captured scope, list state and focus state holders to
 * requestCategoryFocusStable. It implements (KeyEvent) -> Boolean, so an instance can be given
 * directly as a key handler. A return value of true consumes the event, and false lets it continue
 * to other handlers.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

// Left key moves focus back to the category list; both key phases are consumed.
internal class TvScreenCategoryFocusKeyHandler(
    private val scope: CoroutineScope,
    private val focusMoveVersion: MutableState<Int>,
    private val lazyListState: LazyListState,
    private val initialLiveFocusArea: DomScreenFocusArea?,
    private val displayedChannels: List<XtreamChannel>,
    private val categoryFocusTargetSection: MutableState<String?>,
    private val filteredCategories: State<List<XtreamCategory>>,
    private val categoryFocusTargetIndex: MutableState<Int?>,
    private val initialLiveFocusHandoffPending: MutableState<Boolean>,
    private val requestChannelFocus: MutableState<Boolean>,
    private val activeCategoryFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    /**
     * The Boolean result tells Compose whether the event was consumed; true stops it from reaching
     * outer handlers and default focus movement.
     */
    override fun invoke(event: KeyEvent): Boolean {
        when {
            event.key == Key.DirectionLeft -> {
                // The focus request runs only on KeyDown, so one press triggers it once; the
                // matching KeyUp still reaches the return below and is swallowed.
                if (event.type == KeyEventType.KeyDown) {
                    requestCategoryFocusStable(
                        scope,
                        focusMoveVersion,
                        lazyListState,
                        initialLiveFocusArea,
                        displayedChannels,
                        categoryFocusTargetSection,
                        filteredCategories,
                        categoryFocusTargetIndex,
                        initialLiveFocusHandoffPending,
                        requestChannelFocus,
                        activeCategoryFocusRequester
                    )
                }
                return true
            }
        }
        // Every other key returns false, so the focus system and outer handlers still receive it.
        return false
    }
}
