/*
 * Builds an actor page that looks for the actor's films in the current playlist and shows them in
 * a seven-column focusable grid. MovieActorPage launches findActorCatalogMovies, which either
 * restores a stored snapshot or loads a filmography and matches it page by page through
 * ActorCatalogTitleIndexStorage. It then saves the outcome. While this runs, the phase and
 * progress callbacks drive a spinner with a counter. Repository reads run on Dispatchers.IO, and
 * index progress is posted back on Dispatchers.Main because it writes Compose state.
 * MovieFocusProperties and requestExactMovieFocus link and focus cards through a requester list
 * indexed the same way as the movie list.
 */
package com.miberix.miberix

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.focus.focusRequester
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
import coil.compose.AsyncImage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fixed column count, so index 9 sits in row 1, column 2.
 */
private const val ACTOR_MOVIE_GRID_COLUMNS = 7
/**
 * Resting frames use this accent; ActorPageGreen marks focus in the header and on the cards.
 */
internal val ActorPageGold = Color(0xFFE6B84F)
internal val ActorPageGreen = Color(0xFF42FF8A)

/**
 * An actor's page opened from a film's cast: the actor's films found in the playlist's catalog.
 * The filmography (TMDB, Wikidata, pCloud) is matched against the catalog's title index; the
 * result is kept per actor in ActorMovieIndexStorage and reused while the catalog is unchanged.
 * A film of the grid opens its detail page.
 */
@Composable
internal fun MovieActorPage(
    actor: CastMember,
    originMovie: XtreamMovie,
    originMovieInfo: MovieInfo?,
    playlist: Playlist,
    catalogRepository: DomCatalogRepository,
    parentalPolicy: DomParentalContentPolicy,
    onMovieClick: (XtreamMovie) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    val scope = rememberCoroutineScope()
    // This state and the next ones are keyed on the actor's name, so opening another actor resets
    // the list, phase, progress and focus indexes. The Back requester and the grid state are kept.
    val movies = remember(actor.realName) { mutableStateListOf<XtreamMovie>() }
    var phase by remember(actor.realName) { mutableStateOf(ActorCatalogSearchPhase.LOADING_FILMOGRAPHY) }
    // A (processed, total) pair. Starting at 0 to 0 hides the counter, because it only shows when
    // total > 0.
    val progress = remember(actor.realName) { mutableStateOf(0 to 0) }
    val backFocusRequester = remember { FocusRequester() }
    val lastFocusedMovieIndex = remember(actor.realName) { mutableStateOf(0) }
    val selectedMovieIndex = remember(actor.realName) { mutableIntStateOf(0) }
    val movieGridState = rememberLazyGridState()

    // System Back and the header's Back button both call onBackClick.
    BackHandler(onBack = onBackClick)

    // A new actor or playlist cancels the running search and starts another, and the list is
    // replaced only when a search finishes.
    LaunchedEffect(actor.realName, playlist) {
        val found = findActorCatalogMovies(
            context = context,
            playlist = playlist,
            catalogRepository = catalogRepository,
            actorName = actor.realName,
            originMovieTmdbId = originMovieInfo?.tmdbId.orEmpty(),
            onPhase = { phase = it },
            onProgress = { processed, total -> progress.value = processed to total }
        )
        movies.clear()
        // The film the page was opened from is one of the actor's films; the others follow.
        movies.addAll(parentalPolicy.filterMovies(found).sortedByDescending { it.stream_id == originMovie.stream_id })
        // IDLE replaces the spinner with the grid or the empty message.
        phase = ActorCatalogSearchPhase.IDLE
        // Waiting one frame lets the recomposition after the phase change apply before focus is
        // requested. runCatching absorbs the exception requestFocus throws when the requester is
        // not attached.
        withFrameNanos { }
        runCatching { backFocusRequester.requestFocus() }
    }

    // Rebuilt only when the count changes, one requester per index of movies.
    val movieFocusRequesters = remember(movies.size) { List(movies.size) { FocusRequester() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF121018), Color(0xFF05060A))))
            .padding(horizontal = 48.dp, vertical = 28.dp)
    ) {
        // For example, 1 gives the singular label, and 0 or 12 give the plural.
        val subtitle = when {
            phase != ActorCatalogSearchPhase.IDLE -> domText(language, DomTextKey.LOADING_GENERIC)
            else -> "${movies.size} ${domText(language, if (movies.size == 1) DomTextKey.MOVIE_SINGULAR else DomTextKey.MOVIE_PLURAL)}"
        }
        ActorPageHeader(actor, normalizeDisplayText(actor.realName), subtitle, language, backFocusRequester, onBackClick = onBackClick)
        Spacer(Modifier.height(22.dp))
        Box(Modifier.fillMaxSize()) {
            if (phase != ActorCatalogSearchPhase.IDLE) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = ActorPageGold)
                    val (processed, total) = progress.value
                    // The counter shows only in phases that report catalog progress and only once
                    // a total is known.
                    if (phase.usesCatalogProgress() && total > 0) {
                        Spacer(Modifier.height(8.dp))
                        Text("$processed / $total", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                    }
                }
            } else if (movies.isEmpty()) {
                Text(
                    domText(language, DomTextKey.NO_MOVIES_AVAILABLE),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 16.sp
                )
            } else {
                // Built on each composition and called with the grid's item scope and an index.
                // The movie list is passed as both items and movies.
                val itemContent = ActorMovieGridItem(
                    items = movies,
                    movies = movies,
                    movieFocusRequesters = movieFocusRequesters,
                    backFocusRequester = backFocusRequester,
                    movieGridState = movieGridState,
                    focusScope = scope,
                    goldAccent = ActorPageGold,
                    focusGreen = ActorPageGreen,
                    lastFocusedMovieIndexState = lastFocusedMovieIndex,
                    onSelectedMovieIndexChanged = { index -> selectedMovieIndex.intValue = index },
                    onMovieClick = { movie, _ -> onMovieClick(movie) },
                )
                // isLoading is false because the grid only shows in IDLE.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(ACTOR_MOVIE_GRID_COLUMNS),
                    state = movieGridState,
                    modifier = Modifier
                        .fillMaxSize()
                        .onPreviewKeyEvent(
                            LoadedGridKeyHandler(
                                isLoading = false,
                                movies = movies,
                                lastFocusedMovieIndex = lastFocusedMovieIndex,
                                movieGridState = movieGridState,
                                focusScope = scope,
                                movieFocusRequesters = movieFocusRequesters,
                            )
                        ),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Item keys come from stream_id through MovieGridItemKey, so cells keep their
                    // identity when the list changes.
                    items(
                        count = movies.size,
                        key = MovieGridItemKey({ _, movie -> movie.stream_id }, movies),
                        contentType = MovieGridItemContentType(movies)
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/**
 * The header of an actor's page: Back, the actor's portrait when there is one, the name and a
 * subtitle. backModifier goes on the Back button (the series page hands its key handler there).
 */
@Composable
internal fun ActorPageHeader(
    actor: CastMember,
    name: String,
    subtitle: String,
    language: DomAppLanguage,
    backFocusRequester: FocusRequester,
    backModifier: Modifier = Modifier,
    onBackClick: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The border reflects focus on the Back box only.
        var backFocused by remember { mutableStateOf(false) }
        // The requester and onFocusChanged come before backModifier, and focusable comes last. The
        // box therefore takes focus itself, and a key handler passed in backModifier sees its
        // events.
        Box(
            modifier = Modifier
                .size(48.dp)
                .focusRequester(backFocusRequester)
                .onFocusChanged { backFocused = it.isFocused }
                .then(backModifier)
                .clip(CircleShape)
                .background(Color(0xD9121216))
                .border(if (backFocused) 3.dp else 1.5.dp, if (backFocused) ActorPageGreen else ActorPageGold, CircleShape)
                .clickable(onClick = onBackClick)
                .focusable(),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, domText(language, DomTextKey.BACK), tint = Color.White)
        }
        Spacer(Modifier.width(20.dp))
        // Without a usable URL, both the portrait and its spacer are left out.
        val portrait = actor.imageUrl.toUsableDomImageUrl()
        if (portrait != null) {
            AsyncImage(
                model = portrait,
                contentDescription = actor.realName,
                modifier = Modifier.size(72.dp).clip(CircleShape).border(1.5.dp, ActorPageGold, CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(name.uppercase(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(subtitle, color = ActorPageGold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The actor's films in the playlist's catalog: the stored result while the catalog is unchanged,
 * else the filmography matched against the catalog title index, saved for the next time.
 */
internal suspend fun findActorCatalogMovies(
    context: android.content.Context,
    playlist: Playlist,
    catalogRepository: DomCatalogRepository,
    actorName: String,
    originMovieTmdbId: String,
    onPhase: (ActorCatalogSearchPhase) -> Unit,
    onProgress: (Int, Int) -> Unit
): List<XtreamMovie> {
    val playlistKey = domCacheKey(playlist)
    // Both the count and the revision go to canReuse with the stored snapshot, and both are saved
    // again with the new result.
    val catalogTotal = withContext(Dispatchers.IO) { catalogRepository.getActualItemCountBySection(playlistKey, "movies") }
    val catalogRevision = withContext(Dispatchers.IO) { catalogRepository.getSectionContentRevision(playlistKey, "movies") }
    val stored = ActorMovieIndexStorage.load(context, playlist, actorName)
    if (ActorMovieIndexStorage.canReuse(stored, actorName, catalogTotal, catalogRevision)) {
        // This early return never calls onPhase, so the page stays in its starting phase until the
        // caller sets IDLE.
        return ActorMovieIndexStorage.restoreMovies(stored, playlist)
    }
    onPhase(ActorCatalogSearchPhase.LOADING_FILMOGRAPHY)
    val filmography = try {
        loadFilmographyInBackground(actorName, originMovieTmdbId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("DF_ACTOR_FILMOGRAPHY", "Filmographie indisponible pour $actorName.", error)
        // No filmography returns an empty list and saves nothing, so the next visit searches
        // again.
        null
    } ?: return emptyList()

    onPhase(ActorCatalogSearchPhase.SEARCHING_INDEX)
    // Seeds are read after the last item id read, so pages never overlap.
    val cursor = Ref.ObjectRef<String>().apply { element = "" }
    // A running total of loaded seeds, passed with each page and increased by that page's size.
    var indexedCount = 0
    val result = ActorCatalogTitleIndexStorage.findMatches(
        context = context,
        playlist = playlist,
        catalogTotal = catalogTotal,
        catalogRevision = catalogRevision,
        filmography = filmography,
        loadPage = { _, limit ->
            loadGlobalIndexSeeds(catalogRepository, playlistKey, cursor, indexedCount, limit).also { indexedCount += it.size }
        },
        onBuildProgress = { processed, total ->
            withContext(Dispatchers.Main) {
                onPhase(ActorCatalogSearchPhase.BUILDING_INDEX)
                onProgress(processed, total)
            }
        }
    )
    val rows = withContext(Dispatchers.IO) {
        // The ids are sent as strings.
        catalogRepository.getMovieIndexRowsByIds(playlistKey, "movies", result.matchingStreamIds.map { it.toString() })
    }
    val byId = rows.map { it.toXtreamMovie() }.associateBy { it.stream_id }
    // Films come back in the order of matchingStreamIds. Ids without a row are dropped, and
    // repeated ids keep their first film.
    val movies = result.matchingStreamIds.mapNotNull { byId[it] }.distinctBy { it.stream_id }
    // Saved as completed together with the count and revision it was built from.
    ActorMovieIndexStorage.save(
        context,
        playlist,
        ActorMovieIndexStorage.Snapshot(
            actorName = actorName,
            catalogTotal = catalogTotal,
            catalogRevision = catalogRevision,
            filmographySignature = filmography.signature,
            matchingMovies = ActorMovieIndexStorage.cacheMovies(movies),
            completed = true
        )
    )
    return movies
}

/**
 * Focus links of a card of the actor's grid: neighbours in the grid, and Back from the first
 * column and the first row.
 */
internal class MovieFocusProperties(
    private val hasLeftCol: Boolean,
    private val movieFocusRequesters: List<FocusRequester>,
    private val index: Int,
    private val backFocusRequester: FocusRequester,
    private val hasRightCol: Boolean,
    private val hasUpRow: Boolean,
    private val upIdx: Int,
    private val hasDownRow: Boolean,
    private val downIdx: Int,
) : (FocusProperties) -> Unit {
    /**
     * From the first column or the first row, focus leaves to Back. FocusRequester.Cancel blocks
     * moves to the right at the row's end and downward with no row below.
     */
    override fun invoke(properties: FocusProperties) {
        properties.left = if (hasLeftCol) movieFocusRequesters[index - 1] else backFocusRequester
        properties.right = if (hasRightCol) movieFocusRequesters[index + 1] else FocusRequester.Cancel
        properties.up = if (hasUpRow) movieFocusRequesters[upIdx] else backFocusRequester
        properties.down = if (hasDownRow) movieFocusRequesters[downIdx] else FocusRequester.Cancel
    }
}

/**
 * Focuses the card at targetIndex, scrolling it into view first when it is not laid out (a lazy
 * cell's requester only works while the cell is composed).
 */
internal fun requestExactMovieFocus(
    movies: List<XtreamMovie>,
    gridState: LazyGridState,
    scope: CoroutineScope,
    movieFocusRequesters: List<FocusRequester>,
    targetIndex: Int,
) {
    // Nothing to focus when either list is empty.
    if (movies.isEmpty() || movieFocusRequesters.isEmpty()) return
    // The index is clamped to both lists: with 10 films, 12 becomes 9 and -1 becomes 0.
    val index = targetIndex.coerceIn(0, minOf(movies.lastIndex, movieFocusRequesters.lastIndex))
    scope.launch {
        val info = gridState.layoutInfo
        val visible = info.visibleItemsInfo.firstOrNull { it.index == index }
        // A cell that is not laid out, or only partly inside the viewport at the top or bottom, is
        // scrolled to first. The frame wait lets it compose so its requester is attached.
        if (visible == null || visible.offset.y < info.viewportStartOffset || visible.offset.y + visible.size.height > info.viewportEndOffset) {
            runCatching { gridState.scrollToItem(index) }
            withFrameNanos { }
        }
        // runCatching absorbs a requestFocus failure if the cell is still not attached.
        runCatching { movieFocusRequesters[index].requestFocus() }
    }
}

/**
 * A film of the actor's grid: its poster with the title below; focus draws the green frame.
 */
@Composable
internal fun ActorMovieCard(
    item: XtreamMovie,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    focusGreen: Color,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Local to the card; it styles the frame and the title.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .onFocusChanged { state ->
                focused = state.isFocused
                // onFocused fires only when the card gains focus, not when it loses it.
                if (state.isFocused) onFocused()
            }
            .clickable(onClick = onClick)
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.68f)
                .clip(shape)
                .background(Color(0xFF151A22))
                .border(if (focused) 3.dp else 1.dp, if (focused) focusGreen else goldAccent.copy(alpha = 0.35f), shape)
        ) {
            // The film's name serves both as the artwork cache key and as its description.
            DomCachedArtwork(
                url = item.stream_icon,
                cacheKey = item.name,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(6.dp))
        // Up to two lines, ellipsised; focus turns the title green and bold.
        Text(
            text = normalizeDisplayText(item.name),
            color = if (focused) focusGreen else Color.White,
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
