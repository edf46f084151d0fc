/*
 * Turns one settings row into a click handler: it first reports the row's index, then runs the
 * action mapped to that index, and dismisses for any index outside 0 to 7.
 */
package com.miberix.miberix

class TvSettingsIndexAction(
    private val onSettingIndexChanged: (Int) -> Unit,
    private val index: Int,
    private val onFormatClick: () -> Unit,
    private val onQualityClick: () -> Unit,
    private val onAudioClick: () -> Unit,
    private val onSubtitleClick: () -> Unit,
    private val onSpeedClick: () -> Unit,
    private val onTimerClick: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onInfoClick: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSettingIndexChanged(index)
        // For example, index 6 opens picture-in-picture, while -1 or 8 falls through to onDismiss.
        when (index) {
            0 -> onFormatClick()
            1 -> onQualityClick()
            2 -> onAudioClick()
            3 -> onSubtitleClick()
            4 -> onSpeedClick()
            5 -> onTimerClick()
            6 -> onPipClick()
            7 -> onInfoClick()
            else -> onDismiss()
        }
    }
}
