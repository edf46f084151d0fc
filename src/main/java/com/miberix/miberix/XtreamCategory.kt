/*
 * Pairs a category id with its category name, both kept as strings.
 */
package com.miberix.miberix

data class XtreamCategory(
    val category_id: String,
    val category_name: String
)
