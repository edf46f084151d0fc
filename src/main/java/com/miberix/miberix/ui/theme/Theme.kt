/*
 * Wraps composable content in a Material 3 theme that always uses one fixed dark colour scheme,
 * built from the gold-on-obsidian palette, with default typography.
 */
package com.miberix.miberix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed keep their darkColorScheme defaults; error reuses the red status colour.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentGold,
    onPrimary = OnAccentGold,
    secondary = AccentGoldBright,
    onSecondary = OnAccentGold,
    tertiary = AccentGoldBright,
    background = Obsidian,
    onBackground = TextPrimary,
    surface = ObsidianSurface,
    onSurface = TextPrimary,
    surfaceVariant = ObsidianElevated,
    onSurfaceVariant = TextSecondary,
    error = LiveRed,
    outline = ObsidianElevated,
)

@Composable
fun MIBERIXTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography(),
        content = content
    )
}
