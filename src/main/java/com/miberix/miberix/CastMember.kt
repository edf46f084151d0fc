/*
 * Pairs an actor's real and character names with an image URL; source, author and license default
 * to empty.
 */
package com.miberix.miberix

data class CastMember(
    val realName: String,
    val characterName: String,
    val imageUrl: String,
    val imageSourceUrl: String = "",
    val imageAuthor: String = "",
    val imageLicense: String = "",
)
