package com.miberix.miberix

// Passes the boolean state through unchanged.
internal class MovieCategoryPanelSuspendLambda : suspend (Boolean) -> Boolean {
    /**
     * Never actually suspends; it only returns its argument.
     */
    override suspend fun invoke(value: Boolean): Boolean {
        return value
    }
}
