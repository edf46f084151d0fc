package com.miberix.miberix

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.miberix.miberix.ui.theme.MIBERIXTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only at first creation.
        WikimediaCastApi.refreshHostedPortraits()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlaybackOptimizationStartup.restoreSafeDefault(applicationContext)

        // Prepare parental security off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            PlaylistStorage.prepareParentalSecurity(applicationContext)
        }

        // Scoped to this activity, so the same instances survive configuration changes. They are
        // created before setContent so the composition captures fixed references.
        val moviesVm        = ViewModelProvider(this)[MoviesViewModel::class.java]
        val seriesVm        = ViewModelProvider(this)[SeriesViewModel::class.java]
        val radioVm         = ViewModelProvider(this)[RadioViewModel::class.java]
        val liveVm          = ViewModelProvider(this)[LiveViewModel::class.java]
        val activationVm    = ViewModelProvider(this)[ActivationViewModel::class.java]

        // Content draws behind the system bars, and the flags below hide the status and navigation
        // bars. With sticky immersive mode, a swipe shows them briefly and they hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        setContent {
            val context = LocalContext.current
            val activationState by activationVm.uiState.collectAsState()
            // Storage is read once and the result kept across recompositions. Later changes come
            // only from writes to languageState, never from rereading storage.
            val languageState = remember { mutableStateOf(LanguageStorage.loadAppLanguage(context.applicationContext)) }
            val language = languageState.value
            // Keyed on language so a new controller is built whenever the selection changes, and
            // composables reading LocalDomLanguageController recompose with it.
            val languageController = remember(language, context) {
                DomLanguageController(
                    language,
                    { selectedLanguage ->
                        LanguageStorage.saveLanguage(context.applicationContext, selectedLanguage)
                        languageState.value = selectedLanguage
                    }
                )
            }

            CompositionLocalProvider(LocalDomLanguageController provides languageController) {
                MIBERIXTheme {
                    TvAdaptiveLayout {
                        // The collected state recomposes here, so the screen switches between
                        // activation and the app whenever isActivated changes.
                        if (activationState.isActivated) {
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
}
