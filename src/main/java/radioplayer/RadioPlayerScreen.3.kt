package radioplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.miberix.miberix.XtreamRadio
import kotlinx.coroutines.CoroutineScope

// Content of the radio player laid out inside the constrained box: top bar, program panel,
// main stage and footer, plus the options sheet and the OLED protection overlay on top.
// Screens shorter than 650dp get the compact sizes.
@Composable
private fun BoxWithConstraintsScope.RadioPlayerScreen(
    radio: XtreamRadio,
    imageUrl: String,
    mainFocus: FocusRequester,
    title: String,
    topBarFocus: FocusRequester,
    programs: List<Any>,
    scope: CoroutineScope,
    listState: LazyListState,
    favorites: List<Any>,
    onBack: () -> Unit,
    showSideArt: Boolean,
    favoriteFocus: FocusRequester,
    optionsFocus: FocusRequester,
    listFocus: FocusRequester,
    onShare: () -> Unit,
    onFavorite: (XtreamRadio) -> Unit,
    onOptions: (XtreamRadio) -> Unit,
    favoriteIds: Set<Any>,
    posterUrl: String,
    backdropUrl: String,
    accentColor: Color,
    seekFocus: FocusRequester,
    playFocus: FocusRequester,
    player: ExoPlayer,
    titleOverride: MutableState<String?>,
    programIndex: MutableIntState,
    pendingIndex: MutableIntState,
    currentIndex: MutableIntState,
    isBuffering: MutableState<Boolean>,
    isFavorite: MutableState<Boolean>,
    playerState: MutableState<Long>,
    lastIndex: MutableIntState,
    optionsOpen: MutableState<Boolean>,
    selectedOption: MutableIntState,
    oledActive: MutableState<Boolean>,
) {
    // maxHeight comes from the enclosing BoxWithConstraints, so every size below follows the
    // available height rather than the screen.
    val compact = maxHeight < 650.dp
    val sideArtWidth = if (compact) 272.dp else 336.dp
    val footerHeight = if (compact) 44.dp else 62.dp
    val gap = if (compact) 18.dp else 26.dp
    val horizontalPadding = if (compact) 24.dp else 34.dp
    val verticalPadding = if (compact) 12.dp else 24.dp
    val topBarHeight = if (compact) 42.dp else 52.dp
    // In compact mode the program panel fills 87% of the row height, and in regular mode it fills
    // all of it.
    val artScale = if (compact) 0.87f else 1f

    // Composed first so it stays behind all of the content.
    RadioPhotoBackground()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RadioTopBar(
            title = title,
            compact = compact,
            focus = topBarFocus,
            onScrollToCurrent = { scrollToCurrent(programs, scope, listState, favorites) },
            onBack = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(topBarHeight),
        )

        Spacer(Modifier.height(if (compact) 4.dp else 10.dp))

        // weight(1f) gives this row whatever height the top bar, spacers and footer leave. For
        // example, a non-compact 720dp box leaves 720 - 48 - 52 - 10 - 8 - 62 = 540dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Moving through the list only records a pending index. The played index changes only
            // through onIndexSelected. The program title falls back to the station name while
            // titleOverride is null.
            RadioProgramPanel(
                stationName = radio.name,
                programTitle = titleOverride.value ?: radio.name,
                programs = programs,
                index = programIndex.intValue,
                favoriteIds = favoriteIds,
                favorites = favorites,
                listState = listState,
                topBarFocus = topBarFocus,
                listFocus = listFocus,
                favoriteFocus = favoriteFocus,
                onIndexChange = { index -> setPendingIndex(pendingIndex, index) },
                onIndexSelected = { index -> selectIndex(programs, programIndex, currentIndex, index) },
                compact = compact,
                modifier = Modifier
                    .width(sideArtWidth)
                    .fillMaxHeight(artScale),
            )

            Spacer(Modifier.width(gap))

            // The next index is programIndex + 1, so on the last program it equals count.
            // onPlayerAction is wrapped in remember(player), so the same callback is kept across
            // recompositions and rebuilt only when the player instance changes.
            RadioMainStage(
                radio = radio,
                stationName = radio.name,
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                accentColor = accentColor,
                imageUrl = imageUrl,
                nextIndex = programIndex.intValue + 1,
                count = programs.size,
                isBuffering = isBuffering.value,
                isFavorite = isFavorite.value,
                showSideArt = showSideArt,
                compact = compact,
                mainFocus = mainFocus,
                topBarFocus = topBarFocus,
                listFocus = listFocus,
                favoriteFocus = favoriteFocus,
                playFocus = playFocus,
                seekFocus = seekFocus,
                onPrevious = { stepPrevious(programIndex, programs, scope, listState, favorites) },
                onNext = { stepNext(programs, currentIndex, programIndex) },
                onPlayerAction = remember(player) { playerAction(player, playerState, currentIndex, lastIndex) },
                onPlayFromStart = { playFromStart(programs, currentIndex, programIndex) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }

        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))

        // Takes the same sideArtWidth and gap as the row above. The footer's fixed height is part
        // of what the weighted row subtracts.
        RadioFooterPanel(
            buffering = isBuffering.value,
            favorite = isFavorite.value,
            showSideArt = showSideArt,
            mainFocus = mainFocus,
            favoriteFocus = favoriteFocus,
            optionsFocus = optionsFocus,
            listFocus = listFocus,
            onShare = onShare,
            onFavoriteClick = { favoriteRadio(onFavorite, radio) },
            onOptionsClick = { openOptions(onOptions, radio, optionsOpen) },
            compact = compact,
            sideArtWidth = sideArtWidth,
            gap = gap,
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight),
        )
    }

    // Composed after the Column so the modal sits above the player content. It is removed from
    // composition as soon as optionsOpen turns false.
    if (optionsOpen.value) {
        RadioOptionsModal(
            radio = radio,
            imageUrl = imageUrl,
            isFavorite = isFavorite.value,
            compact = compact,
            selectedOption = selectedOption.intValue,
            optionsFocus = mainFocus,
            onOptionSelected = { index -> chooseOption(selectedOption, index) },
            onDismissOptions = { closeOptions(optionsOpen, oledActive) },
            onOptionAction = { optionAction(optionsOpen, currentIndex, lastIndex) },
            onOptionsClosed = { hideOptions(optionsOpen) },
        )
    }

    // Drawn last so the protection overlay covers everything, including an open options modal.
    if (oledActive.value) {
        OledScreenProtectionOverlay(
            name = radio.name,
            title = title,
        )
    }
}
