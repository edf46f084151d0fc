package com.miberix.miberix

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of the live player's settings overlay: its icon and its title.
 */
data class TvPlayerSettingsItem(
    val icon: ImageVector,
    val title: String
)
