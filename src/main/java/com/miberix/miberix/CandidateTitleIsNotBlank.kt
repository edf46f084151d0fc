package com.miberix.miberix

/**
 * Predicate accepting a title with at least one non-whitespace character.
 */
internal val CandidateTitleIsNotBlank: (String) -> Boolean = { it.isNotBlank() }
