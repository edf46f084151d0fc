/*
 * Formats times and date-times with a 12- or 24-hour clock pattern, reading the chosen format
 * through DomTimeFormatStorage on every call so a changed setting applies to the next formatted
 * value. Stored text maps to an enum entry, whose pattern builds a fresh SimpleDateFormat for each
 * call. A composable holds the current-time text in Compose state and refreshes it once a minute
 * in the active language's locale.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

enum class DomTimeFormat(
    val storageValue: String,
    val clockPattern: String
) {
    H24("24H", "HH:mm"),
    H12("12H", "hh:mm a");

    companion object {
        fun fromStoredValue(value: String?): DomTimeFormat {
            // Matching ignores case, so "12h" selects H12, while null or any unknown value falls
            // back to H24.
            return entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) }
                ?: H24
        }
    }
}

fun formatDomCurrentTime(
    context: Context,
    date: Date = Date(),
    locale: Locale = Locale.getDefault()
): String = formatDomTime(context, date, locale)

fun formatDomTime(
    context: Context,
    date: Date,
    locale: Locale = Locale.getDefault(),
    timeZone: TimeZone = TimeZone.getDefault()
): String {
    val format = DomTimeFormatStorage.load(context.applicationContext)
    // A new formatter for each call avoids sharing SimpleDateFormat, which is not thread-safe.
    return SimpleDateFormat(format.clockPattern, locale)
        .apply { this.timeZone = timeZone }
        .format(date)
}

fun formatDomDateTime(
    context: Context,
    date: Date,
    locale: Locale = Locale.getDefault(),
    timeZone: TimeZone = TimeZone.getDefault()
): String {
    val timeFormat = DomTimeFormatStorage.load(context.applicationContext)
    // The date part is always day-first whatever the locale, and only the clock part follows the
    // stored setting.
    return SimpleDateFormat("dd/MM/yyyy ${timeFormat.clockPattern}", locale)
        .apply { this.timeZone = timeZone }
        .format(date)
}

@Composable
fun rememberDomCurrentTimeText(): String {
    val context = LocalContext.current.applicationContext
    val language = LocalDomLanguageController.current.language
    // Keying on context and language rebuilds the state, so the text is recomputed at once in the
    // new locale.
    val currentTime = remember(context, language) {
        mutableStateOf(formatDomCurrentTime(context, Date(), language.locale))
    }

    LaunchedEffect(context, language) {
        while (true) {
            currentTime.value = formatDomCurrentTime(context, Date(), language.locale)
            // For example, now % 60000 = 59,500 gives 500 ms, which is raised to 1,000, so the
            // next tick lands 500 ms into the following minute.
            val now = System.currentTimeMillis()
            // Wake up at the start of the next minute, waiting at least one second.
            val nextMinuteDelay = (60_000L - (now % 60_000L)).coerceAtLeast(1_000L)
            delay(nextMinuteDelay)
        }
    }

    return currentTime.value
}
