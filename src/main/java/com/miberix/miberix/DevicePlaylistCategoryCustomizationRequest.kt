/*
 * Unlike the customization classes, categoryIds and hiddenCategoryIds here are nullable and
 * default to null, while categories defaults to empty.
 */
package com.miberix.miberix

data class DevicePlaylistCategoryCustomizationRequest(
    val categoryIds: List<String>? = null,
    val categories: List<DevicePlaylistCategoryItem> = emptyList(),
    val hiddenCategoryIds: List<String>? = null,
    val totalCount: Int? = null
)
