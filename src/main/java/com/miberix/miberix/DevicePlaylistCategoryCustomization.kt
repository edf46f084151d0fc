/*
 * Holds category ids, category items and hidden category ids, each defaulting to an empty list,
 * while count and timestamp default to null.
 */
package com.miberix.miberix

data class DevicePlaylistCategoryCustomization(
    val categoryIds: List<String> = emptyList(),
    val categories: List<DevicePlaylistCategoryItem> = emptyList(),
    val hiddenCategoryIds: List<String> = emptyList(),
    val totalCount: Int? = null,
    val updatedAt: String? = null
)
