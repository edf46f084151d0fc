package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Static local: providers rarely change it, and a change recomposes the whole subtree. It defaults
 * to 1f when no provider is set.
 */
internal val LocalMovieDetailUiScale = staticCompositionLocalOf { 1f }

// Shows one cast member: the portrait (image or initials fallback), then the actor's name and character.
@Composable
internal fun ActorItem(
    actor: CastMember,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (CastMember) -> Unit = {},
    onFocusChangedActor: (CastMember, Boolean) -> Unit = { _, _ -> }
) {
    val uiScale = LocalMovieDetailUiScale.current
    // The lambdas are rebuilt only when the scale changes; at scale 1.5, 140f gives 210 dp.
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    val scaledSp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }

    val portraitRefreshEpoch by WikimediaCastApi.hostedPortraitRefreshEpoch.collectAsState()
    // Keyed on both the source URL and the epoch so a refresh bump yields a new URL and a new
    // image request, not a cached result.
    val displayedPortraitUrl = remember(actor.imageUrl, portraitRefreshEpoch) {
        WikimediaCastApi.hostedPortraitDisplayUrl(actor.imageUrl, portraitRefreshEpoch)
    }

    var localFocused by remember { mutableStateOf(false) }
    // With indication null, the focus colours are the only visual cue for the selected item.
    val interactionSource = remember { MutableInteractionSource() }

    val itemWidth = scaledDp(140f)
    val portraitSize = scaledDp(86f)

    Column(
        modifier = modifier
            .width(itemWidth)
            .onFocusChanged {
                // The callback fires on focus loss too, with false.
                localFocused = it.isFocused
                onFocusChangedActor(actor, it.isFocused)
            }
            .clickable(interactionSource = interactionSource, indication = null) { onClick(actor) }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The outer box is 8 dp wider than the portrait, 94 dp at scale 1, so the focus shadow and
        // tint show around the portrait.
        Box(
            modifier = Modifier
                .size(scaledDp(8f) + portraitSize)
                .shadow(
                    elevation = scaledDp(if (localFocused) 4f else 2f),
                    shape = CircleShape,
                    clip = false,
                    spotColor = if (localFocused) focusGreenColor.copy(alpha = 0.22f) else Color.Black
                )
                .background(
                    color = if (localFocused) focusGreenColor.copy(alpha = 0.06f) else Color.Transparent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on the URL so a new URL, such as one after a refresh epoch bump, gets a fresh
            // try; otherwise one failure would pin the initials for good.
            var imageLoadFailed by remember(displayedPortraitUrl) { mutableStateOf(false) }
            // A blank URL or a failed load falls back to initials, so the circle is never left
            // empty.
            if (displayedPortraitUrl.isNotBlank() && !imageLoadFailed) {
                val ctx = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(ctx)
                        .data(displayedPortraitUrl)
                        .crossfade(false)
                        .apply {
                                // Wikimedia hosts expect a descriptive User-Agent on requests;
                                // other hosts get Coil's default headers.
                                if (isWikimediaImageUrl(displayedPortraitUrl)) {
                                    setHeader("User-Agent", "DFPlayerPro/1.0.0 (contact: player@mail.example) Android")
                                }
                            }
                        .build(),
                    contentDescription = buildActorPortraitContentDescription(actor),
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = scaledDp(if (localFocused) 3f else 1.5f),
                            color = if (localFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Color(0xFF1A1A1A)),
                    onError = { imageLoadFailed = true },
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = scaledDp(if (localFocused) 3f else 1.5f),
                            color = if (localFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Brush.verticalGradient(listOf(Color(0xFF2A2620), Color(0xFF141414)))),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = buildInitials(actor.realName),
                        color = if (localFocused) focusGreenColor else Color.White,
                        fontSize = scaledSp(20f),
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(scaledDp(8f)))

        Text(
            text = normalizeDisplayText(actor.realName),
            color = if (localFocused) focusGreenColor else Color.White,
            fontSize = scaledSp(14f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = scaledSp(17f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // The fixed height keeps every item the same height even when the character name is empty,
        // so items in a row stay aligned.
        Text(
            text = normalizeDisplayText(actor.characterName),
            modifier = Modifier.height(scaledDp(18f)),
            color = goldAccentColor.copy(alpha = 0.85f),
            fontSize = scaledSp(12f),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = scaledSp(15f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
