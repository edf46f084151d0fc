/*
 * A suspending function that returns its Boolean argument unchanged.
 */
package com.miberix.miberix

private class SeriesCategoryPanelIdentityLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(response: Boolean): Boolean = response
}
