/*
 * A category entry whose id and name are required, while itemCount defaults to null.
 */
package com.miberix.miberix

data class DevicePlaylistCategoryItem(
    val id: String,
    val name: String,
    val itemCount: Int? = null
)
