/*
 * Shows a splash screen that types a localized loading message one grapheme cluster at a time,
 * plays an intro sound, fades and scales in the logo and fills a progress bar, then calls
 * onAnimationFinished. The current language selects the text, and domGraphemePrefixes turns that
 * text into the frames to type. A LaunchedEffect writes those frames into splashText and controls
 * timing and audio. It also flips startAnimation and progressValue, whose changed targets start
 * the animateFloatAsState tweens that drive the layout.
 */
package com.miberix.miberix

import android.icu.text.BreakIterator
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Each prefix stays on screen this long, so a 10-cluster message takes about 1300 ms to type.
 */
private const val SPLASH_CHARACTER_DELAY_MILLIS = 130L
/**
 * This is the minimum splash time, counted from the start of the effect. It is also the progress
 * bar's tween length, so the bar fills over the same span.
 */
private const val SPLASH_TOTAL_DURATION_MILLIS = 6500L
private val CooperFont = FontFamily(Font(R.font.cooperblack))
/**
 * Matched exactly against storageCode, so any code not listed here, such as a regional variant,
 * falls back to the default font and narrower letter spacing.
 */
private val cooperSupportedLanguageCodes = setOf("fr", "en", "en-US", "es", "pt-PT", "pt-BR")

// Builds the successive prefixes of the text, one grapheme cluster at a time, for the typing effect.
private fun domGraphemePrefixes(text: String, language: DomAppLanguage): List<String> {
    // Empty text yields no frames, so the effect types nothing and splashText stays "".
    if (text.isEmpty()) return emptyList()

    // Character boundaries follow user-perceived characters, so a letter with combining marks is
    // never split across frames. For example, "ab" gives boundaries 1 and 2, which become ["a",
    // "ab"].
    val iterator = BreakIterator.getCharacterInstance(language.locale)
    iterator.setText(text)
    iterator.first()

    val prefixes = mutableListOf<String>()

    while (true) {
        // next() returns the end index of each cluster in turn. The last prefix is therefore the
        // whole text, which the cursor check compares against.
        val nextIndex = iterator.next()
        if (nextIndex == BreakIterator.DONE) break
        prefixes += text.substring(0, nextIndex)
    }

    return prefixes
}

@Composable
fun AppSplashScreen(onAnimationFinished: () -> Unit) {
    val context = LocalContext.current
    val domLanguageController = LocalDomLanguageController.current
    val language = domLanguageController.language

    // Keyed on language, so a language change reloads the text and, through the next key, rebuilds
    // the prefixes.
    val loadingText = remember(language) {
        domText(language, DomTextKey.SPLASH_LOADING)
    }
    val graphemes = remember(loadingText, language) {
        domGraphemePrefixes(loadingText, language)
    }
    val useCooperFont = language.storageCode in cooperSupportedLanguageCodes

    val startAnimation = remember { mutableStateOf(false) }
    val splashText = remember { mutableStateOf("") }
    val progressValue = remember { mutableStateOf(0f) }

    // A change to either key cancels the running coroutine, whose finally block releases the
    // player, and then restarts typing and timing from the beginning.
    LaunchedEffect(
        loadingText,
        language
    ) {
        // The first composition saw false and 0f, so switching to the final targets here makes the
        // fade, scale and progress tweens run.
        startAnimation.value = true
        progressValue.value = 1f
        // Clears any text left from an earlier run before retyping.
        splashText.value = ""

        // elapsedRealtime is monotonic, so wall-clock changes do not affect the remaining-time
        // calculation.
        val animationStartedAt = SystemClock.elapsedRealtime()

        // A failure in creation, or a null from create, leaves the player null, and the splash
        // continues without sound.
        val introMediaPlayer =
            runCatching {
                MediaPlayer.create(context, R.raw.intro)?.apply {
                    setVolume(0.55f, 0.55f)
                }
            }.getOrNull()

        try {
            introMediaPlayer?.start()

            graphemes.forEach { partialText ->
                splashText.value = partialText
                delay(SPLASH_CHARACTER_DELAY_MILLIS)
            }

            // If typing took 1400 ms, the remaining wait is 5100 ms. If typing ran past 6500 ms,
            // the wait is clamped to 0.
            val elapsed = SystemClock.elapsedRealtime() - animationStartedAt
            val remainingDuration =
                (SPLASH_TOTAL_DURATION_MILLIS - elapsed).coerceAtLeast(0L)

            delay(remainingDuration)
            // Reached only after the full wait, so a cancelled run never reports completion.
            onAnimationFinished()
        } finally {
            // This block also runs on cancellation. runCatching keeps errors from stop or release
            // from escaping the effect.
            runCatching {
                if (introMediaPlayer?.isPlaying == true) {
                    introMediaPlayer.stop()
                }
                introMediaPlayer?.release()
            }
        }
    }

    val alphaAnim by animateFloatAsState(
        targetValue = if (startAnimation.value) 1f else 0f,
        animationSpec = tween(durationMillis = 1800),
        label = "alphaAnim"
    )

    val scaleAnim by animateFloatAsState(
        targetValue = if (startAnimation.value) 1f else 0.80f,
        animationSpec = tween(durationMillis = 3200, easing = FastOutSlowInEasing),
        label = "scaleAnim"
    )

    // Animates from 0 to 1 over the full splash duration. LinearOutSlowInEasing makes the bar move
    // fast at first and slow near the end.
    val progressAnim by animateFloatAsState(
        targetValue = progressValue.value,
        animationSpec = tween(
            durationMillis = SPLASH_TOTAL_DURATION_MILLIS.toInt(),
            easing = LinearOutSlowInEasing
        ),
        label = "progressAnim"
    )

    // Pulses the text between 0.4 and 1 alpha every second, independently of the one-time fade
    // applied by alphaAnim.
    val infiniteTransition = rememberInfiniteTransition(label = "")
    val textAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(
                painter = painterResource(id = R.drawable.splash_background),
                contentScale = ContentScale.Crop
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            DfPlayerProLogo(
                contentDescription = domText(language, DomTextKey.LOGO_DESCRIPTION),
                modifier = Modifier
                    .width(260.dp)
                    .height(190.dp)
                    .scale(scaleAnim)
                    .alpha(alphaAnim),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(20.dp))

            // A trailing cursor is shown until the full text has been typed.
            val displayedText =
                if (splashText.value == loadingText) splashText.value else "${splashText.value}|"

            Text(
                text = displayedText,
                modifier = Modifier.alpha(alphaAnim),
                color = Color.White.copy(alpha = textAlpha),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (useCooperFont) CooperFont else FontFamily.Default,
                letterSpacing = if (useCooperFont) 4.sp else 1.sp
            )

            Spacer(modifier = Modifier.height(16.dp))

            Box(
                modifier = Modifier
                    .width(200.dp)
                    .height(3.dp)
                    .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(50))
                    .alpha(alphaAnim)
            ) {
                // Fills the fraction progressAnim of the 200 dp track, for example 100 dp at 0.5.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progressAnim)
                        .background(Color(0xFF00E5FF), RoundedCornerShape(50))
                )
            }
        }
    }
}
