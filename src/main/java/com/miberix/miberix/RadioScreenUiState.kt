/*
 * Holds an immutable snapshot of the radio screen: loading and error status, search text,
 * categories with per-category counts, the full and currently shown radio lists, paging progress
 * for all radios, and selections.
 */
package com.miberix.miberix

/**
 * With every default, the state is empty and idle: no categories or radios, offset zero, nothing
 * loaded or loading, first indices selected, no active category, and the ALL section.
 */
data class RadioScreenUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val categories: List<XtreamCategory> = emptyList(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val radioSectionTotal: Int = 0,
    val allRadios: List<XtreamRadio> = emptyList(),
    val currentRadios: List<XtreamRadio> = emptyList(),
    val activeCategoryId: String? = null,
    val catalogRevision: Long = 0L,
    val allRadiosNextOffset: Int = 0,
    val allRadiosFullyLoaded: Boolean = false,
    val isLoadingMoreAllRadios: Boolean = false,
    val selectedRadioIndex: Int = 0,
    val selectedCategoryIndex: Int = 0,
    val activeSection: RadioCategoryType = RadioCategoryType.ALL
)
