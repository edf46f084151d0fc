/*
 * Builds a parental content policy from a category list, recording every category ID as known and
 * marking as blocked those whose names contain adult-content keywords. Names are compared after
 * stripping accents, collapsing whitespace and upper-casing. IDs are trimmed, and a blank or null
 * ID becomes "0".
 */
package com.miberix.miberix

import java.text.Normalizer
import java.util.Locale

object DomParentalClassifier {
    private val diacriticsPattern = Regex("\\p{M}+")
    private val whitespacePattern = Regex("\\s+")

    private val blockedKeywords = listOf(
        "ADULT",
        "XXX",
        "18+",
        "18 +",
        "18 PLUS",
        "PORN",
        "EROT",
        "SEXO",
        "SEXY",
        "PLAYBOY",
        "HUSTLER",
        "PINK"
    )

    fun build(
        locked: Boolean,
        categories: List<XtreamCategory>,
        classificationReady: Boolean = true,
        unclassifiedMode: DomParentalUnclassifiedMode =
            DomParentalUnclassifiedMode.ALLOW
    ): DomParentalContentPolicy {
        val known = categories
            .asSequence()
            .map { normalizeCategoryId(it.category_id) }
            .toSet()

        // Categories that share an ID after normalization are merged, so one blocked name blocks
        // that whole ID.
        val blocked = categories
            .asSequence()
            .filter { category -> isBlockedCategoryName(category.category_name) }
            .map { normalizeCategoryId(it.category_id) }
            .toSet()

        return DomParentalContentPolicy(
            locked = locked,
            blockedCategoryIds = blocked,
            knownCategoryIds = known,
            classificationReady = classificationReady,
            unclassifiedMode = unclassifiedMode
        )
    }

    internal fun normalizeCategoryId(categoryId: String?): String =
        categoryId?.trim().orEmpty().ifBlank { "0" }

    internal fun isBlockedCategoryName(categoryName: String): Boolean {
        // NFD splits each accented letter into a base letter plus a combining mark, and the regex
        // then removes the marks.
        val normalized = Normalizer.normalize(categoryName, Normalizer.Form.NFD)
            .replace(diacriticsPattern, "")
            .trim()
            .replace(whitespacePattern, " ")
            .uppercase(Locale.ROOT)

        // The match is by substring: "Érotique" normalizes to "EROTIQUE" and matches "EROT".
        return blockedKeywords.any { normalized.contains(it) }
    }
}
