package elvitor

private class PanelItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, just as in PanelItemKey.
        items[index]
        return null
    }
}
