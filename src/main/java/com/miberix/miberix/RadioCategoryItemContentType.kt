/*
 * Gives every category row a content type of null.
 */
package com.miberix.miberix

private class RadioCategoryItemContentType(
    private val items: List<XtreamCategory>
) : ((Int) -> Any?) {
            override fun invoke(index: Int): Any? = items[index]?.let { null }
        }
