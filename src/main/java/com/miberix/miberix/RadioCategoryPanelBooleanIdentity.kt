/*
 * A suspending function object that returns its Boolean argument unchanged.
 */
package com.miberix.miberix

private class RadioCategoryPanelBooleanIdentity : (suspend (Boolean) -> Boolean) {
    override suspend fun invoke(value: Boolean): Boolean = value
}
