/*
 * Sets one movie item's left, right, up and down focus targets from flags and indices the caller
 * computes. A target is the neighbouring movie's requester where one exists. Otherwise left and up
 * go to the back requester, and right and down get FocusRequester.Cancel, so focus cannot leave
 * the grid on those sides.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class FocusNeighborsSetter(
    private val hasMovieOnLeft: Boolean,
    private val movieFocusRequesters: List<FocusRequester>,
    private val index: Int,
    private val backFocusRequester: FocusRequester,
    private val hasMovieOnRight: Boolean,
    private val hasMovieAbove: Boolean,
    private val upMovieIndex: Int,
    private val hasMovieBelow: Boolean,
    private val downMovieIndex: Int,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = if (hasMovieOnLeft) {
            // The index is not checked here, so hasMovieOnLeft must only be true when index - 1 is
            // a valid position.
            movieFocusRequesters[index - 1]
        } else {
            backFocusRequester
        }
        focusProperties.right = if (hasMovieOnRight) {
            movieFocusRequesters[index + 1]
        } else {
            FocusRequester.Cancel
        }
        focusProperties.up = if (hasMovieAbove) {
            movieFocusRequesters[upMovieIndex]
        } else {
            backFocusRequester
        }
        focusProperties.down = if (hasMovieBelow) {
            movieFocusRequesters[downMovieIndex]
        } else {
            FocusRequester.Cancel
        }
    }
}
