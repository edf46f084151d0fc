/*
 * Gives every category row a null content type, after reading items[index].
 */
package com.miberix.miberix

class SeriesCategoryItemTypeLambda(
    private val items: List<XtreamCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
