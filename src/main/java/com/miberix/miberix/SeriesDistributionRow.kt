/*
 * Emits one lazy-list item per discovered actor from inside a lazy list's content block, and draws
 * each one as a DistributionCarouselTile. Each tile's state comes from the arguments. Selection is
 * looked up in displayedActors, and every tile is blocked while browsing is locked. The trailing
 * figure is actorStagePlus, or 0 when that gives null, and the inactive weight is passed on as a
 * float. Only the first tile carries the focus links to the carousel entry and to the cast-view
 * toggle above it. A click hands the actor to setSelectedCast, then launches a scroll of homeState
 * on coroutineScope to the tile's index within discoveredActors, so that index matches the tile
 * only when homeState drives this same list and no items come before these.
 */
package com.miberix.miberix

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import java.nio.charset.Charset
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import elvitor.DomElviTorScreen
import elvitor.SeriesPauseInfo
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.min
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextAlign
import android.net.Uri
import androidx.compose.ui.focus.FocusState
import coil.compose.AsyncImagePainter
import java.text.Normalizer
import java.util.Locale
import androidx.core.net.toUri
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberCoroutineScope

// Another version of the cast row: carousel tiles with an archive tile and a stage-plus count,
// reading an actor slug the CastMember model has not. SeriesDistributionSection draws the cast
// row; nothing calls this.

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
            // The lookup scans displayedActors once per tile, so a full row costs
            // discoveredActors.size times displayedActors.size comparisons. The test is field
            // equality, not identity, so a copied actor still marks its tile. If two discovered
            // actors share all three fields, both tiles show as selected even though their keys
            // differ. The same result also decides whether the first tile gets
            // openOnFirstExpandedPress.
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

