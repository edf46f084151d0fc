package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Defaults to 1, so the panel renders at its base dp/sp values when no scale is provided.
 */
private val LocalSeriesDetailUiScale = staticCompositionLocalOf { 1f }

@Composable
private fun SeriesHeroContentPanel(
    country: String,
    seriesId: Int,
    title: String,
    year: String,
    seasonCount: Int,
    episodeCount: Int,
    rating: String,
    genre: String,
    plot: String,
    creator: String,
    firstAirDate: String,
    isFavorite: Boolean,
    trailerUrl: String?,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    textGray: Color,
    glassBorder: Color,
    hasCast: Boolean,
    backFocusRequester: FocusRequester,
    watchFocusRequester: FocusRequester,
    trailerFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    firstActorFocusRequester: FocusRequester,
    isActorFocusRestorePending: Boolean,
    isWatchFocusRestorePending: Boolean,
    onWatchClick: () -> Unit,
    onTrailerClick: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    val uiScale = LocalSeriesDetailUiScale.current
    // The lambdas are rebuilt only when the scale changes. Every size in the panel goes through
    // them, so the whole layout scales together (24f at scale 1.5 gives 36 dp).
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    // Text sizes use the same factor as dimensions, so text keeps its proportion to the boxes
    // around it.
    val scaledSp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }
    val heroShape = RoundedCornerShape(scaledDp(24f))
    val language = LocalDomLanguageController.current.language
    // The font size is resolved from the cleaned title, so it matches the text actually shown
    // rather than the raw title.
    val heroDisplayTitle = cleanSeriesTitleForDisplay(seriesRemoveDuplicatedTrailingYear(title, year))
    val heroTitleFontSizeSp = resolveSeriesHeroTitleFontSize(heroDisplayTitle)
    val density = LocalDensity.current
    // The width resets to 0 whenever the title text or its font size changes, so the underline
    // collapses until the next layout measures it again. On first composition it is also 0, and
    // the underline appears one frame later.
    var heroTitleWidthPx by remember(heroDisplayTitle, heroTitleFontSizeSp) { mutableStateOf(0f) }
    val heroTitleWidth = with(density) { heroTitleWidthPx.toDp() }

    Column(
        modifier = modifier
            .shadow(
                elevation = scaledDp(18f),
                shape = heroShape,
                clip = false,
                spotColor = Color.Black
            )
            .border(
                width = scaledDp(1f),
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.25f),
                        Color.White.copy(alpha = 0.05f)
                    )
                ),
                shape = heroShape
            )
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xC0121218),
                        Color(0xA60C0C10)
                    )
                ),
                heroShape
            )
            .padding(
                start = scaledDp(44f),
                top = scaledDp(32f),
                end = scaledDp(44f),
                bottom = scaledDp(28f)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The fixed 100 dp slot keeps the underline and everything below it in the same place
        // whether the title takes one or two lines. For example, at a 40 sp title the line height
        // is 44 sp, and two lines need 88 sp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(100f)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = heroDisplayTitle.uppercase(),
                color = Color.White,
                fontSize = scaledSp(heroTitleFontSizeSp),
                fontWeight = FontWeight.Black,
                lineHeight = scaledSp(heroTitleFontSizeSp + 4f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { result -> heroTitleWidthPx = result.size.width.toFloat() }
            )
        }

        // Underline sized to the measured title width.
        Box(
            modifier = Modifier
                .width(heroTitleWidth)
                .height(scaledDp(2.5f))
                .shadow(
                    scaledDp(6f),
                    RoundedCornerShape(scaledDp(50f)),
                    clip = false,
                    spotColor = goldBright.copy(alpha = 0.55f)
                )
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            goldAccent.copy(alpha = 0.55f),
                            goldBright.copy(alpha = 0.95f),
                            goldAccent.copy(alpha = 0.55f)
                        )
                    ),
                    RoundedCornerShape(scaledDp(50f))
                )
        )

        Spacer(Modifier.height(scaledDp(18f)))

        Row(
            modifier = Modifier.height(scaledDp(44f)),
            horizontalArrangement = Arrangement.spacedBy(scaledDp(14f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SeriesPremiumBadge(Icons.Outlined.CalendarToday, year, width = scaledDp(105f))
            SeriesPremiumBadge(Icons.Outlined.Movie, seriesSeasonCountLabel(seasonCount), width = scaledDp(125f))
            SeriesPremiumBadge(Icons.Outlined.Description, seriesEpisodeCountLabel(episodeCount), width = scaledDp(145f))
            SeriesPremiumBadge(Icons.Outlined.Star, rating, goldBright, scaledDp(100f))
            // The favourite badge reflects isFavorite as a localized yes/no. It recomposes with
            // the favourite button below, since both read the same flag.
            SeriesPremiumBadge(
                Icons.Outlined.Favorite,
                "${domUiLabel(language, DomTextKey.FAVORITE_LABEL, "FAV")}: ${domText(language, if (isFavorite) DomTextKey.YES_ACTION else DomTextKey.NO_ACTION)}",
                Color(0xFFFF4B4B),
                scaledDp(120f)
            )
            SeriesPremiumBadge(
                Icons.Outlined.Movie,
                "${domText(language, DomTextKey.LIST_INFO)} : $seriesId",
                goldBright,
                scaledDp(245f)
            )
        }

        Spacer(Modifier.height(scaledDp(16f)))

        Text(
            text = normalizeSeriesDisplayText(genre),
            color = goldBright,
            fontSize = scaledSp(18f),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            letterSpacing = scaledSp(1f)
        )

        Spacer(Modifier.height(scaledDp(14f)))

        // The fixed 104 dp height holds three 32 sp lines (96 sp at scale 1 and default font
        // scale). Short plots still reserve the same space, so the metadata row and buttons don't
        // shift between series.
        Text(
            text = normalizeSeriesDisplayText(plot),
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(104f)),
            color = textGray,
            fontSize = scaledSp(22f),
            lineHeight = scaledSp(32f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )

        Spacer(Modifier.height(scaledDp(24f)))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(68f))
                .border(
                    width = scaledDp(1.2f),
                    color = Color(0xFF526176).copy(alpha = 0.72f),
                    shape = RoundedCornerShape(scaledDp(12f))
                )
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xE6121927),
                            Color(0xE20C1320)
                        )
                    ),
                    RoundedCornerShape(scaledDp(12f))
                )
                .padding(horizontal = scaledDp(14f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each item gets weight 1, so the three columns share the row width equally whatever
            // the text length.
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domCatalogueLabel(DomCatalogueTextKey.CREATOR, "CRÉATEUR"), creator, Icons.Outlined.Videocam, goldAccent)
            SeriesMetadataVerticalDivider()
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domCatalogueLabel(DomCatalogueTextKey.FIRST_AIR_DATE, "PREMIÈRE DIFFUSION"), firstAirDate, Icons.Outlined.CalendarToday, goldAccent)
            SeriesMetadataVerticalDivider()
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.COUNTRY_LABEL), country, Icons.Outlined.Flag, goldAccent)
        }

        Spacer(Modifier.height(scaledDp(18f)))

        // The weighted spacer absorbs any extra panel height, so the action row sits at the
        // bottom. The 18 dp spacer above guarantees a minimum gap when there is no slack.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDp(20f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null or blank trailer URL counts as no trailer. The trailer button is then left
            // out, and the neighbouring buttons link straight to each other.
            val hasTrailer = !trailerUrl.isNullOrBlank()
            // Moving down reaches the cast row only when there is one.
            val downFocusRequester = if (hasCast) firstActorFocusRequester else FocusRequester.Cancel

            SeriesPremiumActionButton(
                Modifier
                    .focusRequester(watchFocusRequester)
                    .focusProperties {
                        // While an actor focus restore is pending, the watch button refuses focus,
                        // so focus can't settle here instead.
                        canFocus = !isActorFocusRestorePending
                        up = backFocusRequester
                        // Right skips the trailer slot when it isn't composed, so focus never
                        // targets a requester with no attached node.
                        right = if (hasTrailer) trailerFocusRequester else favoriteFocusRequester
                        down = downFocusRequester
                    },
                Icons.Filled.PlayArrow,
                label = domText(language, DomTextKey.WATCH_NOW),
                isPrimary = true,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                onClick = onWatchClick
            )

            if (hasTrailer) {
                SeriesPremiumActionButton(
                    Modifier
                        .focusRequester(trailerFocusRequester)
                        .focusProperties {
                            // This button can't take focus during either pending restore. A
                            // pending watch restore can then only land on the watch button.
                            canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                            left = watchFocusRequester
                            right = favoriteFocusRequester
                            up = backFocusRequester
                            down = downFocusRequester
                        },
                    Icons.Outlined.PlayCircleOutline,
                    label = domCatalogueLabel(DomCatalogueTextKey.TRAILER, "BANDE-ANNONCE"),
                    isPrimary = false,
                    goldAccent = goldAccent,
                    goldBright = goldBright,
                    focusGreen = focusGreen,
                    glassBorder = glassBorder,
                    onClick = onTrailerClick
                )
            }

            SeriesPremiumActionButton(
                Modifier
                    .focusRequester(favoriteFocusRequester)
                    .focusProperties {
                        canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                        // Mirrors the watch button's right link. Left goes to the trailer only
                        // when that button exists.
                        left = if (hasTrailer) trailerFocusRequester else watchFocusRequester
                        up = backFocusRequester
                        down = downFocusRequester
                    },
                if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                if (isFavorite) Color(0xFFFF334D) else Color.Black,
                if (isFavorite) domUiLabel(DomTextKey.REMOVE_FROM_FAVORITES, "RETIRER FAVORI") else domText(language, DomTextKey.FAVORITE_LABEL),
                false,
                goldAccent,
                goldBright,
                focusGreen,
                glassBorder,
                onToggleFavorite
            )
        }
    }
}
