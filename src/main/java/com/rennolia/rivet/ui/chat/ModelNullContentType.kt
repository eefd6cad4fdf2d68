package com.rennolia.rivet.ui.chat

// Default content type for the model rows: always null.
private object ModelNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every model row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
