/*
 * Renders one cast entry of a lazy list as an ActorItem with focus, key and scroll handling. Focus
 * is blocked during a pending watch restore and limited to the target index during an actor
 * restore. Up goes to the watch requester, while down and moves past either end are cancelled and
 * their key presses consumed. Gaining focus records the actor, ends a matching restore and scrolls
 * the item fully into view.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/**
 * items and actorFocusRequesters are read with the same index, so every index of items needs a
 * requester.
 */
internal class ActorItemContent(
    private val items: List<CastMember>,
    private val actorFocusRequesters: List<FocusRequester>,
    private val isWatchFocusRestorePending: Boolean,
    private val isActorFocusRestorePending: Boolean,
    private val actorFocusRestoreTargetIndex: Int,
    private val resolvedWatchFocusRequester: FocusRequester,
    private val cast: List<CastMember>,
    private val goldAccentColor: Color,
    private val focusGreenColor: Color,
    private val compact: Boolean,
    private val onActorClick: (CastMember) -> Unit,
    private val onActorFocusRestoreFinished: (Boolean) -> Unit,
    private val castListState: LazyListState,
    private val castFocusScope: kotlinx.coroutines.CoroutineScope,
    private val focusedActor: MutableState<CastMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        ActorItem(
            actor = person,
            goldAccentColor = goldAccentColor,
            focusGreenColor = focusGreenColor,
            compact = compact,
            modifier = Modifier
                .focusRequester(actorFocusRequesters[index])
                .focusProperties {
                    // With an actor restore pending for target 2, only item 2 accepts focus; a
                    // pending watch restore blocks every item.
                    canFocus = !isWatchFocusRestorePending && (!isActorFocusRestorePending || index == actorFocusRestoreTargetIndex)
                    up = resolvedWatchFocusRequester
                    down = FocusRequester.Cancel
                    if (index == 0) left = FocusRequester.Cancel
                    // Focus cannot leave through the first item's left side or the last cast
                    // entry's right side.
                    if (index == cast.lastIndex) right = FocusRequester.Cancel
                }
                .onPreviewKeyEvent { event ->
                    event.type == KeyEventType.KeyDown && (
                        event.key == Key.DirectionDown ||
                            (event.key == Key.DirectionLeft && index == 0) ||
                            (event.key == Key.DirectionRight && index == cast.lastIndex)
                    )
                },
            onClick = onActorClick,
            onFocusChangedActor = { focusedPerson, isFocused ->
                if (isFocused) {
                    focusedActor.value = focusedPerson
                    if (isActorFocusRestorePending && index == actorFocusRestoreTargetIndex) {
                        onActorFocusRestoreFinished(true)
                    }
                    // Null when the item is not among the visible items, which also triggers a
                    // scroll.
                    val itemInfo = castListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                    // Example: with a viewport from 0 to 1000, offset 900 and size 200 end at
                    // 1100, past the end, so the list scrolls.
                    if (
                        itemInfo == null ||
                        itemInfo.offset < castListState.layoutInfo.viewportStartOffset ||
                        itemInfo.offset + itemInfo.size > castListState.layoutInfo.viewportEndOffset
                    ) {
                        castFocusScope.launch {
                            // runCatching swallows failures, such as cancellation when another
                            // scroll interrupts this one.
                            runCatching { castListState.animateScrollToItem(index) }
                        }
                    }
                } else if (focusedActor.value == focusedPerson) {
                    // Cleared only if it still names this actor, so a focus already recorded by
                    // another item is kept.
                    focusedActor.value = null
                }
            }
        )
    }
}
