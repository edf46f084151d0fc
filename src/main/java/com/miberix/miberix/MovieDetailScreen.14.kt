package com.miberix.miberix

// Up to two initials from the first letters of the name's words, or "?" when it has none.
private fun buildInitials(name: String): String {
    val words = normalizeDisplayText(name)
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
    if (words.isEmpty()) return "?"
    // Only the first two words count, so "Ana Maria Silva" gives "AM".
    return words
        .take(2)
        .mapNotNull { it.firstOrNull()?.toString() }
        .joinToString(separator = "")
        .uppercase()
}

// Actor name followed by the portrait's attribution details that are present.
private fun buildActorPortraitContentDescription(actor: CastMember): String {
    val source = buildString {
        append(actor.realName)
        // The URL itself is never included; a non-blank URL only adds the fixed Wikimedia Commons
        // credit.
        if (actor.imageSourceUrl.isNotBlank()) append(". Wikimedia Commons")
        if (actor.imageLicense.isNotBlank()) append(". ${actor.imageLicense}")
        if (actor.imageAuthor.isNotBlank()) append(". ${actor.imageAuthor}")
    }
    return source
}
