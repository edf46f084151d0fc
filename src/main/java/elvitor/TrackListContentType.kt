package elvitor

private class TrackListContentType(
    private val items: List<SeriesTrackInfo>,
) : (Int) -> Any? {
    // All track rows share the same (unspecified) content type.
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index throws even though the value is unused.
        items[index]
        return null
    }
}
