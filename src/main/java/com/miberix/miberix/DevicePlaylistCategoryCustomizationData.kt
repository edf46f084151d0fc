/*
 * Carries the same category fields as DevicePlaylistCategoryCustomization, plus playlistId and
 * section, which have no defaults and must always be supplied.
 */
package com.miberix.miberix

data class DevicePlaylistCategoryCustomizationData(
    val playlistId: String,
    val section: String,
    val categoryIds: List<String> = emptyList(),
    val categories: List<DevicePlaylistCategoryItem> = emptyList(),
    val hiddenCategoryIds: List<String> = emptyList(),
    val totalCount: Int? = null,
    val updatedAt: String? = null
)
