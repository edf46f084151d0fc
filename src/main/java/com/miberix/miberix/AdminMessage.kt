/*
 * Holds one admin message; new ones default to "information" and unread.
 */
package com.miberix.miberix

data class AdminMessage(
    val id: String,
    val title: String,
    val body: String,
    val sentAt: Long,
    val category: String = "information",
    val isRead: Boolean = false
)
