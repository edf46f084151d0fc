/*
 * Finds and shows the series of one cast member within a playlist's catalog. ActorSeriesPage runs
 * findActorCatalogSeries whenever the actor or the playlist key changes. It writes the
 * parental-filtered result and the loading flag into state that the caller owns, then moves focus
 * to Back. findActorCatalogSeries reuses a stored snapshot when the catalog is unchanged.
 * Otherwise it merges filmography matches with cast-list matches and saves the new result. Grid
 * cards take their focus links from ActorSeriesFocusProperties and their clicks from
 * ActorSeriesClick. requestExactSeriesFocus scrolls a card into view before focusing it.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Fixed number of columns in the actor's grid.
 */
private const val ACTOR_SERIES_GRID_COLUMNS = 7
/**
 * Upper bound on a page of the title index: the limit findMatches asks for is clamped to this
 * value, so a request for 2000 rows loads 500.
 */
private const val ACTOR_SERIES_INDEX_PAGE_SIZE = 500

/**
 * An actor's page opened from a series' cast: the actor's series found in the playlist's catalog.
 * The filmography (TMDB, Wikidata, pCloud) is matched against the catalog's series title index,
 * and the provider's cast lists are searched for the actor's name. The result is kept per actor in
 * ActorSeriesIndexStorage and reused while the catalog is unchanged. A series of the grid opens its
 * detail page.
 */
@Composable
internal fun ActorSeriesPage(
    actor: CastMember,
    originSeries: XtreamSeries?,
    playlist: Playlist,
    catalogRepository: DomCatalogRepository,
    seriesRepository: SeriesRepository,
    categories: List<XtreamCategory>,
    parentalPolicy: DomParentalContentPolicy,
    foundSeries: MutableState<List<XtreamSeries>>,
    isLoading: MutableState<Boolean>,
    onSeriesClick: (Int, XtreamSeries) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    val scope = rememberCoroutineScope()
    val backFocusRequester = remember { FocusRequester() }
    // Keyed on the actor's name, so opening another actor starts again from the first card instead
    // of reusing the previous actor's focus position.
    val lastFocusedSeriesIndex = remember(actor.realName) { mutableStateOf(0) }
    var selectedSeriesIndex by remember(actor.realName) { mutableIntStateOf(0) }
    val seriesGridState = rememberLazyGridState()
    // One semaphore shared by every card caps metadata requests at three at a time, however many
    // cards are composed.
    val metadataLimiter = remember { Semaphore(3) }
    // Maps category id to name for card labels; if two categories share an id, associate keeps the
    // last one.
    val categoryNames = remember(categories) { categories.associate { it.category_id to it.category_name } }
    // The playlist's cache key both restarts the search effect and scopes the cards' cached
    // artwork and metadata.
    val playlistKey = remember(playlist) { domCacheKey(playlist) }

    BackHandler(onBack = onBackClick)

    // Restarts whenever the actor or the playlist key changes, which cancels a search still
    // running.
    LaunchedEffect(actor.realName, playlistKey) {
        isLoading.value = true
        // Any failure other than cancellation is logged and treated as an empty result. A
        // cancellation is rethrown, so a cancelled search writes no state and the loading flag is
        // left as it was.
        val found = runCatching {
            findActorCatalogSeries(context, playlist, catalogRepository, seriesRepository, actor.realName, originSeries?.series_id)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w("DF_ACTOR_SERIES", "Séries de l'acteur indisponibles : ${error.message}")
        }.getOrDefault(emptyList())
        // The parental filter is applied after the search. The stored snapshot therefore holds the
        // unfiltered list, and a policy change takes effect without invalidating it.
        foundSeries.value = parentalPolicy.filterSeries(found)
        isLoading.value = false
        // Waits one frame so the header, recomposed after the loading flag flips, is laid out
        // before focus is requested on Back.
        withFrameNanos { }
        runCatching { backFocusRequester.requestFocus() }
    }

    val seriesItems = foundSeries.value
    // One requester per card, created again only when the number of results changes.
    val seriesFocusRequesters = remember(seriesItems.size) { List(seriesItems.size) { FocusRequester() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0E1416), Color(0xFF05060A))))
            .padding(horizontal = 48.dp, vertical = 28.dp)
    ) {
        val subtitle = if (isLoading.value) {
            domCatalogueText(DomCatalogueTextKey.SEARCH_SERIES) + " " + actor.realName.trim()
        } else {
            domCatalogueValue(DomCatalogueTextKey.FOUND_SERIES, seriesItems.size.toString())
        }
        // Back's key events are previewed by SeriesKeyHandler, built from the loading flag, the
        // list, the last focused card, the grid state and the card requesters.
        ActorPageHeader(
            actor = actor,
            name = actor.realName.trim(),
            subtitle = subtitle,
            language = language,
            backFocusRequester = backFocusRequester,
            backModifier = Modifier.onPreviewKeyEvent(
                SeriesKeyHandler(
                    isLoading = isLoading.value,
                    seriesItems = seriesItems,
                    lastFocusedSeriesIndex = lastFocusedSeriesIndex,
                    seriesGridState = seriesGridState,
                    focusScope = scope,
                    seriesFocusRequesters = seriesFocusRequesters
                )
            ),
            onBackClick = onBackClick
        )
        Spacer(Modifier.height(22.dp))
        Box(Modifier.fillMaxSize()) {
            // Three states: a spinner while loading, a message naming the actor when nothing was
            // found, and the grid otherwise.
            if (isLoading.value) {
                CircularProgressIndicator(color = ActorPageGold, modifier = Modifier.align(Alignment.Center))
            } else if (seriesItems.isEmpty()) {
                Text(
                    domCatalogueValue(DomCatalogueTextKey.NO_SERIES_FOR_ACTOR, actor.realName.trim()),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 16.sp
                )
            } else {
                // Builds one item renderer holding all the card wiring; each grid cell calls it
                // with its own item scope and index.
                val itemContent = ActorSeriesScreenItemsIndexed(
                    items = seriesItems,
                    seriesItems = seriesItems,
                    categoryNames = categoryNames,
                    seriesFocusRequesters = seriesFocusRequesters,
                    backFocusRequester = backFocusRequester,
                    seriesGridState = seriesGridState,
                    focusScope = scope,
                    metadataScopeKey = playlistKey,
                    metadataLimiter = metadataLimiter,
                    loadSeriesInfo = { seriesId -> seriesRepository.getSeriesInfo(playlist, seriesId) },
                    goldAccent = ActorPageGold,
                    focusGreen = ActorPageGreen,
                    lastFocusedSeriesIndex = lastFocusedSeriesIndex,
                    onSelectedSeriesIndexChanged = { index -> selectedSeriesIndex = index },
                    onSeriesClick = onSeriesClick
                )
                LazyVerticalGrid(
                    columns = GridCells.Fixed(ACTOR_SERIES_GRID_COLUMNS),
                    state = seriesGridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // series_id is the key, so cards keep their state when the list changes. Keys
                    // must be unique within the list, because LazyVerticalGrid throws on a
                    // repeated key.
                    items(count = seriesItems.size, key = { index -> seriesItems[index].series_id }) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }
}

/**
 * The actor's series in the playlist's catalog: the stored result while the catalog is unchanged,
 * else the filmography matched against the series title index together with the series whose cast
 * names the actor, the series the page was opened from first. The result is saved for the next
 * time.
 */
internal suspend fun findActorCatalogSeries(
    context: Context,
    playlist: Playlist,
    catalogRepository: DomCatalogRepository,
    seriesRepository: SeriesRepository,
    actorName: String,
    originSeriesId: Int?
): List<XtreamSeries> {
    // The section's item count and content revision are read on IO. Together with the actor's
    // name, they decide whether the stored result can be reused.
    val playlistKey = domCacheKey(playlist)
    val catalogTotal = withContext(Dispatchers.IO) { catalogRepository.getActualItemCountBySection(playlistKey, "series") }
    val catalogRevision = withContext(Dispatchers.IO) { catalogRepository.getSectionContentRevision(playlistKey, "series") }
    val stored = ActorSeriesIndexStorage.load(context, playlist, actorName)
    if (ActorSeriesIndexStorage.canReuse(stored, actorName, catalogTotal, catalogRevision)) {
        return ActorSeriesIndexStorage.restoreSeries(stored)
    }

    // A filmography failure other than cancellation is logged and becomes null, which only drops
    // the filmography matches; the cast search below still runs.
    val filmography = try {
        loadFilmographyInBackground(actorName, "")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("DF_ACTOR_SERIES", "Filmographie indisponible pour $actorName.", error)
        null
    }
    val fromFilmography = if (filmography == null) {
        emptyList()
    } else {
        // One cursor shared by every page request, starting empty, so each call to loadPage
        // continues where the previous one stopped.
        val cursor = Ref.ObjectRef<String?>().apply { element = "" }
        val result = ActorSeriesCatalogTitleIndexStorage.findMatches(
            context = context,
            playlist = playlist,
            catalogTotal = catalogTotal,
            catalogRevision = catalogRevision,
            filmography = filmography,
            loadPage = { _, limit -> loadSeriesIndexSeedPage(cursor, catalogRepository, playlistKey, limit.coerceAtMost(ACTOR_SERIES_INDEX_PAGE_SIZE)) }
        )
        // A null result from findMatches means no ids.
        val ids = result?.matchingSeriesIds.orEmpty()
        // Rows are fetched in one query by id, then put back in the order of ids. Ids with no row
        // are dropped; for example, ids [7, 3, 9] with rows for 3 and 7 give [7, 3].
        val rows = withContext(Dispatchers.IO) {
            catalogRepository.getSeriesIndexRowsByIds(playlistKey, "series", ids.map { it.toString() })
        }
        val byId = rows.map { it.toXtreamSeries() }.associateBy { it.series_id }
        ids.mapNotNull { byId[it] }
    }

    // The provider's cast lists name the actor too; they need no outside service.
    val expectedName = normalizeActorSeriesSearchText(actorName)
    // If listing all series fails, the cast matches are empty and the result is not saved, so the
    // next visit searches again. A cancellation is rethrown.
    val castResult = runCatching { seriesRepository.getAllSeries(playlist) }
        .onFailure { error -> if (error is CancellationException) throw error }
    val fromCast = castResult
        .getOrDefault(emptyList())
        .filter { normalizedActorNameMatchesSeriesCast(expectedName, it.cast) }

    // Filmography matches come first, then cast matches, and sortActorSeriesResults receives both
    // together with the series the page was opened from.
    val series = sortActorSeriesResults(fromFilmography + fromCast, originSeriesId)
    // Saved only when the cast lookup succeeded. A missing filmography is still saved, with an
    // empty signature, alongside the current count and revision.
    if (castResult.isSuccess) ActorSeriesIndexStorage.save(
        context,
        playlist,
        ActorSeriesIndexStorage.Snapshot(
            actorName = actorName,
            catalogTotal = catalogTotal,
            catalogRevision = catalogRevision,
            filmographySignature = filmography?.signature.orEmpty(),
            matchingSeries = ActorSeriesIndexStorage.cacheSeries(series),
            completed = true,
            updatedAtMillis = System.currentTimeMillis()
        )
    )
    return series
}

/**
 * A poster of the actor's series, with its category and the languages and formats of its
 * episodes once they are read.
 */
@Composable
internal fun ActorSeriesCard(
    series: XtreamSeries,
    metadataScopeKey: String?,
    categoryLabel: String,
    metadataLimiter: Semaphore,
    loadSeriesInfo: suspend (Int) -> SeriesInfoResponse?,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    focusGreen: Color,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Focus is tracked here only for the border: 3 dp in the focus colour when focused, 1 dp faint
    // gold otherwise.
    var focused by remember { mutableStateOf(false) }
    // The media label is read through the shared limiter, and a null series id skips the request.
    val mediaLabel = rememberActorSeriesMediaLabel(
        seriesItem = series,
        categoryName = categoryLabel,
        scopeKey = metadataScopeKey.orEmpty(),
        limiter = metadataLimiter,
        loadDetails = { id -> id?.let { loadSeriesInfo(it) } }
    )
    val shape = RoundedCornerShape(10.dp)
    // onFocusChanged comes before clickable and focusable in the chain, so it sees their focus
    // changes. onFocused runs each time the card gains focus.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocused()
            }
            .clickable(onClick = onClick)
            .focusable()
    ) {
        // A 0.7 width-to-height ratio makes posters taller than wide; a 100 dp wide card gets
        // about 143 dp of artwork.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7f)
                .clip(shape)
                .background(Color(0xFF151A22))
                .border(if (focused) 3.dp else 1.dp, if (focused) focusGreen else goldAccent.copy(alpha = 0.35f), shape)
        ) {
            DomSeriesCachedArtwork(metadataScopeKey.orEmpty(), series, series.name, Modifier.fillMaxSize(), ContentScale.Crop)
        }
        Spacer(Modifier.height(6.dp))
        Text(series.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The category line is left out when the label is blank.
        if (categoryLabel.isNotBlank()) {
            Text(categoryLabel, color = goldAccent, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(mediaLabel, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Focus links of a card of the actor's grid: neighbours in the grid, and Back from the first
 * column and the first row.
 */
internal class ActorSeriesFocusProperties(
    private val hasLeft: Boolean,
    private val seriesFocusRequesters: List<FocusRequester>,
    private val index: Int,
    private val backFocusRequester: FocusRequester,
    private val hasRight: Boolean,
    private val hasUp: Boolean,
    private val goUpTarget: Int,
    private val hasDown: Boolean,
    private val goDownTarget: Int,
) : (FocusProperties) -> Unit {
    /**
     * Left from the first column and up from the first row go to Back. Right at a row's end and
     * down from the last row are cancelled, so focus stays on the card. Up and down use the target
     * indexes given by the caller.
     */
    override fun invoke(properties: FocusProperties) {
        properties.left = if (hasLeft) seriesFocusRequesters[index - 1] else backFocusRequester
        properties.right = if (hasRight) seriesFocusRequesters[index + 1] else FocusRequester.Cancel
        properties.up = if (hasUp) seriesFocusRequesters[goUpTarget] else backFocusRequester
        properties.down = if (hasDown) seriesFocusRequesters[goDownTarget] else FocusRequester.Cancel
    }
}

/**
 * A click on a card: the card becomes the selected one, then the series opens.
 */
internal class ActorSeriesClick(
    private val onSelectedSeriesIndexChanged: (Int) -> Unit,
    private val index: Int,
    private val onSeriesClick: (Int, XtreamSeries) -> Unit,
    private val seriesItem: XtreamSeries,
) : () -> Unit {
    /**
     * The selection is recorded before the series opens, so it is already set when onSeriesClick
     * runs.
     */
    override fun invoke() {
        onSelectedSeriesIndexChanged(index)
        onSeriesClick(index, seriesItem)
    }
}

/**
 * Writes and reads the last focused card through plain functions that callers can pass around.
 */
internal fun setLastFocusedSeriesIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

internal fun readLastFocusedSeriesIndex(state: MutableState<Int>): Int = state.value

/**
 * Focuses the card at index (clamped to the list), scrolling it into view first when it is not
 * laid out: a lazy cell's requester only works while the cell is composed.
 */
internal fun requestExactSeriesFocus(
    seriesItems: List<XtreamSeries>,
    seriesGridState: LazyGridState,
    focusScope: CoroutineScope,
    seriesFocusRequesters: List<FocusRequester>,
    index: Int
) {
    // Does nothing when there are no cards or no requesters.
    if (seriesItems.isEmpty() || seriesFocusRequesters.isEmpty()) return
    // Clamped to the shorter of the two lists; with 10 cards and 10 requesters, index 12 becomes 9
    // and -1 becomes 0.
    val target = index.coerceIn(0, minOf(seriesItems.lastIndex, seriesFocusRequesters.lastIndex))
    focusScope.launch {
        // Scrolls only when the target cell is not on screen, then waits a frame so the cell is
        // composed and its requester attached. Both the scroll and the focus request absorb
        // failures.
        if (seriesGridState.layoutInfo.visibleItemsInfo.none { it.index == target }) {
            runCatching { seriesGridState.scrollToItem(target) }
            withFrameNanos { }
        }
        runCatching { seriesFocusRequesters[target].requestFocus() }
    }
}
