/*
 * Wraps the back action as a function that defers to closeMovieDetailOnce with the shared flag.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal class MovieDetailBackClick(
    private val onBackClick: () -> Unit,
    private val backAlreadyHandled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeMovieDetailOnce(onBackClick, backAlreadyHandled)
    }
}
