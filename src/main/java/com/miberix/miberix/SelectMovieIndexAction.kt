/*
 * Stores index in lastFocusedMovieIndex, then reports the same index through
 * onSelectedMovieIndexChanged.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal class SelectMovieIndexAction(
    private val index: Int,
    private val onSelectedMovieIndexChanged: (Int) -> Unit,
    private val lastFocusedMovieIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        lastFocusedMovieIndex.value = index
        onSelectedMovieIndexChanged(index)
    }
}
