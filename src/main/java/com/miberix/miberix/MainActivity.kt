/*
 * Runs the whole app in one Compose activity. onCreate sets immersive full-screen flags and
 * activity-scoped view models, then shows ActivationRouter until the activation state's
 * canEnterApp is true, and DomPlayerApp after that. Navigation is a route string kept in the
 * activity's openedSection state. Composables and many small helpers move between screens, home
 * focus and dialogs by writing the MutableState holders they are handed. Saving a playlist writes
 * PlaylistStorage first and then reconciles with the device sync repository in the background,
 * while deleting goes through the repository first. Opening a catalog section checks account
 * expiry first, then either opens the route or queues a preparation request.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.miberix.miberix.ui.theme.MIBERIXTheme
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag for the site-sync outcome of applyPlaylistMutation. synchronizeDevicePlaylists writes
 * the same text as a literal, so both kinds of sync logs share one tag.
 */
private const val TAG_SYNC = "DFP_PLAYLIST_SYNC"

/**
 * Owns the shell state as plain fields. Both top-level composables read and write these same
 * holders, so switching between activation and the app keeps the route and splash progress.
 */
class MainActivity : ComponentActivity() {
    /**
     * Runs on every return to the foreground, including the first start after onCreate. The hosted
     * portraits are therefore refreshed on each resume, not once per launch.
     */
    override fun onResume() {
        super.onResume()
        WikimediaCastApi.refreshHostedPortraits()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called first in onCreate, before any view model is obtained or any content is set.
        PlaybackOptimizationStartup.restoreSafeDefault(applicationContext)

        // Prepare parental security off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // The launch is not awaited. The UI can therefore compose, and DomPlayerApp can read
            // the parental lock state, before this preparation has finished.
            PlaylistStorage.prepareParentalSecurity(applicationContext)
        }

        // ViewModelProvider(this) scopes every view model to the activity's store. The same
        // instances survive configuration changes and are returned again by the private getters
        // further down.
        val moviesVm        = ViewModelProvider(this)[MoviesViewModel::class.java]
        val seriesVm        = ViewModelProvider(this)[SeriesViewModel::class.java]
        val radioVm         = ViewModelProvider(this)[RadioViewModel::class.java]
        val liveVm          = ViewModelProvider(this)[LiveViewModel::class.java]
        val activationVm    = ViewModelProvider(this)[ActivationViewModel::class.java]

        // Turning off decor fitting lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The legacy flags hide both the status and navigation bars in sticky immersive mode. A
        // swipe shows the bars only briefly. The warning for the deprecated API is suppressed.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        setContent {
            val context = LocalContext.current
            val activationState by activationVm.uiState.collectAsState()
            // Remembered without keys, so storage is read once per composition. Later changes come
            // only through languageState, which both the controller callback and the DomPlayerApp
            // callback write.
            val languageState = remember { mutableStateOf(LanguageStorage.loadAppLanguage(context.applicationContext)) }
            val language = languageState.value
            // The controller is rebuilt whenever the language or context changes. Its callback
            // saves the choice and then sets languageState, and that write triggers the
            // recomposition that creates the next controller.
            val languageController = remember(language, context) {
                DomLanguageController(
                    language,
                    { selectedLanguage ->
                        LanguageStorage.saveLanguage(context.applicationContext, selectedLanguage)
                        languageState.value = selectedLanguage
                    }
                )
            }

            // Every composable below, ActivationRouter included, reads the current language from
            // this provided controller.
            CompositionLocalProvider(LocalDomLanguageController provides languageController) {
                MIBERIXTheme {
                    TvAdaptiveLayout {
                        // The collected state recomposes here, so the screen switches between
                        // activation and the app whenever canEnterApp changes.
                        if (activationState.canEnterApp) {
                            // DomPlayerApp gets the language as a plain value plus a callback. The
                            // callback performs the same save-then-set steps as the controller, so
                            // both paths leave storage and state in agreement.
                            DomPlayerApp(
                                activationState = activationState,
                                moviesVm = moviesVm,
                                seriesVm = seriesVm,
                                radioVm = radioVm,
                                liveVm = liveVm,
                                activationVm = activationVm,
                                currentLanguage = languageState.value,
                                onLanguageChange = { next ->
                                    LanguageStorage.saveLanguage(context.applicationContext, next)
                                    languageState.value = next
                                }
                            )
                        } else {
                            // Both open callbacks are empty lambdas, so those two actions do
                            // nothing from this screen.
                            ActivationRouter(
                                activationState   = activationState,
                                activationVm      = activationVm,
                                onOpenPlaylistApp = {},
                                onOpenPlayerPro   = {},
                                modifier          = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        }
    }

    // The shell's own states. They live on the activity, so the activation router, DomPlayerApp
    // and the playlist and section helpers below all act on the same holders. openedSection is
    // the current route.
    private val openedSection = mutableStateOf("splash")
    /**
     * Key of the focused home tile, starting at "en_direct". Section openers, the home helpers and
     * openSettings overwrite it, so home reopens on the section the user last went to.
     */
    private val homeFocusState = mutableStateOf("en_direct")
    /**
     * Set true by AppSplashScreen's finish callback. routeSplashScreen reads it together with the
     * route to decide when the splash may leave.
     */
    private val splashAnimationFinished = mutableStateOf(false)
    /**
     * Shared only between collectActivationEvents and routeSplashScreen. Nothing else in the
     * activity reads or writes it.
     */
    private val enterAppPendingAfterSplash = mutableStateOf(false)
    /**
     * The active playlist. Its cache key keys the home counts and live snapshot effects, so
     * replacing it restarts those loads. Writers persist the last playlist themselves.
     */
    private val connectedPlaylist = mutableStateOf<Playlist?>(null)
    /**
     * Playlist under view in the options screen or being edited. savePlaylist passes it as
     * previousPlaylist, so null means the editor is adding a new playlist.
     */
    private val selectedPlaylist = mutableStateOf<Playlist?>(null)
    /**
     * PIN captured on a long click. It stays set until a save, a successful delete or the next
     * long click. applyPlaylistMutation copies it before clearing it.
     */
    private val currentPin = mutableStateOf<String?>(null)
    /**
     * One-shot flag. Setting it to true while it is already true does not restart DomPlayerApp's
     * effect, so failures raised before the reset produce a single toast.
     */
    private val storageFailure = mutableStateOf(false)

    // The activity's view model store hands back the instances onCreate made.
    private val moviesViewModel: MoviesViewModel get() = ViewModelProvider(this)[MoviesViewModel::class.java]
    private val seriesViewModel: SeriesViewModel get() = ViewModelProvider(this)[SeriesViewModel::class.java]
    private val radioViewModel: RadioViewModel get() = ViewModelProvider(this)[RadioViewModel::class.java]
    private val liveViewModel: LiveViewModel get() = ViewModelProvider(this)[LiveViewModel::class.java]
    /**
     * Created on first use and bound to the application context rather than the activity.
     */
    private val devicePlaylistSyncRepository by lazy { DevicePlaylistSyncRepository(applicationContext) }

    /**
     * The app behind the activation check: one navigation shell over the routes splash,
     * activation (the success celebration), home, playlist, add_playlist, playlist_options,
     * xtream, m3u, tv, movies, series, radios and settings, with the account overlay and the
     * language and exit dialogs on top.
     */
    @Composable
    internal fun DomPlayerApp(
        activationState: ActivationUiState,
        moviesVm: MoviesViewModel,
        seriesVm: SeriesViewModel,
        radioVm: RadioViewModel,
        liveVm: LiveViewModel,
        activationVm: ActivationViewModel,
        currentLanguage: DomAppLanguage,
        onLanguageChange: (DomAppLanguage) -> Unit
    ) {
        val context = LocalContext.current
        // The holder's value always tracks the newest activationState. Effects started earlier,
        // and callbacks such as openActivationPage, therefore read the current link code and flags
        // instead of a captured copy.
        val activationUiState = rememberUpdatedState(activationState)
        // Reassigned on every recomposition so it mirrors currentLanguage. openActivationPage
        // reads it to pick the language of its no-browser toast.
        val languageState = remember { mutableStateOf(currentLanguage) }
        languageState.value = currentLanguage
        // An alias of the activity field, not a copy. Routes set here, in ActivationRouter and in
        // the activity helpers all move the same screen.
        val currentScreen = openedSection
        // Built once per composition over the database's catalog DAO. Every section screen and
        // catalog effect shares this one repository.
        val catalogRepository = remember { DomCatalogRepository(DomDatabaseProvider.get(context).catalogDao()) }
        // Observable list that writers clear and refill in place, so every screen holding it sees
        // the new contents without receiving a new list object.
        val playlists = remember { mutableStateListOf<Playlist>() }
        val xtreamAccessSnapshot = remember { mutableStateOf<DomXtreamAccessSnapshot?>(null) }
        val homeCatalogCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        val homeCatalogCountsPlaylistKey = remember { mutableStateOf<String?>(null) }
        val sectionPreparationUiState = remember { mutableStateOf<DomSectionPreparationUiState?>(null) }
        val sectionPreparationRequest = remember { mutableStateOf<DomSectionPreparationRequest?>(null) }
        // Starts at 0, and each prepared section request increments it first. The first request
        // therefore carries id 1.
        val sectionRequestCounter = remember { mutableStateOf(0L) }
        val mainTab = remember { mutableStateOf("home") }
        val showAccount = remember { mutableStateOf(false) }
        val showLanguageDialog = remember { mutableStateOf(false) }
        val showExitDialog = remember { mutableStateOf(false) }
        val showRefreshDialog = remember { mutableStateOf(false) }
        val showAdminMessages = remember { mutableStateOf(false) }
        val showInfo = remember { mutableStateOf(false) }
        val showParentalPinDialog = remember { mutableStateOf(false) }
        val parentalLocked = remember { mutableStateOf(false) }
        // The first unread count is read synchronously from storage. AdminMessagesSyncEffect and
        // the messages dialog then push later counts into it.
        val unreadAdminMessages = remember { mutableStateOf(AdminMessageStorage.unreadCount(context)) }
        // Assumed true until the lifecycle observer reports otherwise. PlaylistShellJobs receives
        // this holder.
        val isInForeground = remember { mutableStateOf(true) }
        val startupUpdateManager = remember { AppUpdateManager(context.applicationContext) }
        val startupUpdateCheckStarted = remember { mutableStateOf(false) }
        val startupAvailableUpdate = remember { mutableStateOf<AppUpdateManifest?>(null) }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val liveOpeningPlaylistKey = remember { mutableStateOf<String?>(null) }
        val liveOpeningCategories = remember { mutableStateOf<List<XtreamCategory>>(emptyList()) }
        val liveOpeningChannels = remember { mutableStateOf<List<XtreamChannel>>(emptyList()) }
        val liveOpeningChannelsByCategoryId = remember { mutableStateOf<Map<String, List<XtreamChannel>>>(emptyMap()) }
        val liveOpeningCategoryCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        val liveOpeningTotal = remember { mutableStateOf(0) }
        // A counter rather than a flag, so each bump is a distinct value.
        // synchronizeDevicePlaylists increments it when the active playlist changes.
        val homeCatalogCountsRefreshRequest = remember { mutableStateOf(0L) }
        val homeCatalogSyncStatuses = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        val categoryCatalogSyncTrigger = remember { mutableStateOf(0L) }
        // Bundles the playlist screen's loading, error, progress, refresh counter, syncing,
        // last-sync, title, source type and sync action holders. DomPlayerApp reads and passes
        // them individually.
        val playlistShell = remember { PlaylistShellState() }

        // The stored playlists, and the active one among them, are read once when the app opens.
        LaunchedEffect(Unit) {
            // Both reads run in one IO block and come back as a Pair: the stored list first and
            // the last-used playlist second.
            val stored = withContext(Dispatchers.IO) {
                PlaylistStorage.loadPlaylists(context) to PlaylistStorage.loadLastPlaylist(context)
            }
            playlists.clear()
            playlists.addAll(stored.first)
            // resolveActivePlaylist receives the loaded list, whatever playlist is already
            // connected, and the persisted last playlist. The result becomes the active playlist.
            setConnectedPlaylist(connectedPlaylist, resolveActivePlaylist(stored.first, readConnectedPlaylist(connectedPlaylist), stored.second))
        }
        // Keyed on the view model instance, so the collector runs once for this composition.
        // ActivationRouter starts its own collector over the same activity holders.
        LaunchedEffect(activationVm) {
            collectActivationEvents(activationVm, currentScreen, homeFocusState, splashAnimationFinished, enterAppPendingAfterSplash)
        }
        // Restarts on any change of route, splash flag or activation state. Each change cancels
        // the previous routing coroutine and runs routeSplashScreen again.
        LaunchedEffect(currentScreen.value, splashAnimationFinished.value, activationState) {
            routeSplashScreen(currentScreen, splashAnimationFinished, enterAppPendingAfterSplash, activationUiState)
        }
        // Restarts when the route or canEnterApp changes. startupUpdateCheckStarted is passed
        // along so a restarted effect can see whether a check already began.
        LaunchedEffect(currentScreen.value, activationState.canEnterApp) {
            startupUpdateCheck(startupUpdateManager, startupUpdateCheckStarted, activationUiState, currentScreen, startupAvailableUpdate)
        }
        // Keyed on the lifecycle. The observer is removed when DomPlayerApp leaves composition or
        // the lifecycle object changes.
        DisposableEffect(lifecycle) { observeForegroundState(lifecycle, isInForeground) }
        AdminMessagesSyncEffect(onUnreadCountChanged = { unreadAdminMessages.value = it })
        // The lock is read again on every route change, so a change made in the settings shows.
        LaunchedEffect(currentScreen.value) {
            // The read runs on the IO dispatcher, and only the result is assigned on the
            // composition's thread.
            parentalLocked.value = withContext(Dispatchers.IO) { PlaylistStorage.loadParentalLockState(context) }
        }
        // The toast is shown first, and the flag is then reset to false. The next
        // markStorageFailure call changes the key again and shows a new toast.
        LaunchedEffect(storageFailure.value) {
            if (storageFailure.value) {
                showParentalStorageError(context, currentLanguage)
                storageFailure.value = false
            }
        }
        // Null while no playlist is connected. Both effects below restart whenever the key
        // changes, including on a change to or from null.
        val connectedPlaylistCacheKey = readConnectedPlaylist(connectedPlaylist)?.let(::domCacheKey)
        LaunchedEffect(connectedPlaylistCacheKey) {
            homeCatalogCountsSync(connectedPlaylistCacheKey, catalogRepository, homeCatalogCountsPlaylistKey, homeCatalogCounts, connectedPlaylist, context)
        }
        LaunchedEffect(connectedPlaylistCacheKey) {
            loadLiveOpeningSnapshot(
                connectedPlaylistCacheKey, liveOpeningPlaylistKey, liveOpeningCategories, liveOpeningChannels,
                liveOpeningChannelsByCategoryId, liveOpeningCategoryCounts, liveOpeningTotal, connectedPlaylist, catalogRepository, context
            )
        }
        // A section opened from home that needs its catalog first is prepared here, then opened.
        LaunchedEffect(sectionPreparationRequest.value) {
            runSectionPreparation(
                currentLanguage, context, moviesVm, seriesVm, radioVm, sectionPreparationRequest, catalogRepository,
                sectionPreparationUiState, xtreamAccessSnapshot, liveOpeningPlaylistKey, liveOpeningCategories, liveOpeningChannels,
                liveOpeningCategoryCounts, liveOpeningTotal, homeFocusState, currentScreen, liveOpeningChannelsByCategoryId
            )
        }
        // Hands the background playlist jobs every shared holder plus markStorageFailure, with
        // this activity passed as the owner.
        PlaylistShellJobs(
            this, context, activationUiState, isInForeground, currentScreen, playlists, connectedPlaylist,
            devicePlaylistSyncRepository, ::markStorageFailure, moviesVm, seriesVm, radioVm, liveVm, xtreamAccessSnapshot,
            homeCatalogCounts, homeCatalogCountsPlaylistKey, liveOpeningPlaylistKey, liveOpeningCategories,
            liveOpeningChannels, liveOpeningChannelsByCategoryId, liveOpeningCategoryCounts, liveOpeningTotal,
            homeCatalogCountsRefreshRequest, homeCatalogSyncStatuses, categoryCatalogSyncTrigger, catalogRepository,
            playlistShell
        )
        // Shared by the playlist list click and the options screen's connect action. Both make the
        // playlist active and start its sync through selectPlaylistAndSync.
        val connectPlaylist: (Playlist) -> Unit = { playlist ->
            selectPlaylistAndSync(
                playlist, context, ::markStorageFailure, this, connectedPlaylist, selectedPlaylist,
                playlistShell.playlistTitle, currentScreen, playlists, devicePlaylistSyncRepository, moviesVm, seriesVm,
                radioVm, liveVm, homeFocusState, sectionPreparationUiState, sectionPreparationRequest,
                sectionRequestCounter, xtreamAccessSnapshot, playlistShell.isLoading, playlistShell.errorMessage,
                playlistShell.syncProgress, playlistShell.refreshCounter, playlistShell.isSyncing, catalogRepository,
                playlistShell.lastSync
            )
        }
        // selectedPlaylist is read when the save runs, not when the lambda is built. An editor
        // opened from add_playlist, where it is null, therefore saves a new playlist.
        val savePlaylist: suspend (Playlist) -> Boolean = { applyPlaylistMutation(playlists, readSelectedPlaylist(selectedPlaylist), it) }
        // Supplies the same ten holders to any opener with the shared signature. Section openers
        // can therefore be passed as plain function references.
        fun openSectionWith(
            open: (
                Context, DomAppLanguage, MutableState<Playlist?>, MutableState<Playlist?>, MutableState<String>,
                MutableState<DomXtreamAccessSnapshot?>, MutableState<String>, MutableState<DomSectionPreparationUiState?>,
                MutableState<DomSectionPreparationRequest?>, MutableState<Long>
            ) -> Unit
        ) {
            open(
                context,
                currentLanguage,
                connectedPlaylist,
                selectedPlaylist,
                currentScreen,
                xtreamAccessSnapshot,
                homeFocusState,
                sectionPreparationUiState,
                sectionPreparationRequest,
                sectionRequestCounter
            )
        }
        // Maps a home focus key to an opener: "en_direct" opens live, "films" opens movies and
        // "series" opens series. Any other key, "radios" included, opens radios.
        val openSection: (String) -> Unit = { homeFocus ->
            openSectionWith(
                when (homeFocus) {
                    "en_direct" -> ::openLiveSection
                    "films" -> ::openMoviesSection
                    "series" -> ::openSeriesSection
                    else -> ::openRadiosSection
                }
            )
        }

        // The route string selects exactly one screen. A route missing from this list renders no
        // screen, only the overlays below. playlist_options without a selected playlist, or tv
        // without a connected one, also renders nothing.
        when (readCurrentScreen(currentScreen)) {
            "splash" -> AppSplashScreen(onAnimationFinished = { setFlag(splashAnimationFinished, true) })
            "activation" -> {
                // Calls onScreenVisible as the activation route enters composition and
                // onScreenHidden when it leaves.
                DisposableEffect(activationVm) { activationVm.activationScreenEffectTwo() }
                ActivationScreen(
                    activationState = activationState,
                    onRefresh = activationRefreshAction(activationVm),
                    onOpenActivationPage = { openActivationPage(activationUiState, context, languageState) },
                    onCelebrationFinished = activationCelebrationFinishedAction(activationVm)
                )
            }
            "home" -> HomeScreen(
                homeFocus = homeFocusState.value,
                sectionCounts = homeCatalogCounts.value,
                playlistName = readConnectedPlaylist(connectedPlaylist)?.name,
                unreadMessages = unreadAdminMessages.value,
                isParentalLocked = parentalLocked.value,
                onHomeFocusChange = { writeHomeFocusState(homeFocusState, it) },
                onOpenSection = openSection,
                onOpenPlaylists = { openPlaylistHome(homeFocusState, currentScreen) },
                onOpenAccount = { openAccount(homeFocusState, showAccount) },
                onParentalClick = { openDialog(showParentalPinDialog) },
                onOpenSettings = { openSettings(homeFocusState, mainTab, currentScreen) },
                onRefresh = { openDialog(showRefreshDialog) },
                onLanguage = { openDialog(showLanguageDialog) },
                onAnnouncements = { openDialog(showAdminMessages) },
                onInfo = { openDialog(showInfo) },
                onExitRequest = { openDialog(showExitDialog) }
            )
            "playlist" -> PlaylistScreen(
                playlists = playlists,
                connectedPlaylist = readConnectedPlaylist(connectedPlaylist),
                isSyncing = playlistShell.isSyncing.value,
                syncProgress = playlistShell.syncProgress.value,
                errorMessage = playlistShell.errorMessage.value,
                onPlaylistClick = { playlist, _ -> connectPlaylist(playlist) },
                onPlaylistLongClick = { playlist, pin ->
                    setCurrentPin(currentPin, pin)
                    openPlaylistOptions(selectedPlaylist, playlistShell.playlistTitle, currentScreen, playlist, playlist.name)
                },
                onDeletePlaylistClick = { playlist, pin -> deletePlaylistEverywhere(playlists, playlist, pin) },
                onAddPlaylistClick = { openAddPlaylist(selectedPlaylist, playlistShell.playlistTitle, playlistShell.sourceType, currentScreen) },
                onReloadClick = { playlistShell.syncAction?.let { action -> coroutineScope { action(this) } } },
                onBackClick = { goHome(currentScreen) }
            )
            "add_playlist" -> AddPlaylistScreen(
                onXtreamClick = { openXtreamPlaylist(playlistShell.sourceType, currentScreen) },
                onM3UClick = { openM3uPlaylist(playlistShell.sourceType, currentScreen) },
                onBackClick = { backToPlaylists(currentScreen) },
                initialFocus = playlistShell.sourceType.value
            )
            "playlist_options" -> readSelectedPlaylist(selectedPlaylist)?.let { playlist ->
                PlaylistOptionsScreen(
                    playlist = playlist,
                    isConnected = PlaylistStorage.isSamePlaylist(readConnectedPlaylist(connectedPlaylist), playlist),
                    onConnect = { connectPlaylist(playlist) },
                    onEdit = { setSourceForPlaylist(playlist, currentScreen) },
                    onDelete = { deletePlaylistEverywhere(playlists, playlist, readCurrentPin(currentPin)) },
                    onBackClick = { backToPlaylists(currentScreen) }
                )
            }
            "xtream" -> XtreamScreen(readSelectedPlaylist(selectedPlaylist), { openPlaylistOrAdd(selectedPlaylist, currentScreen) }, savePlaylist)
            "m3u" -> M3UScreen(readSelectedPlaylist(selectedPlaylist), { openPlaylistOrAdd(selectedPlaylist, currentScreen) }, savePlaylist)
            "tv" -> readConnectedPlaylist(connectedPlaylist)?.let {
                TvScreen(
                    it, liveVm, catalogRepository, onBackClick = { goHome(currentScreen) },
                    onNavigateMovies = { openSectionWith(::openFilmsFromLive) },
                    onNavigateSeries = { openSectionWith(::openSeriesFromLive) },
                    onNavigateRadios = { openSectionWith(::openRadiosFromLive) },
                    onNavigateSettings = { openSettings(homeFocusState, mainTab, currentScreen) },
                    showPinDialog = showParentalPinDialog,
                    showExitDialog = showExitDialog
                )
            }
            "movies" -> MoviesScreen(
                moviesVm, readConnectedPlaylist(connectedPlaylist), catalogRepository, parentalLocked, onBackClick = { goHome(currentScreen) },
                onNavigate = { route -> if (route == "settings") openSettings(homeFocusState, mainTab, currentScreen) else openSection(route) },
                onParentalClick = { openDialog(showParentalPinDialog) }
            )
            "series" -> SeriesScreen(
                readConnectedPlaylist(connectedPlaylist), seriesVm, catalogRepository, parentalLocked,
                onBackClick = { goHome(currentScreen) },
                onNavigateLive = { openSection("en_direct") },
                onNavigateMovies = { openSection("films") },
                onNavigateRadios = { openSection("radios") },
                onNavigateSettings = { openSettings(homeFocusState, mainTab, currentScreen) },
                onParentalClick = { openDialog(showParentalPinDialog) },
                onExitRequest = { openDialog(showExitDialog) }
            )
            "radios" -> RadioScreen(
                playlist = readConnectedPlaylist(connectedPlaylist),
                viewModel = radioVm,
                catalogRepository = catalogRepository,
                isParentalLocked = parentalLocked.value,
                onParentalClick = { openDialog(showParentalPinDialog) },
                onNavigateHome = { openRadiosHome(homeFocusState, currentScreen) },
                onNavigateLive = { openSection("en_direct") },
                onNavigateMovies = { openSection("films") },
                onNavigateSeries = { openSection("series") },
                onNavigateSettings = { openSettings(homeFocusState, mainTab, currentScreen) },
                onExitRequest = { openDialog(showExitDialog) }
            )
            "settings" -> SettingsScreen(
                connectedPlaylist = readConnectedPlaylist(connectedPlaylist),
                catalogRepository = catalogRepository,
                onCategoryVisibilityChanged = { section -> applySectionVisibility(liveVm, context, moviesVm, seriesVm, connectedPlaylist, section) },
                onBackClick = { goHome(currentScreen) }
            )
        }

        // The overlays are emitted after the route screen and depend only on their own flags, so
        // any of them can sit above any route.
        if (showAccount.value) AccountOverlay(activationState, readConnectedPlaylist(connectedPlaylist), onDismiss = { closeAccount(showAccount) })
        if (showInfo.value) InfoDialog(onDismiss = { setFlag(showInfo, false) }, connectedPlaylist = readConnectedPlaylist(connectedPlaylist), activationState = activationState)
        if (showRefreshDialog.value) RefreshDialog(onDismiss = { setFlag(showRefreshDialog, false) })
        if (showAdminMessages.value) AdminMessagesDialog(onDismiss = { setFlag(showAdminMessages, false) }, onUnreadCountChanged = { unreadAdminMessages.value = it })
        if (showParentalPinDialog.value) {
            DomParentalPinDialog(
                isParentalLocked = parentalLocked.value,
                onLockChanged = { parentalLocked.value = it },
                onDismiss = { setFlag(showParentalPinDialog, false) }
            )
        }
        // Shown while a manifest is set. Dismissing it clears the manifest, which removes the
        // dialog.
        startupAvailableUpdate.value?.let { UpdateDialog(onDismiss = { clearUpdateManifest(startupAvailableUpdate) }, startupUpdate = it) }
        // Shown while a preparation UI state exists. The expired branch of requestOpenSection sets
        // the UI state with a null request, so that dialog gets no retry action. A retry closes
        // the dialog only when retrySection returns true.
        sectionPreparationUiState.value?.let {
            SectionPreparationDialog(
                it,
                onDismiss = { clearSectionPreparation(sectionPreparationUiState, sectionPreparationRequest) },
                // A failed preparation keeps its request: the retry syncs that section in the background.
                onRetry = sectionPreparationRequest.value?.let { request ->
                    { if (connectedPlaylist.retrySection(context, request.section)) clearSectionPreparation(sectionPreparationUiState, sectionPreparationRequest) }
                }
            )
        }
        // Selecting a language closes the dialog first, then saves the choice and updates state
        // through onLanguageChange.
        if (showLanguageDialog.value) {
            LanguageDialog(
                currentLanguage = currentLanguage,
                onLanguageSelected = { selected ->
                    setFlag(showLanguageDialog, false)
                    onLanguageChange(selected)
                },
                onDismiss = { setFlag(showLanguageDialog, false) }
            )
        }
        if (showExitDialog.value) {
            ExitDialog(
                onDismiss = { setFlag(showExitDialog, false) },
                onConfirmExit = { killProcess() }
            )
        }
    }

    /**
     * The app before the activation check lets it in: the splash, then the activation screen with
     * its code, refresh and activation page. It shares the route and splash states with
     * DomPlayerApp, so an activation made here continues there on the same route.
     */
    @Composable
    internal fun ActivationRouter(
        activationState: ActivationUiState,
        activationVm: ActivationViewModel,
        onOpenPlaylistApp: () -> Unit,
        onOpenPlayerPro: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        val context = LocalContext.current
        val activationUiState = rememberUpdatedState(activationState)
        // The language comes from the controller provided in onCreate, not from a parameter.
        val language = LocalDomLanguageController.current.language
        val languageState = remember { mutableStateOf(language) }
        languageState.value = language
        // The same collector and splash routing as in DomPlayerApp, run against the activity
        // fields directly. An activation finished here leaves the shared route where DomPlayerApp
        // picks it up.
        LaunchedEffect(activationVm) {
            collectActivationEvents(activationVm, openedSection, homeFocusState, splashAnimationFinished, enterAppPendingAfterSplash)
        }
        LaunchedEffect(openedSection.value, splashAnimationFinished.value, activationState) {
            routeSplashScreen(openedSection, splashAnimationFinished, enterAppPendingAfterSplash, activationUiState)
        }
        Box(modifier) {
            // Only the "splash" route shows the splash. Every other route value, home or playlist
            // included, shows the activation screen here.
            if (readCurrentScreen(openedSection) == "splash") {
                AppSplashScreen(onAnimationFinished = { setFlag(splashAnimationFinished, true) })
            } else {
                // Same visible and hidden calls as the DomPlayerApp activation route, tied to this
                // branch's time in composition.
                DisposableEffect(activationVm) { activationVm.activationScreenEffect() }
                ActivationScreen(
                    activationState = activationState,
                    onRefresh = activationRefreshAction(activationVm),
                    onOpenActivationPage = { openActivationPage(activationUiState, context, languageState) },
                    onCelebrationFinished = activationCelebrationFinishedAction(activationVm)
                )
            }
        }
    }

    // One-line state helpers the members above and below share; each reads or assigns only the
    // holder it is given.
    private fun setBooleanFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    internal fun currentPlaylist(state: MutableState<Playlist?>): Playlist? = state.value
    internal fun sectionRequestCounter(state: MutableState<Long>): Long = state.value
    internal fun setSectionRequestCounter(state: MutableState<Long>, value: Long) { state.value = value }
    internal fun setNavigationSection(state: MutableState<String>, section: String) { state.value = section }
    internal fun setSourceType(state: MutableState<String>, sourceType: String) { state.value = sourceType }
    internal fun setSelectedPlaylist(state: MutableState<Playlist?>, playlist: Playlist?) { state.value = playlist }
    internal fun readSelectedPlaylist(state: MutableState<Playlist?>): Playlist? = state.value
    internal fun setPlaylistTitle(state: MutableState<String?>, title: String?) { state.value = title }
    internal fun setPendingSectionRequest(state: MutableState<DomSectionPreparationRequest?>, request: DomSectionPreparationRequest?) { state.value = request }
    internal fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    internal fun setSheetVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    internal fun setMainTab(state: MutableState<String>, tab: String) { state.value = tab }
    internal fun setPreparationUiState(state: MutableState<DomSectionPreparationUiState?>, uiState: DomSectionPreparationUiState?) { state.value = uiState }
    internal fun setCurrentPlaylist(state: MutableState<Playlist?>, playlist: Playlist?) { state.value = playlist }
    /**
     * Only assigns the active playlist. Callers that need it remembered call
     * PlaylistStorage.saveLastPlaylist or clearLastPlaylist themselves.
     */
    internal fun setConnectedPlaylist(state: MutableState<Playlist?>, playlist: Playlist?) { state.value = playlist }
    internal fun accessSnapshot(state: MutableState<DomXtreamAccessSnapshot?>): DomXtreamAccessSnapshot? = state.value
    internal fun resolvePlaylistForSection(state: MutableState<Playlist?>): Playlist? = state.value
    internal fun selectedPlaylist(state: MutableState<Playlist?>): Playlist? = state.value
    internal fun refreshCounter(state: MutableState<Long>): Long = state.value
    internal fun setRefreshCounter(state: MutableState<Long>, value: Long) { state.value = value }
    internal fun activationUiState(state: State<ActivationUiState>): ActivationUiState = state.value
    internal fun appLanguage(state: MutableState<DomAppLanguage>): DomAppLanguage = state.value
    internal fun readCurrentPin(state: MutableState<String?>): String? = state.value
    internal fun setCurrentPin(state: MutableState<String?>, pin: String?) { state.value = pin }
    internal fun setOpenedSection(state: MutableState<String>, section: String) { state.value = section }
    internal fun getScreen(state: MutableState<String>): String = state.value
    internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    internal fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

    // A failed write of the playlist store is reported once by DomPlayerApp, in the app language.
    private fun markStorageFailure() { storageFailure.value = true }

    /**
     * The same long toast, using the parental storage error text, is shown for every failure
     * raised through markStorageFailure.
     */
    private fun showParentalStorageError(context: Context, language: DomAppLanguage) {
        Toast.makeText(
            context,
            domText(language, DomTextKey.PARENTAL_STORAGE_ERROR),
            Toast.LENGTH_LONG
        ).show()
    }

    // Keeps the foreground flag in step with the activity lifecycle while the effect is active.
    private fun DisposableEffectScope.observeForegroundState(
        lifecycle: Lifecycle,
        isInForeground: MutableState<Boolean>
    ): DisposableEffectResult {
        // START and RESUME mark the app as foreground; STOP and DESTROY mark it as background.
        // CREATE and PAUSE are ignored, so an activity that is paused but still started stays
        // foreground.
        val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> isInForeground.value = true
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> isInForeground.value = false
                else -> Unit
            }
        }
        // A newly added observer is brought up to the current lifecycle state. If the activity is
        // already resumed, the flag is set true at once.
        lifecycle.addObserver(observer)
        return onDispose { lifecycle.removeObserver(observer) }
    }

    /**
     * Only the type, server, username and password count as the source. A rename or PIN change
     * alone returns false, for example the same server with a new name.
     */
    private fun hasPlaylistSourceChanged(previous: Playlist, updated: Playlist): Boolean {
        return previous.type != updated.type ||
            previous.server != updated.server ||
            previous.username != updated.username ||
            previous.password != updated.password
    }

    /**
     * Drops the playlist's content under its cache key in all four view models, then deletes the
     * background sync cache and the category catalog sync data. Category order and visibility
     * stay.
     */
    private fun clearSynchronizedPlaylistContentCache(
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        context: Context,
        playlist: Playlist
    ) {
        moviesViewModel.clearPlaylist(domCacheKey(playlist))
        seriesViewModel.clearPlaylist(domCacheKey(playlist))
        radioViewModel.clearPlaylist(domCacheKey(playlist))
        liveViewModel.clearPlaylist(domCacheKey(playlist))
        DomPremiumBackgroundSync.deletePlaylistCache(context, playlist)
        DomCategoryCatalogSyncStorage.clearPlaylist(context, playlist)
    }

    /**
     * Removes the playlist's category order and category visibility settings only.
     */
    private fun clearSynchronizedPlaylistCustomizations(context: Context, playlist: Playlist) {
        DomCategoryOrderStorage.clearPlaylist(context, playlist)
        DomCategoryVisibilityStorage.clearPlaylist(context, playlist)
    }

    /**
     * Complete removal for a playlist that no longer exists: content first, then its
     * customizations.
     */
    private fun clearSynchronizedPlaylistCache(
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        context: Context,
        playlist: Playlist
    ) {
        clearSynchronizedPlaylistContentCache(
            moviesViewModel,
            seriesViewModel,
            radioViewModel,
            liveViewModel,
            context,
            playlist
        )
        clearSynchronizedPlaylistCustomizations(context, playlist)
    }

    /**
     * Moves the category order and visibility data kept for the previous playlist over to the
     * updated one. Used when the source changes but the playlist is kept.
     */
    private fun migrateSynchronizedPlaylistCustomizations(
        context: Context,
        previous: Playlist,
        updated: Playlist
    ) {
        // Both migrations always run; a failure in either is only logged.
        val orderMigrated = DomCategoryOrderStorage.migratePlaylist(context, previous, updated)
        val visibilityMigrated = DomCategoryVisibilityStorage.migratePlaylist(context, previous, updated)
        // Returns silently only when both stores report success. Otherwise a single warning covers
        // either failure.
        if (orderMigrated && visibilityMigrated) {
            return
        }
        Log.w("DFP_CATEGORY_SYNC", "playlist customization migration incomplete")
    }

    companion object {
    // Reports the selected playlist only while its account is still usable; otherwise reports none.
    internal suspend fun reportPlaylistRuntimeStatus(
        context: Context,
        repository: DevicePlaylistSyncRepository,
        connectedPlaylist: MutableState<Playlist?>,
        xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
        homeCatalogSyncStatuses: MutableState<Map<String, String>>
    ) {
        // The full stored list is sent alongside the chosen playlist whatever that choice turns
        // out to be.
        val playlists = PlaylistStorage.loadPlaylists(context)
        val currentPlaylist = connectedPlaylist.value
        // The result is null without a connected playlist, or once an expired marker is persisted.
        // An Xtream playlist with credentials needs a snapshot for the same cache key whose
        // account state resolves to VALID. Any other playlist passes unless the home "live" sync
        // status is "error".
        val reportedPlaylist = currentPlaylist
            ?.takeUnless { playlist -> loadPersistedExpiredStatus(context, playlist) }
            ?.takeIf { playlist ->
                val operationalPlaylist = forXtreamApiRequest(playlist)
                when {
                    operationalPlaylist.type.equals("xtream", ignoreCase = true) &&
                        operationalPlaylist.username.isNotBlank() &&
                        operationalPlaylist.password.isNotBlank() -> {
                        val snapshot = xtreamAccessSnapshot.value
                            ?.takeIf { it.playlistKey == domCacheKey(playlist) }
                        snapshot != null && resolvePlaylistAccountState(
                            isXtream = true,
                            authenticated = snapshot.auth,
                            accountStatus = snapshot.status,
                            expirationTimestamp = snapshot.expirationTimestamp,
                            hasServerExpiredMarker = loadPersistedExpiredStatus(context, playlist)
                        ) == PlaylistAccountState.VALID
                    }
                    else -> homeCatalogSyncStatuses.value["live"] != "error"
                }
            }

        // Every outcome is only logged. Nothing is thrown, shown or retried here.
        when (val result = repository.reportRuntimeStatus(reportedPlaylist, playlists)) {
            DevicePlaylistRuntimeReportResult.Reported ->
                Log.d("DFP_PLAYLIST_RUNTIME", "playlist runtime status reported")
            DevicePlaylistRuntimeReportResult.NoActivation ->
                Log.d("DFP_PLAYLIST_RUNTIME", "runtime status skipped: no activation")
            is DevicePlaylistRuntimeReportResult.Failed ->
                Log.w("DFP_PLAYLIST_RUNTIME", "runtime status failed: ${result.message}")
        }
    }
    }

    /**
     * Pulls the device's playlists from the sync repository and, on Applied or NoChanges,
     * reconciles caches, the observable list and the active playlist. It returns the repository
     * result after logging it and, when showFeedback is set, toasting it.
     */
    internal suspend fun synchronizeDevicePlaylists(
        playlists: SnapshotStateList<Playlist>,
        devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
        context: Context,
        showPlaylistStorageError: () -> Unit,
        activity: MainActivity,
        connectedPlaylist: MutableState<Playlist?>,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
        homeCatalogCounts: MutableState<Map<String, Int>>,
        homeCatalogCountsPlaylistKey: MutableState<String?>,
        liveOpeningPlaylistKey: MutableState<String?>,
        liveOpeningCategories: MutableState<List<XtreamCategory>>,
        liveOpeningChannels: MutableState<List<XtreamChannel>>,
        liveOpeningChannelsByCategoryId: MutableState<Map<String, List<XtreamChannel>>>,
        liveOpeningCategoryCounts: MutableState<Map<String, Int>>,
        liveOpeningTotal: MutableState<Int>,
        homeCatalogCountsRefreshRequest: MutableState<Long>,
        catalogRepository: DomCatalogRepository,
        showFeedback: Boolean
    ): DevicePlaylistSyncResult {
        // Both snapshots are taken before the sync. They let the code compare which playlists
        // vanished or changed and whether the active playlist moved.
        val previousPlaylists = playlists.toList()
        val previousSelectedPlaylist = connectedPlaylist.value
        val syncResult = devicePlaylistSyncRepository.sync()
        when (syncResult) {
            is DevicePlaylistSyncResult.Applied,
            DevicePlaylistSyncResult.NoChanges -> {
                // The list is reloaded from storage rather than taken from the result. This code
                // assumes the sync has already written storage.
                val reloadedPlaylists = PlaylistStorage.loadPlaylists(context)
                // Removed playlists lose their whole cache; playlists whose source changed keep
                // their customizations but lose their cached content.
                previousPlaylists.forEach { previousPlaylist ->
                    val updatedPlaylist = reloadedPlaylists.firstOrNull { current ->
                        PlaylistStorage.isSamePlaylist(current, previousPlaylist)
                    }
                    when {
                        // A previous playlist with no isSamePlaylist match in the reloaded list
                        // was removed, so its content and customizations are both cleared.
                        updatedPlaylist == null -> {
                            clearSynchronizedPlaylistCache(
                                moviesViewModel,
                                seriesViewModel,
                                radioViewModel,
                                liveViewModel,
                                context,
                                previousPlaylist
                            )
                        }

                        // A matched playlist with a new source keeps its customizations under the
                        // updated identity but loses content cached for the old source.
                        hasPlaylistSourceChanged(previousPlaylist, updatedPlaylist) -> {
                            migrateSynchronizedPlaylistCustomizations(
                                context,
                                previousPlaylist,
                                updatedPlaylist
                            )
                            clearSynchronizedPlaylistContentCache(
                                moviesViewModel,
                                seriesViewModel,
                                radioViewModel,
                                liveViewModel,
                                context,
                                previousPlaylist
                            )
                        }
                    }
                }
                // Replaced only after every cache clear has run, so screens never show a playlist
                // whose stale content is still about to be cleared.
                playlists.clear()
                playlists.addAll(reloadedPlaylists)

                // The active playlist is chosen again from the reloaded list, preferring the one
                // active before the sync, then the persisted last playlist.
                val nextSelectedPlaylist = resolveActivePlaylist(
                    reloadedPlaylists,
                    previousSelectedPlaylist,
                    PlaylistStorage.loadLastPlaylist(context)
                )
                connectedPlaylist.value = nextSelectedPlaylist
                // The choice is persisted, or the stored last playlist is cleared when none
                // remains. A failed write raises the storage error callback.
                if (nextSelectedPlaylist != null) {
                    if (!PlaylistStorage.saveLastPlaylist(context, nextSelectedPlaylist)) {
                        showPlaylistStorageError()
                    }
                } else if (!PlaylistStorage.clearLastPlaylist(context)) {
                    showPlaylistStorageError()
                }

                // Compared with equals rather than isSamePlaylist. When the active playlist
                // changes, every cached access, count and live-opening value is reset so it cannot
                // show the old playlist's data.
                if (previousSelectedPlaylist != nextSelectedPlaylist) {
                    xtreamAccessSnapshot.value = null
                    homeCatalogCounts.value = emptyMap()
                    homeCatalogCountsPlaylistKey.value = null
                    liveOpeningPlaylistKey.value = null
                    liveOpeningCategories.value = emptyList()
                    liveOpeningChannels.value = emptyList()
                    liveOpeningChannelsByCategoryId.value = emptyMap()
                    liveOpeningCategoryCounts.value = emptyMap()
                    liveOpeningTotal.value = 0
                    // The bump changes homeCatalogCountsRefreshRequest even when the reset lists equal
                    // the old ones.
                    homeCatalogCountsRefreshRequest.value += 1L
                }

                // Remote customization propagation is best-effort. A failed read
                // or partial write must not make a successful M3U/Xtream catalog
                // sync look like the whole synchronization failed.
                runCatching {
                    devicePlaylistSyncRepository.syncCategoryCustomizations(
                        catalogRepository,
                        reloadedPlaylists
                    )
                }.onFailure { throwable ->
                    Log.w("DFP_CATEGORY_SYNC", "category customization sync failed: ${throwable.message}")
                }
            }

            is DevicePlaylistSyncResult.Failed,
            DevicePlaylistSyncResult.NoActivation -> Unit
        }

        // Each outcome logs under the sync tag. With showFeedback set it also shows a fixed long
        // toast, and Applied includes its added, updated and removed counts.
        when (syncResult) {
            is DevicePlaylistSyncResult.Applied -> {
                Log.i(
                    "DFP_PLAYLIST_SYNC",
                    "sync applied added=${syncResult.added} updated=${syncResult.updated} removed=${syncResult.removed}"
                )
                if (showFeedback) {
                    Toast.makeText(
                        context,
                        "Synchronisation terminee : ${syncResult.added} ajout(s), ${syncResult.updated} modification(s), ${syncResult.removed} suppression(s).",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            is DevicePlaylistSyncResult.Failed -> {
                Log.w("DFP_PLAYLIST_SYNC", "sync failed: ${syncResult.message}")
                if (showFeedback) {
                    Toast.makeText(
                        context,
                        "Synchronisation impossible : ${syncResult.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            DevicePlaylistSyncResult.NoActivation -> {
                Log.d("DFP_PLAYLIST_SYNC", "sync skipped: no activation")
                if (showFeedback) {
                    Toast.makeText(
                        context,
                        "Activez d'abord cet appareil.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            DevicePlaylistSyncResult.NoChanges -> {
                Log.d("DFP_PLAYLIST_SYNC", "sync complete: no changes")
                if (showFeedback) {
                    Toast.makeText(
                        context,
                        "Synchronisation terminee : aucun changement.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // The result is returned unchanged, so the caller can tell NoChanges from Applied.
        return syncResult
    }

    /**
     * Saves a new or edited playlist locally, updates the list and active playlist, and returns to
     * the playlist route. The site upsert is launched afterwards. It returns false only when the
     * local write fails.
     */
    private suspend fun applyPlaylistMutation(
        playlists: SnapshotStateList<Playlist>,
        previousPlaylist: Playlist?,
        playlist: Playlist
    ): Boolean {
        // Read before anything changes, so the choice of active playlist can compare against the
        // state before the save.
        val activeBeforeSave = readConnectedPlaylist(connectedPlaylist)
        // False only when adding a new playlist to an empty list. In that case the saved playlist
        // simply becomes active.
        val shouldKeepActiveSelection = previousPlaylist != null || playlists.isNotEmpty()
        // True when the playlist being edited is the active one. The saved copy then replaces it
        // as active.
        val wasEquivalentActive = PlaylistStorage.isSamePlaylist(activeBeforeSave, previousPlaylist)
        // Copied now because the PIN holder is cleared before the background upsert runs.
        val currentPinSnapshot = readCurrentPin(currentPin)
        // An edit keeps the previous PIN protection, salt, hash, iteration count and remote id;
        // the new values only fill gaps. For example, previous iterations 0 and new iterations
        // 1000 keep 1000. A new playlist is saved as given.
        val protectedPlaylist = if (previousPlaylist != null) {
            playlist.copy(
                pinProtected = previousPlaylist.pinProtected,
                pinSalt = previousPlaylist.pinSalt ?: playlist.pinSalt,
                pinHash = previousPlaylist.pinHash ?: playlist.pinHash,
                pinIterations = previousPlaylist.pinIterations.takeIf { it > 0 } ?: playlist.pinIterations,
                remoteId = previousPlaylist.remoteId ?: playlist.remoteId
            )
        } else {
            playlist
        }

        if (previousPlaylist != null && hasPlaylistSourceChanged(previousPlaylist, playlist)) {
            // The playlist source changed: carry its customizations over and drop the old cached content.
            migrateSynchronizedPlaylistCustomizations(this, previousPlaylist, protectedPlaylist)
            clearSynchronizedPlaylistContentCache(
                moviesViewModel,
                seriesViewModel,
                radioViewModel,
                liveViewModel,
                this,
                previousPlaylist
            )
        }

        // Stores the playlist, replacing the previous entry when there is one. The result carries
        // the whole stored list.
        val localResult = PlaylistStorage.upsertPlaylist(this, protectedPlaylist, previousPlaylist)
        // On a failed write the list, active playlist, selection and route are left unchanged, and
        // the caller gets false.
        if (!localResult.wasPersisted) {
            markStorageFailure()
            return false
        }

        playlists.clear()
        playlists.addAll(localResult.playlists)
        // The saved playlist as stored, matched with isSamePlaylist. It may be null if the stored
        // list holds no match.
        val acceptedPlaylist = localResult.playlists.firstOrNull { PlaylistStorage.isSamePlaylist(it, protectedPlaylist) }
        // First playlist or edited active playlist: the saved one becomes active. Otherwise the
        // previous active playlist is kept through resolveActivePlaylist, for example adding a
        // second list while the first is active.
        val selectedByPriority = if (!shouldKeepActiveSelection || wasEquivalentActive) {
            acceptedPlaylist
        } else {
            resolveActivePlaylist(
                availablePlaylists = localResult.playlists,
                preferredPlaylist = activeBeforeSave,
                persistedPlaylist = PlaylistStorage.loadLastPlaylist(this)
            )
        }
        setConnectedPlaylist(connectedPlaylist, selectedByPriority)
        val active = readConnectedPlaylist(connectedPlaylist)
        if (active != null) {
            if (!PlaylistStorage.saveLastPlaylist(this, active)) markStorageFailure()
        } else if (!PlaylistStorage.clearLastPlaylist(this)) {
            markStorageFailure()
        }

        // The editor state is cleared and the app returns to the playlist list before the site
        // sync starts.
        setSelectedPlaylist(selectedPlaylist, null)
        setCurrentPin(currentPin, null)
        setOpenedSection(openedSection, "playlist")

        // Not awaited, so the method returns true at once. Applied replaces the list with the
        // site's list and re-resolves the active playlist. NoActivation and Failed keep the local
        // save and show the same pending toast.
        lifecycleScope.launch {
            when (val syncResult = devicePlaylistSyncRepository.upsert(protectedPlaylist, previousPlaylist, currentPinSnapshot)) {
                is DevicePlaylistMutationResult.Applied -> {
                    playlists.clear()
                    playlists.addAll(syncResult.playlists)
                    val remoteActive = resolveActivePlaylist(
                        availablePlaylists = syncResult.playlists,
                        preferredPlaylist = readConnectedPlaylist(connectedPlaylist),
                        persistedPlaylist = PlaylistStorage.loadLastPlaylist(this@MainActivity)
                    )
                    setConnectedPlaylist(connectedPlaylist, remoteActive)
                    val syncedActive = readConnectedPlaylist(connectedPlaylist)
                    if (syncedActive != null) {
                        if (!PlaylistStorage.saveLastPlaylist(this@MainActivity, syncedActive)) markStorageFailure()
                    } else if (!PlaylistStorage.clearLastPlaylist(this@MainActivity)) {
                        markStorageFailure()
                    }
                    Log.i(TAG_SYNC, "playlist saved locally and synchronized with site")
                }
                DevicePlaylistMutationResult.NoActivation -> {
                    Log.w(TAG_SYNC, "playlist saved locally; site sync pending: no activation")
                    Toast.makeText(
                        this@MainActivity,
                        "Liste enregistrée sur l'appareil. Synchronisation avec le site en attente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                is DevicePlaylistMutationResult.Failed -> {
                    Log.w(TAG_SYNC, "playlist saved locally; site sync pending: ${syncResult.message}")
                    Toast.makeText(
                        this@MainActivity,
                        "Liste enregistrée sur l'appareil. Synchronisation avec le site en attente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return true
    }

    /**
     * Deletes through the sync repository first. Only when the repository applies the delete are
     * the caches cleared, the list replaced and the active playlist reselected. Any other result
     * shows a toast, changes nothing locally and returns false.
     */
    private suspend fun deletePlaylistEverywhere(
        playlists: SnapshotStateList<Playlist>,
        playlist: Playlist,
        pinCode: String?
    ): Boolean {
        // Taken before the delete, because the list and the active playlist change afterwards.
        val wasActive = PlaylistStorage.isSamePlaylist(readConnectedPlaylist(connectedPlaylist), playlist)
        when (val result = devicePlaylistSyncRepository.delete(playlist, pinCode)) {
            is DevicePlaylistMutationResult.Applied -> {
                clearSynchronizedPlaylistCache(
                    moviesViewModel,
                    seriesViewModel,
                    radioViewModel,
                    liveViewModel,
                    this,
                    playlist
                )
                playlists.clear()
                playlists.addAll(result.playlists)
                // A new active playlist is resolved only when the deleted one was active or none
                // is active. Otherwise the current choice stays.
                if (wasActive || readConnectedPlaylist(connectedPlaylist) == null) {
                    setConnectedPlaylist(
                        connectedPlaylist,
                        resolveActivePlaylist(
                            availablePlaylists = result.playlists,
                            preferredPlaylist = readConnectedPlaylist(connectedPlaylist),
                            persistedPlaylist = PlaylistStorage.loadLastPlaylist(this)
                        )
                    )
                    val active = readConnectedPlaylist(connectedPlaylist)
                    if (active != null) {
                        if (!PlaylistStorage.saveLastPlaylist(this, active)) markStorageFailure()
                    } else if (!PlaylistStorage.clearLastPlaylist(this)) {
                        markStorageFailure()
                    }
                }
                // The options selection is cleared only if it pointed at the deleted playlist. The
                // PIN is cleared in every successful case.
                if (PlaylistStorage.isSamePlaylist(readSelectedPlaylist(selectedPlaylist), playlist)) setSelectedPlaylist(selectedPlaylist, null)
                setCurrentPin(currentPin, null)
                setOpenedSection(openedSection, "playlist")
                return true
            }
            else -> {
                Toast.makeText(
                    this,
                    when (result) {
                        DevicePlaylistMutationResult.NoActivation -> "Activez d'abord cet appareil."
                        is DevicePlaylistMutationResult.Failed -> result.message
                        else -> "La suppression n'a pas pu être synchronisée."
                    },
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
        }
    }

    private fun readTimestamp(state: MutableState<Long>): Long = state.value

    private fun setTimestamp(state: MutableState<Long>, value: Long) {
        state.value = value
    }

    private fun readSectionPreparationRequest(
        state: MutableState<DomSectionPreparationRequest?>
    ): DomSectionPreparationRequest? = state.value

    private fun readSectionPreparationUiState(
        state: MutableState<DomSectionPreparationUiState>
    ): DomSectionPreparationUiState = state.value

    /**
     * Reads the activity field directly. The overload that takes a holder reads whatever holder it
     * is given.
     */
    private fun resolvePlaylistForSection(): Playlist? = readConnectedPlaylist(connectedPlaylist)

    /**
     * Common path for opening a catalog section. With no playlist it goes to the playlist list. An
     * expired account shows the expired dialog. A section that needs no preparation opens
     * directly. Otherwise a numbered preparation request is queued for DomPlayerApp's effect.
     */
    private fun requestOpenSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>,
        sectionKey: String,
        targetScreen: String,
        targetNavigationSection: String,
        explicitPlaylist: Playlist? = null
    ) {
        // An explicit playlist wins. Otherwise the holder's current playlist is used.
        val playlist = explicitPlaylist ?: resolvePlaylistForSection(currentPlaylistState)
        if (playlist == null) {
            setSelectedPlaylist(selectedPlaylistState, null)
            setScreen(screenState, "playlist")
            return
        }
        val current = currentPlaylist(currentPlaylistState)
        // The given playlist becomes active only when none is active or the active one is a
        // different playlist.
        if (current == null || !PlaylistStorage.isSamePlaylist(current, playlist)) {
            setCurrentPlaylist(currentPlaylistState, playlist)
        }
        val snapshot = accessSnapshot(accessSnapshotState)
        val cacheKey = domCacheKey(playlist)
        // Ignore a cached access snapshot that belongs to another playlist.
        val effectiveSnapshot = snapshot?.takeIf { it.playlistKey == cacheKey }
        // Both values are in seconds, and the later one wins. For example, a persisted 500 and a
        // snapshot 800 give 800. A missing snapshot contributes 0.
        val expirationTimestamp = maxOf(
            loadPersistedAccountExpiration(context, playlist),
            effectiveSnapshot?.expirationTimestamp ?: 0L
        )
        // The seconds clock is compared with the combined expiration, together with the persisted
        // flag and the live status from a matching snapshot.
        if (
            shouldBlockSectionAccessForExpiration(
                persistedExpired = loadPersistedExpiredStatus(context, playlist),
                currentStatus = effectiveSnapshot?.status,
                currentExpiration = expirationTimestamp,
                nowSeconds = System.currentTimeMillis() / 1000L
            )
        ) {
            // Storing the expired flag makes later checks block too, including retrySection and
            // the runtime status report.
            savePersistedExpiredStatus(context, playlist, true)
            setNavigationSection(navigationSectionState, targetNavigationSection)
            setPreparationUiState(
                preparationUiState,
                DomSectionPreparationUiState(
                    title = domText(language, DomTextKey.SUBSCRIPTION_EXPIRED),
                    statusLabel = if (expirationTimestamp > 0L) {
                        String.format(
                            domText(language, DomTextKey.SUBSCRIPTION_EXPIRED_ON),
                            formatDomDateTime(context, Date(expirationTimestamp * 1000L))
                        )
                    } else {
                        domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
                    },
                    itemLabel = domSectionItemLabel(sectionKey, 0, language),
                    isError = true,
                    isSubscriptionExpired = true
                )
            )
            // No request is kept, so the dialog offers no retry and the preparation effect does
            // not run.
            setPendingSectionRequest(
                preparationRequestState,
                null
            )
            return
        }
        // The home focus moves to the target section in both remaining cases, including when a
        // preparation is queued instead of opening the route.
        setNavigationSection(navigationSectionState, targetNavigationSection)
        if (!shouldPrepareSectionBeforeNavigation(playlist, sectionKey)) {
            setScreen(screenState, targetScreen)
            return
        }
        // The counter is raised before the request is built, and the id is read back after the
        // write. Each request therefore gets a new id, for example counter 4 gives id 5.
        // requestedAtElapsedRealtime uses elapsedRealtime, which keeps counting when the wall clock is
        // changed.
        setSectionRequestCounter(requestCounterState, sectionRequestCounter(requestCounterState) + 1L)
        setPendingSectionRequest(
            preparationRequestState,
            DomSectionPreparationRequest(
                requestId = sectionRequestCounter(requestCounterState),
                playlist = playlist,
                section = sectionKey,
                targetScreen = targetScreen,
                homeFocus = targetNavigationSection,
                requestedAtElapsedRealtime = SystemClock.elapsedRealtime()
            )
        )
    }

    /**
     * Every dialog opened from home or a section screen goes through this same flag write.
     */
    private fun openDialog(target: MutableState<Boolean>) {
        setDialogVisible(target, true)
    }

    /**
     * Called from a DisposableEffect: it reports the screen visible at once and hidden when the
     * effect is disposed.
     */
    private fun ActivationViewModel.activationScreenEffect(): DisposableEffectResult {
        onScreenVisible()
        return object : DisposableEffectResult {
            override fun dispose() {
                onScreenHidden()
            }
        }
    }

    /**
     * Builds the activation page address from the current link code and opens it in a browsable
     * activity. When no activity can handle it, startActivity throws and a localized toast is
     * shown instead.
     */
    private fun openActivationPage(
        target: State<ActivationUiState>,
        context: Context,
        language: MutableState<DomAppLanguage>
    ) {
        val pageUrl = activationManualPageUrl(activationUiState(target).linkCode)
        runCatching {
            Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }.also(context::startActivity)
        }.onFailure {
            Toast.makeText(
                context,
                domAccessibilityText(appLanguage(language), DomAccessibilityTextKey.NO_BROWSER_AVAILABLE),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sets the given sheet flag to true.
     */
    private fun openSheet(target: MutableState<Boolean>) {
        setSheetVisible(target, true)
    }

    /**
     * Live opener: section "live", route "tv", home focus "en_direct". It is used by openSection
     * for the "en_direct" tile.
     */
    private fun openLiveSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "live",
            targetScreen = "tv",
            targetNavigationSection = "en_direct"
        )
    }

    /**
     * Movies opener: section and route "movies", home focus "films".
     */
    private fun openMoviesSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "movies",
            targetScreen = "movies",
            targetNavigationSection = "films"
        )
    }

    /**
     * Series opener: section, route and home focus are all "series".
     */
    private fun openSeriesSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "series",
            targetScreen = "series",
            targetNavigationSection = "series"
        )
    }

    /**
     * Radios opener: section, route and home focus are all "radios". openSection falls back to it
     * for any unmatched key.
     */
    private fun openRadiosSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "radios",
            targetScreen = "radios",
            targetNavigationSection = "radios"
        )
    }

    /**
     * The home focus is set to "playlist" as well, so home reopens on the playlist entry.
     */
    private fun openPlaylistHome(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setNavigationSection(navigationSectionState, "playlist")
        setScreen(screenState, "playlist")
    }

    /**
     * Also resets the main tab to "home" every time settings opens.
     */
    private fun openSettings(
        navigationTarget: MutableState<String>,
        mainTabTarget: MutableState<String>,
        screenTarget: MutableState<String>
    ) {
        setNavigationSection(navigationTarget, "settings")
        setMainTab(mainTabTarget, "home")
        setScreen(screenTarget, "settings")
    }

    /**
     * Opens the account overlay over the current route without changing it.
     */
    private fun openAccount(
        navigationTarget: MutableState<String>,
        accountTarget: MutableState<Boolean>
    ) {
        setNavigationSection(navigationTarget, "account")
        setBooleanFlag(accountTarget, true)
    }

    private fun closeAccount(
        target: MutableState<Boolean>
    ) {
        setBooleanFlag(target, false)
    }

    /**
     * Retries a failed section using only persisted expiry data, since no live status is passed.
     * It returns false with no playlist or when blocked, and otherwise returns the background
     * sync's own result.
     */
    private fun MutableState<Playlist?>.retrySection(context: Context, section: String): Boolean {
        val playlist = currentPlaylist(this) ?: return false
        val accessBlocked = shouldBlockSectionAccessForExpiration(
            persistedExpired = loadPersistedExpiredStatus(context, playlist),
            currentStatus = null,
            currentExpiration = loadPersistedAccountExpiration(context, playlist),
            nowSeconds = System.currentTimeMillis() / 1000L
        )
        if (accessBlocked) {
            return false
        }
        return DomPremiumBackgroundSync.retrySectionSync(context, playlist, section)
    }

    /**
     * Increments the counter by one, so every bump is a distinct value.
     */
    private fun bumpRefreshCounter(target: MutableState<Long>) {
        setRefreshCounter(target, refreshCounter(target) + 1L)
    }

    /**
     * Same visible and hidden pairing as activationScreenEffect.
     */
    private fun ActivationViewModel.activationScreenEffectTwo(): DisposableEffectResult {
        onScreenVisible()
        return object : DisposableEffectResult {
            override fun dispose() {
                onScreenHidden()
            }
        }
    }

    /**
     * Clearing the selection makes the later save treat the playlist as new. The source type
     * defaults to "xtream".
     */
    private fun openAddPlaylist(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSelectedPlaylist(selectedPlaylistState, null)
        setPlaylistTitle(playlistTitleState, null)
        setSourceType(sourceTypeState, "xtream")
        setScreen(screenState, "add_playlist")
    }

    /**
     * Only the route changes; the home focus keeps its last value.
     */
    private fun goHome(
        target: MutableState<String>
    ) {
        setScreen(target, "home")
    }

    /**
     * Selection and title are set before the route, so the options screen's first composition
     * already has its playlist.
     */
    private fun openPlaylistOptions(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlist: Playlist,
        title: String?
    ) {
        setSelectedPlaylist(selectedPlaylistState, playlist)
        setPlaylistTitle(playlistTitleState, title)
        setScreen(screenState, "playlist_options")
    }

    /**
     * Same three writes as openPlaylistOptions.
     */
    private fun openPlaylistOptionsFromList(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlist: Playlist,
        title: String?
    ) {
        setSelectedPlaylist(selectedPlaylistState, playlist)
        setPlaylistTitle(playlistTitleState, title)
        setScreen(screenState, "playlist_options")
    }

    /**
     * Records Xtream as the source type before opening its editor.
     */
    private fun openXtreamPlaylist(
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSourceType(sourceTypeState, "xtream")
        setScreen(screenState, "xtream")
    }

    /**
     * Records M3U as the source type before opening its editor.
     */
    private fun openM3uPlaylist(
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSourceType(sourceTypeState, "m3u")
        setScreen(screenState, "m3u")
    }

    /**
     * Route-only return to the playlist list; the selection is left as it is.
     */
    private fun backToPlaylists(
        target: MutableState<String>
    ) {
        setScreen(target, "playlist")
    }

    /**
     * Back from an editor: an existing selection returns to its options, and a new playlist
     * returns to the add screen.
     */
    private fun openPlaylistOrAdd(
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>
    ) {
        if (selectedPlaylist(selectedPlaylistState) != null) {
            setScreen(screenState, "playlist_options")
        } else {
            setScreen(screenState, "add_playlist")
        }
    }

    /**
     * Same choice as openPlaylistOrAdd.
     */
    private fun openPlaylistOrAddFromMenu(
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>
    ) {
        if (selectedPlaylist(selectedPlaylistState) != null) {
            setScreen(screenState, "playlist_options")
        } else {
            setScreen(screenState, "add_playlist")
        }
    }

    /**
     * Route-only return to the playlist list.
     */
    private fun backToPlaylistsFromSync(
        target: MutableState<String>
    ) {
        setScreen(target, "playlist")
    }

    /**
     * Makes the playlist active at once, leaves options, shows the playlist list and persists it
     * as the last playlist. A failed write calls the installEntitlementCriticalPlaylistGuards
     * callback, which is markStorageFailure at the call site in DomPlayerApp.
     */
    private fun selectPlaylistAndSync(
        playlist: Playlist,
        context: Context,
        installEntitlementCriticalPlaylistGuards: () -> Unit,
        activity: MainActivity,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlistItems: SnapshotStateList<Playlist>,
        syncRepository: DevicePlaylistSyncRepository,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String>,
        syncProgressState: MutableState<Float>,
        refreshCounterState: MutableState<Long>,
        isSyncingState: MutableState<Boolean>,
        catalogRepository: DomCatalogRepository,
        lastSyncState: MutableState<String>,
    ) {
        setCurrentPlaylist(currentPlaylistState, playlist)
        setSelectedPlaylist(selectedPlaylistState, null)
        setPlaylistTitle(playlistTitleState, null)
        setScreen(screenState, "playlist")

        if (!PlaylistStorage.saveLastPlaylist(context, playlist)) {
            installEntitlementCriticalPlaylistGuards()
        }

        // Launched in the activity's lifecycle scope, so the sync keeps running across
        // recompositions and is cancelled only with the activity.
        activity.lifecycleScope.launch {
            runPlaylistSync(
                context = context,
                installCriticalPlaylistGuards = installEntitlementCriticalPlaylistGuards,
                activity = activity,
                playlistItems = playlistItems,
                syncRepository = syncRepository,
                moviesViewModel = moviesViewModel,
                seriesViewModel = seriesViewModel,
                radioViewModel = radioViewModel,
                liveViewModel = liveViewModel,
                currentPlaylistState = currentPlaylistState,
                navigationSectionState = navigationSectionState,
                preparationUiState = preparationUiState,
                preparationRequestState = preparationRequestState,
                requestCounterState = requestCounterState,
                accessSnapshotState = accessSnapshotState,
                isLoadingState = isLoadingState,
                errorMessageState = errorMessageState,
                syncProgressState = syncProgressState,
                refreshCounterState = refreshCounterState,
                isSyncingState = isSyncingState,
                catalogRepository = catalogRepository,
                lastSyncState = lastSyncState,
            )
        }
    }

    /**
     * The editor is picked from the username alone. An empty username opens the M3U editor, and
     * any username opens the Xtream editor.
     */
    private fun setSourceForPlaylist(
        playlist: Playlist,
        screenState: MutableState<String>
    ) {
        if (playlist.username.isEmpty()) {
            setScreen(screenState, "m3u")
        } else {
            setScreen(screenState, "xtream")
        }
    }

    /**
     * Resets the changed section's browsing position for the active playlist, since a category may
     * have been hidden. Nothing happens without an active playlist.
     */
    private fun applySectionVisibility(
        liveViewModel: LiveViewModel,
        context: Context,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        currentPlaylistState: MutableState<Playlist?>,
        section: DomCategoryVisibilitySection,
    ) {
        val playlist = currentPlaylist(currentPlaylistState) ?: return
        val cacheKey = domCacheKey(playlist)
        when (section) {
            DomCategoryVisibilitySection.LIVE -> {
                // Live goes back to the "all" section with the first category and channel. The
                // same position is saved as the playlist's last state.
                liveViewModel.setActiveSection(cacheKey, "all")
                liveViewModel.setActiveCategoryIndex(cacheKey, 0)
                liveViewModel.setSelectedChannelIndex(cacheKey, 0)
                PlaylistStorage.saveLastState(context, playlist, "all", 0, 0)
            }

            DomCategoryVisibilitySection.MOVIES -> {
                // Movies and series reset to the "ALL" category type with the first category and
                // item, and their remembered category is dropped.
                moviesViewModel.setActiveSection(cacheKey, MovieCategoryType.ALL)
                moviesViewModel.setSelectedCategoryIndex(cacheKey, 0)
                moviesViewModel.setSelectedMovieIndex(cacheKey, 0)
                moviesViewModel.updateMemorySnapshot(cacheKey, activeCategoryId = null)
            }

            DomCategoryVisibilitySection.SERIES -> {
                seriesViewModel.setActiveSection(cacheKey, SeriesCategoryType.ALL)
                seriesViewModel.setSelectedCategoryIndex(cacheKey, 0)
                seriesViewModel.setSelectedSeriesIndex(cacheKey, 0)
                seriesViewModel.updateMemorySnapshot(cacheKey, activeCategoryId = null)
            }

            // Radios keep their position.
            DomCategoryVisibilitySection.RADIOS -> Unit
        }
    }

    /**
     * Home with the films tile focused.
     */
    private fun openFilmsHome(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "films")
        setScreen(screenState, "home")
    }

    /**
     * Same request as openLiveSection, passed positionally.
     */
    private fun openLiveTv(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "live",
            "tv",
            "en_direct"
        )
    }

    /**
     * Opens the movies route directly, with no expiry check or preparation.
     */
    private fun openMovies(screenState: MutableState<String>) {
        setScreen(screenState, "movies")
    }

    /**
     * Same request as openSeriesSection.
     */
    private fun openSeries(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "series",
            "series",
            "series"
        )
    }

    /**
     * Same request as openRadiosSection.
     */
    private fun openRadios(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "radios",
            "radios",
            "radios"
        )
    }

    /**
     * Copies one route holder's value into another.
     */
    private fun copyScreenFromState(
        source: MutableState<String>,
        target: MutableState<String>
    ) {
        setScreen(target, getScreen(source))
    }


/**
 * Same writes as openFilmsHome.
 */
private fun openFilmsHomeFromSheet(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "films")
        setScreen(screenState, "home")
    }

    /**
     * Home with the series tile focused.
     */
    private fun openSeriesHome(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "series")
        setScreen(screenState, "home")
    }

    /**
     * Same writes as openSeriesHome.
     */
    private fun openSeriesHomeFromSheet(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "series")
        setScreen(screenState, "home")
    }

    /**
     * Home with the radios tile focused, as used by the radios screen's home action.
     */
    private fun openRadiosHome(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "radios")
        setScreen(screenState, "home")
    }

    /**
     * Same writes as openRadiosHome.
     */
    private fun openRadiosHomeFromSheet(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "radios")
        setScreen(screenState, "home")
    }

    /**
     * Home with the live tile focused.
     */
    private fun openLiveHome(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "en_direct")
        setScreen(screenState, "home")
    }

    /**
     * Same writes as openLiveHome.
     */
    private fun openLiveHomeFromSheet(
        navigationSectionState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(navigationSectionState, "en_direct")
        setScreen(screenState, "home")
    }

    /**
     * Writes "movies" into the given holder, then opens the settings route.
     */
    private fun openFilmsSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "movies")
        setScreen(screenState, "settings")
    }

    /**
     * Writes "series" into the given holder, then opens settings.
     */
    private fun openSeriesSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "series")
        setScreen(screenState, "settings")
    }

    /**
     * Writes "radios" into the given holder, then opens settings.
     */
    private fun openRadiosSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "radios")
        setScreen(screenState, "settings")
    }

    /**
     * Writes "tv" into the given holder, then opens settings.
     */
    private fun openLiveTvSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "tv")
        setScreen(screenState, "settings")
    }

    /**
     * Same live request as openLiveSection.
     */
    private fun openLiveTvDirect(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "live",
            "tv",
            "en_direct"
        )
    }

    /**
     * Series route only, with no checks.
     */
    private fun openSeriesScreen(screenState: MutableState<String>) {
        setScreen(screenState, "series")
    }

    /**
     * Radios route only, with no checks.
     */
    private fun openRadiosScreen(screenState: MutableState<String>) {
        setScreen(screenState, "radios")
    }

    /**
     * Same movies request as openMoviesSection.
     */
    private fun openFilms(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "movies",
            "movies",
            "films"
        )
    }

    /**
     * Same radios request as openRadiosSection.
     */
    private fun openRadiosFromSeries(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "radios",
            "radios",
            "radios"
        )
    }

    /**
     * Same live request as openLiveSection.
     */
    private fun openLiveTvFromRadios(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "live",
            "tv",
            "en_direct"
        )
    }

    /**
     * Same movies request as openMoviesSection.
     */
    private fun openFilmsDirect(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "movies",
            "movies",
            "films"
        )
    }

    /**
     * Same series request as openSeriesSection.
     */
    private fun openSeriesFromRadios(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "series",
            "series",
            "series"
        )
    }

    /**
     * Movies request used by the live screen's movies action.
     */
    private fun openFilmsFromLive(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "movies",
            "movies",
            "films"
        )
    }

    /**
     * Series request used by the live screen's series action.
     */
    private fun openSeriesFromLive(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "series",
            "series",
            "series"
        )
    }

    /**
     * Radios request used by the live screen's radios action.
     */
    private fun openRadiosFromLive(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState?>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context,
            language,
            currentPlaylistState,
            selectedPlaylistState,
            screenState,
            accessSnapshotState,
            navigationSectionState,
            preparationUiState,
            preparationRequestState,
            requestCounterState,
            "radios",
            "radios",
            "radios"
        )
    }

    /**
     * Sets the given panel flag to true.
     */
    private fun showSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showSettingsPanelAlt(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showRadiosSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showTvSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    /**
     * Clearing the manifest hides the update dialog.
     */
    private fun clearUpdateManifest(updateManifestState: MutableState<AppUpdateManifest?>) {
        setUpdateManifest(updateManifestState, null)
    }

    /**
     * Both holders are cleared together. The dialog closes, and the preparation effect keyed on
     * the request reruns with no request.
     */
    private fun clearSectionPreparation(
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>
    ) {
        setSectionUiState(sectionPreparationUiState, null)
        setSectionRequest(sectionPreparationRequestState, null)
    }

    private fun setFlagFalse(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, false)
    }

    /**
     * Sets the nullable flag to false only while the panel flag is off. An open panel leaves it
     * unchanged.
     */
    private fun setBooleanIfNotSetFalse(
        showSettingsPanelState: MutableState<Boolean>,
        themeDarkState: MutableState<Boolean?>
    ) {
        if (!isFlagSet(showSettingsPanelState)) setBooleanValue(themeDarkState, false)
    }

    /**
     * Sets the nullable flag to true only while the panel flag is off.
     */
    private fun setBooleanIfNotSetTrue(
        showSettingsPanelState: MutableState<Boolean>,
        themeDarkState: MutableState<Boolean?>
    ) {
        if (!isFlagSet(showSettingsPanelState)) setBooleanValue(themeDarkState, true)
    }

    /**
     * Kills the app's own process immediately. No further activity lifecycle callbacks run.
     */
    private fun killProcess() {
        Process.killProcess(Process.myPid())
    }

    private fun readActivationState(activationUiStateState: State<ActivationUiState>): ActivationUiState {
        return activationUiStateState.value
    }

private fun setAccessSnapshot(state: MutableState<DomXtreamAccessSnapshot?>, value: DomXtreamAccessSnapshot?) { state.value = value }

    private fun setPlaylistSelection(state: MutableState<Playlist?>, value: Playlist?) { state.value = value }

    private fun setPlaylistName(state: MutableState<String>, value: String) { state.value = value }

    private fun setLanguage(state: MutableState<DomAppLanguage>, value: DomAppLanguage) { state.value = value }

    /**
     * The route writer behind most navigation helpers in this class.
     */
    private fun setScreen(state: MutableState<String>, value: String) { state.value = value }

    private fun setPendingSection(state: MutableState<String>, value: String) { state.value = value }

    private fun setUpdateManifest(state: MutableState<AppUpdateManifest?>, value: AppUpdateManifest?) { state.value = value }

    /**
     * Writes a navigation key; it has the same effect as setNavigationSection.
     */
    private fun setSection(state: MutableState<String>, value: String) { state.value = value }

    private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

    private fun setPinResetRequest(state: MutableState<PlaylistPinResetRequest?>, value: PlaylistPinResetRequest?) { state.value = value }

    private fun setBooleanValue(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

    private fun setEditedPlaylistName(state: MutableState<String>, value: String) { state.value = value }

    private fun setEditedPlaylist(state: MutableState<Playlist?>, value: Playlist?) { state.value = value }

    private fun setSectionCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) { state.value = value }

    private fun setSelectedCategoryId(state: MutableState<String>, value: String) { state.value = value }

    private fun setCategoryNames(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

    private fun setChannelSearchQuery(state: MutableState<String>, value: String) { state.value = value }

    private fun setCategories(state: MutableState<List<XtreamCategory>>, value: List<XtreamCategory>) { state.value = value }

    private fun setChannels(state: MutableState<List<XtreamChannel>>, value: List<XtreamChannel>) { state.value = value }

    private fun setChannelsByCategory(state: MutableState<Map<String, List<XtreamChannel>>>, value: Map<String, List<XtreamChannel>>) { state.value = value }

    private fun setCategoryCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) { state.value = value }

    /**
     * Clears or sets the pending preparation request, as clearSectionPreparation does.
     */
    private fun setSectionRequest(state: MutableState<DomSectionPreparationRequest?>, value: DomSectionPreparationRequest?) { state.value = value }

    private fun setSectionUiState(state: MutableState<DomSectionPreparationUiState?>, value: DomSectionPreparationUiState?) { state.value = value }
}
