package com.miberix.miberix

/**
 * Returning null puts all items in one content type, so compositions can be reused across any of
 * them.
 */
class SeriesItemsContentType<T>(
  private val items: List<T>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The item is read, but every entry shares the null content type.
    items[index]
    return null
  }
}
