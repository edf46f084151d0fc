package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Content for one itemsIndexed entry of the cast row, run once per actor index; items and
 * actorFocusRequesters need an entry for every index it is given.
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
    private val onActorFocusRestoreFinished: (Int) -> Unit,
    private val castListState: LazyListState,
    private val castFocusScope: CoroutineScope,
    private val focusedActorDelegate: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Each parameter has a two-bit slot in changed: 0x6 for scope, 0x30 for index. A slot of
        // 00 means the caller did not say, so the composer is asked.
        var dirty = changed
        if (changed and 0x6 == 0) {
            // 0x4 marks scope as changed and 0x2 as the same, so the later checks can trust the
            // slot without asking again.
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // 0x92 means scope and index are both known to be the same and nothing forces a rerun.
        // Only then is the body skipped; any other pattern, or a set low bit, runs it.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // An index past the end of items or actorFocusRequesters throws here, before any group
            // is opened.
            val actor = this.items[index]
            composer.startReplaceGroup(2119229940)
            sourceInformation(composer, "CN(index,actor)*1916@62516L831,1934@63395L1289,1966@65034L2137,1960@64706L2487:SeriesDetailScreen.kt#8seev3")
            val modifier = Modifier.focusRequester(this.actorFocusRequesters[index])
            sourceInformationMarkerStart(composer, -1040014636, "CC(remember):SeriesDetailScreen.kt#9igjgp")
            var invalid = false
            val p1 = composer.changed(this.isWatchFocusRestorePending) or
                composer.changed(this.isActorFocusRestorePending)
            // True when the index slot already says changed (0x20), or when the slot is unknown
            // and the composer reports a change.
            val p2 = (dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || (dirty and 0x30) == 0x20
            invalid = invalid or p1 or p2 or
                composer.changed(this.actorFocusRestoreTargetIndex) or
                composer.changed(this.resolvedWatchFocusRequester) or
                composer.changed(this.resolvedBackFocusRequester) or
                composer.changedInstance(this.cast)
            var focusPropertiesBlock = composer.rememberedValue()
            // The focus block is rebuilt only when a captured input changes or nothing is
            // remembered yet. Otherwise the same instance is reused, so the modifier chain stays
            // equal between passes.
            if (invalid || focusPropertiesBlock == Composer.Empty) {
                focusPropertiesBlock = ActorFocusPropertiesLambda(
                    this.isWatchFocusRestorePending,
                    this.isActorFocusRestorePending,
                    index,
                    this.actorFocusRestoreTargetIndex,
                    this.resolvedWatchFocusRequester,
                    this.resolvedBackFocusRequester,
                    this.cast,
                )
                composer.updateRememberedValue(focusPropertiesBlock)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val focusedModifier = modifier.focusProperties(focusPropertiesBlock as FocusProperties.() -> Unit)
            sourceInformationMarkerStart(composer, -1039986050, "CC(remember):SeriesDetailScreen.kt#9igjgp")
            // The key handler captures scope as well, so a new item scope also forces a new
            // handler.
            var invalid2 = (dirty and 0xe xor 0x6) > 0x4 && composer.changed(scope) || (dirty and 0x6) == 0x4
            invalid2 = invalid2 or
                composer.changed(this.resolvedWatchFocusRequester) or
                ((dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || (dirty and 0x30) == 0x20) or
                composer.changed(this.resolvedBackFocusRequester) or
                composer.changedInstance(this.cast)
            var keyEventHandler = composer.rememberedValue()
            if (invalid2 || keyEventHandler == Composer.Empty) {
                keyEventHandler = ActorKeyEventLambda(
                    scope,
                    index,
                    this.cast,
                    this.resolvedWatchFocusRequester,
                    this.resolvedBackFocusRequester,
                )
                composer.updateRememberedValue(keyEventHandler)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            val modifier2 = focusedModifier.onPreviewKeyEvent(keyEventHandler as (KeyEvent) -> Boolean)
            val goldAccentColor = this.goldAccentColor
            val focusGreenColor = this.focusGreenColor
            val onActorClick = this.onActorClick
            sourceInformationMarkerStart(composer, -1039932754, "CC(remember):SeriesDetailScreen.kt#9igjgp")
            var invalid3 = false
            val p0 = composer.changed(this.isActorFocusRestorePending)
            val p3 = (dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || (dirty and 0x30) == 0x20
            invalid3 = invalid3 or p0 or p3 or
                composer.changed(this.actorFocusRestoreTargetIndex) or
                composer.changed(this.onActorFocusRestoreFinished) or
                composer.changed(this.castListState) or
                // castFocusScope is compared by identity, so a new scope object rebuilds the
                // handler even if it behaves the same.
                composer.changedInstance(this.castFocusScope)
            var focusRestoreHandler = composer.rememberedValue()
            if (invalid3 || focusRestoreHandler == Composer.Empty) {
                focusRestoreHandler = ActorFocusRestoreLambda(
                    this.isActorFocusRestorePending,
                    index,
                    this.actorFocusRestoreTargetIndex,
                    this.onActorFocusRestoreFinished,
                    this.castListState,
                    this.castFocusScope,
                    this.focusedActorDelegate,
                )
                composer.updateRememberedValue(focusRestoreHandler)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            SeriesActorItem(
                actor = actor,
                goldAccentColor = goldAccentColor,
                focusGreenColor = focusGreenColor,
                modifier = modifier2,
                onFocus = onActorClick,
                onFocusChanged = focusRestoreHandler as Function2<CastMember?, CastMember?, Unit>,
                composer = composer,
                changed = 0,
                changed1 = 0,
            )
            // The group must be closed on every run path that opened it, or later slots in the
            // list would be misread.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses what the last run emitted, including the remembered focus and key handlers.
            composer.skipToGroupEnd()
        }
    }
}
