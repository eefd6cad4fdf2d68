package com.rennolia.rivet.ui.history

/**
 * Maps a list index to the key of the item at that position.
 */
class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
