package com.rennolia.rivet.ui.provider

// Default content type for list items: every item maps to null.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item shares one content type, so any item's composition can be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
