/*
 * Every field has a default, so an instance can be built without arguments.
 */
package com.miberix.miberix

internal data class RemoteAdminMessage(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val sentAt: Long = 0L,
    val category: String = "information"
)
