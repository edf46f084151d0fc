/*
 * Turns a get_series_info response into ordered seasons of display episodes, and drives the page
 * that browses them and starts playback. seriesSeasonsFromInfo is the one source for the seasons
 * list, the season and episode counts and the queue handed to the player, whose URLs and resume
 * keys come from seriesEpisodeStreamUrl and seriesEpisodePlaybackKey. The screen keeps a selected
 * season and episode index and lays TMDB's French episode data over the provider's once it
 * arrives. It reads saved positions again when the season changes, when episodeIndex changes and
 * on every ON_RESUME. Focus is wired by hand between the back button, the season selector and its
 * menu, the play button and the episode rows, with each jump requested one frame after its target
 * is composed.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.util.Locale

// Resume positions of the series player (ElviTorViewModel's storage), one entry per playback key.
private const val SERIES_PLAYBACK_POSITIONS_STORAGE = "df_series_playback_positions"

// Language tags in front of a title: "[FR] ", "|VOSTFR| ", "MULTI - "...
private val SERIES_CINEMATIC_LANGUAGE_PREFIX = Regex(
    "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\b)\\s*(?:[-\u2013\u2014:|]\\s*)?)+",
    RegexOption.IGNORE_CASE
)
// Season/episode markers inside a provider's episode title: "S01E02", "S1 E2", "1x02".
private val SERIES_EPISODE_MARKER = Regex("(?i)\\bS\\d{1,2}\\s*E\\d{1,3}\\b|\\b\\d{1,2}x\\d{1,3}\\b")
/**
 * Applied after each removal so the gaps left behind collapse: "Lost   Pilot" becomes "Lost
 * Pilot".
 */
private val SERIES_TITLE_SPACES = Regex("\\s+")

/**
 * One season of the seasons page: its number and its episodes in episode order.
 */
internal data class SeriesSeasonDisplay(
    val number: Int,
    val episodes: List<SeriesEpisodeDisplay>
)

/**
 * Seasons from the episodes map of get_series_info (the seasons array is not read): the map key is
 * the season number, else the episodes' own season field. Seasons come in number order, episodes
 * by episode number then id, each episode once; seasons without episodes are left out.
 */
internal fun seriesSeasonsFromInfo(info: SeriesInfoResponse?): List<SeriesSeasonDisplay> {
    // No response yields no seasons, and the page then shows its loading or no-episodes text.
    if (info == null) return emptyList()
    // Map keys are trimmed and parsed, so " 2" and "02" both land in season 2 and their lists
    // merge. A non-numeric key falls back to its first episode's season, or to season 0 when its
    // list is empty. Episodes with a blank id are dropped and only the first of each id is kept,
    // so merged keys cannot duplicate an episode. Sorting puts episodeNum 0 or below last, then
    // orders by numeric id, with non-numeric ids last by text. Extensions lose a leading dot
    // (".mkv" becomes "mkv"), and a blank or literal "null" extension becomes mp4.
    return info.episodes.entries
        .groupBy(
            keySelector = { (key, episodes) ->
                key.trim().toIntOrNull() ?: episodes.firstOrNull()?.season ?: 0
            },
            valueTransform = { it.value }
        )
        .map { (seasonNumber, lists) ->
            val episodes = lists.flatten()
                .filter { it.id.isNotBlank() }
                .distinctBy { it.id }
                // Numbered episodes in number order; those without a number follow, by id.
                .sortedWith(
                    compareBy<SeriesEpisode> { it.episodeNum.takeIf { number -> number > 0 } ?: Int.MAX_VALUE }
                        .thenBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }
                        .thenBy { it.id }
                )
                .mapIndexed { index, episode ->
                    SeriesEpisodeDisplay(
                        id = episode.id,
                        streamId = episode.id,
                        seasonNumber = seasonNumber,
                        // An episode without a number takes its place in the season.
                        number = episode.episodeNum.takeIf { it > 0 } ?: (index + 1),
                        title = episode.title.trim(),
                        containerExtension = episode.containerExtension.trim().trimStart('.')
                            .takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
                            ?: "mp4",
                        duration = episode.info?.duration?.trim().orEmpty(),
                        plot = episode.info?.plot?.trim().orEmpty(),
                        imageUrl = episode.info?.movieImage?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                    )
                }
            // Each season keeps its group key as its number, which is also every episode's
            // seasonNumber. Seasons left empty by the id filter are dropped, and the rest are
            // ordered by number, so a season 0 comes first when present.
            SeriesSeasonDisplay(seasonNumber, episodes)
        }
        .filter { it.episodes.isNotEmpty() }
        .sortedBy { it.number }
}

/**
 * Seasons that have episodes; with no episodes at all, the length of the seasons array.
 */
internal fun resolveSeriesSeasonCount(info: SeriesInfoResponse?): Int {
    // This runs the whole parse again, so each call costs a full pass over the episodes map.
    val seasons = seriesSeasonsFromInfo(info)
    // An empty episodes map with a three-entry seasons array gives 3, and a null response gives 0.
    return if (seasons.isNotEmpty()) seasons.size else info?.seasons?.size ?: 0
}

/**
 * Episodes of all seasons, each counted once.
 */
internal fun resolveSeriesEpisodeCount(info: SeriesInfoResponse?): Int =
    seriesSeasonsFromInfo(info).sumOf { it.episodes.size }

/**
 * Season 3 reads "Saison 3" in every locale.
 */
internal fun seriesSeasonPillLabel(number: Int): String = "Saison $number"

/**
 * An episode's stream, built like the movie and live streams: {server}/series/{user}/{pass}/{id}.{ext}.
 */
internal fun seriesEpisodeStreamUrl(playlist: Playlist, episode: SeriesEpisodeDisplay): String =
    xtreamMediaStreamUrl(playlist, "series", episode.streamId, episode.containerExtension)

/**
 * Key of an episode's resume position: the playlist's cache key and the episode's stream id, so
 * two playlists never share a position.
 */
internal fun seriesEpisodePlaybackKey(playlist: Playlist, streamId: String): String =
    "${domCacheKey(playlist)}|series|$streamId"

/**
 * Saved resume positions of the given episodes, by stream id; episodes without one are absent.
 */
internal fun loadSeriesEpisodePositions(
    context: Context,
    playlist: Playlist,
    episodes: List<SeriesEpisodeDisplay>
): Map<String, Long> {
    // The preferences are opened from the application context, so the handle does not hold on to
    // the calling activity.
    val storage = context.applicationContext.getSharedPreferences(SERIES_PLAYBACK_POSITIONS_STORAGE, Context.MODE_PRIVATE)
    // getLong defaults to 0, so an absent entry and a stored 0 look the same and both are left
    // out. Only positions above zero reach the map, and a key present in it is what turns the play
    // button into Resume.
    return episodes.mapNotNull { episode ->
        storage.getLong(seriesEpisodePlaybackKey(playlist, episode.streamId), 0L)
            .takeIf { it > 0L }
            ?.let { episode.streamId to it }
    }.toMap()
}

/**
 * The playback queue of a season, starting at startIndex: the player moves through the season's
 * episodes in episode order.
 */
internal fun seriesEpisodePlaybackQueue(
    playlist: Playlist,
    seriesTitle: String,
    season: SeriesSeasonDisplay,
    startIndex: Int
): SeriesEpisodePlaybackQueue = SeriesEpisodePlaybackQueue(
    episodes = season.episodes.map { episode ->
        SeriesEpisodePlaybackItem(
            seriesTitle = seriesTitle,
            seasonNumber = season.number,
            episodeNumber = episode.number,
            episodeTitle = episode.title,
            videoUrl = seriesEpisodeStreamUrl(playlist, episode),
            playbackKey = seriesEpisodePlaybackKey(playlist, episode.streamId),
            imageUrl = episode.imageUrl,
            duration = episode.duration,
            plot = episode.plot
        )
    },
    currentIndex = startIndex.coerceIn(0, (season.episodes.size - 1).coerceAtLeast(0))
)

/**
 * The series title for the player header, without the language tags in front of it.
 */
internal fun seriesCinematicHeaderTitle(seriesTitle: String): String =
    seriesTitle.replace(SERIES_CINEMATIC_LANGUAGE_PREFIX, "").replace(SERIES_TITLE_SPACES, " ").trim()

/**
 * The episode's own title: the series name and the season/episode markers providers put in front
 * are dropped. Null when nothing is left or only "Episode N" is.
 */
internal fun seriesEpisodeCinematicTitle(
    episodeTitle: String,
    seriesTitle: String,
    episodeNumber: Int
): String? {
    // Language tags go first so the series-name match below sees the title's real start: "[FR]
    // Lost - S01E02 - Pilot" becomes "Lost - S01E02 - Pilot".
    var title = episodeTitle.replace(SERIES_CINEMATIC_LANGUAGE_PREFIX, "").trim()
    // The raw series title is tried before its cleaned form, and only the first one that prefixes
    // the title, ignoring case, is cut. Blank candidates are skipped. With series "Lost", the
    // example becomes " - S01E02 - Pilot".
    listOf(seriesTitle.trim(), seriesCinematicHeaderTitle(seriesTitle))
        .filter { it.isNotBlank() }
        .firstOrNull { title.startsWith(it, ignoreCase = true) }
        ?.let { title = title.substring(it.length) }
    // Markers become a space rather than nothing, so the words around them stay apart. Spaces then
    // collapse and separators are trimmed from both ends, turning " - S01E02 - Pilot" into
    // "Pilot".
    title = title.replace(SERIES_EPISODE_MARKER, " ")
        .replace(SERIES_TITLE_SPACES, " ")
        .trim(' ', '-', '\u2013', '\u2014', ':', '|', '.', '\u2022')
        .trim()
    // When nothing is left, as with "Lost S01E02" in series "Lost", the result is null and the
    // caller shows its own label.
    if (title.isBlank()) return null
    // The pattern is built per call around the episode's number and allows leading zeros. For
    // episode 3, "Episode 03", "épisode 3" and "Ep. 3" count as generic, while "Episode 4" is
    // kept.
    val genericName = Regex("(?i)^(?:episode|épisode|ep\\.?)\\s*0*$episodeNumber$")
    return title.takeUnless { genericName.matches(it) }
}

/**
 * The seasons and episodes page of a series: the season selector and the selected episode on the
 * left, the season's episodes on the right. OK on an episode (or on the play button) hands onPlay
 * the season's queue starting there. episodeIndex changes when playback ends, which re-reads the
 * resume positions.
 */
@Composable
fun SeriesSeasonsEpisodesScreen(
    seriesName: String,
    playlist: Playlist,
    seriesInfo: SeriesInfoResponse?,
    coverUrl: String?,
    isLoading: Boolean,
    primaryColor: Color,
    secondaryColor: Color,
    tertiaryColor: Color,
    surfaceColor: Color,
    episodeIndex: Int,
    onPlay: (SeriesEpisodePlaybackQueue) -> Unit,
    onBack: () -> Unit
) {
    // Used only to read the saved positions.
    val context = LocalContext.current
    val uiScale = LocalSeriesDetailUiScale.current
    // Remembered per uiScale so these lambdas keep their identity across recompositions and are
    // rebuilt only when the scale changes.
    val d: (Float) -> Dp = remember(uiScale) { { value -> scaleDp(uiScale, value) } }
    val textSize = remember(uiScale) { { value: Float -> scaleTextUnit(uiScale, value) } }
    // Parsed once per response object.
    val seasons = remember(seriesInfo) { seriesSeasonsFromInfo(seriesInfo) }
    // Keyed on seriesInfo, so a new response starts again on the first season.
    var selectedSeasonIndex by remember(seriesInfo) { mutableIntStateOf(0) }
    // Clamped because a remembered index can outrun a shorter season list. With no seasons it is
    // 0, and season below is null.
    val safeSelectedSeasonIndex = selectedSeasonIndex.coerceIn(0, (seasons.size - 1).coerceAtLeast(0))
    val season = seasons.getOrNull(safeSelectedSeasonIndex)
    // Keyed on the season number, so switching seasons drops the previous season's French data at
    // once. The provider's text shows until the new fetch lands.
    var frenchSeason by remember(season?.number) { mutableStateOf<TmdbFrenchSeason?>(null) }
    // TMDB's French titles and overviews replace the provider's where TMDB has them.
    val episodes = remember(season, frenchSeason) {
        // TMDB entries are matched by episode number, and the first match wins.
        season?.episodes.orEmpty().map { episode ->
            val french = frenchSeason?.episodes?.firstOrNull { it.number == episode.number }
            // Title and plot follow TMDB unless its text is blank. Image and duration keep the
            // provider's value and take TMDB's only to fill a gap. A runtime of 42 becomes "42
            // min", while a zero or missing runtime leaves the duration blank.
            if (french == null) episode else episode.copy(
                title = french.title.ifBlank { episode.title },
                plot = french.overview.ifBlank { episode.plot },
                imageUrl = episode.imageUrl ?: french.imageUrl,
                duration = episode.duration.ifBlank { french.runtimeMinutes?.takeIf { it > 0 }?.let { "$it min" }.orEmpty() }
            )
        }
    }
    // Resets to the first episode whenever the season changes. Focusing a row moves it.
    var selectedEpisodeIndex by remember(season?.number) { mutableIntStateOf(0) }
    // Clamped for display only. The raw index still feeds the focus links and playFrom.
    val selectedEpisode = episodes.getOrNull(selectedEpisodeIndex.coerceIn(0, (episodes.size - 1).coerceAtLeast(0)))
    // Positions are kept per season and emptied on a season change until the effect below reads
    // them.
    var savedPlaybackPositions by remember(season?.number) { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Not keyed, so the menu's open state survives a season change.
    val seasonSelectorExpanded = remember { mutableStateOf(false) }

    val backFocusRequester = remember { FocusRequester() }
    val seasonSelectorFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    // One requester per season, rebuilt only when the season count changes.
    val seasonItemFocusRequesters = remember(seasons.size) { List(seasons.size) { FocusRequester() } }
    // Rebuilt per season and episode count, so every row index has its own requester.
    val episodeFocusRequesters = remember(season?.number, episodes.size) { List(episodes.size) { FocusRequester() } }
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    // Passed to the season menu items together with the menu's list state.
    val seasonMenuScrollScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Restarts, cancelling any fetch in flight, when the season number or series name changes.
    // With no season it does nothing.
    LaunchedEffect(season?.number, seriesName) {
        val seasonNumber = season?.number ?: return@LaunchedEffect
        // The first 19xx or 20xx run in the release date is taken as the year: "2008-01-20" gives
        // 2008, and a date without one gives null.
        val year = Regex("(?:19|20)\\d{2}").find(seriesInfo?.info?.releaseDate.orEmpty())?.value?.toIntOrNull()
        // A failed lookup leaves null, so the provider's text stays.
        frenchSeason = runCatching { TmdbSeriesApi.getFrenchSeason(seriesName, year, seasonNumber) }.getOrNull()
    }

    // Leaving the player changes episodeIndex: the positions are read again and the focus comes
    // back to the play button.
    LaunchedEffect(season?.number, episodeIndex) {
        savedPlaybackPositions = loadSeriesEpisodePositions(context, playlist, season?.episodes.orEmpty())
        // Only a non-zero index moves focus, so the first composition leaves focus to the opening
        // effect below.
        if (episodeIndex > 0) {
            // Waiting one frame lets the play button be composed and attached first. runCatching
            // absorbs the exception requestFocus throws when no episode is shown and the button is
            // absent.
            withFrameNanos { }
            runCatching { playFocusRequester.requestFocus() }
        }
    }

    // An external player returns through ON_RESUME; its positions are read again then.
    DisposableEffect(lifecycleOwner, season?.number) {
        // The observer captures this composition's season and playlist, which is why the effect is
        // keyed on the season number and registered again when it changes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                savedPlaybackPositions = loadSeriesEpisodePositions(context, playlist, season?.episodes.orEmpty())
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result is what DisposableEffect runs when its keys change or the page leaves
        // composition.
        SeasonProgressObserverDisposable(lifecycleOwner, observer)
    }

    // The page opens on the play button, once the episodes are there.
    LaunchedEffect(season?.number, episodes.isNotEmpty()) {
        withFrameNanos { }
        runCatching {
            // With no episodes the play button is not composed, so focus goes to the season
            // selector instead.
            if (episodes.isNotEmpty()) playFocusRequester.requestFocus() else seasonSelectorFocusRequester.requestFocus()
        }
    }

    LaunchedEffect(seasonSelectorExpanded.value) {
        if (seasonSelectorExpanded.value) {
            withFrameNanos { }
            // Opening the menu focuses the selected season's item a frame later. getOrNull covers
            // a requester list that does not yet match the season count.
            runCatching { seasonItemFocusRequesters.getOrNull(safeSelectedSeasonIndex)?.requestFocus() }
        }
    }

    // Each counter restarts its effect only when incremented, and the greater-than-zero checks
    // keep the first composition from running it. Separate counters let a Back close and a season
    // pick each restart their own effect.
    var collapseRequest by remember { mutableIntStateOf(0) }
    LaunchedEffect(collapseRequest) {
        // SeasonSelectorFocusDelay is built from the selector's requester and open flag and runs
        // in the effect's scope, so a newer request cancels an older one that is still waiting.
        if (collapseRequest > 0) SeasonSelectorFocusDelay(seasonSelectorFocusRequester, seasonSelectorExpanded)(this)
    }
    var seasonChosenRequest by remember { mutableIntStateOf(0) }
    LaunchedEffect(seasonChosenRequest) {
        if (seasonChosenRequest > 0) SeasonSelectorFocusDelay(seasonSelectorFocusRequester, seasonSelectorExpanded)(this)
    }

    // Does nothing without a season or without episodes.
    fun playFrom(index: Int) {
        val currentSeason = season ?: return
        if (currentSeason.episodes.isEmpty()) return
        // The queue is built from the merged list, so the player gets the French titles and images
        // too. The start index is clamped by seriesEpisodePlaybackQueue.
        onPlay(seriesEpisodePlaybackQueue(playlist, seriesName, currentSeason.copy(episodes = episodes), index))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .onPreviewKeyEvent { event ->
                // With the season menu open, Back closes it instead of the page.
                if (seasonSelectorExpanded.value && (event.key == Key.Back || event.key == Key.Escape)) {
                    // Both key down and key up are consumed, so neither reaches the focused
                    // element or the back handling outside the page. Only the up counts, which
                    // gives one close per press.
                    if (event.type == KeyEventType.KeyUp) collapseRequest++
                    true
                } else {
                    // Every other key, and Back while the menu is closed, goes on to the focused
                    // element.
                    false
                }
            }
    ) {
        SeriesDetailBackButton(
            modifier = Modifier
                .focusRequester(backFocusRequester)
                .focusProperties { down = seasonSelectorFocusRequester }
                .padding(start = d(40f), top = d(36f))
                .zIndex(10f),
            goldAccent = primaryColor,
            goldBright = secondaryColor,
            focusGreen = tertiaryColor,
            glassBorder = surfaceColor,
            buttonSize = d(56f),
            onClick = onBack
        )

        // Left: title, season selector, selected episode and the play button.
        Column(
            modifier = Modifier
                .padding(start = d(100f), top = d(110f))
                .width(d(760f))
                .height(d(740f)),
            verticalArrangement = Arrangement.spacedBy(d(18f))
        ) {
            Text(
                text = seriesName,
                color = Color.White,
                fontSize = textSize(44f),
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The raised zIndex lets the menu, drawn at an offset below the selector, paint over
            // the episode details that follow it in the column.
            Box(modifier = Modifier.zIndex(5f)) {
                // Right jumps to the selected episode's row and left goes nowhere. Down enters the
                // menu when it is open, else goes to the play button. With a single season a click
                // does nothing and no arrow is drawn.
                SeriesReferenceSeasonMenuItem(
                    label = season?.let { seriesSeasonPillLabel(it.number) } ?: domCatalogueText(DomCatalogueTextKey.SELECTED_SEASON),
                    isActive = seasonSelectorExpanded.value,
                    textColor = secondaryColor,
                    activeBorderColor = secondaryColor,
                    inactiveBorderColor = tertiaryColor,
                    focusRequester = seasonSelectorFocusRequester,
                    upFocusRequester = backFocusRequester,
                    rightFocusRequester = episodeFocusRequesters.getOrNull(selectedEpisodeIndex),
                    leftFocusRequester = FocusRequester.Cancel,
                    downFocusRequester = if (seasonSelectorExpanded.value) seasonItemFocusRequesters.getOrNull(0) else playFocusRequester,
                    onFocused = { },
                    onClick = { if (seasons.size > 1) seasonSelectorExpanded.value = !seasonSelectorExpanded.value },
                    trailingExpanded = if (seasons.size > 1) seasonSelectorExpanded.value else null,
                    modifier = Modifier.width(d(300f)).height(d(54f))
                )
                if (seasonSelectorExpanded.value) {
                    // Remembered per seasons list, so the keys and content types see one stable
                    // list.
                    val seasonItems = remember(seasons) { seasons.withIndex().toList() }
                    // Picking a season sets the index and bumps seasonChosenRequest, which
                    // restarts its effect above.
                    val seasonItem = SeriesReferenceSeasonItem(
                        items = seasonItems,
                        safeSelectedSeasonIndex = safeSelectedSeasonIndex,
                        cyanAccent = secondaryColor,
                        cyanBright = primaryColor,
                        focusGreen = tertiaryColor,
                        seasonItemFocusRequesters = seasonItemFocusRequesters,
                        selectorFocusRequester = seasonSelectorFocusRequester,
                        seasonMenuScrollScope = seasonMenuScrollScope,
                        listState = seasonListState,
                        onSelectSeason = { index ->
                            selectedSeasonIndex = index
                            seasonChosenRequest++
                        },
                        d = d
                    )
                    // The offset of 62 clears the 54-high selector with a gap of 8. The height
                    // caps at five 58-high rows (290 before scaling), and the list scrolls beyond
                    // that.
                    LazyColumn(
                        state = seasonListState,
                        modifier = Modifier
                            .offset(y = d(62f))
                            .width(d(300f))
                            .heightIn(max = d(5 * 58f))
                            .background(Color(0xF2101014), RoundedCornerShape(d(14f)))
                            .padding(d(6f)),
                        verticalArrangement = Arrangement.spacedBy(d(6f))
                    ) {
                        // Items are keyed by their index in the seasons list.
                        items(
                            seasonItems.size,
                            key = SeasonRailKey({ _, item -> (item as IndexedValue<*>).index }, seasonItems),
                            contentType = SeasonRailItemType(seasonItems)
                        ) { index -> seasonItem(this, index) }
                    }
                }
            }
            // The details and play button exist only while an episode is selected. Otherwise a
            // status line replaces them.
            if (selectedEpisode != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(d(24f))) {
                    // Shows the episode's still, else the series cover.
                    AsyncImage(
                        model = selectedEpisode.imageUrl ?: coverUrl,
                        contentDescription = selectedEpisode.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .width(d(320f))
                            .height(d(180f))
                            .clip(RoundedCornerShape(d(14f)))
                            .background(Color.White.copy(alpha = 0.06f))
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(d(8f))) {
                        // Locale.ROOT keeps ASCII digits: season 1, episode 5 reads "S01 E05".
                        Text(
                            text = "S%02d E%02d".format(Locale.ROOT, selectedEpisode.seasonNumber, selectedEpisode.number),
                            color = secondaryColor,
                            fontSize = textSize(18f),
                            fontWeight = FontWeight.Bold
                        )
                        // Shows the cleaned title, or a numbered label when cleaning leaves
                        // nothing or only "Episode N".
                        Text(
                            text = seriesEpisodeCinematicTitle(selectedEpisode.title, seriesName, selectedEpisode.number)
                                ?: "Épisode ${selectedEpisode.number}",
                            color = Color.White,
                            fontSize = textSize(24f),
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (selectedEpisode.duration.isNotBlank()) {
                            Text(text = selectedEpisode.duration, color = Color.White.copy(alpha = 0.7f), fontSize = textSize(16f))
                        }
                    }
                }
                Text(
                    text = selectedEpisode.plot,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = textSize(18f),
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
                // A saved position for this stream id is what switches the label to Resume.
                val resumeMs = savedPlaybackPositions[selectedEpisode.streamId]
                // Remembered inside this branch, so it starts over whenever the branch re-enters
                // composition.
                var playFocused by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .focusRequester(playFocusRequester)
                        .focusProperties {
                            up = seasonSelectorFocusRequester
                            // Right goes to the selected episode's row. Without a requester for
                            // that index, default focus search takes over.
                            right = episodeFocusRequesters.getOrNull(selectedEpisodeIndex) ?: FocusRequester.Default
                        }
                        .onFocusChanged { playFocused = it.isFocused }
                        .clip(RoundedCornerShape(d(30f)))
                        .background(if (playFocused) secondaryColor else primaryColor.copy(alpha = 0.85f))
                        .clickable { playFrom(selectedEpisodeIndex) }
                        .padding(horizontal = d(28f), vertical = d(14f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, tint = Color.Black, modifier = Modifier.size(d(28f)))
                    Spacer(Modifier.width(d(10f)))
                    Text(
                        text = domPlayerText(if (resumeMs != null) DomPlayerTextKey.RESUME else DomPlayerTextKey.PLAY),
                        color = Color.Black,
                        fontSize = textSize(20f),
                        fontWeight = FontWeight.Black
                    )
                }
            } else {
                // Shown instead of the details, so an empty season reads as still loading until
                // isLoading turns false.
                Text(
                    text = if (isLoading) domUiLabel(DomTextKey.LOADING_GENERIC, "Chargement…") else domCatalogueText(DomCatalogueTextKey.NO_EPISODES),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = textSize(20f)
                )
            }
        }

        // Right: the season's episodes.
        val episodeItem = EpisodeRailItemContent(
            items = episodes,
            fallbackImage = coverUrl,
            savedPlaybackPositions = savedPlaybackPositions,
            selectedEpisodeIndex = selectedEpisodeIndex,
            cyanAccent = secondaryColor,
            cyanBright = primaryColor,
            focusGreen = tertiaryColor,
            episodeFocusRequesters = episodeFocusRequesters,
            firstEpisodeUpFocusRequester = seasonSelectorFocusRequester,
            playFocusRequester = playFocusRequester,
            onEpisodeFocused = { index -> selectedEpisodeIndex = index },
            onEpisodeActivated = { index ->
                selectedEpisodeIndex = index
                playFrom(index)
            }
        )
        LazyColumn(
            state = episodeListState,
            modifier = Modifier
                .padding(start = d(900f), top = d(110f))
                .width(d(620f))
                .fillMaxHeight(0.9f),
            verticalArrangement = Arrangement.spacedBy(d(12f))
        ) {
            // Episode ids are unique within a season after distinctBy in seriesSeasonsFromInfo,
            // which lazy-list keys require.
            items(
                episodes.size,
                key = EpisodeRailKey({ _, item -> (item as SeriesEpisodeDisplay).id }, episodes),
                contentType = EpisodeRailItemType(episodes)
            ) { index -> episodeItem(this, index) }
        }
    }
}

/**
 * A pill of the season selector or of its menu. trailingExpanded, when not null, draws the
 * selector's open/closed arrow.
 */
@Composable
internal fun SeriesReferenceSeasonMenuItem(
    label: String,
    isActive: Boolean,
    textColor: Color,
    activeBorderColor: Color,
    inactiveBorderColor: Color,
    focusRequester: FocusRequester?,
    upFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    leftFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingExpanded: Boolean? = null
) {
    val uiScale = LocalSeriesDetailUiScale.current
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(scaleDp(uiScale, 27f))
    Row(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                // Only the supplied links are set. A null leaves default focus search for that
                // direction.
                upFocusRequester?.let { up = it }
                rightFocusRequester?.let { right = it }
                leftFocusRequester?.let { left = it }
                downFocusRequester?.let { down = it }
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                // Focus is also reported to onFocused, which the selector on this page leaves
                // empty.
                if (state.isFocused) onFocused()
            }
            .clip(shape)
            .background(if (focused) activeBorderColor else Color.Black.copy(alpha = 0.55f))
            .border(
                width = scaleDp(uiScale, if (focused || isActive) 2.5f else 1.2f),
                color = if (focused || isActive) activeBorderColor else inactiveBorderColor.copy(alpha = 0.5f),
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = scaleDp(uiScale, 20f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the remaining width and pushes the arrow to the end.
        Text(
            text = label,
            color = if (focused) Color.Black else textColor,
            fontSize = scaleTextUnit(uiScale, 19f),
            fontWeight = if (isActive) FontWeight.Black else FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.weight(1f)
        )
        // Null hides the arrow. True shows the up arrow with the close-list description.
        if (trailingExpanded != null) {
            Icon(
                imageVector = if (trailingExpanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                contentDescription = domAccessibilityText(
                    if (trailingExpanded) DomAccessibilityTextKey.CLOSE_SEASONS_LIST else DomAccessibilityTextKey.OPEN_SEASONS_LIST
                ),
                tint = if (focused) Color.Black else textColor
            )
        }
    }
}

/**
 * One episode of the episode list: its still (or the series artwork), number, title, duration and
 * how far it was watched. Left goes to the play button.
 */
@Composable
internal fun SeriesReferenceEpisodeRailRow(
    episode: SeriesEpisodeDisplay,
    fallbackImage: String?,
    savedPositionMs: Long?,
    selected: Boolean,
    cyanAccent: Color,
    cyanBright: Color,
    focusGreen: Color,
    focusRequester: FocusRequester?,
    upFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    playFocusRequester: FocusRequester,
    onFocused: () -> Unit,
    onActivate: () -> Unit
) {
    val uiScale = LocalSeriesDetailUiScale.current
    val d = { value: Float -> scaleDp(uiScale, value) }
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(d(16f))
    // Parsed once per duration string rather than on every recomposition.
    val durationMs = remember(episode.duration) { seriesEpisodeDurationMs(episode.duration) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(d(118f))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                upFocusRequester?.let { up = it }
                rightFocusRequester?.let { right = it }
                // Left always returns to the play button, whichever row has focus.
                left = playFocusRequester
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocused()
            }
            .clip(shape)
            .background(if (focused) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.5f))
            .border(
                width = d(if (focused) 3f else 1f),
                color = when {
                    // Focus outranks selection, so the selected row shows its own border only
                    // while focus is elsewhere.
                    focused -> focusGreen
                    selected -> cyanBright
                    else -> Color.White.copy(alpha = 0.12f)
                },
                shape = shape
            )
            .clickable(onClick = onActivate)
            .padding(d(10f)),
        horizontalArrangement = Arrangement.spacedBy(d(14f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(d(172f)).fillMaxHeight().clip(RoundedCornerShape(d(10f))).background(Color.White.copy(alpha = 0.06f))) {
            AsyncImage(
                model = episode.imageUrl ?: fallbackImage,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // The part already watched, when the episode has a resume position.
            if (savedPositionMs != null && savedPositionMs > 0L) {
                // Progress is the saved position over the parsed duration, kept at no less than 2%
                // so a short watch still shows. For example, 1,350,000 ms of "45 min" (2,700,000
                // ms) fills half, and a position past the end fills all. An unknown duration draws
                // half.
                val fraction = if (durationMs > 0L) (savedPositionMs.toFloat() / durationMs).coerceIn(0.02f, 1f) else 0.5f
                Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(d(5f)).background(Color.Black.copy(alpha = 0.6f))) {
                    Box(modifier = Modifier.fillMaxWidth(fraction).fillMaxHeight().background(cyanAccent))
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(d(4f))) {
            // Two-digit episode number, as in "E07".
            Text(
                text = "E%02d".format(Locale.ROOT, episode.number),
                color = cyanAccent,
                fontSize = scaleTextUnit(uiScale, 15f),
                fontWeight = FontWeight.Black
            )
            // Shows the title as stored, without the cleaning used in the details pane.
            Text(
                text = episode.title.ifBlank { "Épisode ${episode.number}" },
                color = Color.White,
                fontSize = scaleTextUnit(uiScale, 18f),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (episode.duration.isNotBlank()) {
                Text(text = episode.duration, color = Color.White.copy(alpha = 0.6f), fontSize = scaleTextUnit(uiScale, 14f))
            }
        }
    }
}

/**
 * "00:45:12" or "45:12" as milliseconds; "45 min" or a bare number as minutes; 0 when unknown.
 */
private fun seriesEpisodeDurationMs(duration: String): Long {
    val text = duration.trim()
    if (text.isEmpty()) return 0L
    if (text.contains(':')) {
        // Any part that is not a number makes the whole duration unknown.
        val parts = text.split(':').map { it.trim().toLongOrNull() ?: return 0L }
        // Parts fold as base 60, so "00:45:12" is (0×60+45)×60+12 = 2,712 s. "45:12" reads as
        // minutes and seconds and gives the same 2,712,000 ms.
        return parts.fold(0L) { total, part -> total * 60L + part } * 1_000L
    }
    // Otherwise the first digit run counts as minutes: "45 min" gives 2,700,000 ms, and text
    // without digits gives 0.
    return Regex("\\d+").find(text)?.value?.toLongOrNull()?.times(60_000L) ?: 0L
}
