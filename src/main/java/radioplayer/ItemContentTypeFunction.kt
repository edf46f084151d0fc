/*
 * Gives every index a null content type; reading items[index] still throws for an out-of-range
 * index.
 */
package radioplayer

private class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
