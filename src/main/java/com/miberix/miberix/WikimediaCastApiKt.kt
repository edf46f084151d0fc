@file:JvmName("WikimediaCastApiKt")

package com.miberix.miberix

// Fills blank portraits in [preferred] from a same-named fallback entry that has an image.
fun mergeActorPortraitSources(
    preferred: List<CastMember>,
    fallback: List<CastMember>,
): List<CastMember> {
    if (preferred.isEmpty() || fallback.isEmpty()) return preferred
    return preferred.mapIndexed { index, cast ->
        if (cast.imageUrl.isNotBlank()) {
            cast
        } else {
            (fallback.getOrNull(index)
                ?.takeIf { it.realName.equals(cast.realName, ignoreCase = true) }
                ?: fallback.find { it.realName.equals(cast.realName, ignoreCase = true) })
                ?.takeIf { it.imageUrl.isNotBlank() }
                ?: cast
        }
    }
}
