/*
 * Holds the radio screen's saved section, category index and focused stream.
 */
package com.miberix.miberix

internal data class RadioNavigationSnapshot(
    val activeSection: RadioCategoryType = RadioCategoryType.ALL,
    val selectedCategoryIndex: Int = 0,
    val focusedStreamId: Int = -1
)
