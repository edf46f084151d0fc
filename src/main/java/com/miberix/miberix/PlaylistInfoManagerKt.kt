/*
 * Trims an expiration label and, when it starts with a dd/MM/yyyy-shaped date, keeps only the text
 * before the first space. Blank input becomes "--".
 */
@file:JvmName("PlaylistInfoManagerKt")

package com.miberix.miberix

fun playlistExpirationDateLabel(value: String): String {
    val clean = value.trim()
    if (clean.isEmpty()) return "--"

    // Format "12/05/2026 20:33" : on garde uniquement la partie date.
    if (clean.length >= 10 && clean[2] == '/' && clean[5] == '/' && clean.substring(0, 2).all(Char::isDigit) && clean.substring(3, 5).all(Char::isDigit) && clean.substring(6, 10).all(Char::isDigit)) {
        // With no space, substringBefore returns the whole trimmed string.
        return clean.substringBefore(' ')
    }

    return clean
}
