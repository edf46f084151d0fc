/*
 * Describes one media track for display and selection; trackGroup and trackIndex locate the track,
 * and isSelected records whether it is currently chosen.
 */
package elvitor

import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
data class SeriesTrackInfo(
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
