/*
 * Gives a null content type for every index; an out-of-range index throws.
 */
package elvitor

class SpeedItemType(
    private val items: List<Float>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
