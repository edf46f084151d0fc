package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.miberix.miberix.R
import com.miberix.miberix.XtreamRadio
import kotlinx.coroutines.CoroutineScope

private val RadioNight = Color(0xFF030816)
private val RadioNavy = Color(0xFF071225)
private val RadioGoldBright = Color(0xFFFFD98D)

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$80$lambda$79`(
    radios: List<XtreamRadio>,
    coroutineScope: CoroutineScope,
    stationListState: LazyListState,
    stationFocusRequesters: List<FocusRequester>
) {
    // Index 0 sends focus to the first station in the list.
    `RadioPlayerScreen$focusStationInstantly`(radios, coroutineScope, stationListState, stationFocusRequesters, 0)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$92$lambda$82$lambda$81`(
    focusedIndex: MutableIntState,
    it: Int
) {
    `RadioPlayerScreen$lambda$49`(focusedIndex, it)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$92$lambda$84$lambda$83`(
    radios: List<XtreamRadio>,
    focusedIndex: MutableIntState,
    heldNavigationStep: MutableIntState,
    index: Int
) {
    // Only a changed index resets the step and stores the clamped index
    if (index != `RadioPlayerScreen$lambda$15`(focusedIndex)) {
        // The held step is cleared before the new index is stored, so the stored index is always
        // within 0..lastIndex.
        `RadioPlayerScreen$lambda$34`(heldNavigationStep, 0)
        // coerceIn needs a non-empty radios list, because with no stations the range is 0..-1 and
        // coerceIn throws.
        `RadioPlayerScreen$lambda$16`(focusedIndex, index.coerceIn(0, radios.lastIndex))
    }
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$92$lambda$86$lambda$85`(
    focusedIndex: MutableIntState,
    radios: List<XtreamRadio>,
    coroutineScope: CoroutineScope,
    stationListState: LazyListState,
    stationFocusRequesters: List<FocusRequester>
) {
    // This refocuses whichever station focusedIndex currently holds, not a fixed one.
    `RadioPlayerScreen$focusStationInstantly`(radios, coroutineScope, stationListState, stationFocusRequesters, `RadioPlayerScreen$lambda$15`(focusedIndex))
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$92$lambda$88$lambda$87`(
    radios: List<XtreamRadio>,
    focusedIndex: MutableIntState,
    heldNavigationStep: MutableIntState
) {
    // A step of -1 moves to the previous station and +1 to the next.
    `RadioPlayerScreen$goToStation`(radios, focusedIndex, heldNavigationStep, -1)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$92$lambda$91$lambda$90`(
    radios: List<XtreamRadio>,
    focusedIndex: MutableIntState,
    heldNavigationStep: MutableIntState
) {
    `RadioPlayerScreen$goToStation`(radios, focusedIndex, heldNavigationStep, 1)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$94$lambda$93`(onRadioSelected: (XtreamRadio) -> Unit, it: XtreamRadio) {
    onRadioSelected(it)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$97$lambda$96$lambda$95`(
    onRadioSelected: (XtreamRadio) -> Unit,
    it: XtreamRadio,
    isPlayerPlaying: MutableState<Boolean>
) {
    // Playing is set to true before onRadioSelected runs, so the callback already sees the playing
    // state.
    `RadioPlayerScreen$lambda$40`(isPlayerPlaying, true)
    onRadioSelected(it)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$99$lambda$98`(
    backButtonStableKey: MutableIntState,
    it: Int
) {
    `RadioPlayerScreen$lambda$43`(backButtonStableKey, it)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$101$lambda$100`(
    isPlayerPlaying: MutableState<Boolean>,
    isLoadingStream: MutableState<Boolean>
) {
    // Playback is marked stopped and loading started together, so the two flags never both show
    // true.
    `RadioPlayerScreen$lambda$40`(isPlayerPlaying, false)
    `RadioPlayerScreen$lambda$46`(isLoadingStream, true)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$103$lambda$102`(
    isPlayerPlaying: MutableState<Boolean>,
    heldNavigationStep: MutableIntState,
    heldNavigationRepeatCount: MutableIntState
) {
    // Stopping playback here also clears the held step and bumps the repeat counter by one per
    // call.
    `RadioPlayerScreen$lambda$40`(isPlayerPlaying, false)
    `RadioPlayerScreen$lambda$34`(heldNavigationStep, 0)
    `RadioPlayerScreen$lambda$37`(heldNavigationRepeatCount, `RadioPlayerScreen$lambda$36`(heldNavigationRepeatCount) + 1)
    Unit
}

private fun `RadioPlayerScreen$lambda$106$lambda$105$lambda$104`(isPlayerPlaying: MutableState<Boolean>) {
    `RadioPlayerScreen$lambda$40`(isPlayerPlaying, false)
    Unit
}

@Composable
private fun RadioPhotoBackground() {
    // Layers draw in declaration order: the mirrored photo first, then the two scrims over it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Background photo mirrored horizontally
        Image(
            painter = painterResource(R.drawable.radio_player_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .scale(scaleX = -1f, scaleY = 1f),
            contentScale = ContentScale.Crop
        )

        // Alpha falls from 0.92 at the left edge to 0.10 at the right, so the left side of the
        // photo is darkest.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0.00f to RadioNight.copy(alpha = 0.92f),
                            0.24f to RadioNight.copy(alpha = 0.72f),
                            0.48f to RadioNight.copy(alpha = 0.42f),
                            0.77f to RadioNavy.copy(alpha = 0.22f),
                            1.00f to Color.Black.copy(alpha = 0.10f)
                        )
                    )
                )
        )

        // The three colours spread evenly at 0, 0.5 and 1, giving 0.20 dark at the top, clear in
        // the middle and 0.46 at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.20f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.46f)
                        )
                    )
                )
        )
    }
}

@Composable
private fun RadioTopBar(
    time: String,
    compact: Boolean,
    backFocusRequester: FocusRequester,
    onMoveDownToFirstStation: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // The back button sits at the start edge and the clock text at the end edge of the same
        // box.
        BackButton(
            compact = compact,
            focusRequester = backFocusRequester,
            onMoveDownToFirstStation = onMoveDownToFirstStation,
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        Text(
            text = time,
            color = RadioGoldBright,
            fontSize = if (compact) 18.sp else 19.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}
