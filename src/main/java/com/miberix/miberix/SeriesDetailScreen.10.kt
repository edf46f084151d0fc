package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks and helpers used by the series distribution section.

// Default callback that ignores cast view toggles.
private val ignoreCastViewToggle: (Boolean) -> Unit = { }

// Default callback that ignores cast selection.
private val ignoreCastSelection: (CastMember) -> Unit = { }

// Scales a font size by the given factor.
private fun scaledFontSize(scale: Float): (Float) -> TextUnit = { size -> (size * scale).sp }

private fun selectedCastValue(selectedCastState: MutableState<CastMember?>): CastMember? =
    selectedCastState.value

// Identity of a cast member as "realName::characterName".
private val castSignature: (CastMember) -> CharSequence = { actor ->
    "${actor.realName}::${actor.characterName}"
}

private fun LazyListScope.seriesDistributionRow(
    discoveredActors: List<CastMember>,
    displayedActors: List<CastMember>,
    browseUnlocked: Boolean,
    browseFallback: Boolean,
    distributionTotal: Int,
    carouselFirstItemFocusRequester: FocusRequester,
    castViewToggleFocusRequester: FocusRequester,
    inactiveWeight: Long,
    cinemaGold: Long,
    toggleCastView: (Boolean) -> Unit,
    setSelectedCast: (CastMember?) -> Unit,
    homeState: LazyListState,
    coroutineScope: CoroutineScope,
    selectedCastState: MutableState<CastMember?>
) {
    // Keys include the index, so two actors with the same real and character names still get
    // distinct keys, which lazy lists require.
    items(
        count = discoveredActors.size,
        key = { actorIndex ->
            val actor = discoveredActors[actorIndex]
            "${actorIndex}|${actor.realName}|${actor.characterName}"
        },
    ) { actorIndex ->
        val actor = discoveredActors[actorIndex]
        // A tile counts as selected only when real name, character name and slug all match a
        // displayed actor.
        val selectedItem = displayedActors.any {
            it.realName == actor.realName &&
                it.characterName == actor.characterName &&
                it.slug == actor.slug
        }
        // In fallback mode the first tile is shown as the archive. Otherwise the first tile, while
        // unselected, opens on its first expanded press and switches off the cast view.
        DistributionCarouselTile(
            actor = actor,
            isArchive = browseFallback && actorIndex == 0,
            trailing = actorStagePlus(actor) ?: 0,
            isSelected = selectedItem,
            carouselBlocked = !browseUnlocked,
            carouselIndex = actorIndex,
            openOnFirstExpandedPress = !browseFallback && actorIndex == 0 && !selectedItem,
            onOpenOnFirstExpandedPress = { toggleCastView(false) },
            focusRequester = if (actorIndex == 0) carouselFirstItemFocusRequester else null,
            onUpFocusRequester = if (actorIndex == 0) castViewToggleFocusRequester else null,
            inactiveAlpha = inactiveWeight.toFloat(),
            stagePlusColor = cinemaGold,
            onClick = { clicked ->
                setSelectedCast(clicked)
                coroutineScope.launch {
                    // The selection is set before scrolling. The scroll is launched because
                    // animateScrollToItem suspends.
                    homeState.animateScrollToItem(index = actorIndex)
                }
            },
        )
    }
}
