/*
 * Returns a null content type for each valid index, and throws on an invalid index.
 */
package elvitor

class PanelItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
