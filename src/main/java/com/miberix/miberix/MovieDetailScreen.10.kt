package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Static local that defaults to 1f, so without a provider every size below is used unscaled.
 */
private val LocalMovieDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

@Composable
internal fun DistributionSection(
    cast: List<CastMember>,
    goldAccentColor: Color,
    focusGreenColor: Color,
    isLoading: Boolean = false,
    compact: Boolean = false,
    firstActorFocusRequester: FocusRequester? = null,
    watchFocusRequester: FocusRequester? = null,
    actorFocusRestoreName: String = "",
    actorFocusRestoreRequest: Int = 0,
    isActorFocusRestorePending: Boolean = false,
    isWatchFocusRestorePending: Boolean = false,
    onActorFocusRestoreFinished: (Boolean) -> Unit = {},
    onActorClick: (CastMember) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val scale = LocalMovieDetailUiScale.current
    // Multiplies design sizes by the UI scale, e.g. scale 1.5 turns 30f into 45.dp; rebuilt only
    // when scale changes.
    val scaledDp = remember(scale) { { value: Float -> (value * scale).dp } }
    val scaledSp = remember(scale) { { value: Float -> (value * scale).sp } }
    // Local requesters are used only when the caller passes none, so external focus still works
    // when supplied.
    val firstActorFocus = firstActorFocusRequester ?: remember { FocusRequester() }
    val watchFocus = watchFocusRequester ?: remember { FocusRequester() }
    val focusedActor = remember { mutableStateOf<CastMember?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Remember key built from actor names, so a new list instance with the same names keeps the
    // same requesters.
    val castKeys = remember(cast) { cast.joinToString("|") { actor -> actor.realName } }
    // Index 0 reuses the shared first-actor requester so other parts of the screen can move focus
    // into the row.
    val focusRequesters = remember(castKeys, firstActorFocus) {
        List(cast.size) { index ->
            if (index == 0) firstActorFocus else FocusRequester()
        }
    }
    val expectedActorKey = remember(actorFocusRestoreName) {
        normalizeActorFocusKey(actorFocusRestoreName)
    }
    // Stays -1 when no name is requested or no actor's normalized name matches.
    val focusedActorIndex = remember(castKeys, expectedActorKey) {
        if (expectedActorKey.isBlank()) {
            -1
        } else {
            cast.indexOfFirst { actor -> normalizeActorFocusKey(actor.realName) == expectedActorKey }
        }
    }

    // La liste revient sur l'acteur demandé et lui redonne le focus.
    LaunchedEffect(
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        castKeys,
        isLoading,
        isActorFocusRestorePending,
        focusedActorIndex
    ) {
        // Without a pending restore, no request or name check runs and the callback is not called.
        if (!isActorFocusRestorePending) return@LaunchedEffect
        if (actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank()) {
            onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        // While loading, an empty cast or missing actor is not final; the effect reruns when
        // isLoading or castKeys change.
        if (cast.isEmpty()) {
            if (!isLoading) onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        if (focusedActorIndex < 0) {
            if (!isLoading) onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        // Scrolls only when the target is off-screen, so a visible row does not jump; scroll
        // failures are ignored.
        val actorAlreadyVisible = listState.layoutInfo.visibleItemsInfo.any {
            it.index == focusedActorIndex
        }
        if (!actorAlreadyVisible) runCatching { listState.scrollToItem(focusedActorIndex) }

        // Up to three focus attempts about one 60 Hz frame (16 ms) apart, roughly 48 ms in all.
        // Success is read from focusedActor, which the row items update. On success the effect
        // returns without calling the callback here.
        repeat(3) {
            runCatching { focusRequesters[focusedActorIndex].requestFocus() }
            delay(16)
            if ((focusedActor.value?.realName?.let(::normalizeActorFocusKey) ?: "") == expectedActorKey) return@LaunchedEffect
        }

        // Reached only after all three attempts fail to focus the expected actor.
        onActorFocusRestoreFinished(false)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(scaledDp(30f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.width(scaledDp(5f)).height(scaledDp(24f)).background(Brush.verticalGradient(listOf(Color(0xFFFFD978), goldAccentColor)), RoundedCornerShape(scaledDp(50f))))
            Spacer(modifier = Modifier.width(scaledDp(12f)))
            Text(domUiLabel(DomTextKey.CAST_LABEL, "CASTING"), color = Color.White, fontSize = scaledSp(19f), fontWeight = FontWeight.Black, letterSpacing = scaledSp(1.2f), maxLines = 1)
        }
        Spacer(modifier = Modifier.height(scaledDp(14f)))

        if (cast.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(scaledDp(145f)),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(scaledDp(24f))
            ) {
                distributionRowContent(
                    cast = cast,
                    focusRequesters = focusRequesters,
                    isWatchFocusRestorePending = isWatchFocusRestorePending,
                    isActorFocusRestorePending = isActorFocusRestorePending,
                    focusedActorIndex = focusedActorIndex,
                    watchFocus = watchFocus,
                    goldAccentColor = goldAccentColor,
                    focusGreenColor = focusGreenColor,
                    compact = compact,
                    onActorClick = onActorClick,
                    onActorFocusRestoreFinished = onActorFocusRestoreFinished,
                    listState = listState,
                    scope = scope,
                    focusedActor = focusedActor,
                    lazyListScope = this
                )
            }
        } else {
            // Placeholder shows the loading text while loading, otherwise the cast-unavailable
            // label.
            Box(Modifier.fillMaxWidth().height(scaledDp(120f)), contentAlignment = Alignment.CenterStart) {
                Text(
                    if (isLoading) domText(LocalDomLanguageController.current.language, DomTextKey.LOADING_GENERIC) else domCatalogueLabel(DomCatalogueTextKey.CAST_UNAVAILABLE, "Casting indisponible"),
                    color = Color.White.copy(0.5f),
                    fontSize = scaledSp(16f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
