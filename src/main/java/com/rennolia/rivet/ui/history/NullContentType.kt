package com.rennolia.rivet.ui.history

/**
 * Default item function for lazy list items: returns `null` for every item.
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to its default position-based key.
     */
    override fun invoke(value: Any?): Nothing? = null
}
