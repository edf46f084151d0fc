/*
 * Describes one track by its Media3 TrackGroup and its index within that group, plus display text
 * and forced, default and selected flags.
 */
package movieplayer

import androidx.media3.common.TrackGroup

data class VodTrackInfo(
    val id: String,
    val name: String,
    val language: String,
    val displayName: String,
    val details: String = "",
    val isForced: Boolean = false,
    val isDefault: Boolean = false,
    val trackGroup: TrackGroup,
    val trackIndex: Int,
    val isSelected: Boolean
)
