/*
 * Holds categories, current and full radio lists and the active category id; every field defaults
 * to empty or null.
 */
package com.miberix.miberix

data class RadioMemorySnapshot(
    val categories: List<XtreamCategory> = emptyList(),
    val currentRadios: List<XtreamRadio> = emptyList(),
    val allRadios: List<XtreamRadio> = emptyList(),
    val activeCategoryId: String? = null
)
