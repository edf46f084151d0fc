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
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Size multiplier for every dp and sp on this screen; it is 1 when no value is provided. Being
 * static, a new value recomposes everything below the provider rather than only its readers.
 */
private val LocalMovieDetailUiScale = staticCompositionLocalOf { 1f }

@Composable
private fun MovieHeroContentPanel(
    title: String,
    year: String,
    duration: String,
    format: String,
    rating: String,
    genre: String,
    plot: String,
    director: String,
    releaseDate: String,
    country: String,
    favoriteValue: String,
    playlistId: String,
    isFavorite: Boolean,
    trailerUrl: String?,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    textGray: Color,
    glassBorder: Color,
    compact: Boolean,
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
    val language = LocalDomLanguageController.current.language
    val uiScale = LocalMovieDetailUiScale.current
    // These local extensions shadow the library dp and sp, so every size here scales with uiScale.
    // For example, 24f.dp() at uiScale 0.75 gives 18.dp. Int literals such as 0.dp still use the
    // unscaled library version.
    fun Float.dp(): Dp = (this * uiScale).dp
    fun Float.sp(): TextUnit = (this * uiScale).sp
    val panelShape = RoundedCornerShape(24f.dp())
    // The repeated trailing year is removed before the general cleanup, so the year is compared
    // against the raw title.
    val safeTitle = cleanMovieTitleForDisplay(removeDuplicatedTrailingYear(title, year))
    val titleTextSize = resolveHeroTitleFontSize(safeTitle)
    // Measured title width in pixels; the underline below the title follows it.
    val heroTitleWidth = remember(safeTitle, titleTextSize) { mutableStateOf(0f) }
    // The measured width is already in scaled pixels, so only density is applied here, not
    // uiScale.
    val heroTitleUnderlineWidth = with(LocalDensity.current) {
        heroTitleWidth.value.toDp()
    }

    Column(
        modifier = modifier
            .shadow(18f.dp(), panelShape, clip = false, spotColor = Color.Black)
            .border(
                1f.dp(),
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.25f), Color.White.copy(alpha = 0.05f))),
                panelShape
            )
            .background(
                Brush.horizontalGradient(listOf(Color(0xC0121218), Color(0xA60C0C10))),
                panelShape
            )
            .padding(
                start = 44f.dp(),
                top = 32f.dp(),
                end = 44f.dp(),
                bottom = 28f.dp()
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100f.dp()),
            contentAlignment = Alignment.CenterStart
        ) {
            // With softWrap off, only explicit line breaks can produce the second allowed line. A
            // long single-line title is ellipsized at the box width instead of wrapping.
            Text(
                text = safeTitle.uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = titleTextSize.sp(),
                fontWeight = FontWeight.Black,
                lineHeight = (titleTextSize + 4f).sp(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                onTextLayout = { result -> heroTitleWidth.value = result.size.width.toFloat() }
            )
        }

        // The underline matches the rendered title width, not the panel width, and is bounded by
        // the box the title is measured in.
        Box(
            modifier = Modifier
                .width(heroTitleUnderlineWidth)
                .height(2.5f.dp())
                .shadow(6f.dp(), RoundedCornerShape(50f.dp()), clip = false, spotColor = goldBright.copy(alpha = 0.55f))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            goldAccent.copy(alpha = 0.55f),
                            goldBright.copy(alpha = 0.95f),
                            goldAccent.copy(alpha = 0.55f)
                        )
                    ),
                    RoundedCornerShape(50f.dp())
                )
        )

        Spacer(modifier = Modifier.height(18f.dp()))

        Row(
            modifier = Modifier.height(44f.dp()),
            horizontalArrangement = Arrangement.spacedBy(14f.dp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumBadge(Icons.Outlined.CalendarToday, year, width = 105f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Schedule, duration, width = 125f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Description, format, width = 95f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Star, rating, goldBright, width = 100f.dp(), compact = compact)
            // An em dash marks a missing favourite count and hides the whole badge rather than
            // showing a placeholder.
            if (favoriteValue != "—") {
                val favoriteBadgeText = "${domUiLabel(language, DomTextKey.FAVORITE_LABEL, "FAV")}: $favoriteValue"
                PremiumBadge(Icons.Outlined.Favorite, favoriteBadgeText, Color(0xFFFF4B4B), width = 120f.dp(), compact = compact)
            }
            // This badge is given the widest slot because it holds a label plus the playlist id.
            PremiumBadge(Icons.Outlined.Movie, "${domText(language, DomTextKey.LIST_INFO)} : $playlistId", goldBright, width = 245f.dp(), compact = compact)
        }

        Spacer(modifier = Modifier.height(16f.dp()))

        Text(
            text = genre.normalizeDisplayText(),
            color = goldBright,
            fontSize = 18f.sp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 1f.sp(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )

        Spacer(modifier = Modifier.height(14f.dp()))

        // Three lines at a 32sp line height take 96sp, which fits the fixed 104 height when the
        // system font scale is 1. With softWrap off, only explicit line breaks split the plot.
        Text(
            text = plot.normalizeDisplayText(),
            color = textGray,
            fontSize = 22f.sp(),
            lineHeight = 32f.sp(),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier
                .fillMaxWidth()
                .height(104f.dp())
        )

        Spacer(modifier = Modifier.height(24f.dp()))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68f.dp())
                .border(
                    1.2f.dp(),
                    Color(0xFF526176).copy(alpha = 0.72f),
                    RoundedCornerShape(12f.dp())
                )
                .background(
                    Brush.horizontalGradient(listOf(Color(0xE6121927), Color(0xE20C1320))),
                    RoundedCornerShape(12f.dp())
                )
                .padding(horizontal = 14f.dp(), vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.DIRECTOR_LABEL), director, Icons.Outlined.Videocam, goldAccent)
            MetadataVerticalDivider()
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.RELEASE_DATE_LABEL), releaseDate, Icons.Outlined.CalendarToday, goldAccent)
            MetadataVerticalDivider()
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.COUNTRY_LABEL), country, Icons.Outlined.Flag, goldAccent)
        }

        Spacer(modifier = Modifier.height(18f.dp()))
        // This weighted spacer pushes the action row to the bottom of the panel and needs a
        // bounded height from the caller's modifier. The 18 spacer above keeps a minimum gap when
        // no space is left.
        Spacer(modifier = Modifier.weight(1f))

        // A null or blank URL removes the trailer button, and the watch and favourite focus links
        // then bypass it.
        val hasTrailer = !trailerUrl.isNullOrBlank()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20f.dp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumActionButton(
                modifier = Modifier
                    .focusRequester(watchFocusRequester)
                    .focusProperties {
                        // While focus is being restored to the cast row, this button refuses
                        // focus, so the restore cannot land here first. It stays focusable during
                        // a watch restore because it is the target.
                        if (isActorFocusRestorePending) canFocus = false
                        up = backFocusRequester
                        if (hasTrailer) {
                            right = trailerFocusRequester
                        } else {
                            right = favoriteFocusRequester
                        }
                        // Down is set only when a cast row exists; otherwise the default focus
                        // search applies.
                        if (hasCast) down = firstActorFocusRequester
                    },
                icon = Icons.Filled.PlayArrow,
                text = domText(language, DomTextKey.WATCH_NOW),
                primary = true,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                compact = compact,
                onClick = onWatchClick
            )

            if (hasTrailer) {
                PremiumActionButton(
                    modifier = Modifier
                        .focusRequester(trailerFocusRequester)
                        .focusProperties {
                            // The trailer button is blocked during both restores, so neither
                            // restore can be captured by it.
                            if (isActorFocusRestorePending || isWatchFocusRestorePending) canFocus = false
                            up = backFocusRequester
                            left = watchFocusRequester
                            right = favoriteFocusRequester
                            if (hasCast) down = firstActorFocusRequester
                        },
                    icon = Icons.Outlined.PlayCircleOutline,
                    text = domCatalogueLabel(DomCatalogueTextKey.TRAILER, "BANDE-ANNONCE"),
                    primary = false,
                    goldAccent = goldAccent,
                    goldBright = goldBright,
                    focusGreen = focusGreen,
                    glassBorder = glassBorder,
                    compact = compact,
                    onClick = onTrailerClick
                )
            }

            PremiumActionButton(
                modifier = Modifier
                    .focusRequester(favoriteFocusRequester)
                    .focusProperties {
                        // Same blocking rule as the trailer button. The left link skips to watch
                        // when there is no trailer.
                        if (isActorFocusRestorePending || isWatchFocusRestorePending) canFocus = false
                        up = backFocusRequester
                        if (hasTrailer) {
                            left = trailerFocusRequester
                        } else {
                            left = watchFocusRequester
                        }
                        if (hasCast) down = firstActorFocusRequester
                    },
                icon = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                color = if (isFavorite) Color(0xFFFF334D) else Color.Black,
                text = if (isFavorite) domUiLabel(DomTextKey.REMOVE_FROM_FAVORITES, "RETIRER FAVORI") else domText(language, DomTextKey.FAVORITE_LABEL),
                primary = false,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                compact = compact,
                onClick = onToggleFavorite
            )
        }
    }
}
