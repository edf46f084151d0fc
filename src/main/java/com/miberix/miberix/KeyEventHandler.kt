/*
 * Builds a key handler for a track-choice dialog. Back or Left dismisses it. Enter or Center
 * applies a track override to the shared player and then notifies the caller. Right is swallowed,
 * and all other keys pass through unhandled. Both actions fire only on KeyUp.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Обработчик событий клавиш
internal fun KeyEventHandler(
    onDismiss: () -> Unit,
    sharedPlayer: ExoPlayer,
    group: Tracks.Group,
    trackIndex: Int,
    onQualitySelected: () -> Unit
): (KeyEvent) -> Boolean {
    return { event ->
        when {
            event.key == Key.DirectionLeft ||
                    event.key == Key.Back -> {
                // Закрываем диалог при отпускании Back или DirectionLeft
                if (event.type == KeyEventType.KeyUp) {
                    onDismiss()
                }
                // Returning true on KeyDown as well as KeyUp consumes the whole press, so the down
                // half does not reach other key handlers.
                true
            }

            event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.NumPadEnter -> {
                // Выбираем дорожку при отпускании Enter/DPAD_CENTER
                if (event.type == KeyEventType.KeyUp) {
                    // buildUpon keeps the existing parameters. setOverrideForType replaces any
                    // override for this group's track type with one that selects only trackIndex.
                    sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters.buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(
                                group.mediaTrackGroup,
                                trackIndex
                            )
                        )
                        .build()
                    // This runs only after the new parameters are assigned, so the callback sees
                    // the updated selection.
                    onQualitySelected()
                }
                true
            }

            // DirectionRight events are consumed
            event.key == Key.DirectionRight -> true

            else -> false
        }
    }
}
