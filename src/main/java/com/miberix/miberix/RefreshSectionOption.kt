/*
 * Pairs a section key with its display title, subtitle and accent color.
 */
package com.miberix.miberix

import androidx.compose.ui.graphics.Color

internal data class RefreshSectionOption(
    val section: String,
    val title: String,
    val subtitle: String,
    val accentColor: Color
)
