/*
 * Shows one playlist's films section and holds its screen state, mostly remembered per playlist
 * cache key so that switching playlist starts afresh. A first effect reads Room and storage and
 * reopens the saved section through openSection. openSection loads the section's films and hands
 * them to showMovies, and displayedMovies derives the grid's list from them or from the search
 * results, with the parental filter applied. Other effects run the debounced search and page in
 * more of ALL. Focus moves through integer request counters that the panels watch, and a when
 * block draws the player, actor page or detail instead of the browsing row.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import movieplayer.DomVodPlayerScreen
import movieplayer.VodPauseInfo

/**
 * Films of the ALL section read from Room per page; the next page is read when the focus comes
 * within MOVIES_PAGE_PREFETCH_DISTANCE cells of the loaded end.
 */
private const val ALL_MOVIES_PAGE_SIZE = 120
/**
 * With 120 films loaded, the next page is requested once the selected index reaches 96 (120 minus
 * 24).
 */
private const val MOVIES_PAGE_PREFETCH_DISTANCE = 24

// Only the most recent films are kept in the "recently watched" section.
private const val RECENT_MOVIES_LIMIT = 20

// Search: index hits first, then a scan of the section by pages, stopping at the limit.
private const val MOVIE_SEARCH_RESULT_LIMIT = 300
private const val MOVIE_SEARCH_SCAN_PAGE_SIZE = 500
private const val MOVIE_SEARCH_DEBOUNCE_MS = 300L

private const val MOVIES_LOG_TAG = "DOMPLAYER_MOVIES"

/**
 * The films section (route "movies"): the side menu, the categories (recent, favourites, all and
 * the server's categories, with the search box) and the grid of the chosen section, read from
 * the Room catalog of the playlist. A film opens its detail page (server info, trailer,
 * favourite, cast and actor pages); Watch plays it in DomVodPlayerScreen, or in the external
 * player chosen for films, and a film played for a few seconds joins the recent section.
 * Navigation (section, category, focused film) is kept per playlist in MoviesViewModel and in
 * MoviesNavigationStorage, so the section reopens where it was left.
 */
@Composable
fun MoviesScreen(
    viewModel: MoviesViewModel,
    playlist: Playlist?,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    onBackClick: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onParentalClick: () -> Unit = {},
    moviesRepository: MoviesRepository = remember { MoviesRepository() },
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    // Without a playlist, only this message and Back are composed, so no state is created and no
    // loading starts.
    if (playlist == null) {
        BackHandler(onBack = onBackClick)
        Box(Modifier.fillMaxSize().background(Color(0xFF05080F)), contentAlignment = Alignment.Center) {
            Text(domText(language, DomTextKey.NO_ACTIVE_PLAYLIST), color = Color.White, fontSize = 18.sp)
        }
        return
    }
    val scope = rememberCoroutineScope()
    // Nearly every remember below is keyed on this value, so another playlist gets fresh lists,
    // focus state and effects.
    val playlistStateKey = remember(playlist) { domCacheKey(playlist) }
    // uiState is a delegated read of the collected State, so every use, including uses inside
    // lambdas and derivedStateOf, reads its current value.
    val uiState by viewModel.stateFor(playlistStateKey).collectAsState()
    // This is read once per playlist. Its lists seed the states below, so returning to the screen
    // shows the previous content before Room answers.
    val memory = remember(playlistStateKey) { viewModel.memorySnapshotFor(playlistStateKey) }

    // The raw category list of the server, the films of the shown section before search and
    // parental filtering, and the loaded pages of ALL.
    val categories = remember(playlistStateKey) { mutableStateListOf<XtreamCategory>().apply { addAll(memory.categories) } }
    val currentMoviesSource = remember(playlistStateKey) { mutableStateListOf<XtreamMovie>().apply { addAll(memory.currentMovies) } }
    val allMovies = remember(playlistStateKey) { mutableStateListOf<XtreamMovie>().apply { addAll(memory.allMovies) } }
    // Favourites and recent films start empty, and the first effect fills them from
    // PlaylistStorage.
    val favoriteMovies = remember(playlistStateKey) { mutableStateListOf<XtreamMovie>() }
    val favoriteMovieIds = remember(playlistStateKey) { mutableStateOf<Set<Int>>(emptySet()) }
    val recentMovies = remember(playlistStateKey) { mutableStateListOf<XtreamMovie>() }
    val searchResults = remember(playlistStateKey) { mutableStateListOf<XtreamMovie>() }
    // This is not keyed on the playlist. The search effect sets it again on every change of query.
    val isSearching = remember { mutableStateOf(false) }

    // Read when the playlist key changes or when the screen enters composition.
    val hiddenMovieCategoryIds = remember(playlistStateKey) {
        DomCategoryVisibilityStorage.load(context, playlist, DomCategoryVisibilitySection.MOVIES)
    }
    // Also read again when a recomposition sees a new DomCategoryOrderStorage.revision.
    val categoryOrderIds = remember(playlistStateKey, DomCategoryOrderStorage.revision) {
        DomCategoryOrderStorage.load(context, playlist, DomCategoryOrderSection.MOVIES)
    }
    // As a derived state, parentalPolicyFor runs again only when state it read has changed, such
    // as the categories list, and not on every recomposition.
    val parentalPolicy = remember(playlistStateKey) {
        derivedStateOf { parentalPolicyFor(isParentalLocked, categories.toList()) }
    }
    // The category menu: hidden categories removed, the saved order applied, parental filtering.
    val menuCategories = remember(playlistStateKey) {
        derivedStateOf {
            // For example, 40 server categories with 3 hidden give at most 37 entries in the saved
            // order before filterCategories applies the parental policy.
            parentalPolicy.value.filterCategories(visibleOrderedCategoryMenu(categories.toList(), hiddenMovieCategoryIds, categoryOrderIds))
        }
    }
    val displayedMovies = remember(playlistStateKey) {
        derivedStateOf {
            // This is the list that selectedMovieIndex counts in. With a non-blank query the
            // search results replace the section's films, and either list goes through the
            // parental filter.
            parentalPolicy.value.filterMovies(if (uiState.searchQuery.isNotBlank()) searchResults.toList() else currentMoviesSource.toList())
        }
    }

    // The raw index into categories of the last IPTV category opened, or -1 until one has been
    // opened.
    val lastIptvCategoryIndex = remember(playlistStateKey) { mutableIntStateOf(-1) }
    // These track the entry the panel last had focus on and the entry it must give focus back to.
    // Their indices are menu indices, not raw ones.
    val lastFocusedCategorySection = remember(playlistStateKey) { mutableStateOf(uiState.activeSection) }
    val lastFocusedCategoryIndex = remember(playlistStateKey) { mutableIntStateOf(0) }
    val categoryFocusTargetSection = remember(playlistStateKey) { mutableStateOf(uiState.activeSection) }
    val categoryFocusTargetIndex = remember(playlistStateKey) { mutableIntStateOf(0) }
    // These hold stream ids, with -1 for none: the film focused last, which keeps the selection
    // across list rebuilds, and the film whose detail was opened last.
    val lastFocusedMovieStreamId = remember(playlistStateKey) { mutableStateOf(-1) }
    val activatedMovieStreamId = remember(playlistStateKey) { mutableStateOf(-1) }
    // Set by showMovies. The effect further down sets it back to false after acting on it.
    val shouldFocusFirstMovie = remember(playlistStateKey) { mutableStateOf(false) }
    // These are request counters: each increment asks the category panel or the grid to take the
    // focus, and only the change of value matters.
    val categoryFocusRestoreRequest = remember { mutableIntStateOf(0) }
    val movieFocusRequest = remember { mutableIntStateOf(0) }
    val gridHasFocus = remember { mutableStateOf(false) }
    // Passed to the panel as focusRestorationReady. It stays false until the first effect has set
    // the category focus targets.
    val navigationRestored = remember(playlistStateKey) { mutableStateOf(false) }

    // Detail, actor page and player, drawn in place of the browsing screen.
    val openedMovie = remember(playlistStateKey) { mutableStateOf<XtreamMovie?>(null) }
    val openedMovieInfo = remember(playlistStateKey) { mutableStateOf<MovieInfo?>(null) }
    // True from the moment a film is opened until loadMovieDetail returns.
    val isMovieInfoLoading = remember(playlistStateKey) { mutableStateOf(false) }
    val actorPageMember = remember(playlistStateKey) { mutableStateOf<CastMember?>(null) }
    val playingMovie = remember(playlistStateKey) { mutableStateOf<XtreamMovie?>(null) }
    // These are bumped when the player exits or the actor page closes, so the detail gives focus
    // back to Watch or to that actor's entry. They are reset to 0 and an empty name when the
    // detail closes.
    val watchFocusRestoreRequest = remember(playlistStateKey) { mutableIntStateOf(0) }
    val actorFocusRestoreRequest = remember(playlistStateKey) { mutableIntStateOf(0) }
    val actorFocusRestoreName = remember(playlistStateKey) { mutableStateOf("") }

    // The grid's focus target, which the panel also uses for Right. allCategoryFocusRequester is
    // where Right from the side menu lands.
    val gridFocusRequester = remember { FocusRequester() }
    val allCategoryFocusRequester = remember { FocusRequester() }
    val sideMenuFocusRequester = remember { FocusRequester() }

    // selectedCategoryIndex is a raw index into categories, the server's unfiltered list. Menu
    // positions differ from it once categories are hidden, reordered or filtered.
    fun selectedRawCategory(): XtreamCategory? =
        if (uiState.activeSection == MovieCategoryType.IPTV_CATEGORY) categories.getOrNull(uiState.selectedCategoryIndex) else null

    fun saveNavigation() {
        // When the selection is past the displayed list, for example in an empty section, this
        // falls back to the last focused id so the saved film is kept.
        val focusedId = displayedMovies.value.getOrNull(uiState.selectedMovieIndex)?.stream_id ?: lastFocusedMovieStreamId.value
        MoviesNavigationStorage.save(
            context,
            playlist,
            MoviesNavigationSnapshot(uiState.activeSection, uiState.selectedCategoryIndex, focusedId)
        )
    }

    // Shows the films of a section; the favourites and recent sections come from storage, the
    // others from Room.
    suspend fun openSection(section: MovieCategoryType, rawCategoryIndex: Int, markSeen: Boolean, focusFirst: Boolean) {
        // The navigation is recorded before anything loads, and a negative raw index is stored as
        // 0.
        viewModel.updateNavigation(playlistStateKey, section, rawCategoryIndex.coerceAtLeast(0), uiState.selectedMovieIndex)
        val movies = when (section) {
            MovieCategoryType.RECENT -> recentMovies.toList()
            MovieCategoryType.FAVORITES -> favoriteMovies.toList()
            MovieCategoryType.ALL -> {
                // The spinner shows only when ALL has no page yet. Pages already loaded are reused
                // as they are.
                viewModel.setLoading(playlistStateKey, allMovies.isEmpty())
                val loaded = if (allMovies.isNotEmpty()) allMovies.toList() else withContext(Dispatchers.IO) {
                    // Both sizes are the same here, so exactly one page is read, and the next load
                    // starts right after the rows read.
                    loadFirstAllMoviesPage(ALL_MOVIES_PAGE_SIZE, catalogRepository, viewModel, playlistStateKey, allMovies, playlist, ALL_MOVIES_PAGE_SIZE)
                }
                viewModel.setLoading(playlistStateKey, false)
                loaded
            }
            MovieCategoryType.IPTV_CATEGORY -> {
                // A raw index out of range opens an empty list instead of throwing.
                val category = categories.getOrNull(rawCategoryIndex)
                if (category == null) {
                    emptyList()
                } else {
                    viewModel.setLoading(playlistStateKey, true)
                    // A server category is read again on every opening, and its menu count is
                    // replaced by the number of films found.
                    val loaded = withContext(Dispatchers.IO) { refreshedCategoryMovies(catalogRepository, playlist, category) }
                    viewModel.updateCategoryCount(playlistStateKey, category.category_id, loaded.size)
                    viewModel.setLoading(playlistStateKey, false)
                    loaded
                }
            }
        }
        if (section == MovieCategoryType.IPTV_CATEGORY) setLastIptvCategoryIndex(lastIptvCategoryIndex, rawCategoryIndex)
        // selectedMovieIndex is still the value from the section being left. showMovies keeps it
        // only when the remembered film is not found and focusFirst is false.
        showMovies(
            uiState.selectedMovieIndex, currentMoviesSource, viewModel, playlistStateKey, lastFocusedMovieStreamId,
            displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie, section, categories, rawCategoryIndex,
            allMovies, movies, markSeen = markSeen, focusFirst = focusFirst
        )
    }

    // First opening of the section for this playlist: the categories, counts, favourites and
    // recent films, then the section saved last time.
    LaunchedEffect(playlistStateKey) {
        // All reads happen in one IO block. State is changed only after the block returns, back on
        // the effect's own context.
        val stored = withContext(Dispatchers.IO) {
            val roomCategories = catalogRepository.getCategories(playlistStateKey, "movies")
            val total = catalogRepository.getActualItemCountBySection(playlistStateKey, "movies")
            StoredMoviesState(
                categories = roomCategories.map { it.toXtreamCategory() },
                categoryCounts = roomCategories.associate { it.categoryId to it.itemCount },
                total = total,
                favorites = PlaylistStorage.loadFavoriteMovies(context, playlist),
                recent = PlaylistStorage.loadRecentMovies(context, playlist),
                navigation = MoviesNavigationStorage.load(context, playlist)
            )
        }
        // Room's categories replace the current ones unless Room has none while the memory
        // snapshot already supplied some. For example, 0 from Room and 12 in memory keeps the 12.
        if (categories.isEmpty() || stored.categories.isNotEmpty()) {
            categories.clear()
            categories.addAll(stored.categories)
        }
        viewModel.setCategoryCounts(playlistStateKey, stored.categoryCounts)
        viewModel.setMovieSectionTotal(playlistStateKey, stored.total)
        favoriteMovies.clear()
        // distinctBy keeps the first film of each stream id. The id set is built from the cleaned
        // list, so the two always agree.
        favoriteMovies.addAll(stored.favorites.distinctBy { it.stream_id })
        favoriteMovieIds.value = favoriteMovies.map { it.stream_id }.toSet()
        recentMovies.clear()
        recentMovies.addAll(stored.recent.distinctBy { it.stream_id })

        // The view model keeps the navigation while the app runs; on a cold start the stored
        // snapshot gives it back.
        val keepViewModelNavigation = memory.currentMovies.isNotEmpty()
        // A non-empty list in the memory snapshot means the view model already showed this
        // playlist during this process.
        val section = if (keepViewModelNavigation) uiState.activeSection else stored.navigation.activeSection
        val rawIndex = if (keepViewModelNavigation) uiState.selectedCategoryIndex else stored.navigation.selectedCategoryIndex
        if (!keepViewModelNavigation) lastFocusedMovieStreamId.value = stored.navigation.focusedStreamId
        // For example, a saved IPTV index 7 with only 5 categories now opens ALL at index 0.
        val safeSection = if (section == MovieCategoryType.IPTV_CATEGORY && categories.getOrNull(rawIndex) == null) MovieCategoryType.ALL else section
        val safeRawIndex = if (safeSection == MovieCategoryType.IPTV_CATEGORY) rawIndex else 0
        // This neither forgets the remembered film nor forces the first one, so the film restored
        // above is selected again if it is still listed.
        openSection(safeSection, safeRawIndex, markSeen = false, focusFirst = false)
        // The category's position in the menu. It is negative when the category is not in the
        // menu, which is why it is coerced to 0.
        val menuIndex = if (safeSection == MovieCategoryType.IPTV_CATEGORY) menuCategoryIndexForRawIndex(categories, menuCategories.value, safeRawIndex) else 0
        setLastFocusedCategorySection(lastFocusedCategorySection, safeSection)
        setLastFocusedCategoryIndex(lastFocusedCategoryIndex, menuIndex.coerceAtLeast(0))
        setCategoryFocusTargetSection(categoryFocusTargetSection, safeSection)
        setCategoryFocusTargetIndex(categoryFocusTargetIndex, menuIndex.coerceAtLeast(0))
        navigationRestored.value = true
        // The grid takes the focus at the film focused last, or the categories when it is empty.
        withFrameNanos { }
        // The focus request is sent one frame later, once the grid and the panel have been
        // composed with the restored lists.
        if (displayedMovies.value.isNotEmpty()) movieFocusRequest.intValue += 1 else categoryFocusRestoreRequest.intValue += 1

        // A silent refresh from the server, at most every 15 minutes for a playlist: Room is
        // brought up to date and the shown section follows.
        if (viewModel.tryStartBackgroundRefresh(playlistStateKey)) {
            // A flag handed to refreshMoviesCatalog and read in finally, so the view model learns
            // whether the refresh succeeded.
            val refreshSucceeded = Ref.BooleanRef()
            try {
                // The section and selection are passed as they stand now, after the restore above.
                refreshMoviesCatalog(
                    uiState.activeSection, categories, uiState.selectedCategoryIndex, viewModel, playlistStateKey,
                    hiddenMovieCategoryIds, categoryOrderIds, currentMoviesSource, ALL_MOVIES_PAGE_SIZE, playlist, allMovies,
                    refreshSucceeded, moviesRepository, catalogRepository, isParentalLocked, lastIptvCategoryIndex,
                    lastFocusedCategorySection, lastFocusedCategoryIndex, categoryFocusTargetSection, categoryFocusTargetIndex,
                    uiState.selectedMovieIndex, lastFocusedMovieStreamId, displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie
                )
            } catch (error: CancellationException) {
                // Cancellation, for example when the screen leaves composition, is rethrown so the
                // coroutine ends as cancelled, and finally still runs.
                throw error
            } catch (error: Exception) {
                // Any other failure is only logged, and the films already read from Room stay on
                // screen.
                android.util.Log.w(MOVIES_LOG_TAG, "Actualisation des films echouee: ${error.message}")
            } finally {
                // Always reached, so the view model's running-refresh state is released after an
                // error or a cancellation too.
                viewModel.finishBackgroundRefresh(playlistStateKey, refreshSucceeded.element)
            }
        }
    }

    // Search over every film of the playlist, debounced while typing.
    LaunchedEffect(playlistStateKey, uiState.searchQuery) {
        // Every change of query restarts this effect and cancels the run before it.
        val query = uiState.searchQuery
        if (query.isBlank()) {
            searchResults.clear()
            isSearching.value = false
            return@LaunchedEffect
        }
        isSearching.value = true
        // Typing again within 300 ms cancels this delay along with the effect, so only a query
        // left unchanged that long reaches Room.
        delay(MOVIE_SEARCH_DEBOUNCE_MS)
        val found = withContext(Dispatchers.IO) {
            // matchingMovies receives both the raw and the normalized query, and stops at 300
            // results.
            matchingMovies(
                resultLimit = MOVIE_SEARCH_RESULT_LIMIT,
                catalogRepository = catalogRepository,
                currentPlaylist = playlist,
                searchQuery = query,
                scanPageSize = MOVIE_SEARCH_SCAN_PAGE_SIZE,
                normalizedSearchQuery = normalizeMovieSearchText(query)
            )
        }
        searchResults.clear()
        searchResults.addAll(found)
        isSearching.value = false
        // Each new result list starts with its first film selected. A blank query returns earlier
        // and leaves the selection as it was.
        viewModel.setSelectedMovieIndex(playlistStateKey, 0)
    }

    // The next page of ALL once the focus nears the end of what is loaded.
    LaunchedEffect(uiState.selectedMovieIndex, uiState.activeSection, allMovies.size) {
        // The effect is keyed on the selection, the section and the loaded count. It runs at each
        // move and again after each page lands, so loads chain while the focus stays near the end.
        if (uiState.activeSection != MovieCategoryType.ALL || uiState.searchQuery.isNotBlank()) return@LaunchedEffect
        // For example, with 120 loaded, indices 0 to 95 return here and 96 or more go on.
        if (uiState.selectedMovieIndex < allMovies.size - MOVIES_PAGE_PREFETCH_DISTANCE) return@LaunchedEffect
        // A null offset means no page may be loaded now, and the effect stops.
        val offset = viewModel.tryStartNextAllMoviesPageLoad(playlistStateKey) ?: return@LaunchedEffect
        try {
            val page = withContext(Dispatchers.IO) {
                catalogRepository.getItemsBySectionPage(playlistStateKey, "movies", ALL_MOVIES_PAGE_SIZE, offset).map { it.toXtreamMovie() }
            }
            // Reported with the raw page size, before duplicates are dropped, so the next offset
            // moves past every row read.
            viewModel.completeNextAllMoviesPageLoad(playlistStateKey, offset, page.size)
            val known = allMovies.mapTo(HashSet()) { it.stream_id }
            // HashSet.add is false for an id already present, so both films already loaded and
            // repeats inside the page are dropped.
            val fresh = page.filter { known.add(it.stream_id) }
            allMovies.addAll(fresh)
            // The section may have changed during the IO read. In that case only the ALL cache
            // grows.
            if (uiState.activeSection == MovieCategoryType.ALL) currentMoviesSource.addAll(fresh)
            viewModel.updateMemorySnapshot(playlistStateKey, currentMovies = currentMoviesSource.toList(), allMovies = allMovies.toList())
        } finally {
            // This runs even on cancellation, so a later position can start the load again.
            viewModel.finishNextAllMoviesPageLoad(playlistStateKey)
        }
    }

    // A list rebuilt with focusFirst brings the focus back into the grid when it was there.
    LaunchedEffect(shouldFocusFirstMovie.value) {
        if (!shouldFocusFirstMovie.value) return@LaunchedEffect
        // Cleared at once, so the next true is a change that restarts this effect.
        shouldFocusFirstMovie.value = false
        // This acts only when the grid has focus, so a section opened from the category panel
        // leaves the focus in the panel.
        if (gridHasFocus.value) movieFocusRequest.intValue += 1
    }

    // In the favourites section the grid is rebuilt from the new list. An unstarred film
    // disappears, and showMovies keeps the remembered selection when it can.
    val toggleFavorite: (XtreamMovie) -> Unit = { movie ->
        toggleFavoriteMovie(context, playlist, favoriteMovies, favoriteMovieIds, movie)
        if (uiState.activeSection == MovieCategoryType.FAVORITES) {
            showMovies(
                uiState.selectedMovieIndex, currentMoviesSource, viewModel, playlistStateKey, lastFocusedMovieStreamId,
                displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie, uiState.activeSection, categories,
                uiState.selectedCategoryIndex, allMovies, favoriteMovies.toList(), markSeen = false, focusFirst = false
            )
        }
    }

    // The parental check uses the film's category, so films picked on the actor page are checked
    // as well. Navigation is saved before the detail opens, so a restart returns to this film. The
    // information is cleared and loading is set before openedMovie, so the new detail never shows
    // the previous film's data.
    val openMovie: (XtreamMovie) -> Unit = { movie ->
        if (!parentalPolicy.value.allows(movie.category_id)) {
            Toast.makeText(context, domText(language, DomTextKey.PROTECTED_CONTENT), Toast.LENGTH_SHORT).show()
        } else {
            activatedMovieStreamId.value = movie.stream_id
            lastFocusedMovieStreamId.value = movie.stream_id
            saveNavigation()
            openedMovieInfo.value = null
            isMovieInfoLoading.value = true
            openedMovie.value = movie
        }
    }

    // The detail's information: Room first (shown at once), then the server, saved back to Room.
    val openedStreamId = openedMovie.value?.stream_id
    // Keyed on the stream id, so opening another film cancels the load still running for the
    // previous one.
    LaunchedEffect(openedStreamId) {
        val streamId = openedStreamId ?: return@LaunchedEffect
        // The callback may run twice: first with the Room copy, then with the better answer.
        loadMovieDetail(context, catalogRepository, playlist, streamId) { info -> openedMovieInfo.value = info }
        isMovieInfoLoading.value = false
    }

    // Closing the detail looks up the opened film by stream id. A film no longer displayed gives
    // -1, which leaves the selection where it was, but the grid still receives the focus request.
    val closeDetail: () -> Unit = {
        openedMovie.value = null
        openedMovieInfo.value = null
        // Back on the grid, the focus returns to the film that was opened.
        val index = displayedMovies.value.indexOfFirst { it.stream_id == activatedMovieStreamId.value }
        if (index >= 0) viewModel.setSelectedMovieIndex(playlistStateKey, index)
        movieFocusRequest.intValue += 1
    }

    // With an external player, the film joins the recent list at once. The app's own player adds
    // it only through onPlaybackConfirmed.
    val watchMovie: (XtreamMovie) -> Unit = { movie ->
        val streamUrl = movieStreamUrl(playlist, movie)
        if (!openInExternalMoviePlayer(context, language, streamUrl)) {
            playingMovie.value = movie
        } else {
            addRecentMovie(context, playlist, recentMovies, movie)
        }
    }

    val movie = openedMovie.value
    val playing = playingMovie.value
    val actor = actorPageMember.value
    // Order matters here: the player covers the actor page and the detail. The detail stays set
    // underneath, so leaving the player returns to it.
    when {
        playing != null -> {
            // The title and the pause facts use the opened film's information when it has loaded.
            val info = openedMovieInfo.value
            // onExit clears the player and bumps the request that makes the detail refocus Watch.
            DomVodPlayerScreen(
                videoUrl = movieStreamUrl(playlist, playing),
                title = info?.name?.takeIf { it.isNotBlank() } ?: playing.name,
                playbackKey = moviePlaybackStorageKey(playlist, playing.stream_id),
                legacyPlaybackKey = legacyMoviePlaybackStorageKey(playlist, playing.stream_id),
                pauseInfo = movieVodPauseInfo(playing, info),
                isFavorite = playing.stream_id in favoriteMovieIds.value,
                onToggleFavorite = { toggleFavorite(playing) },
                onPlaybackConfirmed = {
                    addRecentMovie(context, playlist, recentMovies, playing)
                    if (uiState.activeSection == MovieCategoryType.RECENT && openedMovie.value == null) {
                        // The RECENT grid is refreshed here only while no detail is open.
                        // Otherwise the section picks up the list when openSection shows it again.
                        currentMoviesSource.clear()
                        currentMoviesSource.addAll(recentMovies)
                    }
                },
                onExit = {
                    playingMovie.value = null
                    watchFocusRestoreRequest.intValue += 1
                }
            )
        }
        // The actor page needs the film it came from. Picking a film leaves the page and replaces
        // the detail's film. Back stores the actor's real name, so the detail can refocus that
        // cast entry.
        actor != null && movie != null -> MovieActorPage(
            actor = actor,
            originMovie = movie,
            originMovieInfo = openedMovieInfo.value,
            playlist = playlist,
            catalogRepository = catalogRepository,
            parentalPolicy = parentalPolicy.value,
            onMovieClick = { picked ->
                actorPageMember.value = null
                openMovie(picked)
            },
            onBackClick = {
                actorFocusRestoreName.value = actor.realName
                actorFocusRestoreRequest.intValue += 1
                actorPageMember.value = null
            }
        )
        // Back from the detail clears the pending focus restores, so the next detail starts with
        // none.
        movie != null -> MovieDetailScreen(
            movie = movie,
            movieInfo = openedMovieInfo.value,
            isMovieInfoLoading = isMovieInfoLoading.value,
            actorFocusRestoreName = actorFocusRestoreName.value,
            actorFocusRestoreRequest = actorFocusRestoreRequest.intValue,
            watchFocusRestoreRequest = watchFocusRestoreRequest.intValue,
            onActorClick = { member -> actorPageMember.value = member },
            onWatchClick = watchMovie,
            onTrailerClick = { url -> openMovieTrailer(context, url) },
            isFavorite = movie.stream_id in favoriteMovieIds.value,
            onToggleFavorite = { toggleFavorite(movie) },
            onBackClick = {
                actorFocusRestoreRequest.intValue = 0
                actorFocusRestoreName.value = ""
                watchFocusRestoreRequest.intValue = 0
                closeDetail()
            }
        )
        else -> {
            // Back on the browsing view saves where the user was before leaving the section.
            BackHandler {
                saveNavigation()
                onBackClick()
            }
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF05080F))
            ) {
                MoviesSideMenu(
                    focusRequester = sideMenuFocusRequester,
                    rightFocusRequester = allCategoryFocusRequester,
                    isParentalLocked = isParentalLocked.value,
                    onNavigateHome = {
                        saveNavigation()
                        onBackClick()
                    },
                    onNavigate = { route ->
                        saveNavigation()
                        onNavigate(route)
                    },
                    onParentalClick = onParentalClick
                )
                // The panel works in menu indices and is given the raw ones converted. Right from
                // the panel moves on only when the grid has films to focus.
                MovieCategoryPanel(
                    modifier = Modifier
                        .width(300.dp)
                        .padding(vertical = 12.dp),
                    categories = menuCategories.value,
                    categoryCounts = uiState.categoryCounts,
                    activeSection = uiState.activeSection,
                    selectedCategoryIndex = if (uiState.activeSection == MovieCategoryType.IPTV_CATEGORY) {
                        // The panel lists menuCategories, so the raw selection is turned into its
                        // menu position.
                        menuCategoryIndexForRawIndex(categories, menuCategories.value, uiState.selectedCategoryIndex)
                    } else {
                        0
                    },
                    recentCount = recentMovies.size,
                    favoritesCount = favoriteMovies.size,
                    allCount = uiState.movieSectionTotal,
                    searchQuery = uiState.searchQuery,
                    onSearchQueryChange = { query -> viewModel.updateSearchQuery(playlistStateKey, query) },
                    onSectionFocused = { section, index ->
                        setLastFocusedCategorySection(lastFocusedCategorySection, section)
                        setLastFocusedCategoryIndex(lastFocusedCategoryIndex, index)
                    },
                    onSectionSelected = { section, menuIndex ->
                        val rawIndex = if (section == MovieCategoryType.IPTV_CATEGORY) {
                            // The menu index is mapped back to a raw one. A negative result means
                            // no matching category, and nothing opens.
                            rawCategoryIndexForMenuIndex(categories, menuCategories.value, menuIndex)
                        } else {
                            0
                        }
                        setCategoryFocusTargetSection(categoryFocusTargetSection, section)
                        setCategoryFocusTargetIndex(categoryFocusTargetIndex, menuIndex)
                        if (section != MovieCategoryType.IPTV_CATEGORY || rawIndex >= 0) {
                            // The focus targets have already followed the chosen entry before this
                            // launch, ahead of the load.
                            scope.launch {
                                // markSeen forgets the previous list's films and focusFirst
                                // selects the first one. saveNavigation runs afterwards, so it
                                // saves the new section and film.
                                openSection(section, rawIndex, markSeen = true, focusFirst = true)
                                saveNavigation()
                            }
                        }
                    },
                    allFocusRequester = allCategoryFocusRequester,
                    leftMenuFocusRequester = sideMenuFocusRequester,
                    rightContentFocusRequester = gridFocusRequester,
                    onMoveRightToContent = {
                        if (displayedMovies.value.isNotEmpty()) movieFocusRequest.intValue += 1
                    },
                    focusRestoreRequest = categoryFocusRestoreRequest.intValue,
                    focusRestorationReady = navigationRestored.value,
                    focusTargetSection = categoryFocusTargetSection.value,
                    focusTargetCategoryIndex = categoryFocusTargetIndex.intValue
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)
                ) {
                    // Read once so the header count, the grid and the handlers below share one
                    // list.
                    val shownMovies = displayedMovies.value
                    Column(Modifier.fillMaxSize()) {
                        MoviesGridHeader(
                            title = moviesSectionTitle(language, uiState.activeSection, selectedRawCategory(), uiState.searchQuery),
                            count = shownMovies.size
                        )
                        // The grid is told the focused film's index, and the stream id is kept
                        // too, so the selection can follow the film when the list is rebuilt. An
                        // empty list disables the grid's focus. Left points the panel back at the
                        // active section's entry and requests the focus.
                        MovieGridPanel(
                            modifier = Modifier.weight(1f),
                            playlistCacheKey = playlistStateKey,
                            movies = shownMovies,
                            selectedMovie = uiState.selectedMovieIndex,
                            onMovieSelected = { index ->
                                viewModel.setSelectedMovieIndex(playlistStateKey, index)
                                shownMovies.getOrNull(index)?.let { lastFocusedMovieStreamId.value = it.stream_id }
                            },
                            firstMovieFocusRequester = gridFocusRequester,
                            movieFocusRequest = movieFocusRequest.intValue,
                            focusEnabled = shownMovies.isNotEmpty(),
                            onGridFocusChange = { focused -> gridHasFocus.value = focused },
                            onMovieClick = openMovie,
                            onMovieLongClick = toggleFavorite,
                            onMoveLeftToCategories = {
                                categoryFocusTargetSection.value = uiState.activeSection
                                categoryFocusTargetIndex.intValue = if (uiState.activeSection == MovieCategoryType.IPTV_CATEGORY) {
                                    // The entry is the category's menu position, or 0 when it is
                                    // not in the menu or the section has no category.
                                    menuCategoryIndexForRawIndex(categories, menuCategories.value, uiState.selectedCategoryIndex).coerceAtLeast(0)
                                } else {
                                    0
                                }
                                categoryFocusRestoreRequest.intValue += 1
                            }
                        )
                    }
                    // There is no message while loading or searching, or when films are shown.
                    // Otherwise the message is chosen for the search, favourites, recent or any
                    // other section, checked in that order.
                    val emptyText = when {
                        uiState.isLoading || isSearching.value -> null
                        shownMovies.isNotEmpty() -> null
                        uiState.searchQuery.isNotBlank() -> domText(language, DomTextKey.NO_MOVIE_SEARCH_RESULTS)
                        uiState.activeSection == MovieCategoryType.FAVORITES -> domText(language, DomTextKey.NO_FAVORITE_MOVIES)
                        uiState.activeSection == MovieCategoryType.RECENT -> domText(language, DomTextKey.NO_RECENT_MOVIES)
                        else -> domText(language, DomTextKey.NO_MOVIES_AVAILABLE)
                    }
                    if (uiState.isLoading || isSearching.value) {
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(Modifier.size(36.dp), color = Color(0xFFA33CFF))
                            Spacer(Modifier.height(10.dp))
                            Text(domText(language, DomTextKey.LOADING_MOVIES), color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp)
                        }
                    } else if (emptyText != null) {
                        Text(emptyText, modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * What the section reads from Room and storage when it opens.
 */
private data class StoredMoviesState(
    val categories: List<XtreamCategory>,
    val categoryCounts: Map<String, Int>,
    val total: Int,
    val favorites: List<XtreamMovie>,
    val recent: List<XtreamMovie>,
    val navigation: MoviesNavigationSnapshot
)

/**
 * The first page of ALL from Room: the pagination restarts from the section total and the page
 * replaces the loaded films. pageSize may exceed allMoviesPageSize (a refresh reloads at least
 * what was shown), and the next page then starts after it.
 */
internal suspend fun loadFirstAllMoviesPage(
    allMoviesPageSize: Int,
    catalogRepository: DomCatalogRepository,
    viewModel: MoviesViewModel,
    playlistStateKey: String,
    allMovies: SnapshotStateList<XtreamMovie>,
    currentPlaylist: Playlist,
    pageSize: Int
): List<XtreamMovie> {
    /**
     * Room is read under the key of the given playlist and the pagination is kept under
     * playlistStateKey. In the screen both keys come from domCacheKey of the same playlist.
     */
    val playlistCacheKey = domCacheKey(currentPlaylist)
    val total = catalogRepository.getActualItemCountBySection(playlistCacheKey, "movies")
    // Reset before the empty check, so an empty section also clears the earlier pagination.
    viewModel.initializeAllMoviesPagination(playlistStateKey, total)
    if (total <= 0) {
        // This function runs on IO, so the snapshot list is changed on the main thread.
        withContext(Dispatchers.Main) { allMovies.clear() }
        return emptyList()
    }
    /**
     * Never less than one page: a request for 50 still reads 120 when allMoviesPageSize is 120.
     */
    val page = catalogRepository.getItemsBySectionPage(
        playlistKey = playlistCacheKey,
        section = "movies",
        limit = pageSize.coerceAtLeast(allMoviesPageSize),
        offset = 0
    ).map { it.toXtreamMovie() }
    /**
     * For example, total 500 with 120 rows gives next offset 120, not fully loaded. Total 90 with
     * 90 rows marks ALL as fully loaded.
     */
    viewModel.updateAllMoviesPagination(
        playlistKey = playlistStateKey,
        nextOffset = page.size,
        fullyLoaded = page.isEmpty() || page.size >= total,
        totalCount = total
    )
    /**
     * Duplicates are dropped after the offset was set, so the offset counts rows read, not films
     * kept.
     */
    val uniquePage = page.distinctBy { it.stream_id }
    withContext(Dispatchers.Main) {
        allMovies.clear()
        allMovies.addAll(uniquePage)
    }
    return uniquePage
}

/**
 * Puts a section's films on the grid. The selection stays on the film focused last when the new
 * list still has it; otherwise it goes to the first film (focusFirst) or keeps its position.
 * markSeen tells that the user opened this list from its start, so the films focused and opened
 * in the previous list are forgotten. The memory snapshot of the view model follows.
 */
internal fun showMovies(
    selectedMovie: Int,
    currentMoviesSource: SnapshotStateList<XtreamMovie>,
    viewModel: MoviesViewModel,
    playlistStateKey: String,
    lastFocusedMovieStreamId: MutableState<Int>,
    displayedMovies: State<List<XtreamMovie>>,
    activatedMovieStreamId: MutableState<Int>,
    shouldFocusFirstMovie: MutableState<Boolean>,
    activeSection: MovieCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allMovies: SnapshotStateList<XtreamMovie>,
    movies: List<XtreamMovie>,
    markSeen: Boolean,
    focusFirst: Boolean
) {
    // With both ids at -1 no film is remembered, so the lookup below finds nothing.
    if (markSeen) {
        lastFocusedMovieStreamId.value = -1
        activatedMovieStreamId.value = -1
    }
    currentMoviesSource.clear()
    // For a duplicated stream id, the first film is kept.
    currentMoviesSource.addAll(movies.distinctBy { it.stream_id })
    // Read after the source is replaced, so the derived list already holds the new films after
    // search and parental filtering.
    val shown = displayedMovies.value
    val rememberedIndex = shown.indexOfFirst { it.stream_id == lastFocusedMovieStreamId.value }
    // For example, a remembered film at index 7 gives 7. Failing that, focusFirst gives 0.
    // Otherwise a selection of 40 among 25 films gives 24.
    val targetIndex = when {
        rememberedIndex >= 0 -> rememberedIndex
        focusFirst || shown.isEmpty() -> 0
        else -> selectedMovie.coerceIn(0, shown.lastIndex)
    }
    viewModel.setSelectedMovieIndex(playlistStateKey, targetIndex)
    // A focus request is raised only when there is a film to focus.
    shouldFocusFirstMovie.value = focusFirst && shown.isNotEmpty()
    val activeCategoryId = if (activeSection == MovieCategoryType.IPTV_CATEGORY) {
        categories.getOrNull(selectedCategoryIndex)?.category_id
    } else {
        null
    }
    // The snapshot keeps the categories, the shown and ALL lists, and the active category id (null
    // outside a server category), so the screen can be rebuilt from memory.
    viewModel.updateMemorySnapshot(playlistStateKey, categories.toList(), currentMoviesSource.toList(), allMovies.toList(), activeCategoryId)
}

internal fun setLastIptvCategoryIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setLastFocusedCategorySection(state: MutableState<MovieCategoryType>, section: MovieCategoryType) {
    state.value = section
}

internal fun setLastFocusedCategoryIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setCategoryFocusTargetSection(state: MutableState<MovieCategoryType>, section: MovieCategoryType) {
    state.value = section
}

internal fun setCategoryFocusTargetIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Adds or removes a favourite film: the ids and the list are both saved, the list with the newest
 * favourite first.
 */
internal fun toggleFavoriteMovie(
    context: Context,
    playlist: Playlist,
    favoriteMovies: SnapshotStateList<XtreamMovie>,
    favoriteMovieIds: MutableState<Set<Int>>,
    movie: XtreamMovie
) {
    // The decision comes from the id set, not from the list.
    val wasFavorite = movie.stream_id in favoriteMovieIds.value
    // Removing first means a film is never listed twice, whatever the list held before.
    favoriteMovies.removeAll { it.stream_id == movie.stream_id }
    if (!wasFavorite) favoriteMovies.add(0, movie)
    favoriteMovieIds.value = if (wasFavorite) favoriteMovieIds.value - movie.stream_id else favoriteMovieIds.value + movie.stream_id
    // Ids and films are stored separately, and both are written on every toggle.
    PlaylistStorage.saveFavoriteMovieIds(context, playlist, favoriteMovieIds.value)
    PlaylistStorage.saveFavoriteMovies(context, playlist, favoriteMovies.toList())
}

/**
 * Moves a watched film to the front of the recent films, keeping RECENT_MOVIES_LIMIT of them.
 */
internal fun addRecentMovie(
    context: Context,
    playlist: Playlist,
    recentMovies: SnapshotStateList<XtreamMovie>,
    movie: XtreamMovie
) {
    // For example, a film already third moves to the front and the size is unchanged. A new film
    // added to 20 makes 21, and the oldest is dropped.
    recentMovies.removeAll { it.stream_id == movie.stream_id }
    recentMovies.add(0, movie)
    while (recentMovies.size > RECENT_MOVIES_LIMIT) recentMovies.removeAt(recentMovies.lastIndex)
    PlaylistStorage.saveRecentMovies(context, playlist, recentMovies.toList())
}

/**
 * The film's stream: the url the catalog stored, else {server}/movie/{user}/{pass}/{id}.{ext}.
 */
internal fun movieStreamUrl(playlist: Playlist, movie: XtreamMovie): String =
    movie.stream_url.ifBlank {
        // A blank or whitespace-only stored url falls back to the url built here.
        xtreamMediaStreamUrl(playlist, "movie", movie.stream_id.toString(), movie.container_extension)
    }

/**
 * The detail's information for a film: the Room copy first, then the server's answer, which is
 * saved back to Room. A film the server gives no synopsis for gets the hosted one when there is
 * one. onInfo is called on the caller's thread each time better information arrives.
 */
internal suspend fun loadMovieDetail(
    context: Context,
    catalogRepository: DomCatalogRepository,
    playlist: Playlist,
    streamId: Int,
    onInfo: (MovieInfo) -> Unit
) {
    val playlistKey = domCacheKey(playlist)
    // A Room failure counts as having no copy, and the server is still asked.
    val roomInfo = runCatching { withContext(Dispatchers.IO) { loadRoomMovieInfo(context, playlistKey, streamId) } }.getOrNull()
    // The Room copy is shown at once, before the network call.
    if (roomInfo != null) onInfo(roomInfo)
    val serverInfo = runCatching { withContext(Dispatchers.IO) { fetchServerMovieInfo(playlist, streamId) } }
        .onFailure { error -> android.util.Log.w(MOVIES_LOG_TAG, "Infos VOD indisponibles streamId=$streamId : ${error.message}") }
        .getOrNull()
    // The server's answer is preferred. With neither answer, onInfo is never called and the caller
    // only ends its loading flag.
    var info = serverInfo ?: roomInfo ?: return
    if (serverInfo != null) {
        // Only a fresh server answer is written back to Room.
        withContext(Dispatchers.IO) { saveMovieDetailToRoom(catalogRepository, playlistKey, streamId, serverInfo) }
    }
    // The hosted synopsis is fetched only when plot, description and overview are all blank.
    if (info.plot.isBlank() && info.description.isBlank() && info.overview.isBlank()) {
        // A failed fetch is ignored, and the information is shown without a synopsis.
        val synopsis = runCatching { fetchPCloudSynopsis(streamId) }.getOrNull()
        if (!synopsis.isNullOrBlank()) info = info.copy(plot = synopsis)
    }
    // This is called even when info is the same Room copy already sent.
    onInfo(info)
}

/**
 * The film's facts shown by the player while paused.
 */
internal fun movieVodPauseInfo(movie: XtreamMovie, info: MovieInfo?): VodPauseInfo = VodPauseInfo(
    posterUrl = info?.movieImage?.takeIf { it.isNotBlank() } ?: movie.stream_icon.orEmpty(),
    synopsis = info?.plot?.takeIf { it.isNotBlank() } ?: info?.description.orEmpty(),
    cast = info?.cast.orEmpty(),
    director = info?.director.orEmpty(),
    genre = info?.genre.orEmpty(),
    releaseDate = info?.releaseDate.orEmpty(),
    duration = info?.duration.orEmpty(),
    rating = info?.rating?.takeIf { it.isNotBlank() } ?: movie.rating.orEmpty()
)

/**
 * Plays the film in the external player chosen for films, when one is. False means the film
 * plays in the app's own player; a chosen player that is missing or cannot take the stream says
 * so before the app's player takes over.
 */
internal fun openInExternalMoviePlayer(context: Context, language: DomAppLanguage, streamUrl: String): Boolean {
    val fallbackKey = when (val plan = DomExternalPlayerIntentFactory.prepare(context, DomPlaybackKind.MOVIE, streamUrl)) {
        // No external player is chosen, so the film goes to the app's player with no message.
        DomExternalPlaybackPlan.UseInternal -> return false
        is DomExternalPlaybackPlan.Ready -> {
            // An exception from startActivity, such as no activity found for the intent, is caught
            // and leads to the fallback message.
            if (runCatching { context.startActivity(plan.intent) }.isSuccess) return true
            DomTextKey.EXTERNAL_PLAYER_LAUNCH_FAILED_FALLBACK
        }
        is DomExternalPlaybackPlan.InvalidStream -> DomTextKey.EXTERNAL_PLAYER_INVALID_STREAM_FALLBACK
        is DomExternalPlaybackPlan.PlayerUnavailable -> DomTextKey.EXTERNAL_PLAYER_UNAVAILABLE_FALLBACK
    }
    // Every fallback case shows a long toast before the app's player takes over.
    Toast.makeText(context, domText(language, fallbackKey), Toast.LENGTH_LONG).show()
    return false
}

/**
 * The trailer on YouTube: the TV app, then the mobile app, then whatever opens the link.
 */
internal fun openMovieTrailer(context: Context, trailerUrl: String) {
    val uri = trailerUrl.toUri()
    // The host is matched by substring, so youtube.com, m.youtube.com and youtu.be all count. A
    // url with no host gets only the generic intent.
    val isYoutube = uri.host.orEmpty().contains("youtube", ignoreCase = true) || uri.host.orEmpty().contains("youtu.be", ignoreCase = true)
    val intents = buildList {
        if (isYoutube) {
            // The intents are tried in order: the TV app, then the mobile app, then any app for
            // the link.
            add(Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.youtube.tv"))
            add(Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.youtube"))
        }
        add(Intent(Intent.ACTION_VIEW, uri))
    }
    // firstOrNull stops at the first intent whose start does not throw. If all of them throw,
    // nothing opens and nothing is shown.
    intents.firstOrNull { intent ->
        runCatching {
            // NEW_TASK lets the start succeed from a context that is not an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
    }
}

/**
 * A non-blank query wins over the section. A server category that is not found falls back to the
 * all label.
 */
private fun moviesSectionTitle(
    language: DomAppLanguage,
    section: MovieCategoryType,
    category: XtreamCategory?,
    searchQuery: String
): String = when {
    searchQuery.isNotBlank() -> "${domText(language, DomTextKey.SEARCH_CONTENT)} : $searchQuery"
    section == MovieCategoryType.RECENT -> domText(language, DomTextKey.RECENTLY_WATCHED)
    section == MovieCategoryType.FAVORITES -> domText(language, DomTextKey.FAVORITES_LABEL)
    section == MovieCategoryType.IPTV_CATEGORY && category != null -> category.category_name
    else -> domText(language, DomTextKey.ALL_LABEL)
}

/**
 * count is the number of films shown after search and parental filtering.
 */
@Composable
private fun MoviesGridHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(4.dp).height(20.dp).background(Color(0xFFA33CFF), RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Text(
            title.uppercase(),
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(count.toString(), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The narrow menu at the left of the section: home, the other sections, the parental lock and
 * the settings. Right goes to the categories.
 */
@Composable
private fun MoviesSideMenu(
    focusRequester: FocusRequester,
    rightFocusRequester: FocusRequester,
    isParentalLocked: Boolean,
    onNavigateHome: () -> Unit,
    onNavigate: (String) -> Unit,
    onParentalClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    Column(
        modifier = Modifier
            .width(64.dp)
            .fillMaxHeight()
            .background(Color(0xD9050A15))
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the home entry carries the focus requester the panel uses to come back to this
        // menu.
        MoviesSideMenuItem(Icons.Filled.Home, domText(language, DomTextKey.HOME_MENU), rightFocusRequester, Modifier.focusRequester(focusRequester), onClick = onNavigateHome)
        // These callbacks receive a route string, and the screen saves the navigation before
        // passing it on.
        MoviesSideMenuItem(Icons.Filled.LiveTv, domText(language, DomTextKey.LIVE_MENU), rightFocusRequester) { onNavigate("en_direct") }
        // The films entry is marked selected and does nothing when clicked.
        MoviesSideMenuItem(Icons.Filled.Movie, domText(language, DomTextKey.MOVIES_MENU), rightFocusRequester, selected = true) {}
        MoviesSideMenuItem(Icons.Filled.Tv, domText(language, DomTextKey.SERIES_MENU), rightFocusRequester) { onNavigate("series") }
        MoviesSideMenuItem(Icons.Filled.Radio, domText(language, DomTextKey.RADIOS_MENU), rightFocusRequester) { onNavigate("radios") }
        MoviesSideMenuItem(
            if (isParentalLocked) Icons.Filled.Lock else Icons.Filled.LockOpen,
            if (isParentalLocked) domText(language, DomTextKey.UNLOCK_ACTION) else domText(language, DomTextKey.LOCK_ACTION),
            rightFocusRequester,
            onClick = onParentalClick
        )
        MoviesSideMenuItem(Icons.Filled.Settings, domText(language, DomTextKey.SETTINGS_MENU), rightFocusRequester) { onNavigate("settings") }
    }
}

@Composable
private fun MoviesSideMenuItem(
    icon: ImageVector,
    label: String,
    rightFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // Each item tracks its own focus for the highlight.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(46.dp)
            .focusProperties {
                // Left is cancelled, so the focus cannot leave past the menu's left edge. Right
                // always goes to the categories' ALL entry.
                left = FocusRequester.Cancel
                right = rightFocusRequester
            }
            .onFocusChanged { focused = it.isFocused }
            .background(
                when {
                    // The focus colour wins over the selected tint.
                    focused -> Color(0xFFA33CFF)
                    selected -> Color(0x33A33CFF)
                    else -> Color.Transparent
                },
                RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // The label serves only as the icon's content description, and no text is drawn.
        Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(24.dp))
    }
}
