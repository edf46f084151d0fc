package com.miberix.miberix

internal class MovieCategoryContentTypeFunction(
    private val items: List<XtreamCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // All items share the same (null) content type.
        items[index]
        return null
    }
}
