/*
 * Builds the focusable actor cards of a horizontal cast row and controls how D-pad focus moves
 * into, along and out of that row. lazyRowContent creates one SeriesDistributionActorItem for the
 * whole list and registers one lazy item per cast member, and each item call picks its actor and
 * focus requester by index. For each card the item remembers three helpers, for focus properties,
 * preview key handling and focus-change reporting, and hands them to SeriesActorItem through its
 * modifier and callback. The pending-restore flags and the target index come from the caller and
 * decide which cards may take focus, so the remembered helpers are rebuilt when those values
 * change.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One instance serves every index of the row; items supplies the card's actor while cast supplies
 * the row bounds for the edge checks, and lazyRowContent passes the same list as both.
 */
internal class SeriesDistributionActorItem(
    private val items: List<CastMember>,
    private val actorFocusRequesters: List<FocusRequester>,
    private val isWatchFocusRestorePending: Boolean,
    private val isActorFocusRestorePending: Boolean,
    private val actorFocusRestoreTargetIndex: Int,
    private val resolvedWatchFocusRequester: FocusRequester,
    private val resolvedBackFocusRequester: FocusRequester,
    private val cast: List<CastMember>,
    private val goldAccentColor: Color,
    private val focusGreenColor: Color,
    private val onActorClick: (CastMember) -> Unit,
    private val onActorFocusRestoreFinished: (Boolean) -> Unit,
    private val castListState: LazyListState,
    private val castFocusScope: CoroutineScope,
    private val focusedActor: MutableState<CastMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items or actorFocusRequesters throws here.
        val actor = this.items[index]
        // The focus block is rebuilt only when a captured input changes, so the modifier chain
        // stays equal between passes.
        val focusPropertiesBlock = remember(
            isWatchFocusRestorePending, isActorFocusRestorePending, index, actorFocusRestoreTargetIndex,
            resolvedWatchFocusRequester, resolvedBackFocusRequester, cast
        ) {
            ActorFocusPropertiesLambda(
                isWatchFocusRestorePending,
                isActorFocusRestorePending,
                index,
                actorFocusRestoreTargetIndex,
                resolvedWatchFocusRequester,
                resolvedBackFocusRequester,
                cast,
            )
        }
        // Keyed on the item's own LazyItemScope as well, so each item slot gets its own handler
        // instance.
        val keyEventHandler = remember(scope, resolvedWatchFocusRequester, index, resolvedBackFocusRequester, cast) {
            ActorKeyEventLambda(scope, index, cast, resolvedWatchFocusRequester, resolvedBackFocusRequester)
        }
        val focusRestoreHandler = remember(
            isActorFocusRestorePending, index, actorFocusRestoreTargetIndex, onActorFocusRestoreFinished,
            castListState, castFocusScope
        ) {
            // The card reports focus changes to this handler, which is built from the restore
            // flag, this card's index, the target index, the finish callback, the list state and
            // the coroutine scope.
            CastFocusChangeHandler(
                isActorFocusRestorePending,
                index,
                actorFocusRestoreTargetIndex,
                onActorFocusRestoreFinished,
                castListState,
                castFocusScope,
                focusedActor,
            )
        }
        // The requester from actorFocusRequesters[index] lets outside code move focus to this card
        // by position, and onPreviewKeyEvent sees each key before the card's own key handling
        // does.
        SeriesActorItem(
            actor = actor,
            goldAccentColor = goldAccentColor,
            focusGreenColor = focusGreenColor,
            modifier = Modifier
                .focusRequester(actorFocusRequesters[index])
                .focusProperties { focusPropertiesBlock(this) }
                .onPreviewKeyEvent(keyEventHandler),
            onClick = onActorClick,
            onFocusChangedActor = focusRestoreHandler,
        )
    }
}

/**
 * Focus rules of one actor card. While a watch restore is pending no card takes focus; while an
 * actor restore is pending only its target does. Up goes to the watch button; the row ends stop
 * Left and Right.
 */
private class ActorFocusPropertiesLambda(
    private val isWatchFocusRestorePending: Boolean,
    private val isActorFocusRestorePending: Boolean,
    private val index: Int,
    private val actorFocusRestoreTargetIndex: Int,
    private val watchFocusRequester: FocusRequester,
    private val backFocusRequester: FocusRequester,
    private val cast: List<CastMember>,
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Example: with no watch restore pending, an actor restore pending and target index 2,
        // only card 2 can take focus and cards 0, 1 and 3 cannot; once neither restore is pending,
        // every card can take focus again.
        properties.canFocus = !isWatchFocusRestorePending &&
            (!isActorFocusRestorePending || index == actorFocusRestoreTargetIndex)
        properties.up = watchFocusRequester
        // Cancelling Down keeps focus in the row when the user presses down on a card.
        properties.down = FocusRequester.Cancel
        if (index == 0) properties.left = FocusRequester.Cancel
        // With a single actor, lastIndex is 0, so that card cancels both Left and Right.
        if (index == cast.lastIndex) properties.right = FocusRequester.Cancel
    }
}

/**
 * Up from any card returns to the watch button; from the first card, Left is held in the row.
 */
private class ActorKeyEventLambda(
    private val scope: LazyItemScope,
    private val index: Int,
    private val cast: List<CastMember>,
    private val watchFocusRequester: FocusRequester,
    private val backFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unhandled, so only the press is acted on.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // A failed focus request is swallowed and the event is still consumed, so Up never
                // falls through to the default focus search.
                runCatching { watchFocusRequester.requestFocus() }
                true
            }
            // Returning true consumes the press, so default navigation never runs; at index 0 Left
            // does nothing, and on any other card it returns false and moves normally.
            Key.DirectionLeft -> index == 0
            Key.DirectionRight -> index == cast.lastIndex
            else -> false
        }
    }
}

/**
 * The cards of the cast row, one per actor, keyed by position and name.
 */
internal fun lazyRowContent(
    cast: List<CastMember>,
    actorFocusRequesters: List<FocusRequester>,
    isWatchFocusRestorePending: Boolean,
    isActorFocusRestorePending: Boolean,
    targetActorIndex: Int,
    watchRequester: FocusRequester,
    backRequester: FocusRequester,
    goldAccentColor: Color,
    focusGreenColor: Color,
    onActorClick: (CastMember) -> Unit,
    onActorFocusRestoreFinished: (Boolean) -> Unit,
    castListState: LazyListState,
    scope: CoroutineScope,
    focusedActor: MutableState<CastMember?>,
    listScope: LazyListScope,
) {
    // Built once per call and shared by all items, so every card reads the same flags, requesters
    // and callbacks.
    val content = SeriesDistributionActorItem(
        items = cast,
        actorFocusRequesters = actorFocusRequesters,
        isWatchFocusRestorePending = isWatchFocusRestorePending,
        isActorFocusRestorePending = isActorFocusRestorePending,
        actorFocusRestoreTargetIndex = targetActorIndex,
        resolvedWatchFocusRequester = watchRequester,
        resolvedBackFocusRequester = backRequester,
        cast = cast,
        goldAccentColor = goldAccentColor,
        focusGreenColor = focusGreenColor,
        onActorClick = onActorClick,
        onActorFocusRestoreFinished = onActorFocusRestoreFinished,
        castListState = castListState,
        castFocusScope = scope,
        focusedActor = focusedActor,
    )
    // The key joins position and real name, so the third actor named X gets "2|X"; the index keeps
    // two actors with the same name distinct. actorFocusRequesters needs at least cast.size
    // entries.
    listScope.items(
        count = cast.size,
        key = ActorItemKey({ index, actor -> "$index|${actor.realName}" }, cast),
        contentType = ActorItemContentType(cast)
    ) { index -> content(this, index) }
}
