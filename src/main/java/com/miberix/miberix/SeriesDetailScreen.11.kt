package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Defaults to 1f, so without a provider all sizes stay at their base values.
 */
private val LocalSeriesDetailUiScale = staticCompositionLocalOf { 1f }

@Composable
private fun SeriesActorItem(
    actor: CastMember,
    goldAccentColor: Color,
    focusGreenColor: Color,
    modifier: Modifier = Modifier,
    onClick: (CastMember) -> Unit = {},
    onFocusChangedActor: (CastMember, Boolean) -> Unit = { _, _ -> }
) {
    val uiScale = LocalSeriesDetailUiScale.current
    // Cached per uiScale; at scale 1.5, m(140f) gives 210.dp and sp(14f) gives 21.sp.
    val m: (Float) -> Dp = remember(uiScale) { { v -> (v * uiScale).dp } }
    val sp: (Float) -> TextUnit = remember(uiScale) { { v -> (v * uiScale).sp } }
    // Collecting the epoch here recomposes the card when it changes, so the portrait URL below is
    // rebuilt and reloaded.
    val hostedPortraitEpoch by WikimediaCastApi.hostedPortraitRefreshEpoch.collectAsState()
    // Recomputed only when the actor's URL or the epoch changes, not on every focus-driven
    // recomposition.
    val imageUrl = remember(actor.imageUrl, hostedPortraitEpoch) {
        WikimediaCastApi.hostedPortraitDisplayUrl(actor.imageUrl, hostedPortraitEpoch)
    }

    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    // Taille UNIFORME pour toute la rangée — chaque card a la même largeur
    val cardWidth = m(140f)
    // The portrait box is m(8f) wider than the image, leaving a 4-unit ring on each side for the
    // focus shadow and tint.
    val portraitSize = m(86f)

    // Indication is null because focus is shown by the border, shadow and text colours driven by
    // isFocused.
    Column(
        modifier = modifier
            .width(cardWidth)
            .onFocusChanged {
                isFocused = it.isFocused
                // Called on every focus change, including loss of focus, so the caller sees both
                // transitions.
                onFocusChangedActor(actor, it.isFocused)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick(actor) }
            )
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // Portrait
        Box(
            modifier = Modifier
                .size(portraitSize + m(8f))
                .shadow(
                    elevation = m(if (isFocused) 4f else 2f),
                    shape = CircleShape,
                    spotColor = if (isFocused) focusGreenColor.copy(alpha = 0.22f) else Color.Black,
                    clip = false
                )
                .background(
                    if (isFocused) focusGreenColor.copy(alpha = 0.06f) else Color.Transparent,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on imageUrl so a new URL, including one rebuilt after an epoch bump, gets a
            // fresh try; after a failure, the initials show for that URL only.
            var imgError by remember(imageUrl) { mutableStateOf(false) }
            // A blank URL skips the request and goes straight to the initials.
            if (imageUrl.isNotBlank() && !imgError) {
                val context = LocalContext.current
                val imgRequest = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .crossfade(false)
                    .apply {
                        // Only Wikimedia hosts get the custom User-Agent, since Wikimedia asks
                        // clients to send a descriptive one; other hosts get the default request.
                        if (imageUrl.isSeriesWikimediaImageUrl()) {
                            setHeader(
                                "User-Agent",
                                "DFPlayerPro/1.0.0 (contact: support@app.example) Android"
                            )
                        }
                    }
                    .build()
                // onError flips imgError, which swaps this image for the initials box on the next
                // recomposition.
                AsyncImage(
                    model = imgRequest,
                    contentDescription = buildSeriesActorPortraitContentDescription(actor),
                    contentScale = ContentScale.Crop,
                    onError = { imgError = true },
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = m(if (isFocused) 3f else 1.5f),
                            color = if (isFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Color(0xFF1A1A1A))
                )
            } else {
                // FALLBACK : initiales (pas d'image générique, jamais un bonhomme gris!)
                Box(
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = m(if (isFocused) 3f else 1.5f),
                            color = if (isFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFF2A2620), Color(0xFF141414))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = buildSeriesActorInitials(actor.realName),
                        fontSize = sp(20f),
                        fontWeight = FontWeight.Black,
                        color = if (isFocused) focusGreenColor else Color.White
                    )
                }
            }
        }

        // The name and role lines sit below this fixed gap, so the card height depends only on
        // uiScale.
        Spacer(modifier = Modifier.height(m(8f)))

        // Nom — 1 ligne max
        Text(
            text = normalizeSeriesDisplayText(actor.realName),
            fontSize = sp(14f),
            fontWeight = FontWeight.Bold,
            color = if (isFocused) focusGreenColor else Color.White,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = sp(17f)
        )

        // Rôle — 1 ligne FIXE toujours
        Text(
            text = normalizeSeriesDisplayText(actor.characterName),
            fontSize = sp(12f),
            fontWeight = FontWeight.Normal,
            color = goldAccentColor.copy(alpha = 0.85f),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = sp(15f),
            modifier = Modifier.height(m(18f))
        )
    }
}
