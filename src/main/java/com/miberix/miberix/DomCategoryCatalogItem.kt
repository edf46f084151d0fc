/*
 * A category's id and display name, plus an optional item count that defaults to null.
 */
package com.miberix.miberix

data class DomCategoryCatalogItem(
        val id: String,
        val name: String,
        val itemCount: Int? = null,
)
