package com.rennolia.rivet.ui.history

/**
 * Maps a list index to the content type of the item at that position.
 */
class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
