package com.rennolia.rivet.ui.history

/**
 * Default item function for lazy list items: returns `null` for every item.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares one content type, so any row's composition can be reused for another.
     */
    override fun invoke(value: Any?): Nothing? = null
}
